/*
 * Shows the reading-feedback records of one second-level learning group, fetched 10 at a time from
 * a remote service, with pull-to-refresh and load-more at the list bottom. onCreate reads the
 * launch extras, registers a broadcast receiver, sets up the header and adapter, then calls
 * onRefresh. onRefresh clears the list and starts a query, and onBottomLoad queries again using
 * the adapter's current count as the offset. Tapping the header tag fetches and caches the
 * category list, then shows a popup; modifyCategory switches to another level and reloads. A
 * broadcast carrying a pk refetches that one record and overwrites the matching row in place.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.ReadingRecordItemAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.GradeReadingSelectedPopup;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class SingleGradeReadingsWithLevelActivity  extends PullToRefreshBottomLoadActivity{

    /**
     * The extra keys written here must match the ones onCreate reads. A joinFlag of 1 marks the
     * user as already in the group; onClick treats any other value as not joined.
     */
    public static void launch(Context cxt,int learningGroupLevelId, String learningGroupLevelCode, String firstLevelCode, int joinFlag) {
        Intent intent = new Intent(cxt, SingleGradeReadingsWithLevelActivity.class);
        intent.putExtra("learningGroupLevelId", learningGroupLevelId);
        intent.putExtra("learningGroupLevelCode",learningGroupLevelCode);
        intent.putExtra("firstLevelCode",firstLevelCode);
        intent.putExtra("joinFlag",joinFlag);
        cxt.startActivity(intent);
    }

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while a screen exists and
     * lets other classes reach it.
     */
    public static SingleGradeReadingsWithLevelActivity singleGradeReadingsWithLevelActivity;
    //members
    private int mLearningGroupLevelId = 0;
    private String mLearningGroupLevelCode = "";
    private String mFirstLevelCode = "";
    private int mJoinFlag = 0;

    private BroadcastReceiver receiverSingleGradeReadingLevel;
    /**
     * Intent action used both to register the receiver in onCreate and to build the broadcast in
     * sendOneGradeReadingLevel.
     */
    public static final String strSingleGradeReadingsLevel = "com.zensavia.readingclub.msg.reading.SingleGradeReadingsLevel";

    private ReadingRecordItemAdapter mAdapter;
    private View headerView;
    private TextView tvSelectedTag;
    private TextView tvNoData;
    /**
     * Category list cached after the first successful fetch; while it is null or empty, tapping
     * the tag fetches it again instead of opening the popup.
     */
    private List<Map<String, Object>> mCategorys;
    private GradeReadingSelectedPopup mGradeReadingSelectedPopup;
    private Dialog dialogAlert;
    /**
     * Bumped on every refresh. Each query captures the value at send time, and its callback does
     * nothing if the value has changed since. This stops a page from an old level or an old
     * refresh landing in the list that was just cleared.
     */
    private int mQueryGeneration = 0;

   @Override
   @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_single_grade_readings);
        singleGradeReadingsWithLevelActivity = this;
        // A missing string extra yields null; the title then reads "null" through String.format,
        // and the TextUtils.isEmpty check below leaves the tag text unchanged.
        mFirstLevelCode = getIntent().getStringExtra("firstLevelCode");
        mLearningGroupLevelId = getIntent().getIntExtra("learningGroupLevelId", mLearningGroupLevelId);
        mLearningGroupLevelCode = getIntent().getStringExtra("learningGroupLevelCode");
        mJoinFlag = getIntent().getIntExtra("joinFlag",mJoinFlag);

        setTitle(String.format("%s-%s阅读心得",mFirstLevelCode,mLearningGroupLevelCode));

        findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
        findViewById(R.id.tvRight).setOnClickListener(this);
        tvNoData = (TextView)findViewById(R.id.tvNoData);
        tvNoData.setVisibility(View.GONE);
        tvNoData.setText("暂无记录");

        // The pk defaults to 0 when the extra is absent. The refetch is posted to the main
        // handler, so it runs after onReceive has returned.
        if(receiverSingleGradeReadingLevel == null) {
            receiverSingleGradeReadingLevel = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final int pk = intent.getIntExtra("pk", 0);
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            getOneGradeReadingLevel(pk);
                        }
                    });
                }
            };
        }
        IntentFilter filterOneRefresh = new IntentFilter(strSingleGradeReadingsLevel);
        // Registered on the base class's activity field; onDestroy unregisters it on the same
        // object, and the two must stay paired.
        activity.registerReceiver(receiverSingleGradeReadingLevel, filterOneRefresh);

        // The header is added before setAdapter because older Android versions reject
        // addHeaderView once an adapter is set.
        headerView = getLayoutInflater().inflate(R.layout.header_single_grade_readingwithlevels,null);
        mLoadListView.addHeaderView(headerView);

        mAdapter = new ReadingRecordItemAdapter(this,1);
        mLoadListView.setDividerHeight(0);
        mLoadListView.setAdapter(mAdapter);

        tvSelectedTag = (TextView) headerView.findViewById(R.id.tvSelectedTag);
        tvSelectedTag.setOnClickListener(this);
        if(!TextUtils.isEmpty(mLearningGroupLevelCode))
            tvSelectedTag.setText(mLearningGroupLevelCode);

        // First page load; it needs mAdapter, which was created above.
        onRefresh();
    }

    @Override
    protected void onDestroy() {
        singleGradeReadingsWithLevelActivity = null;
        if(receiverSingleGradeReadingLevel != null) {
            activity.unregisterReceiver(receiverSingleGradeReadingLevel);
            receiverSingleGradeReadingLevel = null;
        }
        dismissPopup();
        super.onDestroy();
    }

    /**
     * 点击事件
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvRight:
                // Not joined: ask to join first. Joined: go straight to book selection for the
                // current level.
                if(mJoinFlag!=1) {
                    twiceConfirm(v);
                }else{
                    SingleGradeReadingsSelectedBookActivity.launch(this,mLearningGroupLevelId,mLearningGroupLevelCode);
                }
                break;
            case R.id.tvSelectedTag:
                selectedCategory(v);
                break;
        }
    }

    /**
     * Any component can call this with a record's pk to make an open screen refetch that row;
     * nothing happens when no screen is registered.
     */
    public static void sendOneGradeReadingLevel(Context cxt,int pk){
        Intent intent = new Intent(strSingleGradeReadingsLevel);
        intent.putExtra("pk",pk);
        cxt.sendBroadcast(intent);
    }

    private void twiceConfirm(final View v) {
        // Drops a dialog that is still showing, so repeated taps never stack confirmation dialogs.
        if(dialogAlert != null && dialogAlert.isShowing()) {
            dialogAlert.dismiss();
            dialogAlert = null;
        }
        dialogAlert = createYesNoDialog(v.getContext(), "", "加入", "取消",
                String.format("需要加入%s小组后，才可以参与。请问要加入吗？", mFirstLevelCode), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive ("加入") button sends the join request; cancel just
                        // closes the dialog.
                        if (which == Dialog.BUTTON_POSITIVE) {
                            joinLearningGroupLevel1(v);
                        }
                    }
                });
        dialogAlert.show();
    }

    private void joinLearningGroupLevel1(final View v) {
        final Dialog dialog = Const.createAnimationDailog(activity);
        // Path segments are the user id, the current level id and a fixed 1.
        String url = "http://service.example:83/Reading.svc/joinLearningGroupLevel1/" + MainActivity.userId
                + "/" + mLearningGroupLevelId + "/1";
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The loading dialog is shown in onStart and dismissed on both success and
                // failure, so it never stays on screen.
                if (activity == null) return;
                dialog.dismiss();
                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (resultMap == null) return;
                // Only an "M" value of "1001" counts as success. Anything else, including a
                // missing key (which concatenates to "null"), shows the failure toast.
                if (!("" + resultMap.get("M")).equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }
                String data = "" + resultMap.get("J");
                // "J" carries Base64 text that is decoded, gunzipped as UTF-8 and parsed into a
                // list of maps. A null result is treated as a failed join.
                List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

                if (datas == null) {
                    CustomToast.showWorningToast(activity, "操作失败！");
                    return;
                }
                CustomToast.showRightToast(activity,String.format("已成功加入%s小组",mFirstLevelCode));
                // After this, the next tap on tvRight opens book selection instead of the join
                // dialog. The TogetherReadActivity screen, if alive, reloads to reflect the new
                // membership.
                mJoinFlag = 1;
                if(TogetherReadActivity.togetherReadActivity!=null)
                    TogetherReadActivity.togetherReadActivity.refresh();
            }

            @Override
            public void onStart() {
                if (activity == null) return;
                dialog.show();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (activity == null) return;
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onRefresh() {
        // The spinner is started here and stopped by endLoad in the query callbacks.
        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        // The order matters. Bumping the generation first voids any query still in flight.
        // Clearing next makes the new query's offset 0.
        mQueryGeneration++;
        mAdapter.clear();
        queryLearningGroupReadingRecord();
    }

    @Override
    public void onBottomLoad(ListView listView) {
        // Continues from the rows already shown, e.g. 20 rows loaded means the next request starts
        // at 20.
        queryLearningGroupReadingRecord();
    }

    /**
     * 关闭弹框
     */
    private void dismissPopup() {
        // The popup reference is cleared only when it was showing; showPopup always replaces it
        // with a new instance anyway.
        if(mGradeReadingSelectedPopup != null && mGradeReadingSelectedPopup.isShowing()) {
            mGradeReadingSelectedPopup.dismiss();
            mGradeReadingSelectedPopup = null;
        }
    }

    /**
     * 浮动弹框
     */
    private void showPopup(View v) {
        dismissPopup();
        mGradeReadingSelectedPopup = new GradeReadingSelectedPopup(this);
        // Passes the cached categories, the first-level code, the current level id, the fixed mode
        // value 2 and the join state.
        mGradeReadingSelectedPopup.init(mCategorys,mFirstLevelCode,mLearningGroupLevelId,2,mJoinFlag);
        mGradeReadingSelectedPopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
    }

    //点击显示弹框
    private void selectedCategory(View v) {
        // Categories are fetched once per screen; later taps reuse the cache.
        if (mCategorys == null || mCategorys.size() == 0)
            getLearningGroupLevel1And3(v);
        else
            showPopup(v);
    }

    /**
     * 获取分类列表后显示弹框
     * @param v
     */
    private void getLearningGroupLevel1And3(final View v) {
        // Same request and response handling as the join call. On success the categories are
        // cached and the popup opens anchored to the tapped view.
        final Dialog dialog = Const.createAnimationDailog(activity);
        String url = "http://service.example:83/Reading.svc/getLearningGroupLevel1And3/" + MainActivity.userId
        + "/" + mLearningGroupLevelId;
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                dialog.dismiss();
                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (resultMap == null) return;
                if (!("" + resultMap.get("M")).equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }
                String data = "" + resultMap.get("J");
                List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

                // A null list opens no popup and shows no toast, so the tap appears to do nothing.
                if (datas != null) {
                    mCategorys = datas;
                    showPopup(v);
                }
            }

            @Override
            public void onStart() {
                if (activity == null) return;
                dialog.show();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (activity == null) return;
                dialog.dismiss();
            }
        });
    }

    /**
     * 修改数据 弹框 被点击后 触发 修改主页面的 数据
     * @param categoryId 二级标签id
     * @param categoryName 二级标签名称
     */
    public void modifyCategory(int categoryId, String categoryName) {
        // onRefresh below reads these fields when building its URL, so they must be updated before
        // it runs.
        mLearningGroupLevelId = categoryId;
        mLearningGroupLevelCode = categoryName;
        if(tvSelectedTag != null)
            tvSelectedTag.setText(mLearningGroupLevelCode);
        setTitle(String.format("%s-%s阅读心得",mFirstLevelCode,mLearningGroupLevelCode));
        onRefresh();
        dismissPopup();
    }

    public void notifyData() {
        // Called after each query outcome. Empty adapter: show the "暂无记录" label and hide the
        // bottom loader. Otherwise hide the label and show the loader.
        boolean hasData = mAdapter.getCount() > 0;
        mLoadListView.setVisibility(View.VISIBLE);
        if (hasData) {
            tvNoData.setVisibility(View.GONE);
            mLoadListView.showBottomView();
        } else {
            tvNoData.setVisibility(View.VISIBLE);
            mLoadListView.hideBottomView();
        }
    }


    /**
     * 获得二级标签下的阅读心得
     * 参数依次为：当前用户id、二级标签id、从第几条开始取、每页大小
     */
    private void queryLearningGroupReadingRecord(){
        // Path segments are user id, level id, offset (current row count) and page size 10; with
        // 30 rows loaded the request asks for rows 30 onward.
        String url = "http://service.example:83/Reading.svc/queryLearningGroupReadingRecord/" + MainActivity.userId
                + "/" + mLearningGroupLevelId + "/" + mAdapter.getCount() + "/" + 10;
        final int generation = mQueryGeneration;
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Example: a page-2 request is in flight when the user refreshes. mQueryGeneration
                // has moved from 1 to 2, the captured 1 no longer matches, and the late page is
                // ignored.
                if (activity == null || generation != mQueryGeneration) return;
                endLoad(true);
                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (resultMap == null) return;
                if (!("" + resultMap.get("M")).equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }

                String data = "" + resultMap.get("J");
                List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                if(datas != null)
                {
                    mAdapter.setData(datas);
                    // More pages are offered only when a full page of 10 came back; 7 rows marks
                    // the end of the list.
                    mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                    notifyData();
                }
            }

            @Override
            public void onStart() {
                if (activity == null) return;
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Stale failures are also ignored. A current failure stops the loader and updates
                // the empty label from whatever rows are already present.
                if (activity == null || generation != mQueryGeneration) return;
                endLoad(false);
                notifyData();
            }
        });
    }




    /**
     * 根据pk 获得数据
     */
    public void getOneGradeReadingLevel(final int pk) {
        // Fetches a single record by pk for the current user; it does not depend on the selected
        // level.
        String url = "http://service.example:83/Reading.svc/getReadedFeedV2/" + MainActivity.userId
                + "/" + pk;
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                final Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (resultMap == null) return;
                if (!("" + resultMap.get("M")).equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }

                String data = "" + resultMap.get("J");

                final List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                // An empty or unparseable result leaves the list untouched.
                if (datas == null || datas.size() == 0) return;
                // Only the first returned record is used as the replacement.
                replaceObjectWithMap(mAdapter, pk, datas.get(0));
            }

            @Override
            public void onStart() {
                if (activity == null) return;
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (activity == null) return;
            }
        });
    }

    /**
     * 用新数据替换 pk 相同的条目
     * @param adapter
     * @param pk
     * @param data
     */
    private void replaceObjectWithMap(ReadingRecordItemAdapter adapter, int pk, Map<String, Object> data) {
        // Each item is cast to a map. Every row whose "pk" matches is emptied and refilled in
        // place, so the adapter keeps the same object and only a redraw is needed.
        List<?> datas = adapter.getData();
        for(Object obj : datas) {
            Map<String, Object> currentReadBook = (Map<String, Object>)obj;
            int currentPk = JsonUtil.getItemInt(currentReadBook, "pk");
            if(currentPk == pk) {
                currentReadBook.clear();
                currentReadBook.putAll(data);
            }
        }
        // Called even when no row matched, which just redraws the unchanged list.
        adapter.notifyDataSetChanged();
    }

}
