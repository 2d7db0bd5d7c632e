/*
 * Shows a paged list of book comments for one user. In the default view, three tabs filter the
 * user's own comments; when comeFrom is 1, a single list of favourited comments is shown and the
 * tabs are hidden. onCreate resolves the target userId, builds the adapter and calls onRefresh,
 * which clears the adapter and loads the first page. onBottomLoad asks for further pages of 10,
 * using the adapter's current count as the offset. Responses carry the list as Base64-encoded GZIP
 * JSON under "J". A public static field holds the live instance between onCreate and onDestroy, so
 * the public vote, reply, reload and delete methods can be reached from outside; they edit the
 * adapter's maps in place and redraw with notifyDataSetChanged.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.MyBookRecommentAdapter;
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

/**我的收藏的书评 以及 用户的所有书评**/
public class MyBookCommentsActivity extends PullToRefreshBottomLoadActivity{

    private MyBookRecommentAdapter mAdapter;
    /**
     * Sent as the type path segment of the list request, except when mComeFrom is 1, where 4 is
     * sent instead.
     */
    private int mSelectType = 1;//由 tv1/tv2/tv3 的 tag 决定，取值 1~3
    /**
     * Any value other than 1 shows the tabs and a title built from the user's name and comment
     * count.
     */
    private int mComeFrom = 0;//1为收藏的书评
    private LinearLayout llType ;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tvLine1;
    private TextView tvLine2;
    private TextView tvLine3;
    /**
     * Set from the launch extra. If it is still 0 after onCreate reads it, the activity finishes
     * without setting a layout.
     */
    protected int userId = 0; //被查询用户的userId
    private TextView tvNoData;
    /**
     * Assigned at the end of a successful onCreate and cleared in onDestroy.
     */
    public static MyBookCommentsActivity myBookCommentsActivity;

