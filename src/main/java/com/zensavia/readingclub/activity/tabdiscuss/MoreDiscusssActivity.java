/*
 * Lists the discussion topics tied to one book, ten per request, using the number of items already
 * shown as the offset. The book id and book info arrive as intent extras from launch. The
 * title-bar button passes the book info on to SelectTopicActivity, and a matching OK result clears
 * the list and loads it again from the start. Bottom loading asks for the next page through the
 * same query.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.TopicDetailsAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 一本书的更多讨论；可以带着这本书发起新的讨论
 */
public class MoreDiscusssActivity extends BottomLoadActivity {

    private TopicDetailsAdapter mAdapter;
    /**
     * Replaced in onCreate by the bookId extra, which getIntExtra also reads as 0 when it is
     * missing.
     */
    private int mBookId = 0;
    /** 这本书的信息(json)，发帖时作为附件 */
    private String mBookInfo;

    public static void launch(Activity act, int bookId, String bookInfo) {
        Intent intent = new Intent(act, MoreDiscusssActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("bookInfo", bookInfo);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_discuss);
        setTitle("更多讨论");
        mBookId = getIntent().getIntExtra("bookId", 0);
        mBookInfo = getIntent().getStringExtra("bookInfo");

        TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText("发起讨论");
        tvRight.setVisibility(View.VISIBLE);
        // The activity handles its own click, and onClick picks the button by its view id.
        tvRight.setOnClickListener(this);

        mAdapter = new TopicDetailsAdapter();
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setDividerHeight(0);
        queryTopics();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_tv) {
            SelectTopicActivity.launch(this, mBookInfo);
        }
    }

    @Override
    public void onBottomLoad(ListView listView) {
        queryTopics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 新的讨论发出后重新加载
        if (requestCode == MyConfig.REQUESTCODE && resultCode == RESULT_OK) {
            // Clearing first makes the next query ask for offset 0, because queryTopics reads the
            // offset from mAdapter.getCount().
            mAdapter.clear();
            queryTopics();
        }
    }

    private void queryTopics() {
        // The path holds the viewer's id, the book id, the offset and the page size 10; with 20
        // topics shown, the next request ends in /20/10.
        String url = "http://www.readingclub.example:83/Reading.svc/queryReadingBbsTopicByBook/" + MainActivity.userId
                + "/" + mBookId + "/" + mAdapter.getCount() + "/" + 10;
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                // Each callback stops at once when activity is null, so no dialog or view is
                // touched once it is null.
                if (activity == null) return;
                // The dialog shows only while the list is empty, which is the first page; later
                // pages load without it.
                if (mAdapter.getCount() == 0) dialog.show();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) return;
                dialog.dismiss();
                endLoad(false);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                dialog.dismiss();
                // The loading state ends before the reply is checked, so it also ends when the
                // reply is rejected or empty.
                endLoad(true);
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map == null) return;
                if (!("" + map.get("M")).equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }
                // J holds Base64 text, which is decoded, gunzipped and read as UTF-8 JSON into a
                // list of maps.
                List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + map.get("J")), "UTF-8"));
                mAdapter.setData(list);
                // A null list or fewer than 10 items ends paging; exactly 10 allows one more
                // request, which may come back empty.
                mLoadListView.hasMoreLoad(list != null && list.size() >= 10);
            }
        });
    }
}
