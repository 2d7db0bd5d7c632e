/*
 * Shows a paged list of book lists that switches between two sources: official picks and user
 * recommendations. onCreate fetches both sources' category tags. The current source's tags build a
 * tab bar, and initTabBar then calls onRefresh to load the first page. The age headers, the
 * category tabs and the two source checkboxes all change the shared fields mSelectType, mSelectAge
 * and mSelectCategory. A refresh or a bottom load then turns those fields into a request path that
 * fills CommonBooklistAdapter. A static field exposes the live instance, and refreshSingleBookList
 * replaces one entry of the loaded list in place.
 */
package com.zensavia.readingclub.activity.booklist;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.CommonBooklistAdapter;
import com.zensavia.readingclub.adapter.TabButtonAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.TabActionBar1;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

/**
 * 官方与用户推荐书单列表
 */
@SuppressWarnings("unchecked")
public class UserAndRecommendBooklistsActivity extends BottomLoadActivity {

    // 全局变量
    public static UserAndRecommendBooklistsActivity userAndRecommendBooklistsActivity;

    // 控件变量
    private TextView tv1, tv2, tv3, tv4, tv5;
    /**
     * Underline views paired one to one with tv1..tv5; setSelectedStyle gives only the selected
     * one a red background.
     */
    private TextView tvLine1, tvLine2, tvLine3, tvLine4, tvLine5;
    /**
     * Two checkboxes used as an exclusive pair; onClick sets both checked states itself, so
     * checking one never unchecks the other on its own.
     */
    private CheckBox tvItem1, tvItem2;
    protected TabActionBar1 mActionBar;
    /**
     * One adapter serves both sources; initTabBar swaps in the current source's tag list instead
     * of creating a new adapter.
     */
    protected TabButtonAdapter mActionBarAdapter;
    /**
     * Stays hidden until notifyData finds the adapter empty after a load.
     */
    private TextView tvNoData;

