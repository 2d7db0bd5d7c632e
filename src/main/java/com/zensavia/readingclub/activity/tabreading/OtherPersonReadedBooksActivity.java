/*
 * Shows a user's reading-record feed in a pull-to-refresh list that loads more pages at the
 * bottom, and updates single entries when a broadcast arrives. launch passes the user id and name,
 * and onCreate registers a receiver for the singleReadingRecord action, attaches the adapter and
 * starts the first refresh. A refresh clears the adapter and asks for records from offset zero; a
 * bottom load asks again, using the adapter's current count as the offset. Each response carries a
 * status field M and a payload J, which is Base64-decoded, gunzipped and parsed into a list of
 * maps. A broadcast from sendSingleReadingRecordChange makes the screen fetch one record by type
 * and pk and overwrite the matching list entry in place.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.ReadingRecordItemAdapter;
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

public class OtherPersonReadedBooksActivity extends PullToRefreshBottomLoadActivity {
    private ReadingRecordItemAdapter mAdapter;
    private int mUserId;
    private String mUserName;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance is alive.
     */
    public static OtherPersonReadedBooksActivity otherPersonReadedBooksActivity;
    private BroadcastReceiver receiverSingleRefresh;
    /**
     * Broadcast action shared by the sender helper and the receiver filter; both must use this
     * same string.
     */
    public static final String singleReadingRecord = "com.zensavia.readingclub.msg.reading.singleReadingRecord";

    /**
     * The extra keys written here must match the ones onCreate reads.
     */
    public static void launch(Context cxt, int userId, String userName) {
        Intent intent = new Intent(cxt, OtherPersonReadedBooksActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_otherperason_readedbook);

        otherPersonReadedBooksActivity = this;

        // mUserId is still 0 at this point, so a launch without the "userId" extra shows user 0.
        mUserId = getIntent().getIntExtra("userId", mUserId);
        mUserName = getIntent().getStringExtra("userName");


        setTitle(MainActivity.isLocalUser(mUserId) ? "阅读记录" : String.format("%s的阅读记录", mUserName));

        // The receiver hops to the main handler before calling getSingleReadingRecord, which later
        // reads and changes the adapter.
        if (receiverSingleRefresh == null) {
            receiverSingleRefresh = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final int type = intent.getIntExtra("type", 0);
                    final int pk = intent.getIntExtra("pk", 0);

                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            getSingleReadingRecord(type, pk);
                        }
                    });
                }
            };
        }
        IntentFilter filterOneRefresh = new IntentFilter(OtherPersonReadedBooksActivity.singleReadingRecord);
        // Registered on the base class's activity field; onDestroy unregisters it through the same
        // field.
        activity.registerReceiver(receiverSingleRefresh, filterOneRefresh);

        mAdapter = new ReadingRecordItemAdapter(this, 1);
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setDividerHeight(0);

        // Loads the first page as soon as the list is set up, going through the same path as a
        // pull-to-refresh.
        onRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    protected void onDestroy() {
        otherPersonReadedBooksActivity = null;
        // The receiver is unregistered only when activity is still set, so it is never
        // unregistered through a null context.
        if (receiverSingleRefresh != null && activity != null) {
            activity.unregisterReceiver(receiverSingleRefresh);
        }
        super.onDestroy();
    }

    /**
     * Any component can call this, but only a live instance of this screen has a receiver for it.
     */
    public static void sendSingleReadingRecordChange(Context cxt, int type, int pk) {
        Intent intent = new Intent(singleReadingRecord);
        intent.putExtra("type", type);
        intent.putExtra("pk", pk);
        cxt.sendBroadcast(intent);
    }

    @Override
    public void onRefresh() {
        // Clearing first makes getCount() zero, so the request that follows starts at offset 0.
        mAdapter.clear();
        queryTAReadedBook();
    }

    @Override
    public void onBottomLoad(ListView listView) {
        queryTAReadedBook();
    }

    private void queryTAReadedBook() {
        if (!XutilsHttpClient.isNetWorkAvaiable(activity)) {
            CustomToast.show(activity, R.drawable.toast_worning, this.getResources().getString(R.string.check_network_error));
            endLoad(false);
            return;
        }
        // Paging uses the count already in the adapter as the offset and a page size of 10; for
        // example, after two full pages the count is 20 and the next request starts at 20.
        String url = "http://api.example:83/Reading.svc/queryTaReadedFeedV2/" + MainActivity.userId + "/" + mUserId + "/" + mAdapter.getCount() + "/10";

        JsonObject jsonObject = new JsonObject();

        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) {
                    return;
                }
                // Loading ends as successful as soon as any response arrives, even when the status
                // check below rejects it.
                endLoad(true);

                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (resultMap != null) {
                    // Concatenating with "" turns a missing M into the string "null", so a missing
                    // status fails this check.
                    if (!(resultMap.get("M") + "").equals("1001"))
                        CustomToast.showWorningToast(activity, "请求失败！");
                    else {
                        String data = resultMap.get("J") + "";

                        List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

                        boolean hasDatas = (datas != null && datas.size() > 0);

                        mAdapter.setData(datas);

                        if (!hasDatas) {
                            mLoadListView.hideBottomView();
                        } else {
                            mLoadListView.showBottomView();//显示更多加载的view
                            // A full page of 10 suggests more may follow; for example, a page of 7
                            // turns further bottom loading off.
                            mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                        }
                    }
                }
            }

            @Override
            public void onStart() {
                if (activity == null) {
                    return;
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (activity == null) {
                    return;
                }
                // A failed request only ends the loading indicator and shows no message.
                endLoad(false);
            }
        });
    }

    public void getSingleReadingRecord(final int type, final int pk) {
        // Fetches a single record by the shown user's id plus the record's type and pk, with no
        // network check and no loading indicator.
        String url = "http://api.example:83/Reading.svc/getReadedFeedV3/" + mUserId + "/" + type + "/" + pk;
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) {
                    return;
                }

                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (resultMap != null) {
                    if (!(resultMap.get("M") + "").equals("1001"))
                        CustomToast.showWorningToast(activity, "请求失败！");
                    else {
                        String data = resultMap.get("J") + "";

                        List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

                        // Only the first returned record is used, and an empty result leaves the
                        // list unchanged.
                        if (datas != null && datas.size() != 0)
                            replaceObjectWithMap(mAdapter, type, pk, datas.get(0));
                    }
                }
            }

            @Override
            public void onStart() {
                if (activity == null) {
                    return;
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Failures while refreshing one entry are ignored, and the list keeps its old
                // data.
                if (activity == null) {
                    return;
                }
            }
        });
    }

    /**
     * Each adapter item is cast to a map without a check, so the adapter's data must hold only
     * maps.
     */
    private void replaceObjectWithMap(ReadingRecordItemAdapter adapter, int type, int pk, Map<String, Object> newData) {
        for (Object item : adapter.getData()) {
            Map<String, Object> currentReadBook = (Map<String, Object>) item;
            int currentType = JsonUtil.getItemInt(currentReadBook, "type");
            int currentPk = JsonUtil.getItemInt(currentReadBook, "pk");

            // The loop does not stop at the first match, so every entry with the same type and pk
            // is overwritten.
            if (currentType == type && currentPk == pk) {
                // The map is cleared and refilled rather than swapped, so the adapter keeps the
                // same object in its list.
                currentReadBook.clear();
                currentReadBook.putAll(newData);

            }
        }
        // The list is redrawn even when nothing matched.
        adapter.notifyDataSetChanged();
    }
}
