/*
 * Lists the current user's idle books from queryIdleBooks in pages of 10, lets the user tick rows,
 * and sends the ticked ids to deleteIdleBooks. Each tick the adapter reports through onChange
 * updates selectedCount and the title-bar confirm button. Pressing that button runs
 * cancelCollectionAction. Refresh and bottom loading both reuse getStoreBooks. Every request owns
 * a loading dialog, which opens in onStart and closes in onSuccess or onFailure.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.BookCollectAdapter;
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

import org.json.JSONObject;

/**
 * 取消闲置书籍界面
 */
public class CancelIdleBooksActivity extends BottomLoadActivity implements BookCollectAdapter.OnSelectedChange {

    /**
     * Keeps the fetched rows and a parallel list of selection flags; the flag at index i is read
     * as belonging to row i.
     */
    private BookCollectAdapter bookCollectAdapter;
    private int selectedCount; // 已选中的图书数量
    /**
     * Shown only when the adapter has no rows after a fetch.
     */
    private TextView tvNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancelbookcollected);
        mHaveTitleView = false;
        findViewById(R.id.title_left_tv).setOnClickListener(this);
        findViewById(R.id.title_right_tv).setOnClickListener(this);
        // Hidden until onChange has counted at least one ticked row.
        findViewById(R.id.title_right_tv).setVisibility(View.INVISIBLE);
        setTitle("请选择图书");
        selectedCount = 0;
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvNoData.setText("暂无图书");
        tvNoData.setVisibility(View.GONE);
        // This activity is passed to the adapter and also implements its OnSelectedChange
        // callback.
        bookCollectAdapter = new BookCollectAdapter(this);
        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        mLoadListView.setAdapter(bookCollectAdapter);
        getStoreBooks(); // 获取闲置图书列表
    }

    @Override
    public void onChange(int position, boolean selected) {
        // One step per reported toggle, so the count is right only if each change is reported
        // once; e.g. three ticks and one untick show "确认(2)", and zero hides the button.
        if (selected)
            selectedCount++;
        else selectedCount--;
        TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText("确认(" + selectedCount + ")");
        tvRight.setVisibility(selectedCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_tv: // 确认按钮被按下
                cancelCollectionAction();
                break;
            case R.id.title_left_tv: // 返回
                finish();
                break;
        }
    }

    /**
     * All rows, flags, the counter and the confirm button are reset first, so the reload starts
     * from an empty adapter.
     */
    public void onRefresh() {
        bookCollectAdapter.clear();
        bookCollectAdapter.getSelectedList().clear();
        selectedCount = 0;
        findViewById(R.id.title_right_tv).setVisibility(View.INVISIBLE);
        getStoreBooks(); // 获取闲置图书列表
    }

    /**
     * 底部加载调用
     */
    @Override
    public void onBottomLoad(ListView lv) {
        getStoreBooks(); // 获取闲置图书列表
    }

    /**
     * Collects the ticked ids into one GET request; after a successful reply it closes this screen
     * and the related screens.
     */
    private void cancelCollectionAction() {
        // Offline: a toast is shown and nothing is sent.
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            return;
        }

        // 取消闲置操作
        List<Boolean> selectedList = bookCollectAdapter.getSelectedList();
        List<Map<String, Object>> datas = bookCollectAdapter.getData();
        String bookIds = "";
        int size = selectedList.size();
        // Flags and rows are matched by index; e.g. flags [false,true,true] over bookIds 3, 8, 21
        // give "8,21,".
        for (int i = 0; i < size; i++) {
            if (selectedList.get(i)) {
                bookIds += JsonUtil.getItemInt(datas.get(i), "bookId");
                bookIds += ",";
            }
        }
        // Removes the trailing comma, e.g. "8," becomes "8"; if nothing was ticked the id part of
        // the URL is empty.
        if (bookIds.length() > 1)
            bookIds = bookIds.substring(0, bookIds.length() - 1);
        String path = "http://service.example:83/Reading.svc/deleteIdleBooks/"
                + MainActivity.userId + "/"
                + bookIds;
        // Opened in onStart, closed in both onSuccess and onFailure.
        final Dialog dialog = Const.createAnimationDailog(this);
        JSONObject jo = new JSONObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, path, jo.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Each callback returns early while the base class's activity reference is null.
                if (activity == null)
                    return;
                dialog.dismiss();
                Map<String, Object> mapObj = JsonUtil.jsonToMap(responseInfo.result);
                if (mapObj != null) {
                    String result = mapObj.get("M") + "";
                    // Only "1001" is success; if the body parses to null nothing more happens
                    // after the dialog closes.
                    if (!result.equals("1001")) { // 失败操作
                        CustomToast.showWorningToast(activity, "操作失败");
                        return;
                    }

                    // On success this screen closes, a live AddIdleBooksActivity instance is
                    // finished, and BookStoreActivity, if present, reloads its idle list.
                    finish();
                    if (AddIdleBooksActivity.addIdleBooksActivity != null)
                        AddIdleBooksActivity.addIdleBooksActivity.finish();
                    if (BookStoreActivity.bookStoreActivity != null)
                        BookStoreActivity.bookStoreActivity.refreshCancelIdle();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null)
                    return;
                dialog.dismiss();
            }

            @Override
            public void onStart() {
                if (activity == null)
                    return;
                dialog.show();
            }
        });
    }

    /**
     * 获取闲置图书列表
     */
    private void getStoreBooks() {
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            endLoad(false);
            return;
        }

        // The URL holds the user id, the adapter's getCounts() value and the page size 10 that
        // also drives hasMoreLoad.
        String path = "http://service.example:83/Reading.svc/queryIdleBooks/"
                + MainActivity.userId + "/" + bookCollectAdapter.getCounts() + "/" + 10;
        JSONObject object = new JSONObject();
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, path,
                object.toString(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity == null)
                            return;
                        // Loading ends before the reply is checked, so a failed "M" code does not
                        // leave the list stuck loading.
                        endLoad(true); // 结束加载
                        dialog.dismiss();
                        Map<String, Object> mapObj = JsonUtil.jsonToMap(responseInfo.result);
                        if (mapObj != null) {
                            String result = mapObj.get("M") + "";
                            if (!result.equals("1001")) { // 失败操作
                                CustomToast.showWorningToast(activity, "请求失败！");
                                return;
                            }

                            // "J" is Base64 text of gzip-compressed UTF-8 JSON, which is decoded,
                            // decompressed and parsed into row maps.
                            result = mapObj.get("J") + "";
                            result = MessageGZIP.uncompressToString(Base64.decode(result), "UTF-8");
                            List<Map<String, Object>> datas = JsonUtil.jsonToList(result);
                            bookCollectAdapter.setData(datas);
                            // Emptiness is judged from the adapter's count after setData, not from
                            // this batch alone.
                            if (bookCollectAdapter.getCount() == 0) {
                                tvNoData.setVisibility(View.VISIBLE);
                                mLoadListView.hideBottomView();
                            } else {
                                tvNoData.setVisibility(View.GONE);
                                // A full page of 10 or more rows allows another bottom load, while
                                // 4 rows or a null list stop it.
                                mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        if (activity == null)
                            return;
                        // On failure loading ends with false and the rows already shown are left
                        // in place.
                        endLoad(false); // 结束加载
                        dialog.dismiss();
                    }

                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                        dialog.show();
                    }
                });
    }
}
