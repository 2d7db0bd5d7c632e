/*
 * Shows a book's tags as wrapped rows of clickable labels. onCreate reads bookId and bookName from
 * the intent, hides the publish line and calls getBookTag. getBookTag fetches the tag list over
 * HTTP, Base64-decodes and uncompresses the J field of the reply, parses it into a list of maps
 * and passes that to bindTag. bindTag measures each tag's text and starts a new horizontal row
 * whenever the running width would pass the usable screen width. Tapping a label opens the book
 * list for that tag.
 */
package com.zensavia.readingclub.activity.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.bookcase.FindBookTagAgeBooksActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class BookInfoTagsActivity extends BaseBackActivity {
    private LinearLayout llTags;
    private int bookId;
    private String bookName;

    public static void launch(Context cxt, int bookId, String bookName) {
        Intent intent = new Intent(cxt, BookInfoTagsActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("bookName", bookName);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_info_tags);
        setTitle("标签");
        bookName = getIntent().getStringExtra("bookName");
        // A missing bookId defaults to -1, and that value is still appended to the request path in
        // getBookTag.
        bookId = getIntent().getIntExtra("bookId", -1);
        TextView tvBookName = (TextView) findViewById(R.id.tvBookName);
        findViewById(R.id.tvPublishInfo).setVisibility(View.GONE);
        tvBookName.setText(bookName);
        llTags = (LinearLayout) findViewById(R.id.llTags);
        llTags.setVisibility(View.VISIBLE);
        getBookTag();
    }

    /**
     * Each map supplies pk as the tag id and name as the label. The name's length is measured
     * below, so the name has to be present.
     */
    private void bindTag(List<Map<String, Object>> listTags) {
        llTags.removeAllViews();
        // With an empty list, no row is created and the container stays empty.
        if (listTags.size() > 0) {
            int size = listTags.size();
            int w = 0, tagId = 0;
            String tagName = null;
            // The usable row width is the screen width less 20dp.
            int sw = DipUtil.getScreenWidth() - DipUtil.getIntDip(20);
            // tw is the measured text width of the current tag. w is the running width of the row
            // being filled.
            int tw = 0;
            // rowLL is inflated on the first tag and replaced with a fresh row each time one fills
            // up.
            LinearLayout rowLL = null;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // One params object is shared by the tags and the rows: 5dp right margin and 1dp
            // bottom margin.
            params.rightMargin = DipUtil.getIntDip(5);
            params.bottomMargin = DipUtil.getIntDip(1);
            for (int i = 0; i < size; i++) {
                if (rowLL == null) {
                    rowLL = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.tag_ll, null);
                }
                Map<String, Object> tagMap = listTags.get(i);
                tagId = JsonUtil.getItemInt(tagMap, "pk");
                tagName = JsonUtil.getItemString(tagMap, "name");
                TextView tagItem = (TextView) LayoutInflater.from(this).inflate(
                        R.layout.tag_item1, null);
                // The id is stored as a string tag on the view so the click listener can read it
                // back and parse it to an int.
                tagItem.setTag(tagId + "");
                tagItem.setText(tagName);
                tagItem.setTextColor(getResources().getColor(R.color.common_blue));
                tagItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        TextView viwTag = (TextView) v;
                        String strTag = viwTag.getTag().toString();
                        String tagName = viwTag.getText().toString();
                        // The tag screen gets the id parsed back to an int and the label text. The
                        // cast requires the view's context to be a BaseActivity.
                        FindBookTagAgeBooksActivity.launch((BaseActivity) v.getContext(), Integer.parseInt(strTag), tagName, 0);
                    }
                });
                TextPaint paint = tagItem.getPaint();
                tw = (int) Layout.getDesiredWidth(tagName, 0, tagName.length(),
                        paint);
                // Each tag counts as its text width plus a fixed 35dp allowance.
                w += tw + DipUtil.getIntDip(35);
                // A row wraps only if it already holds a tag, so a single tag wider than the
                // screen still gets a row of its own instead of leaving an empty row. Example:
                // with sw 1000, a row at 900 and a next tag costing 150, w becomes 1050 > 1000, so
                // the row is added and a new one starts at 150.
                if (w > sw && rowLL.getChildCount() > 0) {
                    // The new row's width starts with the tag that caused the wrap, since that tag
                    // goes into the new row.
                    w = tw + DipUtil.getIntDip(35);
                    llTags.addView(rowLL, params);
                    rowLL = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.tag_ll, null);
                }
                rowLL.addView(tagItem, params);
            }
            // The last row is still open after the loop and must be added here, or its tags would
            // never appear.
            llTags.addView(rowLL, params);
        }
    }

    private void getBookTag() {
        // The book id is the last path segment, and the request body is an empty JSON object.
        final String url = "http://api.bookclub.example:83/Reading.svc/getBookTag/" + bookId;
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
                jsonObject.toString(), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Nothing is parsed or bound when the base class's activity reference is
                        // null.
                        if (activity != null) {
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                // Any M value other than "1001" shows a failure toast and binds
                                // nothing.
                                if (!("" + resultMap.get("M")).equals("1001")) {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                } else {
                                    // J holds Base64 text. It is decoded, uncompressed by
                                    // MessageGZIP as UTF-8 and parsed into the tag list.
                                    String data = "" + resultMap.get("J");
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(
                                            MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                    if (datas != null) {
                                        bindTag(datas);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity == null) {

                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null) {

                        }
                    }
                });
    }
}
