/*
 * Shows the current user's borrowed-in books as a paged pull-to-refresh list and lets them mark
 * selected books as returned. onRefresh clears the adapter, its selection flags and selectedCount,
 * then calls getBorrowInBooks, which uses the adapter's row count as the start index. onBottomLoad
 * calls the same method to append the next page. The adapter's OnSelectedChange callback updates
 * selectedCount, which switches the title bar between the add icon and a confirm label; confirming
 * opens a yes/no dialog whose positive button calls registerReturnAction. A successful return, or
 * an add reported back by BorrowInFriendsActivity, triggers onRefresh and asks the static
 * MyExchangeBookActivity instance to requery its borrowing count.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.tabmy.MyExchangeBookActivity;
import com.zensavia.readingclub.adapter.BorrowInBooksAdapter;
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
 * 我借入的书
 */

public class BorrowInBooksActivity extends PullToRefreshBottomLoadActivity implements BorrowInBooksAdapter.OnSelectedChange {

    private Dialog dialog;
    private BorrowInBooksAdapter borrowInBooksAdapter;
    /**
     * Count of checked rows, kept by onChange and reset to 0 only in onRefresh; it decides whether
     * the confirm label or the add icon is shown.
     */
    private int selectedCount;//被选中的次数

    private TextView tvNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_in_books);

        tvNoData = (TextView) findViewById(R.id.tvNoData);
        borrowInBooksAdapter = new BorrowInBooksAdapter(this);
        mLoadListView.setAdapter(borrowInBooksAdapter);
        mLoadListView.setDividerHeight(1);

        // Nothing is selected yet, so the confirm label starts hidden and the add icon visible.
        findViewById(R.id.title_right_tv).setVisibility(View.GONE);
        findViewById(R.id.title_right).setVisibility(View.VISIBLE);

        // Both title-right views go to onClick, which tells them apart by id.
        findViewById(R.id.title_right_tv).setOnClickListener(this);
        findViewById(R.id.title_right).setOnClickListener(this);

        // First load; the adapter is empty, so the request starts at index 0.
        onRefresh();
    }

    /**
     * With an adapter but no rows, the empty-state text replaces the refresh layout; with rows, or
     * before the adapter exists, the list is shown and the text hidden.
     */
    protected void notifyData() {
        if (borrowInBooksAdapter != null) {
            if (borrowInBooksAdapter.getCount() == 0) {
                tvNoData.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setVisibility(View.GONE);
            } else {
                tvNoData.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            }
        } else {
            tvNoData.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initTitle() {
        // Back icon on the left, plus icon on the right, with this activity as the click listener
        // for both.
        super.initTitle(R.drawable.icon_back, R.drawable.plus, "我借入的书", null, this);
    }

    @Override
    public void onChange(int position, boolean check) {
        // The counter goes up on check and down on uncheck; e.g. checking two rows and then
        // unchecking one leaves 1, and the label reads 确认(1).
        if (check) {
            selectedCount++;
        } else {
            selectedCount--;
        }

        ((TextView) findViewById(R.id.title_right_tv)).setText("确认(" + selectedCount + ")");

        // The confirm label shows only while at least one row is checked; at 0 the add icon
        // returns.
        if (selectedCount > 0) {
            findViewById(R.id.title_right_tv).setVisibility(View.VISIBLE);
            findViewById(R.id.title_right).setVisibility(View.GONE);

        } else {
            findViewById(R.id.title_right_tv).setVisibility(View.GONE);
            findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onRefresh() {
        // The adapter must be cleared first because getBorrowInBooks uses getCount() as the start
        // index, so a refresh starts again from 0.
        borrowInBooksAdapter.clear();
        // Selection flags and the counter are reset with the data so old flags cannot apply to
        // rows of the reloaded list.
        borrowInBooksAdapter.getSelectedList().clear();
        selectedCount = 0;

        findViewById(R.id.title_right_tv).setVisibility(View.GONE);
        findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        getBorrowInBooks();

    }

    @Override
    public void onBottomLoad(ListView listView) {
        // Appends the next page; the start index is the number of rows already loaded, e.g. after
        // 10 rows the request starts at 10.
        getBorrowInBooks();
    }

    /**
     * Dismisses and drops the reference, so each confirm builds a new dialog.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_right_tv:
                // 点击确认
                dismissDialog();
                // Any dialog still open is closed above before this one replaces the field.
                dialog = createYesNoDialog(this, "确定", "取消", "确定已经归还了这些书么？",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button sends the return request; the negative
                                // button just closes the dialog.
                                if (which == Dialog.BUTTON_POSITIVE) {
                                    registerReturnAction();
                                }
                            }
                        });
                dialog.show();
                break;
            // Opens the friend picker for result; its answer arrives in onActivityResult under
            // MyConfig.REQUESTCODE.
            case R.id.title_right:
                //点击创建
                BorrowInFriendsActivity.launchForResult(this);
                break;
        }

        // The base class also handles the click after the cases above.
        super.onClick(view);
    }

    // 归还 借入的书
    private void registerReturnAction() {
        // With no network, a toast is shown and nothing is sent.
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this,
                    R.drawable.toast_worning,
                    getResources().getString(R.string.check_network_error));
            return;
        }

        // The selected borrowRecordId values are appended to this path as a comma-separated list.
        String url = "http://api.service.example:83/Reading.svc/registerReturn2/" + MainActivity.userId + "/";
        List<Boolean> selected = borrowInBooksAdapter.getSelectedList();
        List<Map<String, Object>> datas = borrowInBooksAdapter.getData();

        // Selection flags line up by index with the adapter data; e.g. flags [true, false, true]
        // with record ids 5, 8, 9 build "5,9,", and the trailing comma is cut to "5,9".
        for (int i = 0, size = selected.size(); i < size; i++) {
            if (selected.get(i)) {
                url += JsonUtil.getItemInt(datas.get(i), "borrowRecordId");
                url += ",";
            }
        }

        // 去除掉 url 最后的 ","
        if (url.endsWith(",")) {
            url = url.substring(0, url.length() - 1);
        }

        // The loading dialog belongs to this request only, separate from the confirm dialog field.
        final Dialog dialog = Const.createAnimationDailog(this);
        // The body is empty JSON; the record ids travel in the GET path.
        JsonObject json = new JsonObject();

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, json.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // activity comes from the base class; every callback returns early when it
                        // is null.
                        if (activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity == null) {
                            return;
                        }

                        // The dialog is dismissed before parsing, so it closes even when the
                        // response cannot be parsed.
                        dialog.dismiss();
                        Map<String, Object> maps = JsonUtil.jsonToMap(responseInfo.result);

                        if (maps == null) {
                            return;
                        }

                        // Appending "" turns a missing key into the text "null" instead of
                        // throwing, so that case falls into the failure branch.
                        String state = maps.get("M") + "";
                        // The envelope status "M" is checked first; only then is the operation
                        // result in "J" read.
                        if (state.equals("1001")) {//success
                            state = maps.get("J") + "";


                            if (state.equals("1")) {//操作成功
                                CustomToast.showWorningToast(BorrowInBooksActivity.this, "操作成功！");

                                // Reloads from index 0 and clears the selection, so returned books
                                // drop out and the title bar resets.
                                onRefresh();

                                // The static reference is null when that screen does not exist, so
                                // the count update is skipped.
                                if (MyExchangeBookActivity.myExchangeBookActivity != null) {
                                    MyExchangeBookActivity.myExchangeBookActivity.queryBorrowingCount();
                                }

                            } else {//操作失败
                                CustomToast.showWorningToast(BorrowInBooksActivity.this, "操作失败！");
                            }
                        } else {// 失败
                            CustomToast.showWorningToast(BorrowInBooksActivity.this, "请求失败！");
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null) {
                            return;
                        }

                        // On failure only the dialog closes; the selection is kept so the user can
                        // confirm again.
                        dialog.dismiss();
                    }

                }
        );
    }

    /**
     * queryBorrowInRecord2/{userId}/{startIndex}/{limit} 获取我借入的书
     */
    private void getBorrowInBooks() {
        // endLoad(false) stops the refresh or bottom-load indicator, since no request will finish
        // it.
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this,
                    R.drawable.toast_worning,
                    getResources().getString(R.string.check_network_error));
            endLoad(false);
            return;
        }

        // Path segments are user id, start index (the loaded row count) and a page size of 10,
        // followed by a fixed 0.
        String url = "http://api.service.example:83/Reading.svc/queryBorrowInRecord2/" + MainActivity.userId + "/"
                + borrowInBooksAdapter.getCount() + "/10/0";
        final Dialog dialog = Const.createAnimationDailog(this);
        JsonObject json = new JsonObject();

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, json.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        if (activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity == null) {
                            return;
                        }

                        // Loading ends before parsing, so the indicator stops even when the body
                        // is unusable.
                        endLoad(true);
                        dialog.dismiss();

                        Map<String, Object> maps = JsonUtil.jsonToMap(responseInfo.result);
                        if (maps == null) {
                            return;
                        }

                        String state = maps.get("M") + "";
                        if (state.equals("1001")) {//success

                            // On success "J" holds Base64 text of gzip-compressed UTF-8 JSON,
                            // decoded below into a list of row maps.
                            state = maps.get("J") + "";

                            String data = MessageGZIP.uncompressToString(
                                    Base64.decode(state), "UTF-8");
                            List<Map<String, Object>> datas = JsonUtil.jsonToList(data);

                            //获取成功
                            borrowInBooksAdapter.setData(datas);
                            // A full page of 10 rows keeps bottom loading on; a short page, e.g. 7
                            // rows, or a null list marks the end.
                            mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                            // Rechecks the empty state after new rows arrive.
                            notifyData();

                        } else {// 失败
                            CustomToast.showWorningToast(BorrowInBooksActivity.this, "请求失败！");
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null) {
                            return;
                        }

                        endLoad(false);
                        dialog.dismiss();
                        // After a failure the empty state is rechecked against the rows already
                        // loaded.
                        notifyData();
                    }

                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the friend picker's request code is handled.
        if (resultCode == RESULT_OK && requestCode == MyConfig.REQUESTCODE) {
            if (data != null) {
                // isadd is true when a borrow record was added further down the picker flow.
                boolean isadd = data.getBooleanExtra("isadd", false);

                if (isadd) {
                    onRefresh();

                    if (MyExchangeBookActivity.myExchangeBookActivity != null) {
                        MyExchangeBookActivity.myExchangeBookActivity.queryBorrowingCount();
                    }
                }
            }
        }
    }

}
