/*
 * Shows the hot book top list filtered by an age group picked from a tab bar, ten books per
 * request. Loading runs in two stages: onCreate fetches the age groups, initTabBar builds the tabs
 * from them and picks the starting group, and only then does the first list request go out. Both
 * pull-to-refresh and a tab change reload from offset 0, while bottom loading continues from the
 * rows already shown. The chosen group is kept in mAgesId and becomes a path segment of each list
 * URL.
 */
package com.zensavia.readingclub.activity.tabhome;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.FindBookTagAgeBooksAdapter;
import com.zensavia.readingclub.adapter.TabActionBarAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.TabActionBar;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 热门图书Top50
 */
public class HotBooksNewActivity extends PullToRefreshBottomLoadActivity{

    private FindBookTagAgeBooksAdapter mAdapter;

    protected TabActionBar mActionBar;
    protected TabActionBarAdapter mActionBarAdapter;

    /**
     * Stays 0 until initTabBar reads the groups; it is sent as the age segment of each list
     * request.
     */
    private int mAgesId = 0;//年龄段

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_read_book);
        setTitle("热门图书Top50");
        mAdapter = new FindBookTagAgeBooksAdapter();
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setSelector(R.color.transparent);
        mLoadListView.setDividerHeight(0);

        findViewById(R.id.title_right).setVisibility(View.GONE);
        findViewById(R.id.title_right_tv).setVisibility(View.GONE);

        mActionBar = (TabActionBar) findViewById(R.id.tabbar);
        // The adapter starts empty and is filled in initTabBar.
        mActionBarAdapter = new TabActionBarAdapter(this);

        //获取年龄段
        getHotBookAges();

    }

    @Override
    public void onRefresh() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        queryBookByTagAndAges(false);
    }

    @Override
    public void onBottomLoad(ListView listView) {
        queryBookByTagAndAges(true);
    }



    /**
     * 初始化tab bar
     *
     * @param datas 年龄段列表
     */
    private void initTabBar(List<Map<String, Object>> datas) {
        // The loop never breaks, so if several groups are marked selected the last one wins; if
        // none is, mAgesId stays 0.
        for (Map<String, Object> map : datas) {
            if (JsonUtil.getItemInt(map, "selected") == 1) {
                mAgesId = JsonUtil.getItemInt(map, "pk");
            }
        }
        // An empty group list hides the tab bar.
        mActionBar.setVisibility(
                datas.size() > 0 ? View.VISIBLE : View.GONE);

        mActionBarAdapter.setData(datas);
        mActionBar.setAdapter(mActionBarAdapter, null, 15);

        mActionBar.setOnIdexChangeListener(new TabActionBar.OnIndexChangeListener() {
            @Override
            public void onIndexChange(int index) {
                if (mActionBar != null && mActionBar.getAdapter() != null) {
                    Map<String, Object> map = (Map<String, Object>) mActionBar.getAdapter().getItem(index);
                    mAgesId = JsonUtil.getItemInt(map, "pk");
                    // The list scrolls to the top first, and the refresh follows 650 ms later,
                    // after the scroll has had time to run.
                    mLoadListView.smoothScrollToPosition(0);
                    mLoadListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onRefresh();
                        }
                    }, 650);
                }
            }
        });
        // Finds the tab whose pk matches mAgesId, falling back to index 0: with pks 0, 3 and 5 and
        // pk 5 marked selected, tab 2 is chosen.
        int selectIndex = 0;
        for (int i = 0; i < datas.size(); i++) {
            int tabPk = JsonUtil.getItemInt(datas.get(i), "pk");
            if (mAgesId == tabPk) {
                selectIndex = i;
                break;
            }
        }
        mActionBar.selTab(selectIndex);
        // Loads the first page for the chosen group.
        onRefresh();
    }


    /**
     * 获取热门图书列表
     */
    private void queryBookByTagAndAges(final boolean isLoadMore) {
        // With no network only a toast is shown and the loading state is ended; no request is
        // sent.
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            endLoad(false);
        } else {
            int offset = 0;
            if (isLoadMore) {
                // Load-more continues from the rows shown: with 10 books listed, the next request
                // uses offset 10.
                offset = mAdapter.getCount();
            }
            JsonObject jsonObject = new JsonObject();
            String url = "http://api.bookclub.example:83/Reading.svc/queryHotBookV2/" + MainActivity.userId + "/" + mAgesId + "/" + offset + "/" + 10;
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    if (activity == null) {
                        return;
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (activity != null) {
                        endLoad(true);
                        Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                        if (resultMap != null) {
                            String M = resultMap.get("M") + "";
                            if (M.equals("1001")) {
                                String data = resultMap.get("J") + "";
                                List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                // Only a refresh clears the rows; load-more keeps them and hands
                                // the new page to setData.
                                if (!isLoadMore) {
                                    mAdapter.clear(mLoadListView);
                                }
                                mAdapter.setData(datas);
                                // A full page of 10 keeps bottom loading on; a shorter or null
                                // list turns it off.
                                mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                            } else {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (activity != null) {
                        endLoad(false);
                    }
                }
            });
        }
    }





    /**
     * 获取年龄段
     */
    private void getHotBookAges() {
        // With no network the groups are never fetched, so the tab bar is not built and no list
        // request follows.
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
        } else {
            JsonObject jsonObject = new JsonObject();

            String url = "http://api.bookclub.example:83/Reading.svc/getHotBookAges/" + MainActivity.userId;
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    if (activity == null) {
                        return;
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (activity != null) {
                        Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                        if (resultMap != null) {
                            String M = resultMap.get("M") + "";
                            if (M.equals("1001")) {
                                String data = resultMap.get("J") + "";
                                List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                // Building the tabs here is what starts the first list load.
                                initTabBar(datas);
                            } else {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }
                    }
                }
                // A failed request is ignored, so the tab bar stays unbuilt and the list is not
                // loaded.
                @Override
                public void onFailure(HttpException error, String msg) {
                }
            });
        }
    }


}
