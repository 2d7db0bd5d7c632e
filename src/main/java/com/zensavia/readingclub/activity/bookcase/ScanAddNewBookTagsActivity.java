/*
 * Shows the books just added by scanning, lets the user tick some, and sends the ticked ids to
 * AddBooksTagActivity to attach tags. launch passes the ids as one comma-joined string, and
 * queryBookInfo posts them and fills the adapter. The adapter's mMaps, keyed by book id, holds the
 * ticks. refreshDatas clears ticks and rows and reloads; pull-to-refresh goes through it. Because
 * refreshDatas is public, other pages can call it through the static scanAddNewBookTagsActivity
 * field.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.ScanAddTagsAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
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
 * 扫描新加入书房的图书后，选择图书添加标签
 */
public class ScanAddNewBookTagsActivity extends PullToRefreshBottomLoadActivity {

    /** 页面存活期间指向自己，供列表勾选时更新确认按钮 */
    public static ScanAddNewBookTagsActivity scanAddNewBookTagsActivity;
    private ScanAddTagsAdapter mAdapter;
    private TextView tvNoData;
    /**
     * Comma-joined ids from the intent, sent unchanged in every query; null if the page was
     * launched without the extra.
     */
    private String mBookIds;

    /**
     * @param bookIds 以逗号分隔的图书id
     */
    public static void launch(Context cxt, String bookIds) {
        Intent intent = new Intent(cxt, ScanAddNewBookTagsActivity.class);
        intent.putExtra("bookIds", bookIds);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanaddnew_booktags);
        setTitle("给新书添加标签");
        scanAddNewBookTagsActivity = this;
        mBookIds = getIntent().getStringExtra("bookIds");

        tvNoData = (TextView) findViewById(R.id.tvNoData);
        findViewById(R.id.title_right_tv).setOnClickListener(this);
        // Sets "确认(0)" and hides the button before anything loads.
        setRigthNav(0);

        mAdapter = new ScanAddTagsAdapter();
        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        mLoadListView.setAdapter(mAdapter);
        // Bottom loading stays hidden because one query returns every scanned book.
        mLoadListView.hideBottomView();
        queryBookInfo();
    }

    @Override
    protected void onDestroy() {
        scanAddNewBookTagsActivity = null;
        super.onDestroy();
    }

    /**
     * 已选 count 本书；没有选中时隐藏确认按钮
     */
    public void setRigthNav(int count) {
        TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText("确认(" + count + ")");
        tvRight.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 标签添加后清空选择并重新加载
     */
    public void refreshDatas() {
        // Ticks are cleared and the button reset before the rows are dropped, so the count never
        // includes books that are no longer listed.
        mAdapter.mMaps.clear();
        setRigthNav(0);
        mAdapter.clear();
        queryBookInfo();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_tv && mAdapter.mMaps.size() > 0) {
            int[] bookIds = new int[mAdapter.mMaps.size()];
            int i = 0;
            // Copies the ticked book ids from the key set into an array, in the map's iteration
            // order.
            for (Integer bookId : mAdapter.mMaps.keySet()) {
                bookIds[i++] = bookId;
            }
            // The last argument is true only when every listed book is ticked, e.g. 3 ticked out
            // of 3 rows.
            AddBooksTagActivity.launch(this, bookIds, new String[]{}, true, bookIds.length == mAdapter.getCount());
        }
    }

    @Override
    public void onRefresh() {
        refreshDatas();
    }

    @Override
    public void onBottomLoad(ListView listView) {
    }

    private void queryBookInfo() {
        JsonObject param = new JsonObject();
        JsonObject json = new JsonObject();
        json.addProperty("userId", MainActivity.userId);
        json.addProperty("bookIds", mBookIds);
        // Same nested body as the export request: J carries the inner object as a JSON string and
        // C is 0.
        param.addProperty("J", json.toString());
        param.addProperty("C", 0);
        String url = "http://www.readingclub.example:83/Reading.svc/queryBookInfoForScanAddCategory";
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, param.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                endLoad(true);
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map == null) return;
                if (!("" + map.get("M")).equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }
                List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + map.get("J")), "UTF-8"));
                // Rows are set without clearing here; a reload clears them first through
                // refreshDatas.
                mAdapter.setData(list);
                tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) return;
                endLoad(false);
            }
        });
    }
}
