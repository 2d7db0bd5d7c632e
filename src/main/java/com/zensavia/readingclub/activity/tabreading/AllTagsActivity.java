/*
 * Fetches one user's book-review tags from the reading-club service and lays them out as clickable
 * chips that wrap across rows. The launch helper puts the user id and name into the Intent;
 * onCreate reads them, titles the page, and starts the request. The callback unpacks the response
 * and hands the list to showTags, or shows the no-data text when the list is empty. Tapping a chip
 * opens SingleTagActivity for that user and tag.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 所有书评标签
 */
public class AllTagsActivity extends BaseBackActivity {
    private LinearLayout llTags;
    private TextView tvNoData;

    /**
     * Id of the user whose tags are listed; it defaults to 0 when the Intent has no userId, and is
     * reused both in the request URL and in each chip's click.
     */
    private int mUserId = 0;

    /**
     * Callers must use this helper so that both extras read in onCreate are present; a missing
     * name makes the title show "null".
     */
    public static void launch(Context cxt, int userId,String userName) {
        Intent intent = new Intent(cxt, AllTagsActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userName",userName);
        cxt.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_tags);
        mUserId = getIntent().getIntExtra("userId", 0);
        setTitle(String.format("%s的书评标签", getIntent().getStringExtra("userName")));
        findViewById(R.id.title_right).setVisibility(View.GONE);
        findViewById(R.id.title_right2).setVisibility(View.GONE);
        llTags = (LinearLayout) findViewById(R.id.llTags);
        tvNoData = (TextView) findViewById(R.id.tvNoData);

        findViewById(R.id.title_left).setOnClickListener(this);
        getUserBookCommentTag();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_left:
                finish();
                break;
        }
    }


    /**
     * Rebuilds the tag area from scratch each call; an empty list leaves it cleared with no row
     * added.
     */
    private void showTags(List<Map<String, Object>> listTags) {
        llTags.removeAllViews();
        if(listTags.size()==0){
            return;
        }
        int size = listTags.size();
        // Usable row width is the screen width minus 20dp; each chip is counted as its text width
        // plus 40dp for padding and margin.
        int screenW = DipUtil.getScreenWidth()-SystemUtils.dipToPixel(activity,20);
        int w = 0;
        LinearLayout rowLL = null;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = SystemUtils.dipToPixel(activity, 10);
        params.bottomMargin = SystemUtils.dipToPixel(activity, 1);
        for (int i = 0; i < size; i++) {
            if(rowLL==null){
                rowLL = (LinearLayout) LayoutInflater.from(llTags.getContext()).inflate(R.layout.tag_ll, null);
            }
            Map<String, Object> tagMap = listTags.get(i);
            int tagId = JsonUtil.getItemInt(tagMap, "pk");
            String tagName = JsonUtil.getItemString(tagMap, "name");
            TextView tagItem = (TextView) LayoutInflater.from(llTags.getContext()).inflate(R.layout.tag_item1, null);

            // The tag id is kept as a String on the view and parsed back to int in the click
            // handler, along with the chip's text as the tag name.
            tagItem.setTag(tagId+"");
            tagItem.setText(tagName);
            tagItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView viwTag = (TextView) v;
                    SingleTagActivity.launch(activity, mUserId,Integer.parseInt(viwTag.getTag().toString()),viwTag.getText().toString());
                }
            });
            TextPaint paint = tagItem.getPaint();
            //获取到当前字符串的宽度  
            int width = (int) Layout.getDesiredWidth(tagName, 0, tagName.length(), paint);
            // The running width w includes the current chip before the overflow check, so the
            // check asks whether this chip still fits on the current row.
            w = w + width + SystemUtils.dipToPixel(activity, 40);
            // Example at 1px per dp on a 360px screen (limit 340): chips of text width 100, 120
            // and 80 give w = 140, 260, then 380; the third overflows, so the two-chip row is
            // committed, w restarts at 120 and the third chip begins a new row. The child-count
            // check keeps a single over-wide chip on its own row rather than committing an empty
            // one.
            if (w > screenW && rowLL.getChildCount() > 0) {
                w = width + SystemUtils.dipToPixel(activity, 40);
                llTags.addView(rowLL,params);
                rowLL = (LinearLayout) LayoutInflater.from(llTags.getContext()).inflate(R.layout.tag_ll, null);
            }
            rowLL.addView(tagItem, params);
        }
        // The last row is never committed inside the loop, so it is added here.
        llTags.addView(rowLL,params);
    }
    /**
     * 获取该用户所有书评标签
     */
    private void getUserBookCommentTag() {
        // The path carries MainActivity.userId followed by the user whose tags are shown.
        String url = "http://www.readingclub.example:83/Reading.svc/getUserBookCommentTag/" + MainActivity.userId + "/" + mUserId;
        final Dialog dialog = Const.createAnimationDailog(activity);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, (new JsonObject()).toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                // Concatenating with "" turns a missing M into "null", so a
                                // response without it is treated as a failure, the same as any
                                // code other than 1001.
                                if (!(resultMap.get("M") + "").equals("1001")) {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                } else {
                                    String data = resultMap.get("J") + "";
                                    // J holds Base64 text of GZIP-compressed JSON; it is decoded,
                                    // decompressed as UTF-8, and then parsed into a list of maps
                                    // with pk and name keys.
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                    // An empty or unparsable list shows the no-data text instead
                                    // of calling showTags.
                                    if (datas == null || datas.size() == 0) {
                                        tvNoData.setVisibility(View.VISIBLE);
                                    } else {
                                       showTags(datas);
                                    }

                                }

                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity != null) {

                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            dialog.dismiss();

                        }
                    }
                });
    }
}
