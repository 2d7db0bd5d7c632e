/*
 * Lists the tags the server returns for the current tag id and lets the user pick one to merge it
 * with. launch puts the tag id in the intent, and onCreate reads it and calls onRefresh. onRefresh
 * fetches the list, decodes it into the adapter, and lets notifyData switch between the list and
 * the empty-state text. The confirm button starts invisible and appears once setRigthNav gets a
 * positive id; pressing it sends the merge request with the adapter's selected tag. A successful
 * merge refreshes an open ClassBooksActivity, closes any open TagBooksActivity and finishes this
 * screen.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.MergeClassifysAdapter;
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

public class MergeClassifysActivity extends PullToRefreshBottomLoadActivity {
    private TextView tvNoData;
    private MergeClassifysAdapter mAdapter;
    /**
     * Tag id sent in both request URLs; it stays 0 when the intent has no "tagId" extra.
     */
    private int mTagId = 0;
    private TextView tvMergeClassifysTip;
    /** 记录自身 */
    public static MergeClassifysActivity mergeClassifysActivity;

    /**
     * 启动activity
     * 
     * @param cxt
     * @param tagId
     */
    public static void launch(Context cxt, int tagId) {
        Intent intent = new Intent(cxt, MergeClassifysActivity.class);
        // The key "tagId" must match the one read back in onCreate.
        intent.putExtra("tagId", tagId);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_classifys);
        mergeClassifysActivity = this;
        Intent intent = getIntent();
        // Without an intent there is no tag id, so the screen closes at once and skips all view
        // setup.
        if (intent != null) {
            this.mTagId = intent.getIntExtra("tagId", mTagId);
        } else {
            finish();
            return;
        }
        findViewById(R.id.title_left_tv).setOnClickListener(this);
        findViewById(R.id.title_right_tv).setOnClickListener(this);
        // INVISIBLE keeps the button's space in the title bar; setRigthNav later shows it when
        // given a positive id.
        findViewById(R.id.title_right_tv).setVisibility(View.INVISIBLE);
        setTitle("");

        tvNoData = (TextView)findViewById(R.id.tvNoData);
        tvNoData.setText("暂无分类");

        tvMergeClassifysTip = (TextView)findViewById(R.id.tvMergeClassifysTip);

        mAdapter = new MergeClassifysAdapter();
        // Removes the list dividers and the pressed-row highlight.
        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        mLoadListView.setAdapter(mAdapter);

        // Loads the list straight away, so the first fetch needs no pull gesture.
        this.onRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_tv:
                // The adapter's mSelectedTag is sent as the merge target id; an INVISIBLE button
                // takes no taps, so this runs only after setRigthNav has shown it.
                if (mAdapter != null) {
                    // 合并被勾选的分类
                    mergeClassifys(mAdapter.mSelectedTag);
                }
                break;
            case R.id.title_left_tv:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Example: with 0 rows the empty text shows and both the list container and the tip hide; with
     * any rows, or a null adapter, the reverse holds.
     */
    protected void notifyData() {
        if (mAdapter != null && mAdapter.getCount() == 0) {
            tvNoData.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            tvMergeClassifysTip.setVisibility(View.GONE);
        } else {
            tvNoData.setVisibility(View.GONE);
            tvMergeClassifysTip.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        getBookTagForMerge();
    }

    /**
     * Left empty because each fetch returns the whole list, and hasMoreLoad(false) turns bottom
     * loading off.
     */
    @Override
    public void onBottomLoad(ListView listView) {

    }

    @Override
    protected void onDestroy() {
        // Cleared so the static reference does not point at a destroyed activity.
        mergeClassifysActivity = null;
        super.onDestroy();
    }

    /**
     * 更新导航到bar
     * 
     * @param pk
     */
    public void setRigthNav(int pk) {
        TextView tvRight = (TextView)findViewById(R.id.title_right_tv);
        tvRight.setText("确认");
        // Example: pk = 5 shows the button; pk = 0 or a negative value hides it again.
        tvRight.setVisibility(pk > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 获取分类列表
     */
    private void getBookTagForMerge() {
        // When offline, only a warning toast appears: no request is sent and the refresh state is
        // not ended here.
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
        } else {
            // The path segments are the user id and the current tag id; the body is an empty JSON
            // object.
            final String url = "http://api.bookapp.example:83/Reading.svc/getBookTagForMerge/" + MainActivity.userId + "/" + mTagId;
            final Dialog dialog = Const.createAnimationDailog(this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
                new JSONObject().toString(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Every callback does nothing while activity is null.
                        if (activity != null) {
                            // The refresh indicator and dialog end before parsing, so a null or
                            // rejected result still leaves no spinner running.
                            endLoad(true);
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                // Only an "M" of "1001" takes the success branch; any other value,
                                // or a missing key (which concatenates to "null"), shows the
                                // failure toast.
                                if (!(resultMap.get("M") + "").equals("1001")) {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                } else {
                                    String data = "" + resultMap.get("J");
                                    // The "J" string is Base64-decoded, gunzipped as UTF-8 and
                                    // parsed as a JSON list of row maps.
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data),
                                        "UTF-8"));
                                    // Old rows are cleared before the new list is set, so a
                                    // refresh replaces the rows instead of appending to them.
                                    mAdapter.clear(mLoadListView);
                                    mAdapter.setData(datas);
                                    mLoadListView.hasMoreLoad(false);
                                    notifyData();
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            // Ends the refresh as failed; notifyData then reapplies the view state
                            // for whatever rows the adapter still holds.
                            endLoad(false);
                            notifyData();
                            dialog.dismiss();
                        }
                    }
                });
        }
    }

    /**
     * 合并分类
     * 
     * @param mergeTagId
     */
    private void mergeClassifys(int mergeTagId) {
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
        } else {
            // The current tag mTagId and the chosen mergeTagId follow the user id in the path.
            final String url = "http://api.bookapp.example:83/Reading.svc/mergeBookTag/" + MainActivity.userId + "/" + mTagId + "/" + mergeTagId;
            final Dialog dialog = Const.createAnimationDailog(this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
                new JSONObject().toString(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                if (!(resultMap.get("M") + "").equals("1001")) {
                                    CustomToast.showWorningToast(activity, "操作失败");
                                } else {
                                    String data = "" + resultMap.get("J");
                                    // Only a "J" of "1" completes the merge; any other value
                                    // leaves the screen open with no toast.
                                    if ((data).equals("1")) {
                                        CustomToast.showRightToast(activity, "合并成功");
                                        // 刷新
                                        if (ClassBooksActivity.classBooksActivity != null) {
                                            ClassBooksActivity.classBooksActivity.updateRefresh();
                                        }

                                        // An open TagBooksActivity is closed as well before this
                                        // screen finishes.
                                        if (TagBooksActivity.tagBooksActivity != null) {
                                            TagBooksActivity.tagBooksActivity.finish();
                                        }

                                        finish();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            // On a network failure only the dialog closes; no message is shown and
                            // the list stays as it was.
                            dialog.dismiss();
                        }
                    }
                });
        }
    }
}
