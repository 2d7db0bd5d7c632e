/*
 * Lists one user's reading activity in pages of ten and keeps single entries current through a
 * broadcast. onCreate registers a receiver for the singleRefReadingDynamic action and loads the
 * first page; scrolling to the bottom loads the next page, using the adapter's row count as the
 * offset. sendSingleRefReadingDynamicChange broadcasts a type and pk, and the receiver passes them
 * to the main thread. There the matching entry is fetched and copied over every matching row in
 * place. The static instance field points at the live activity from onCreate until onDestroy,
 * which also unregisters the receiver.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.ReadingRecordItemAdapter;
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

public class UserReadingDynamicsActivity extends BottomLoadActivity
{
    private String mUserName;
    private String mRegisterTime;
    private int mUserId;
    private ReadingRecordItemAdapter mAdapter;
    /**
     * Set to the running activity in onCreate and cleared in onDestroy, so other code can reach
     * it, for example to call refresh, while it is alive. It holds only the most recently created
     * instance.
     */
    public static UserReadingDynamicsActivity userReadingDynamicsActivity;
    /**
     * Created once per activity and registered in onCreate; onDestroy unregisters it whenever it
     * is non-null.
     */
    private BroadcastReceiver receiverSingleRefresh;
    /**
     * Broadcast action shared by the sender helper and the receiver's filter, so both must use
     * this constant.
     */
    public static final String singleRefReadingDynamic = "com.zensavia.readingclub.msg.reading.singleRefReadingDynamic";

    public static void launch(Context cxt, int userId, String userName, String registerTime)
    {
        Intent intent = new Intent(cxt, UserReadingDynamicsActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        intent.putExtra("registerTime", registerTime);
        cxt.startActivity(intent);
    }

    private TextView tvNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bottom_load);

        userReadingDynamicsActivity = this;

        mUserId = getIntent().getIntExtra("userId", mUserId);
        mUserName = getIntent().getStringExtra("userName");
        mRegisterTime = getIntent().getStringExtra("registerTime");

        // The title uses a fixed word for the local user and the passed user name for anyone else.
        setTitle(String.format("%s的阅读动态", MainActivity.isLocalUser(mUserId) ? "我" : mUserName));
        if (receiverSingleRefresh == null)
        {
            receiverSingleRefresh = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context arg0, final Intent intent)
                {
                    final int type = intent.getIntExtra("type", 0);
                    final int pk = intent.getIntExtra("pk", 0);
                    // The fetch is posted to the main handler so the request, and the list update
                    // that follows it, start from the main thread.
                    MyApplication.getMainHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getSingleReadingDynamic(type, pk);
                        }
                    });

                }
            };
        }

        IntentFilter filterOneRefresh = new IntentFilter(singleRefReadingDynamic);
        activity.registerReceiver(receiverSingleRefresh, filterOneRefresh);


        tvNoData = (TextView) findViewById(R.id.tvNoData);
        // The empty view carries the register-date line and is visible only when the feed has no
        // rows, so a user with no activity sees just that line.
        tvNoData.setText(String.format("—— %s 加入 ——", mRegisterTime));
        tvNoData.setVisibility(View.GONE);

        mAdapter = new ReadingRecordItemAdapter(this, 1);
        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        mLoadListView.setAdapter(mAdapter);

        queryUserReadingDynamics(true);
    }

    /**
     * Clearing the adapter first makes the query start at offset 0, so the list is rebuilt from
     * the first page with a dialog.
     */
    public void refresh()
    {
        mAdapter.clear();
        queryUserReadingDynamics(true);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            default:
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        userReadingDynamicsActivity = null;
        // Matches the registration in onCreate; without it, broadcasts would keep reaching a
        // finished activity.
        if (receiverSingleRefresh != null)
        {
            activity.unregisterReceiver(receiverSingleRefresh);
        }
        super.onDestroy();
    }

    @Override
    public void onBottomLoad(ListView listView)
    {
        queryUserReadingDynamics(false);
    }

    /**
     * Swaps between the list and the empty view. With zero rows the list is hidden and the
     * register-date text is shown; otherwise the reverse.
     */
    protected void notifyData()
    {
        if (mAdapter != null && mAdapter.getCount() == 0)
        {
            tvNoData.setVisibility(View.VISIBLE);
            mLoadListView.setVisibility(View.GONE);
        }
        else
        {
            tvNoData.setVisibility(View.GONE);
            mLoadListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the action that any registered instance listens for; type and pk identify which entry
     * to reload.
     */
    public static void sendSingleRefReadingDynamicChange(Context cxt, int type, int pk)
    {
        Intent intent = new Intent(singleRefReadingDynamic);
        intent.putExtra("type", type);
        intent.putExtra("pk", pk);
        cxt.sendBroadcast(intent);
    }

    private void queryUserReadingDynamics(boolean isShowDialog)
    {
        boolean isNetworkAvaiable = XutilsHttpClient.isNetWorkAvaiable(activity);
        // Without a network, a toast is shown, the loading state ends and nothing is requested.
        if (!isNetworkAvaiable)
        {
            CustomToast.show(activity, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            endLoad(false);
        }
        else
        {
            // Path segments are the logged-in user, the viewed user, an offset equal to the rows
            // already loaded, and page size 10; for example, after two full pages the offset is
            // 20.
            String url = "http://www.app-server.example:83/Reading.svc/queryTaReadedFeedV3_3" + "/" + MainActivity.userId + "/" + mUserId + "/" + mAdapter.getCount() + "/" + 10;

            JsonObject jsonObject = new JsonObject();
            final Dialog dialog = Const.createAnimationDailog(this);

            XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                    new RequestCallBack<String>()
                    {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo)
                        {
                            if (activity != null)
                            {
                                // Loading ends and the dialog closes before parsing, so both are
                                // cleared even when the reply cannot be parsed or has another
                                // code.
                                endLoad(true);
                                dialog.dismiss();

                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                                if (resultMap != null)
                                {
                                    String code = "" + resultMap.get("M");
                                    if (code.equals("1001"))
                                    {
                                        String data = "" + resultMap.get("J");
                                        if (data != null)
                                        {
                                            List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

                                            mAdapter.setData(datas);
                                            // Fewer than 10 rows, or none, means the last page was
                                            // reached, and bottom loading stops.
                                            mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);

                                            notifyData();

                                        }

                                    }
                                    else
                                    {
                                        CustomToast.showWorningToast(activity, "请求失败！");
                                    }
                                }
                            }

                        }

                        @Override
                        public void onStart()
                        {
                            if (activity != null)
                            {
                                if (isShowDialog)
                                {
                                    dialog.show();
                                }
                            }

                        }

                        @Override
                        public void onFailure(HttpException error, String msg)
                        {
                            if (activity != null)
                            {
                                // notifyData runs here so an empty list after a failed first load
                                // still shows the register-date view.
                                endLoad(false);
                                notifyData();
                                dialog.dismiss();
                            }
                        }
                    });

        }

    }

    /**
     * Fetches one entry by viewed user, type and pk. When at least one row comes back, the first
     * row is copied into the matching adapter rows; a failed request leaves the list unchanged and
     * shows nothing.
     */
    public void getSingleReadingDynamic(final int type, final int pk)
    {
        String url = "http://www.app-server.example:83/Reading.svc/getReadedFeedV3" + "/" + mUserId + "/" + type + "/" + pk;

        JsonObject jsonObject = new JsonObject();

        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        if (activity != null)
                        {
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null)
                            {
                                String code = "" + resultMap.get("M");
                                if (code.equals("1001"))
                                {
                                    String data = "" + resultMap.get("J");
                                    if (data != null)
                                    {
                                        List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                        if (datas != null && datas.size() != 0)
                                        {
                                            replaceObjectWithMap(mAdapter, type, pk, datas.get(0));
                                        }

                                    }

                                }
                                else
                                {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                            }
                        }

                    }

                    @Override
                    public void onStart()
                    {
                        if (activity != null)
                        {
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {
                        if (activity != null)
                        {
                        }
                    }
                });


    }

    /**
     * Every adapter row must be a map, or the cast throws. Each row whose type and pk both equal
     * the given values has its contents replaced in place, so all duplicate matches are updated
     * and the map objects keep their places in the adapter. The list is redrawn even when nothing
     * matched.
     */
    private void replaceObjectWithMap(ReadingRecordItemAdapter aAdapter, int type, int pk, Map<String, Object> aData)
    {
        for (Object obj : aAdapter.getData())
        {
            Map<String, Object> currentReadBook = (Map<String, Object>)obj;
            int currentType = JsonUtil.getItemInt(currentReadBook, "type");
            int currentPk = JsonUtil.getItemInt(currentReadBook, "pk");

            if (currentType == type && currentPk == pk)
            {
                currentReadBook.clear();
                currentReadBook.putAll(aData);
            }
        }
        aAdapter.notifyDataSetChanged();
    }
}
