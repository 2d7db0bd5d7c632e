/*
 * Shows a paged wall of covers of books a user has read, loading more pages as the list is
 * scrolled to the bottom. The first load runs from onCreate through initData with a loading dialog
 * and a scroll to the top. Later pages come from onBottomLoad without either. Every response
 * updates the shared adapter and the list's more-to-load flag. notifyData then switches between
 * the list and the "no records" text based on how many items the adapter holds.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.BookCoverWallAdapter;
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
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

/**
 * 看过的书封面墙
 */
public class BookCoverWallActivity extends BottomLoadActivity {

    private BookCoverWallAdapter mAdapter;
    private TextView tvNoData;

    private int mUserId = 0;

    public static void launch(Context cxt, int userId) {
        Intent intent = new Intent(cxt, BookCoverWallActivity.class);
        intent.putExtra("userId", userId);
        cxt.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field's initial 0 serves as the default when the Intent carries no userId.
        mUserId = getIntent().getIntExtra("userId", mUserId);
        setContentView(R.layout.activity_bookcover_wall);
        setTitle("封面墙");
        TCAgent.onPageStart(activity, "封面墙");
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvNoData.setText("暂无记录");
        mAdapter = new BookCoverWallAdapter();
        mLoadListView.setDividerHeight(0);
        mLoadListView.setAdapter(mAdapter);
        initData();

    }

    /**
     * An empty adapter hides the list footer and shows the no-data text; otherwise the text is
     * hidden. Calling it with a null adapter also takes the else branch.
     */
    protected void notifyData() {
        if (mAdapter != null && mAdapter.getCount() == 0) {
            mLoadListView.hideBottomView();
            tvNoData.setVisibility(View.VISIBLE);
        } else {
            tvNoData.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Resets the adapter and re-enables bottom loading before the first query, so the adapter
     * count placed in the URL reflects an empty list.
     */
    private void initData() {
        mAdapter.clear();
        mLoadListView.hasMoreLoad(true);
        queryBookCoverWall(true, true);
    }

    @Override
    protected void onDestroy() {
        TCAgent.onPageEnd(activity, "封面墙");
        super.onDestroy();
    }

    /**
     * Bottom-of-list loads run quietly: no dialog and no jump to the top.
     */
    @Override
    public void onBottomLoad(ListView listView) {
        queryBookCoverWall(false, false);
    }

    /**
     * 查询该用户封面墙信息
     *
     * @param showDialog
     * @param goTop
     */
    private void queryBookCoverWall(final boolean showDialog, final boolean goTop) {
        // Path segments are MainActivity.userId, the target user, the adapter's current
        // getCounts(), and the fixed 54.
        String url = "http://www.readingclub.example:83/Reading.svc/getReadedBookWall/"
                + MainActivity.userId + "/" + mUserId + "/" + mAdapter.getCounts() + "/54";
        final Dialog dialog = Const.createAnimationDailog(activity);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, (new JsonObject()).toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            dialog.dismiss();
                            // Ends the loading state before parsing, so it is released even when
                            // the result code is not 1001 or the body does not parse.
                            endLoad(true);
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                if (!(resultMap.get("M") + "").equals("1001")) {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                } else {
                                    String data = resultMap.get("J") + "";
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                    mAdapter.setData(datas);
                                    // Further loading stays enabled only if this response held at
                                    // least 10 items; a null or shorter list turns it off.
                                    mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);

                                    // Only the initial load jumps to the first row; pages loaded
                                    // from the bottom keep the user's scroll position.
                                    if (goTop) {
                                        mLoadListView.setSelection(0);
                                    }
                                    notifyData();
                                }

                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity != null) {
                            if (showDialog)
                                dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Ends the loading state as failed and still refreshes the empty view, so
                        // a first load that fails shows the no-data text.
                        if (activity != null) {
                            endLoad(false);
                            dialog.dismiss();
                            notifyData();
                        }
                    }
                });
    }
}
