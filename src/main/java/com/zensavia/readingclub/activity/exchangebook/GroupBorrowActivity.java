/*
 * Shows a pull-to-refresh list of entries passed in as a JSON string in the launch intent, without
 * any network call: each refresh clears the adapter and parses the same string again. The screen
 * closes at once when no data is given, and it exposes its live instance statically between
 * onCreate and onDestroy.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.PullToRefreshActivity;
import com.zensavia.readingclub.adapter.GroupBorrowAdapter;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

/**
 * 从书友会借书
 *
 */
public class GroupBorrowActivity extends PullToRefreshActivity {

    public static GroupBorrowActivity groupBorrowActivity;

    private ListView mLoadListView;
    private GroupBorrowAdapter groupBorrowAdapter;
    private String exchangeBookDatas;

    public static void launch(Context cxt, String data) {
        Intent intent = new Intent(cxt, GroupBorrowActivity.class);
        intent.putExtra("data", data);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        exchangeBookDatas = getIntent().getStringExtra("data");
        // Finish before setting the static instance or the layout, so a screen without data is
        // never registered.
        if (TextUtils.isEmpty(exchangeBookDatas)) {
            finish();
            return;
        }
        groupBorrowActivity = this;
        setContentView(R.layout.activity_pulltorefresh);
        setTitle("从书友会借书");

        mLoadListView = (ListView) findViewById(R.id.lv_listview);
        mLoadListView.setDividerHeight(0);

        groupBorrowAdapter = new GroupBorrowAdapter();
        mLoadListView.setAdapter(groupBorrowAdapter);
        onRefresh();
    }

    /**
     * Reloads on every return to the screen, so on first start the list is parsed twice, once in
     * onCreate and once here.
     */
    @Override
    public void onResume() {
        onRefresh();
        super.onResume();
    }

    /**
     * Shows the refresh spinner when the layout has one, then replaces the adapter contents with
     * the parsed intent data and calls onfinish.
     */
    @Override
    public void onRefresh() {
        // 顶部刷新
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        groupBorrowAdapter.clear();
        groupBorrowAdapter.setData(JsonUtil.jsonToList(exchangeBookDatas));
        onfinish();
    }

    /**
     * No view of this screen is handled; every id falls through to default.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference so nothing reaches this instance after it is destroyed.
        groupBorrowActivity = null;
        super.onDestroy();
    }

}
