/*
 * Lists the books filed under the tag shown by TagBooksActivity, each with its cover, name,
 * author, press and its tags joined by " · ". A click handler shared by all rows uses the row map
 * stored in each view's tag. It opens book details, opens tag editing with the book's current
 * tags, or offers a one-option popup to remove the book from this tag. A confirmed removal sends a
 * GET request and, when the response passes two checks, drops the row locally and refreshes the
 * title and any open ClassBooksActivity.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.bookcase.AddBooksTagActivity;
import com.zensavia.readingclub.activity.bookcase.ClassBooksActivity;
import com.zensavia.readingclub.activity.bookcase.TagBooksActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;
import java.util.StringTokenizer;

public class TagBooksAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    /**
     * Holds the removal popup currently open, so a second tap dismisses it before a new one is
     * built.
     */
    private SingleChoosePopup mSingleChoosePopup;

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_tags_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.image:
        case R.id.name:
            if (v.getTag() != null) {
                BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt((Map<String, Object>) v.getTag(), "bookId"));
            }
            break;
        case R.id.rlTags:
        case R.id.tvTags:
            if (v.getTag() != null) {
                // AddBooksTagActivity takes an array of ids, so the single book is wrapped in a
                // one-element array.
                int[] bookIds = { JsonUtil.getItemInt((Map<String, Object>) v.getTag(), "bookId") };
                String tagStr = JsonUtil.getItemString((Map<String, Object>) v.getTag(), "tags");
                StringTokenizer st = new StringTokenizer(tagStr, ",");
                String[] tags = new String[st.countTokens()];
                // countTokens shrinks as tokens are consumed, so the count is captured once in the
                // loop header. For "a,,b" it is 2 and gives ["a", "b"], because empty pieces are
                // skipped.
                for (int i = 0, strLeng = st.countTokens(); i < strLeng; i++) {
                    tags[i] = st.nextToken();
                }
                AddBooksTagActivity.launch(v.getContext(), bookIds, tags, false);
            }
            break;
        case R.id.tag_deletebook:
            if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
                mSingleChoosePopup.dismiss();
                mSingleChoosePopup = null;
            }
            mSingleChoosePopup = new SingleChoosePopup(v.getContext());
            String[] dt = { "<font color=\"#FF5A60\">移除</font>" };
            mSingleChoosePopup.setData(null, dt, true, new View.OnClickListener() {

                @Override
                public void onClick(View cv) {
                    Object o = cv.getTag(R.id.tag_id);
                    // The popup tags each option with its index, and only option 0, the single
                    // "remove" entry, triggers deletion. The map comes from the delete button v,
                    // which the listener keeps from the outer click.
                    if (o != null && o instanceof Integer && Integer.parseInt(o.toString()) == 0) {
                        deleteAction(cv.getContext(), (Map<String, Object>) v.getTag());
                    }
                }
            });
            mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
            break;
        }
    }

    /**
     * The request path is built from the logged-in user id, the book's "bookId" and the tag held
     * by TagBooksActivity's static instance. That instance must exist when this runs.
     */
    protected void deleteAction(Context cxt, final Map<String, Object> map) {
        if (!XutilsHttpClient.isNetWorkAvaiable(cxt)) {
            CustomToast.show(cxt, R.drawable.toast_worning,
                    cxt.getResources().getString(R.string.check_network_error));
            return;
        }
        // API：删除图书的某个分类 GET /removeBookFromTag/{userId}/{bookId}/{tag}
        String url = "http://api.readingclub.example:83/Reading.svc/removeBookFromTag/" + MainActivity.userId + "/"
                + JsonUtil.getItemInt(map, "bookId") + "/" + TagBooksActivity.tagBooksActivity.tag;
        final Dialog dialog = Const.createAnimationDailog(cxt);
        // A GET request is sent with an empty JSON object as its body.
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), 
        		new RequestCallBack<String>() {
            @Override
            public void onStart() {
                if (cxt != null) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (cxt != null) {
                    dialog.dismiss();
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        // Prefixing "" turns a missing value into "null", so the check fails.
                        // Removal counts as done only when "M" reads "1001" and "J" reads "1".
                        if (!("" + resultMap.get("M")).equals("1001")) {
                            CustomToast.showWorningToast(cxt, "请求失败！");
                        } else {
                            if (!("" + resultMap.get("J")).equals("1")) {
                                CustomToast.showWorningToast(cxt, "移除失败！");
                            } else {
                                if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
                                    mSingleChoosePopup.dismiss();
                                    mSingleChoosePopup = null;
                                }
                                // The row is removed by matching the same map object, then the
                                // list, the activity title and any open ClassBooksActivity are
                                // refreshed.
                                mDataList.remove(map);
                                TagBooksAdapter.this.notifyDataSetChanged();
                                CustomToast.showWorningToast(cxt, "已成功从该分类下移除");
                                TagBooksActivity.tagBooksActivity.updateTitle();
                                if (ClassBooksActivity.classBooksActivity != null) {
                                    ClassBooksActivity.classBooksActivity.updateRefresh();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (cxt != null) {
                    dialog.dismiss();
                    CustomToast.showWorningToast(cxt, "移除失败！");
                }
            }
        });
    }

    private class ViewHolder extends AbsViewHolder {
        ImageView imgIV;
        TextView nameTV, authorTV, publisherTV;
        TextView tagsTV;
        RelativeLayout rlTags;
        View tvDeleteBook;

        public ViewHolder(View view) {
            super();
            imgIV = (ImageView) view.findViewById(R.id.image);
            nameTV = (TextView) view.findViewById(R.id.name);
            tagsTV = (TextView) view.findViewById(R.id.tvTags);
            rlTags = (RelativeLayout) view.findViewById(R.id.rlTags);
            tvDeleteBook = view.findViewById(R.id.tag_deletebook); // 删除分类图书按钮
            authorTV = (TextView) view.findViewById(R.id.authorTV);
            publisherTV = (TextView) view.findViewById(R.id.publisherTV);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            HImageLoader.displayImage(
                    HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"), 160, 240), imgIV,
                    HImageLoader.createOptions(0, 0));
            nameTV.setText(JsonUtil.getItemString(item, "name"));

            BookUtils.setTextView(authorTV, JsonUtil.getItemString(item, "author"));
            BookUtils.setTextView(publisherTV, JsonUtil.getItemString(item, "press"));

            String tagStr = JsonUtil.getItemString(item, "tags");
            // This is a substring test on the raw comma-separated tags against the screen's
            // titleName. The remove button shows only when that title appears in this book's tags.
            tvDeleteBook.setVisibility(tagStr.contains(TagBooksActivity.tagBooksActivity.titleName) ? View.VISIBLE
                    : View.GONE);
            if (!TextUtils.isEmpty(tagStr)) {
                // For example, "a,b" becomes "a · b", followed by two non-breaking spaces and the
                // coloured label.
                tagStr = tagStr.replace(",", " · ");
            }
            // With no tags, the separator is dropped and only the label is shown.
            String htmlMyTags = String.format("%s%s<font color='#21639a'>分类</font>", tagStr,
                    TextUtils.isEmpty(tagStr) ? "" : "&nbsp;&nbsp;");
            tagsTV.setText(Html.fromHtml(htmlMyTags));
            // Each clickable view keeps the row map as its tag for onClick. The listeners are set
            // again on every bind.
            imgIV.setTag(item);
            rlTags.setTag(item);
            nameTV.setTag(item);
            tagsTV.setTag(item);
            tvDeleteBook.setTag(item);
            nameTV.setOnClickListener(TagBooksAdapter.this);
            tagsTV.setOnClickListener(TagBooksAdapter.this);
            imgIV.setOnClickListener(TagBooksAdapter.this);
            rlTags.setOnClickListener(TagBooksAdapter.this);
            tvDeleteBook.setOnClickListener(TagBooksAdapter.this);
        }

    }
}
