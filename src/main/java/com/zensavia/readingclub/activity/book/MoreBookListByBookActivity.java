/*
 * Lists book lists related to one book, identified by the pkId in the intent, and fetches them
 * from a server GET ten at a time. The first load and pull-to-refresh call
 * queryBookListByBook(false), which starts at offset 0 and clears the adapter. A bottom load calls
 * it with true and uses the adapter's current row count as the offset. A response counts as
 * success only when field M is "1001"; its payload in J is Base64 text that is decoded, gunzipped
 * and parsed into rows.
 */
package com.zensavia.readingclub.activity.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BookListAdapter;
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

import org.json.JSONObject;

public class MoreBookListByBookActivity extends PullToRefreshBottomLoadActivity {

    /**
     * -1 means no book was given; onCreate finishes the screen in that case.
     */
    private int pkId = -1;
    private TextView tvNoData;
    private RecommendBookListAdapter mAdapter;

    public static void launch(Context cxt, int pkId) {
        Intent intent = new Intent(cxt, MoreBookListByBookActivity.class);
        intent.putExtra("pkId", pkId);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getIntExtra falls back to the current -1 when the extra is missing, so the screen closes
        // before any layout is set.
        pkId = getIntent().getIntExtra("pkId", pkId);
        if (pkId == -1) {
            finish();
            return;
        }
        setContentView(R.layout.activity_pulltorefresh);
        this.setTitle("更多书单");

        tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvNoData.setText("暂无书单");

        mAdapter = new RecommendBookListAdapter();
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setDividerHeight(0);

        // onCreate starts the first load itself, after the adapter exists, because the callback
        // writes into mAdapter.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        queryBookListByBook(false);
    }

    @Override
    public void onBottomLoad(ListView listView) {
        queryBookListByBook(true);
    }

    /**
     * 获取推荐书单
     */
    private void queryBookListByBook(final boolean isLoadMore) {
        // Skip is the number of rows already loaded; for example, after two full pages getCount is
        // 20, so the next request asks for rows 20 to 29.
        int skip = isLoadMore ? mAdapter.getCount() : 0;
        final int take = 10;
        // Path segments in order: user id, book pkId, skip, take.
        final String url = "http://readingclub.example:83/Reading.svc/queryBooklistByBook/" + MainActivity.userId + "/" + pkId
                + "/" + skip + "/" + take;
        JSONObject jsonObject = new JSONObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
                if (null != activity) {
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Returns without touching any view when the inherited activity field is null.
                if (null == activity) {
                    return;
                }
                // The loading indicator is stopped before parsing, so it also stops when M is not
                // "1001" or the body does not parse.
                endLoad(true);
                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (null != resultMap) {
                    String errorStatus = resultMap.get("M") + "";
                    if (errorStatus.equals("1001")) {
                        String data = resultMap.get("J") + "";
                        // J is Base64-decoded, then gunzipped as UTF-8 text, then parsed as a JSON
                        // list.
                        data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
                        List<Map<String, Object>> datas = JsonUtil.jsonToList(data);

                        // A refresh replaces the old rows; a load-more appends to them.
                        if (!isLoadMore) mAdapter.clear(mLoadListView);
                        mAdapter.setData(datas);

                        // When nothing is loaded, the swipe layout is hidden and the "no book
                        // lists" text is shown.
                        if (0 == mAdapter.getCount()) {
                            mLoadListView.hideBottomView();
                            tvNoData.setVisibility(View.VISIBLE);
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                        } else {
                            tvNoData.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                            // A page shorter than take (say 7 of 10) turns further bottom loads
                            // off; exactly 10 leaves them on.
                            mLoadListView.hasMoreLoad(null != datas && datas.size() >= take);
                        }
                    } else {
                        // Any other M shows a failure toast; a body that gives a null map shows
                        // nothing.
                        CustomToast.showWorningToast(activity, "请求失败！");
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (null != activity) {
                    endLoad(false);
                }
            }
        });
    }

    /**
     * Uses the book-list row as it is, but blanks the state text after the base class has filled
     * the row.
     */
    private class RecommendBookListAdapter extends BookListAdapter {
        @Override
        protected void setValue(AbsViewHolder tmpHolder, int position) {
            super.setValue(tmpHolder, position);
            ViewHolder holder = (ViewHolder) tmpHolder;
            holder.tvState.setText("");
        }
    }

}
