/*
 * Shows a paged list of recommended books for the current user, fetched 10 rows at a time from a
 * GET endpoint whose path carries the user id, an offset and the page size. Pull-to-refresh goes
 * through onRefresh and asks from offset 0, while reaching the bottom goes through onBottomLoad
 * and uses the rows already shown as the offset. A reply counts only when its M field is "1001",
 * and its J field is Base64-decoded, gunzipped as UTF-8 and parsed into row maps. While the screen
 * is alive, a static self-reference lets other screens call refreshSingleBook, which replaces one
 * row in place.
 */
package com.zensavia.readingclub.activity.tabhome;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.HomeRecommendBookAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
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
 * 更多好书推荐
 */
public class MoreRecommendBooksActivity extends PullToRefreshBottomLoadActivity {

    /** 页面存活期间指向自己，图书状态变化时由别的页面刷新单本书 */
    public static MoreRecommendBooksActivity moreRecommendBooksActivity;
    /**
     * Holds every row loaded so far, and its row count is the offset for the next page.
     */
    private HomeRecommendBookAdapter mAdapter;
    private TextView tvNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pulltorefresh);
        setTitle("更多好书推荐");
        // Cleared again in onDestroy, so other screens see null once this screen is gone.
        moreRecommendBooksActivity = this;
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvNoData.setText("暂无推荐");
        // Stays hidden until a reply shows that the whole list is empty.
        tvNoData.setVisibility(View.GONE);

        mAdapter = new HomeRecommendBookAdapter(1);
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        // Loads the first page as soon as the screen opens.
        onRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so that a later refreshSingleBook call from another
        // screen finds no reference.
        moreRecommendBooksActivity = null;
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // The spinner is shown only when the base class provides a swipe layout; the request is
        // sent either way.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        queryBooks(false);
    }

    @Override
    public void onBottomLoad(ListView listView) {
        queryBooks(true);
    }

    private void queryBooks(final boolean isLoadMore) {
        // For example, after two full pages getCount() is 20, so the next request asks for offset
        // 20 with limit 10.
        int offset = isLoadMore ? mAdapter.getCount() : 0;
        String url = "http://www.readingclub.example:83/Reading.svc/moreRecommendBookV2_2/" + MainActivity.userId + "/" + offset + "/" + 10;
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // A reply can arrive after the screen is gone; returning here keeps it from
                // touching the views.
                if (activity == null) return;
                // The loading indicator is stopped before parsing, so it also stops when the reply
                // is rejected below.
                endLoad(true);
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map == null) return;
                if (!("" + map.get("M")).equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }
                // J is decoded in three steps: Base64 text, then gzip bytes, then a UTF-8 JSON
                // array of rows.
                List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + map.get("J")), "UTF-8"));
                // The old rows are cleared only when the new first page arrives, so they stay
                // visible while the refresh runs.
                if (!isLoadMore) {
                    mAdapter.clear(mLoadListView);
                }
                mAdapter.setData(list);
                // A page shorter than 10 rows, or no list at all, turns off bottom loading; for
                // example, 7 rows means no further page is asked for.
                mLoadListView.hasMoreLoad(list != null && list.size() >= 10);
                // The empty text depends on the total row count, not on this page, so an empty
                // later page keeps the earlier rows on screen.
                tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) return;
                endLoad(false);
            }
        });
    }

    /**
     * 重新获取一本推荐书(读过、心愿单状态变化后)，替换列表里的那一行
     */
    public void refreshSingleBook(final int bookId) {
        // The endpoint returns the recommendation entry for one book, addressed by user id and
        // book id.
        String url = "http://www.readingclub.example:83/Reading.svc/getMoreRecommendBookV2/" + MainActivity.userId + "/" + bookId;
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map == null || !("" + map.get("M")).equals("1001")) return;
                List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + map.get("J")), "UTF-8"));
                // An empty reply leaves the row as it was.
                if (list == null || list.size() == 0) return;
                List<Map<String, Object>> data = mAdapter.getData();
                // Only the first row whose book id matches is replaced; when no row matches, the
                // list is unchanged.
                for (int i = 0; i < data.size(); i++) {
                    if (BookUtils.getBookId(data.get(i)) == bookId) {
                        data.set(i, list.get(0));
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }

            // A failure is ignored, and the row keeps its old data.
            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }
}
