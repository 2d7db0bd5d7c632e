/*
 * Runs the book-exchange home screen: a list header with five shortcut entries, three borrowing
 * counters and four tabs, above a pull-to-refresh list whose adapter follows the selected tab.
 * onCreate inflates the header, starts queryBorrowingCount for the counters and homeInfo, then
 * selects tab 0. Each tab calls the Reading.svc method at its index in METHODS with the user id,
 * an offset and a page size of 10. Tab 0's MyExchangeBookAdapter lives as long as the activity, so
 * single rows in it can be patched in place; the other tabs get a new adapter each time they are
 * selected.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.exchangebook.BorrowBooksHistoryActivity;
import com.zensavia.readingclub.activity.exchangebook.BorrowInBooksActivity;
import com.zensavia.readingclub.activity.exchangebook.BorrowOutBooksActivity;
import com.zensavia.readingclub.activity.exchangebook.ExchangeBookDynamicActivity;
import com.zensavia.readingclub.activity.exchangebook.ExchangeBookPublishActivity;
import com.zensavia.readingclub.activity.exchangebook.GroupBorrowActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.FriendBooksAdapter;
import com.zensavia.readingclub.adapter.MyExchangeBookAdapter;
import com.zensavia.readingclub.adapter.WhoHasIwantBooksAdapter;
import com.zensavia.readingclub.adapter.WhoWantReadMyBooksAdapter;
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

public class MyExchangeBookActivity extends PullToRefreshBottomLoadActivity {

    /** 各页的接口与空白提示：我的换书意向、谁有我想读的书、谁想读我的书、好友的书，均按 已加载数/每页数 分页 */
    private static final String[] METHODS = { "queryMyBookTransfer", "whoHasIWantToReadBookVersionTwo",
            "myBookWhoWantToReadVersionTwo", "queryFriendBook" };
    /**
     * Indexed by tab in the same order as METHODS and TABS, so the three arrays must stay aligned.
     * showTab writes the entry into tvNoData, which notifyData shows when the tab's list is empty.
     */
    private static final String[] NO_DATA = { "暂无换书意向", "还没有人有你想读的书", "还没有人想读你的书", "好友的书架还是空的" };
    /**
     * Tab view ids in header order. A tab's position here is the index stored in mTab and used for
     * METHODS and NO_DATA.
     */
    private static final int[] TABS = { R.id.tab_my_exchange, R.id.tab_who_has, R.id.tab_who_wants, R.id.tab_friend_books };

    private MyExchangeBookAdapter mAdapter;
    /** 当前页显示的列表 */
    private BaseListAdapter<Map<String, Object>> mTabAdapter;
    /**
     * Index of the selected tab, 0 to 3. queryMyBookTransfer reads it to choose the server method.
     */
    private int mTab;
    private View vHeader;
    private ImageView ivSearch;
    private TextView tvRight, tvNoData;
    /**
     * First record returned by getExchangeBookHomeInfo. It stays null until that request succeeds,
     * and the fifth shortcut reads "bookFriendGroupArrayJson" from it.
     */
    private Map<String, Object> homeInfo;
    /**
     * Holds the running instance from onCreate until onDestroy; null at all other times.
     */
    public static MyExchangeBookActivity myExchangeBookActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pulltorefresh4);

        findViewById(R.id.root).setBackgroundColor(getResources().getColor(R.color.background));
        setTitle("换书");
        myExchangeBookActivity = this;
        ivSearch = (ImageView) findViewById(R.id.title_search);
        tvRight = (TextView) findViewById(R.id.title_right_tv);

        // The search icon and the publish button start hidden. The publish button still gets this
        // activity as its click listener, so making it visible is enough to enable it.
        ivSearch.setVisibility(View.GONE);
        tvRight.setVisibility(View.GONE);
        tvRight.setText("发布");
        tvRight.setOnClickListener(this);

        // The header is added before showTab sets the first adapter; older Android versions do not
        // accept addHeaderView after setAdapter.
        View v = vHeader = LayoutInflater.from(this).inflate(R.layout.adapter_exchangebook, null);
        mLoadListView.addHeaderView(v);
        v.findViewById(R.id.tvItem1).setOnClickListener(this);
        v.findViewById(R.id.tvItem2).setOnClickListener(this);
        v.findViewById(R.id.tvItem3).setOnClickListener(this);
        v.findViewById(R.id.tvItem4).setOnClickListener(this);
        v.findViewById(R.id.tvItem5).setOnClickListener(this);
        for (int id : TABS) {
            v.findViewById(id).setOnClickListener(this);
        }

        // Created before showTab(0) because tab 0 uses this same instance rather than a new one.
        mAdapter = new MyExchangeBookAdapter();
        mLoadListView.setDividerHeight(0);

        // Must be found before showTab(0), which writes the first tab's empty text into it.
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvNoData.setVisibility(View.GONE);
        queryBorrowingCount();
        showTab(0);
    }

    /**
     * Marks only the chosen tab as selected, swaps in its adapter and empty text, then reloads
     * from offset 0. Tabs 1 to 3 start from a new, empty adapter every time, so their earlier rows
     * and paging position are dropped. Tab 0 keeps its rows until the refresh response clears
     * them.
     */
    private void showTab(int tab) {
        mTab = tab;
        for (int i = 0; i < TABS.length; i++) {
            vHeader.findViewById(TABS[i]).setSelected(i == tab);
        }
        mTabAdapter = tab == 0 ? mAdapter : tab == 1 ? new WhoHasIwantBooksAdapter()
                : tab == 2 ? new WhoWantReadMyBooksAdapter() : new FriendBooksAdapter();
        mLoadListView.setAdapter(mTabAdapter);
        tvNoData.setText(NO_DATA[tab]);
        onRefresh();
    }

    /**
     * Reloads only the current tab's first page; the borrowing counters are fetched once, in
     * onCreate.
     */
    @Override
    public void onRefresh() {
        queryMyBookTransfer(false);
    }

    /**
     * Fetches the next page of the current tab, starting at the number of rows its adapter already
     * holds.
     */
    @Override
    public void onBottomLoad(ListView listView) {
        queryMyBookTransfer(true);
    }

    @Override
    protected void onDestroy() {
        myExchangeBookActivity = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_right_tv:
            ExchangeBookPublishActivity.launch(activity, "");
            break;
        case R.id.tvItem1:
            BorrowOutBooksActivity.launch(this, BorrowOutBooksActivity.class);
            break;
        case R.id.tvItem2:
            BorrowInBooksActivity.launch(this, BorrowInBooksActivity.class);
            break;
        case R.id.tvItem3:
            BorrowBooksHistoryActivity.launch(this, BorrowBooksHistoryActivity.class);
            break;
        case R.id.tvItem4:
            ExchangeBookDynamicActivity.launch(this, ExchangeBookDynamicActivity.class);
            break;
        case R.id.tvItem5:
            // Passes the group data kept from queryBorrowingCount. Before that request succeeds
            // homeInfo is null, and what is passed then depends on JsonUtil.getItemString.
            GroupBorrowActivity.launch(this, JsonUtil.getItemString(homeInfo, "bookFriendGroupArrayJson"));
            break;
        }
        // Tab clicks fall through the switch to this loop. Clicking the tab already shown matches
        // no branch, so it does not reload.
        for (int i = 0; i < TABS.length; i++) {
            if (v.getId() == TABS[i] && i != mTab) {
                showTab(i);
            }
        }
    }

    /**
     * Replaces the tab-0 row whose "pk" matches modifyMap, keeping that row's position. If no row
     * matches, index stays 0 and modifyMap is inserted at the top. If tab 0 has no rows, nothing
     * happens. It changes tab 0's adapter even while another tab is displayed.
     */
    public void onRefreshOneItem(Map<String, Object> modifyMap) {
        if (mAdapter.getCount() != 0) {
            int index = 0;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                Map<String, Object> map = mAdapter.getItem(i);
                if (JsonUtil.getItemInt(map, "pk") == JsonUtil.getItemInt(modifyMap, "pk")) {
                    index = i;
                    mAdapter.removeItem(map);
                    break;
                }
            }

            mAdapter.getData().add(index, modifyMap);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 判断是否有数据 并显示空白界面
     */
    private void notifyData() {
        boolean hasdata = mTabAdapter.getCount() > 0 ? true : false;
        if (hasdata) {
            mLoadListView.showBottomView();
            tvNoData.setVisibility(View.GONE);
        } else {
            mLoadListView.hideBottomView();
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 查询自己换书界面借阅书籍数量
     */
    public void queryBorrowingCount() {
        // Without a network connection a toast is shown and no request is sent, so the counters
        // and homeInfo keep their current values.
        if (!XutilsHttpClient.isNetWorkAvaiable(MyExchangeBookActivity.this)) {
            CustomToast.show(MyExchangeBookActivity.this, R.drawable.toast_worning,
                    getResources().getString(R.string.check_network_error));
        } else {
            final String url = "http://www.readingclub.example:83/Reading.svc/getExchangeBookHomeInfo/" + MainActivity.userId;
            final Dialog dialog = Const.createAnimationDailog(MyExchangeBookActivity.this);
            XutilsHttpClient.sendHttpJson(MyExchangeBookActivity.this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                    new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            if (activity != null) {
                                endLoad(true);
                                dialog.show();
                            }
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (activity != null) {
                                endLoad(true);
                                dialog.dismiss();
                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                                if (resultMap != null) {
                                    if (("" + resultMap.get("M")).equals("1001")) {
                                        String data = "" + resultMap.get("J");
                                        List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
                                                .uncompressToString(Base64.decode(data), "UTF-8"));
                                        // Only the first record is used. An empty or unparsable
                                        // list leaves the counters unchanged and homeInfo as it
                                        // was.
                                        if (datas != null && datas.size() > 0) {
                                            Map<String, Object> map = datas.get(0);
                                            homeInfo = map;
                                            ((TextView) findViewById(R.id.borrow_out_num)).setText(String.valueOf(
                                                    JsonUtil.getItemInt(map, "borrowOutCount")));
                                            ((TextView) findViewById(R.id.borrow_book_num)).setText(String.valueOf(
                                                    JsonUtil.getItemInt(map, "borrowInCount")));
                                            ((TextView) findViewById(R.id.borrow_history_num))
                                                    .setText(String.valueOf(
                                                            JsonUtil.getItemInt(map, "borrowHistoryCount")));
                                        }

                                    } else {
                                        CustomToast.showWorningToast(activity, "请求失败！");
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (activity != null) {
                                endLoad(true);
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * 显示当前页的列表：自己的换书记录，或换书推荐的人
     * 
     * @param isLoadMore
     */
    private void queryMyBookTransfer(final boolean isLoadMore) {
        // The adapter is captured when the request starts. The success handler compares it with
        // mTabAdapter and drops the response if another tab's adapter has been installed since, so
        // one tab's rows never land in another tab's list.
        final BaseListAdapter<Map<String, Object>> adapter = mTabAdapter;
        // The offset counts the rows already loaded. Example: after two full pages the adapter
        // holds 20 rows, so a bottom load requests ".../20/10" for rows 20 to 29.
        final int offset = isLoadMore ? adapter.getCount() : 0;
        final String url = "http://www.readingclub.example:83/Reading.svc/" + METHODS[mTab] + "/" + MainActivity.userId + "/" + offset + "/10";
        final Dialog dialog = Const.createAnimationDailog(MyExchangeBookActivity.this);
        XutilsHttpClient.sendHttpJson(MyExchangeBookActivity.this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        if (activity != null) {
                            endLoad(true);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            endLoad(true);
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null && adapter == mTabAdapter) {
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    String data = "" + resultMap.get("J");
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
                                            Base64.decode(data), "UTF-8"));
                                    // A null parsed list returns before notifyData, so the empty
                                    // text and bottom view keep their previous state.
                                    if (datas == null) {
                                        return;
                                    }
                                    // A refresh clears the existing rows before setData, while a
                                    // bottom load keeps them.
                                    if (!isLoadMore) {
                                        adapter.clear(mLoadListView);
                                    }

                                    adapter.setData(datas);
                                    // A full page of 10 means more rows may exist, and anything
                                    // shorter marks the end. Example: a page of 7 rows turns off
                                    // further bottom loads.
                                    mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                                } else {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                                // Runs after both the success code and a rejection, so a rejected
                                // first page on an empty tab still shows that tab's empty text.
                                notifyData();
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            endLoad(false);
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * 获得最新的回复信息
     * 
     * @param aId
     */
    private void getBookTransfer(final int aId) {
        // Fetches one exchange record by its pk and, on success, swaps it into tab 0 through
        // refreshReply; onActivityResult uses this after a comment update.
        final String url = "http://www.readingclub.example:83/Reading.svc/getBookTransfer/" + MainActivity.userId + "/" + aId;
        final Dialog dialog = Const.createAnimationDailog(MyExchangeBookActivity.this);
        XutilsHttpClient.sendHttpJson(MyExchangeBookActivity.this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        if (activity != null) {
                            endLoad(true);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            endLoad(true);
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    String data = "" + resultMap.get("J");
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
                                            Base64.decode(data), "UTF-8"));
                                    if (datas == null) {
                                        return;
                                    }
                                    refreshReply(datas.get(0), aId);
                                } else {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                                notifyData();
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            endLoad(true);
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * 刷新回复信息
     * 
     * @param newMap
     * @param aId
     */
    private void refreshReply(Map<String, Object> newMap, final int aId) {
        // Scans tab 0's rows for the one whose "pk" equals aId and replaces it at the same
        // position. If no row matches, the list is unchanged but is still redrawn.
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            if (JsonUtil.getItemInt(mAdapter.getData().get(i), "pk") == aId) {
                mAdapter.getData().remove(i);
                mAdapter.getData().add(i, newMap);
                break;
            }
        }

        // notify ui
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is handled, as long as the result is RESULT_OK. If the returned intent
        // sets "isUpdateComment", only the record named by "pkId" is fetched again (0 when the
        // extra is absent). Otherwise the current tab is reloaded from its first page.
        if (resultCode == Activity.RESULT_OK) {
            boolean isUpdate = data.getBooleanExtra("isUpdateComment", false);
            if (isUpdate) {
                int pkId = data.getIntExtra("pkId", 0);
                getBookTransfer(pkId);
            } else {
                onRefresh();
            }
        }
    }
}