    /**若userId为0，代表就是指当前登录用户**/
    public static void launch(Context cxt, int userId, String name ,int comeFrom){

        // A 0 is replaced by the logged-in user's id parsed from MainActivity.userId. If that id
        // is not a number, the stack trace is printed and 0 is passed on, so onCreate finishes at
        // once.
        if (userId == 0) {
            try {
                userId = Integer.parseInt(MainActivity.userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(cxt, MyBookCommentsActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("name", name);
        intent.putExtra("comeFrom", comeFrom);
        cxt.startActivity(intent);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the field's 0 when the extra is missing.
        userId = getIntent().getIntExtra("userId", userId);
        if (userId == 0) {
            // finish does not return from onCreate; it is the else branch that keeps the layout,
            // the adapter and the first load from being set up.
            finish();
        } else {

            setContentView(R.layout.activity_my_book_comments);
            mComeFrom = getIntent().getIntExtra("comeFrom", mComeFrom);
            llType = (LinearLayout) findViewById(R.id.llType);

            if (mComeFrom == 1) {
                setTitle("收藏的书评");
                llType.setVisibility(View.GONE);
            } else {
                llType.setVisibility(View.VISIBLE);
                String name = getIntent().getStringExtra("name");
                tv1 = (TextView) findViewById(R.id.tv1);
                tv2 = (TextView) findViewById(R.id.tv2);
                tv3 = (TextView) findViewById(R.id.tv3);
                tvLine1 = (TextView) findViewById(R.id.tvLine1);
                tvLine2 = (TextView) findViewById(R.id.tvLine2);
                tvLine3 = (TextView) findViewById(R.id.tvLine3);

                tv1.setOnClickListener(this);
                tv2.setOnClickListener(this);
                tv3.setOnClickListener(this);

                // The title for this view is set later, asynchronously, from the name extra and
                // the count the server returns.
                getCommentCount(name);
                // Paints tab 1 as selected because mSelectType starts at 1. The tab views are only
                // looked up in this branch, so tab styling and tab clicks exist only when comeFrom
                // is not 1.
                setSelectedStyle();
            }

            tvNoData = (TextView) findViewById(R.id.tvNoData);
            tvNoData.setText("暂无书评");

            mAdapter = new MyBookRecommentAdapter(-1, this, MainActivity.isLocalUser(userId));

            mLoadListView.setDividerHeight(0);
            mLoadListView.setSelector(R.color.transparent);
            mLoadListView.setAdapter(mAdapter);

            // Published only after mAdapter exists, so the public update methods find the adapter
            // already set.
            myBookCommentsActivity = this;
            onRefresh();
        }
    }

    /**
     * Toggles between the empty message and the list. An adapter with 0 items shows tvNoData and
     * hides the refresh layout; any items, or a null adapter, show the list instead.
     */
    protected void notifyData(){
        if (mAdapter != null && mAdapter.getCount() == 0) {
            tvNoData.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        } else {
            tvNoData.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv1:
            case R.id.tv2:
            case R.id.tv3:
                // Each tab's tag must be a numeric string, since it becomes the type sent with the
                // request. Tapping the tab that is already selected still reloads from the first
                // page.
                mSelectType = Integer.parseInt(v.getTag().toString());
                setSelectedStyle();
                onRefresh();
                break;
        }
    }

    private void setSelectedStyle(){
        // Resets all three tabs to gray with no underline, then marks only the one matching
        // mSelectType in red. A value outside 1 to 3 leaves all three gray.
        int intLightGray = getResources().getColor(R.color.text_light_gray);
        int intRed = getResources().getColor(R.color.red);
        tv1.setTextColor(intLightGray);
        tv2.setTextColor(intLightGray);
        tv3.setTextColor(intLightGray);
        tvLine1.setBackgroundResource(0);
        tvLine2.setBackgroundResource(0);
        tvLine3.setBackgroundResource(0);

        switch (mSelectType) {
            case 1:
                tv1.setTextColor(intRed);
                tvLine1.setBackgroundResource(R.color.red);
                break;
            case 2:
                tv2.setTextColor(intRed);
                tvLine2.setBackgroundResource(R.color.red);
                break;
            case 3:
                tv3.setTextColor(intRed);
                tvLine3.setBackgroundResource(R.color.red);
                break;

        }
    }

    @Override
    public void onRefresh() {
        // Clearing first makes mAdapter.getCount() return 0, so the reload requests offset 0.
        mLoadListView.hideBottomView();
        mAdapter.clear();
        getBookComment(true, true);
    }

    @Override
    protected void onDestroy() {
        myBookCommentsActivity = null;
        super.onDestroy();
    }


    //书评点赞 回调
    public void refreshVoteNum(int singleBookCommentId,int vote,int voteNum) {
        // Finds the first item whose pk equals the id, overwrites its vote and voteCount, and
        // redraws. An unknown id changes nothing but still triggers a redraw.
        if (mAdapter != null) {
            for (Map<String, Object> data : mAdapter.getData()) {
                int pk = JsonUtil.getItemInt(data, "pk");
                if (singleBookCommentId == pk) {
                    data.put("vote", vote);
                    data.put("voteCount", voteNum);
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 刷新回复数量
     */
    public void refreshReplyNum(int singleBookCommentId,int replyNum, String commentArrayJson) {
        // Uses the same first-match lookup as refreshVoteNum. An empty or null commentArrayJson
        // removes the key instead of storing an empty value.
        if (mAdapter != null) {
            for (Map<String, Object> data : mAdapter.getData()) {
                int pk = JsonUtil.getItemInt(data, "pk");
                if (singleBookCommentId == pk) {
                    data.put("commentCount", replyNum);
                    if (TextUtils.isEmpty(commentArrayJson)) {
                        data.remove("commentArrayJson");
                    } else {
                        data.put("commentArrayJson", commentArrayJson);
                    }
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Bottom loads show no dialog and do not scroll the list back to the top.
     */
    @Override
    public void onBottomLoad(ListView lv) {
        getBookComment(false, false);
    }

    /**获取某个用户的书评数量**/
    private void getCommentCount(final String userName) {
        // The path holds the viewer's id first, then the listed user's id.
        String url = "http://api.app.example:83/Reading.svc/getUserBookCommentCount/" + MainActivity.userId + "/" + userId;

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) //activity为空，直接返回
                    return;
                // Both handlers end the base class's loading state; the failure path also updates
                // the empty-list view.
                endLoad(true);
                Map<String, Object> dataMap = JsonUtil.jsonToMap(responseInfo.result);
                if (dataMap != null) {
                    String message = "" + dataMap.get("M");
                    if (message.equals("1001")) { //message = 1001 代表成功
                        String data = "" + dataMap.get("J");
                        String countStr = "";
                        // A count of "0" leaves the brackets out. For example, userName "A" with J
                        // "12" gives the title A的书评(12), while J "0" gives A的书评.
                        if (!data.equals("0")) {
                            countStr = "(" + data + ")";
                        }
                        setTitle(String.format("%s的书评%s", userName, countStr));
                    } else {
                        CustomToast.showWorningToast(activity, "请求失败！");
                    }
                }
            }

            @Override
            public void onStart() {
                if (activity == null) //activity为空，直接返回
                    return;
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) //activity为空，直接返回
                    return;
                endLoad(true);
                notifyData();
            }
        });
    }


    /**获取某个用户的 收藏的书评 或 推荐的书评**/
    private void getBookComment(boolean showDialog, final boolean goTop) {
        // Favourites always request type 4, whatever tab value mSelectType holds; otherwise the
        // selected tab value of 1 to 3 is sent.
        int type;
        if (mComeFrom == 1) {
            type = 4;
        } else {
            type = mSelectType;
        }
        // The path ends with offset and page size. After a refresh the offset is 0; with 10 items
        // loaded, the next bottom load starts at offset 10 and asks for 10 more.
        String url = "http://api.app.example:83/Reading.svc/queryUserBookComment2/" + MainActivity.userId + "/" + userId + "/" + type + "/" + mAdapter.getCount() + "/10";

        // A dialog is created on every call, but it is only shown when showDialog is true.
        final Dialog dialog = Const.createAnimationDailog(activity);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) //activity为空，直接返回
                    return;
                endLoad(true);
                dialog.dismiss();
                Map<String, Object> dataMap = JsonUtil.jsonToMap(responseInfo.result);
                if (dataMap != null) {
                    String message = "" + dataMap.get("M");
                    if (message.equals("1001")) { //message = 1001 代表成功
                        String data = "" + dataMap.get("J"); //Base64 编码的 GZIP 压缩数据
                        // J is decoded from Base64, uncompressed as GZIP into a UTF-8 string, and
                        // then parsed as a JSON list.
                        data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
                        List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
                        mAdapter.setData(datas);

                        // More pages are offered only when a full page of 10 came back. A page of
                        // 7 items, an empty page or a null list ends bottom loading.
                        mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                        // goTop is true only when the call comes from onRefresh.
                        if (goTop) {
                            mLoadListView.setSelection(0);
                        }
                        notifyData();
                    } else {
                        CustomToast.showWorningToast(activity, "请求失败！");
                    }
                }
            }

            @Override
            public void onStart() {
                if (activity == null) //activity为空，直接返回
                    return;
                // Only onRefresh passes true; bottom loads run without the dialog.
                if (showDialog) {
                    dialog.show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) //activity为空，直接返回
                    return;
                endLoad(false);
                dialog.dismiss();
                notifyData();
            }
        });
    }


    /**根据书评的pk，获取某一条书评**/
    public void getSingleBookComment(final int pk) {
        // Re-fetches one comment by pk. On success, the matching list entry is replaced with the
        // first item returned, and an empty result leaves the list as it was. No dialog is shown,
        // and a network failure produces no message.
        String url = "http://api.app.example:83/Reading.svc/getBookComment/" + MainActivity.userId + "/" + pk;
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) //activity为空，直接返回
                    return;
                Map<String, Object> dataMap = JsonUtil.jsonToMap(responseInfo.result);
                if (dataMap != null) {
                    String message = "" + dataMap.get("M");
                    if (message.equals("1001")) { //message = 1001 代表成功
                        String data = "" + dataMap.get("J"); //Base64 编码的 GZIP 压缩数据
                        data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
                        List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
                        if (datas != null && datas.size() != 0) {
                            replaceObjectWithMap(mAdapter, pk, datas.get(0));
                        }
                    } else {
                        CustomToast.showWorningToast(activity, "请求失败！");
                    }
                }
            }

            @Override
            public void onStart() {
                if (activity == null) //activity为空，直接返回
                    return;
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) //activity为空，直接返回
                    return;
            }
        });
    }

    /**用新数据替换 pk 相同的书评**/
    private void replaceObjectWithMap(MyBookRecommentAdapter adapter, int pk, Map<String, Object> map) {
        // Every entry with that pk is cleared and refilled from map, so the same map objects stay
        // in the adapter's list at the same positions. Unlike the other lookups, this loop does
        // not stop at the first match.
        List<Map<String, Object>> list = adapter.getData();
        for (Map<String, Object> singleBookComment : list) {
            int currentPk = JsonUtil.getItemInt(singleBookComment, "pk");
            if (currentPk == pk) {
                singleBookComment.clear();
                singleBookComment.putAll(map);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 删除一条书评数据
     */
    public void deleteSingleBookComment(int pk) {
        // Removes at most one entry, the first with that pk, and redraws even when nothing
        // matched.
        List<Map<String, Object>> list = mAdapter.getData();
        for (Map<String, Object> singleBookComment : list) {
            int currentPk = JsonUtil.getItemInt(singleBookComment,"pk");
            if (currentPk == pk) {
                mAdapter.removeItem(singleBookComment);
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

}
