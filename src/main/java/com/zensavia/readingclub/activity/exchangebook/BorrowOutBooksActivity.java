/*
 * Lists the books the current user has lent out, loaded page by page from the server, and lets the
 * user tick entries and report them as returned. The adapter reports each checkbox toggle through
 * onChange, which keeps selectedCount and swaps the title bar between the add icon and a confirm
 * label. onRefresh empties the adapter and selection and reloads from offset zero, while
 * onBottomLoad fetches the next page using the adapter's row count as the offset. Confirming sends
 * the checked borrow record ids in one request and then refreshes. Adding a new loan goes through
 * BorrowOutFriendsActivity, and its result also triggers a refresh.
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
import com.zensavia.readingclub.adapter.BorrowOutBooksAdapter;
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
 * 我借出的书籍列表
 *
 */
public class BorrowOutBooksActivity extends PullToRefreshBottomLoadActivity implements BorrowOutBooksAdapter.OnSelectedChange {
    /**
     * Holds the rows and a parallel list of checked flags; registerReturnAction indexes both with
     * the same position, so they must stay the same length and order.
     */
    private BorrowOutBooksAdapter borrowOutBooksAdapter;
    private TextView tvNoData;
    /**
     * Updated one step at a time by onChange rather than recounted from the adapter, so it must be
     * reset to 0 wherever the flag list is cleared, as onRefresh does.
     */
    private int selectedCount;// 已选择的数量
    /**
     * Kept so that a second tap on confirm dismisses the earlier dialog before creating a new one.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_out);
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        borrowOutBooksAdapter = new BorrowOutBooksAdapter(BorrowOutBooksActivity.this);
        mLoadListView.setAdapter(borrowOutBooksAdapter);
        mLoadListView.setSelector(R.color.transparent);
        mLoadListView.setDividerHeight(1);
        // The title starts in add mode, with the confirm label hidden and the plus button shown;
        // both views route their clicks to onClick here.
        findViewById(R.id.title_right_tv).setVisibility(View.GONE);
        findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        findViewById(R.id.title_right_tv).setOnClickListener(this);
        findViewById(R.id.title_right).setOnClickListener(this);
        // The first load goes through onRefresh so the counter, title state and offset all start
        // from zero.
        onRefresh();
    }

    @Override
    protected void initTitle() {
        super.initTitle(R.drawable.icon_back, R.drawable.plus, "我借出的书", null, this);
    }

    @Override
    public void onChange(int position, boolean isChecked) {
        if (isChecked) {
            selectedCount++;
        } else {
            selectedCount--;
        }
        TextView tvConfirm = (TextView) findViewById(R.id.title_right_tv);
        tvConfirm.setText("确认(" + selectedCount + ")");
        tvConfirm.setVisibility(selectedCount > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.title_right).setVisibility(selectedCount > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // Rows and flags are cleared together to keep them aligned, and the counter and title are
        // reset because no checked rows remain.
        borrowOutBooksAdapter.clear();
        borrowOutBooksAdapter.getSelectedList().clear();
        selectedCount = 0;
        findViewById(R.id.title_right_tv).setVisibility(View.GONE);
        findViewById(R.id.title_right).setVisibility(View.VISIBLE);
        // The adapter is now empty, so the request starts at skip 0.
        getBorrowOutBooks();
    }

    @Override
    public void onBottomLoad(ListView listView) {
        // The next page starts at the current row count, because getBorrowOutBooks uses getCount()
        // as the skip value.
        getBorrowOutBooks();

    }

    /**
     * Runs after both a successful and a failed load, showing the empty-state text in place of the
     * list when the adapter has no rows.
     */
    protected void notifyData() {
        if (borrowOutBooksAdapter != null && borrowOutBooksAdapter.getCount() == 0) {
            tvNoData.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        } else {
            tvNoData.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private void dismissDialog() {
        // The reference is cleared only when the dialog was showing; a held dialog that is not
        // showing keeps its reference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_tv:
                dismissDialog();
                dialog = createYesNoDialog(this, "确定", "取消", "你确定对方已经归还了这些书么？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button sends the return request; cancelling leaves the
                        // selection unchanged.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            registerReturnAction();
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.title_right:
                BorrowOutFriendsActivity.launchForResult(this);
                break;
            default:
                break;
        }
        // Every click, including the two handled above, is also passed to the base class.
        super.onClick(v);
    }

    /**
     * 归还书籍
     */
    private void registerReturnAction() {
        if (XutilsHttpClient.isNetWorkAvaiable(this)) {
            // The checked record ids are appended comma-separated; for example, flags [true,
            // false, true] with record ids 5, 8 and 9 give a path ending "/5,9" once the trailing
            // comma is cut. With nothing checked, the path ends in "/".
            String url = "http://www.readingclub.example:83/Reading.svc/registerReturn2/" + MainActivity.userId + "/";

            List<Boolean> selectedList = borrowOutBooksAdapter.getSelectedList();
            List<Map<String, Object>> data = borrowOutBooksAdapter.getData();
            for (int i = 0, len = selectedList.size(); i < len; i++) {
                if (selectedList.get(i)) {
                    url += JsonUtil.getItemInt(data.get(i), "borrowRecordId");
                    url += ",";
                }
            }
            if (url.endsWith(",")) {
                url = url.substring(0, url.length() - 1);
            }

            // This loading dialog is shown in onStart and dismissed in both onSuccess and
            // onFailure.
            final Dialog dialog = Const.createAnimationDailog(BorrowOutBooksActivity.this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // Each callback does nothing when the base class's activity reference is null.
                    if (activity != null) {
                        dialog.dismiss();
                        Map<String, Object> hs = JsonUtil.jsonToMap(responseInfo.result);
                        if (hs != null) {
                            // The reply is accepted only when M is "1001", and the return counts
                            // as done only when J is "1"; either check failing shows a warning and
                            // leaves the list as it is.
                            if (!("" + hs.get("M")).equals("1001")) {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            } else {
                                if (!("" + hs.get("J")).equals("1")) {
                                    CustomToast.showWorningToast(activity, "操作失败！");
                                } else {
                                    CustomToast.showWorningToast(activity, "操作成功！");
                                    // Refreshing reloads the list and clears the selection; the
                                    // exchange screen's borrowing count is updated through its
                                    // static instance when that instance exists.
                                    onRefresh();
                                    if (MyExchangeBookActivity.myExchangeBookActivity != null) {
                                        MyExchangeBookActivity.myExchangeBookActivity.queryBorrowingCount();
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onStart() {
                    if (activity != null)
                        dialog.show();
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (activity != null)
                        dialog.dismiss();
                }

            });

        } else {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
        }

    }

    private void getBorrowOutBooks() {
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            // endLoad(false) stops the pull and bottom-load indicators even though no request was
            // sent.
            endLoad(false);
        } else {
            // The skip value grows with the rows already loaded; for example, after 20 rows the
            // request asks for skip 20 and count 10.
            int skip = borrowOutBooksAdapter.getCount();
            int count = 10;
            String url = "http://www.readingclub.example:83/Reading.svc/queryBorrowOutRecord2/" + MainActivity.userId + "/" + skip + "/" + count + "/0";
            final Dialog dialog = Const.createAnimationDailog(BorrowOutBooksActivity.this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (activity != null) {
                        endLoad(true);
                        dialog.dismiss();
                        Map<String, Object> hs = JsonUtil.jsonToMap(responseInfo.result);
                        if (hs != null) {
                            if (!("" + hs.get("M")).equals("1001")) {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            } else {
                                String jdata = "" + hs.get("J");
                                // J holds Base64 text of gzip-compressed UTF-8 JSON, which is
                                // decoded into the list of row maps.
                                List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(jdata), "UTF-8"));
                                borrowOutBooksAdapter.setData(list);

                                // Bottom loading stays enabled only when a full page of 10
                                // arrived; for example, a page of 7 rows turns it off.
                                mLoadListView.hasMoreLoad(list != null && list.size() >= 10);
                                notifyData();
                            }
                        }
                    }
                }

                @Override
                public void onStart() {
                    if (activity != null)
                        dialog.show();
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (activity != null) {
                        // On failure the list is still passed through notifyData so the empty
                        // state appears when nothing has been loaded.
                        endLoad(false);
                        dialog.dismiss();
                        notifyData();
                    }
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BorrowOutFriendsActivity forwards isadd = true once a loan has been recorded further
        // down the chain, and only then is this list reloaded.
        if (resultCode == RESULT_OK && requestCode == MyConfig.REQUESTCODE && data != null && data.getBooleanExtra("isadd", false)) {
            onRefresh();
            if (MyExchangeBookActivity.myExchangeBookActivity != null) {
                MyExchangeBookActivity.myExchangeBookActivity.queryBorrowingCount();
            }
        }
    }
}