    // 变量
    private CommonBooklistAdapter mAdapter;
    /**
     * Stays null until that source's tag request succeeds; onClick treats null as "not fetched
     * yet" and requests again, otherwise it reuses the cached list.
     */
    private List<Map<String, Object>> listPublic; // 官方推荐
    private List<Map<String, Object>> listPersonal; // 推荐用户
    /**
     * Both values go straight into the list request path. Switching source resets both to 0, and
     * age 0 highlights tv1.
     */
    private int mSelectAge = 0, mSelectCategory = 0;
    /**
     * Picks the list endpoint, the tag cache and the analytics label; it only ever holds 1 or 2.
     */
    private int mSelectType = 1; // 标记选择的是哪一项,1官方,2用户

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userandrecommend_booklists);
        // Other code can reach the running screen through this static reference until onDestroy
        // clears it.
        userAndRecommendBooklistsActivity = this;

        // 页面统计
        TCAgent.onPageStart(activity, "书单来了");

        // 控件变量
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        tv3 = (TextView) findViewById(R.id.tv3);
        tv4 = (TextView) findViewById(R.id.tv4);
        tv5 = (TextView) findViewById(R.id.tv5);
        tvLine1 = (TextView) findViewById(R.id.tvLine1);
        tvLine2 = (TextView) findViewById(R.id.tvLine2);
        tvLine3 = (TextView) findViewById(R.id.tvLine3);
        tvLine4 = (TextView) findViewById(R.id.tvLine4);
        tvLine5 = (TextView) findViewById(R.id.tvLine5);
        tv1.setOnClickListener(this);
        tv2.setOnClickListener(this);
        tv3.setOnClickListener(this);
        tv4.setOnClickListener(this);
        tv5.setOnClickListener(this);
        tvItem1 = (CheckBox) findViewById(R.id.tvItem1);
        tvItem2 = (CheckBox) findViewById(R.id.tvItem2);
        tvItem1.setOnClickListener(this);
        tvItem2.setOnClickListener(this);
        // Matches the initial mSelectType of 1, so the screen opens on official picks.
        tvItem1.setChecked(true); // 默认选择官方推荐
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvNoData.setText("暂无书单");
        tvNoData.setVisibility(View.GONE);

        // 初始化控件
        mAdapter = new CommonBooklistAdapter();
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setDividerHeight(0);
        mActionBar = (TabActionBar1) findViewById(R.id.tabbar);
        mActionBarAdapter = new TabButtonAdapter(this);
        // Only the official request passes ifInit=true, so only it builds the tab bar and starts
        // the first list load. The user request just fills listPersonal, so a later switch needs
        // no fetch.
        getBooklistTags(1, true); // 获得官方标签
        getBooklistTags(2, false); // 获得用户标签
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvItem1: // 官方推荐
                tvItem1.setChecked(true);
                tvItem2.setChecked(false);
                // Tapping the source that is already selected does nothing, which keeps the
                // current age, category and list.
                if (mSelectType != 1) {
                    mSelectType = 1;
                    mSelectAge = 0;
                    mSelectCategory = 0;
                    // With no cached tags, the tab bar is rebuilt only when the fetch succeeds;
                    // without network, the checkbox moves but the list is not reloaded.
                    if (listPublic == null)
                        getBooklistTags(1, true);
                    else
                        initTabBar(listPublic);
                }
                break;
            case R.id.tvItem2: // 推荐用户
                tvItem1.setChecked(false);
                tvItem2.setChecked(true);
                if (mSelectType != 2) {
                    mSelectType = 2;
                    mSelectAge = 0;
                    mSelectCategory = 0;
                    if (listPersonal == null)
                        getBooklistTags(2, true);
                    else
                        initTabBar(listPersonal);
                }
                break;
            case R.id.tv1:
            case R.id.tv2:
            case R.id.tv3:
            case R.id.tv4:
            case R.id.tv5:
                // The tapped header's tag must hold an integer string, or parseInt throws. The
                // category is kept, so only the age filter changes before reloading.
                mSelectAge = Integer.parseInt(v.getTag().toString());
                onRefresh();
                break;
        }
    }

    // 设置高亮
    private void setSelectedStyle() {
        // Every header is reset to gray with no underline, then only the one matching mSelectAge
        // is highlighted. A value outside 0–4 leaves none highlighted.
        int intLightGray = getResources().getColor(R.color.text_light_gray);
        int intRed = getResources().getColor(R.color.red);
        tv1.setTextColor(intLightGray);
        tv2.setTextColor(intLightGray);
        tv3.setTextColor(intLightGray);
        tv4.setTextColor(intLightGray);
        tv5.setTextColor(intLightGray);
        tvLine1.setBackgroundResource(0);
        tvLine2.setBackgroundResource(0);
        tvLine3.setBackgroundResource(0);
        tvLine4.setBackgroundResource(0);
        tvLine5.setBackgroundResource(0);
        switch (mSelectAge) {
            case 0:
                tv1.setTextColor(intRed);
                tvLine1.setBackgroundResource(R.color.red);
                break;
            case 1:
                tv2.setTextColor(intRed);
                tvLine2.setBackgroundResource(R.color.red);
                break;
            case 2:
                tv3.setTextColor(intRed);
                tvLine3.setBackgroundResource(R.color.red);
                break;
            case 3:
                tv4.setTextColor(intRed);
                tvLine4.setBackgroundResource(R.color.red);
                break;
            case 4:
                tv5.setTextColor(intRed);
                tvLine5.setBackgroundResource(R.color.red);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        TCAgent.onPageEnd(activity, "书单来了");// 页面统计
        // Cleared before super.onDestroy so the static reference does not outlive the screen.
        userAndRecommendBooklistsActivity = null;
        super.onDestroy();
    }

    /**
     * Updates the header highlight, then reloads page one with the loading dialog and scrolls to
     * the top.
     */
    public void onRefresh() {
        setSelectedStyle();
        moreCommonBookLists(true, true, false);
    }

    @Override
    public void onBottomLoad(ListView listView) {
        // Appends the next page with no dialog and no scroll; moreCommonBookLists uses the current
        // item count as the offset.
        moreCommonBookLists(false, false, true);
    }

    /** 根据列表是否为空显示或隐藏无数据提示 */
    protected void notifyData() {
        // A null adapter falls into the else branch, so the hint is hidden.
        if (mAdapter != null && mAdapter.getCount() == 0) {
            tvNoData.setVisibility(View.VISIBLE);
        } else {
            tvNoData.setVisibility(View.GONE);
        }
    }

    // 更新标签页标签
    private void initTabBar(List<Map<String, Object>> datas) {
        // Hides the tab bar when there are zero or one tags, since there is nothing to choose
        // between.
        mActionBar.setVisibility(datas.size() > 1 ? View.VISIBLE : View.GONE);
        mActionBarAdapter.setData(datas);
        mActionBar.setAdapter(mActionBarAdapter, null, 40);
        mActionBar
                .setOnIdexChangeListener(new TabActionBar1.OnIndexChangeListener() {

                    @Override
                    public void onIndexChange(int index) {
                        // Ignores index changes that arrive while the bar has no adapter, because
                        // getItem below would need one.
                        if (mActionBar != null
                                && mActionBar.getAdapter() != null) {
                            // 事件统计
                            TCAgent.onEvent(activity, "书单来啦查看分类",
                                    mSelectType == 1 ? "公共书单" : "个人书单");

                            @SuppressWarnings("unchecked")
                            Map<String, Object> map = (Map<String, Object>) mActionBar
                                    .getAdapter().getItem(index);
                            // The chosen tag's pk becomes the category segment of the next list
                            // request.
                            mSelectCategory = JsonUtil.getItemInt(map, "pk");
                            mLoadListView.smoothScrollToPosition(0);
                            // The refresh waits 650 ms after the scroll to the top starts; each
                            // tab change schedules its own refresh.
                            mLoadListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onRefresh();
                                }
                            }, 650);
                        }
                    }
                });

        // After a source switch or the first build, mSelectCategory is 0, so the first tab is
        // shown as selected.
        if (mSelectCategory == 0)
            mActionBar.selTab(0);

        onRefresh();
    }

    /**
     * 获取书单标签
     *
     * @param tagType 标签类型。1官方书单标签，2用户书单标签
     */
    private void getBooklistTags(int tagType, final boolean ifInit) {
        // 检测网络状态
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            // With no network, the request is skipped. For an ifInit call, the tab bar is not
            // built and the cache stays null, so a later source switch retries.
            CustomToast.show(this, R.drawable.toast_worning, getResources()
                    .getString(R.string.check_network_error));
            return;
        }

        // The tag type is the last path segment, for example …/getBooklistTags2/2 for user tags.
        String url = "http://www.bookserver.example:83/Reading.svc/getBooklistTags2/" + tagType;
        JsonObject json = new JsonObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
                json.toString(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Callbacks return early when activity is null, so a late response does
                        // not touch views.
                        if (activity == null)
                            return;
                        Map<String, Object> resultMap = JsonUtil
                                .jsonToMap(responseInfo.result);
                        if (resultMap != null) {
                            // Concatenating with "" turns a missing "M" into the string "null",
                            // which fails the check and shows the failure toast.
                            String status = resultMap.get("M") + "";
                            if (status.equals("1001")) {
                                String data = resultMap.get("J") + "";
                                // The "J" payload is Base64 text that decodes to gzip data, which
                                // inflates to a UTF-8 JSON array of tag maps.
                                List<Map<String, Object>> datas = JsonUtil
                                        .jsonToList(MessageGZIP
                                                .uncompressToString(
                                                        Base64.decode(data),
                                                        "UTF-8"));
                                if (datas != null) {
                                    if (tagType == 1)
                                        listPublic = datas;
                                    else
                                        listPersonal = datas;
                                    // The tab bar is built only if this call asked for it and the
                                    // user is still on this source; otherwise the tags are just
                                    // cached.
                                    if (ifInit && mSelectType == tagType)
                                        initTabBar(datas);
                                }
                            } else {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }

                    }

                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null)
                            return;
                        CustomToast.showWorningToast(activity, "请求失败！");
                    }
                });
    }

    /**
     * 获取书单列表
     */
    private void moreCommonBookLists(boolean showDialog, final boolean goTop,
                                     final boolean isLoadMore) {

        // A fresh query starts at 0. Load more continues after what is already shown, for example
        // offset 20 when 20 items are loaded.
        int offSet = 0;
        if (isLoadMore)
            offSet = mAdapter.getCount();
        // The path is endpoint/userId/age/category/offset/10. For example, the user source with
        // userId 7, age 1, category 0 and 20 loaded items gives
        // …/queryRecommendUserBooklist2/7/1/0/20/10.
        String url = mSelectType == 1 ? "http://www.bookserver.example:83/Reading.svc/"
                + "queryEditorBooklist3" : "http://www.bookserver.example:83/Reading.svc/"
                + "queryRecommendUserBooklist2";
        url += "/" + MainActivity.userId;
        url += "/" + mSelectAge;
        url += "/" + mSelectCategory;
        url += "/" + offSet;
        url += "/" + 10;
        // A dialog is created for every request, even when showDialog is false; both onSuccess and
        // onFailure dismiss it.
        final Dialog dialog = Const.createAnimationDailog(activity);
        JsonObject json = new JsonObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
                json.toString(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity == null)
                            return;
                        // The load and the dialog are ended before the status is checked, so a
                        // non-1001 reply still stops the loading state.
                        endLoad(true);
                        dialog.dismiss();
                        Map<String, Object> resultMap = JsonUtil
                                .jsonToMap(responseInfo.result);
                        if (resultMap != null) {
                            String status = resultMap.get("M") + "";
                            if (status.equals("1001")) {
                                String data = resultMap.get("J") + "";
                                List<Map<String, Object>> datas = JsonUtil
                                        .jsonToList(MessageGZIP
                                                .uncompressToString(
                                                        Base64.decode(data),
                                                        "UTF-8"));
                                // The adapter is cleared only for a fresh query; for load more,
                                // setData is called without clearing.
                                if (!isLoadMore) {
                                    mAdapter.clear(mLoadListView);
                                }
                                mAdapter.setData(datas);
                                if (mAdapter.getCount() == 0) { // 列表为空时隐藏底栏
                                    mLoadListView.hideBottomView();
                                } else { // 返回满一页时认为还有更多
                                    // A short page means the end of the list. For example, 7 items
                                    // gives hasMoreLoad(false), while exactly 10 items allows
                                    // another bottom load.
                                    mLoadListView.hasMoreLoad(datas != null
                                            && datas.size() >= 10);
                                }
                                // goTop is true only for onRefresh, so load more keeps the current
                                // scroll position.
                                if (goTop) // 若为重新查询全部，则滚动至ListView首部
                                    mLoadListView.setSelection(0);
                                notifyData();
                            } else {
                                // On a failed status, the adapter and the empty hint are left as
                                // they were.
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                        if (showDialog)
                            dialog.show();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null)
                            return;
                        // The load is ended with false, and the empty hint is re-evaluated against
                        // whatever data is still shown.
                        endLoad(false);
                        dialog.dismiss();
                        notifyData();
                    }
                });
    }

    // 根据单独的书单ID通过网络检索获取到书单的详情对象，刷新Adapter中对应的该项数据
    public void refreshSingleBookList(final int bookListId, int type) {
        String url;
        // Any type other than 1 uses the user book list endpoint.
        if (type == 1) // 官方书单
            url = "http://www.bookserver.example:83/Reading.svc/getEditorBooklist";
        else
            // 用户书单 getRecommendUserBooklist/个人id/书单id
            url = "http://www.bookserver.example:83/Reading.svc/getRecommendUserBooklist";
        // The path is endpoint/userId/bookListId; for example, userId 7 and list 42 give
        // …/getRecommendUserBooklist/7/42.
        url += "/" + MainActivity.userId + "/" + bookListId;

        JsonObject json = new JsonObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
                json.toString(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity == null)
                            return;
                        Map<String, Object> resultMap = JsonUtil
                                .jsonToMap(responseInfo.result);
                        if (resultMap != null) {
                            String status = resultMap.get("M") + "";
                            if (status.equals("1001")) {
                                String data = resultMap.get("J") + "";
                                List<Map<String, Object>> datas = JsonUtil
                                        .jsonToList(MessageGZIP
                                                .uncompressToString(
                                                        Base64.decode(data),
                                                        "UTF-8"));
                                // An empty or unparsable reply leaves the adapter unchanged.
                                if (datas != null && datas.size() > 0) {
                                    // Every loaded entry with a matching pk is cleared and
                                    // refilled in place from the first returned map. The adapter
                                    // keeps the same map objects, and one notify redraws them.
                                    for (Map<String, Object> mapBookList : mAdapter
                                            .getData()) {
                                        int pk = JsonUtil.getItemInt(
                                                mapBookList, "pk");
                                        if (pk == bookListId) {
                                            mapBookList.clear();
                                            mapBookList.putAll(datas.get(0));
                                        }
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Failures here are silent; the stale entry just stays in the list.
                        if (activity == null)
                            return;
                    }
                });
    }
}
