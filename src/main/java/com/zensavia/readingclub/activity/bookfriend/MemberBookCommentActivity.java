/*
 * Shows a paged list of book comments posted by the member whose id arrives as the "pkId" intent
 * extra, loaded ten at a time from a remote service and rendered by MyBookRecommentAdapter. Both
 * pull-to-refresh and bottom loading go through getBookComment, which uses the adapter's row count
 * as the paging offset, clears the list only on a refresh, and stops bottom loading once a page
 * comes back short. While the activity lives, it is held in a static field so refreshVoteNum and
 * refreshReplyNum can patch one row in place; onDestroy clears that field. A successful login
 * result reloads from the first page.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.MyBookRecommentAdapter;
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
 * <p>类描述：成员发布的书评界面</p>
 */
public class MemberBookCommentActivity extends PullToRefreshBottomLoadActivity {

    /** 本类静态引用 */
    public static MemberBookCommentActivity mMemberBookCommentActivity;

    /**
     * Stays -1 when the launching intent carries no "pkId" extra, which makes onCreate finish at
     * once.
     */
    protected int pkId = -1;
    private MyBookRecommentAdapter mAdapter;

    public static void launch(Context cxt, int pkId) {
        Intent intent = new Intent(cxt, MemberBookCommentActivity.class);
        intent.putExtra("pkId", pkId);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field's -1 is the default, so without the extra no layout, adapter or static
        // reference is set up before finish().
        pkId = getIntent().getIntExtra("pkId", pkId);
        if (pkId == -1) {
            finish();
        } else {
            setContentView(R.layout.activity_pulltorefresh);
            setTitle("成员发布的书评");
            // Set only on a valid launch and cleared in onDestroy, so the static field is non-null
            // only while a live instance exists.
            mMemberBookCommentActivity = this;
            mAdapter = new MyBookRecommentAdapter(-1, activity, false);
            mLoadListView.setSelector(R.color.transparent);
            mLoadListView.setAdapter(mAdapter);
            // Loads the first page right away instead of waiting for a pull gesture.
            onRefresh();
        }
    }

    public void successLoginRefresh() {
        onRefresh();
    }


    @Override
    public void onRefresh() {
        getBookComment(false);
    }

    @Override
    protected void onDestroy() {
        mMemberBookCommentActivity = null;
        super.onDestroy();
    }

    /**
     * Looks for the row whose "pk" equals singleBookCommentId and overwrites its "vote" and
     * "voteCount". Only the first match changes. When nothing matches, the data stays as it was
     * but the list is still redrawn.
     */
    public void refreshVoteNum(int singleBookCommentId, int vote,
                               int voteNum) {
        if (mAdapter != null) {
            for (Map<String, Object> item : mAdapter.getData())  {
                int pk = JsonUtil.getItemInt(item, "pk");
                if (singleBookCommentId == pk) {
                    item.put("vote", vote);
                    item.put("voteCount", voteNum);
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the matching row's "commentCount". A null or empty commentArrayJson removes the key
     * rather than storing an empty value, and only the first row with that "pk" changes.
     */
    public void refreshReplyNum(int singleBookCommentId,
                                int replyNum, String commentArrayJson) {
        if (mAdapter != null) {
            for (Map<String, Object> item : mAdapter.getData())  {
                int pk = JsonUtil.getItemInt(item, "pk");
                if (singleBookCommentId == pk) {
                    item.put("commentCount", replyNum);
                    if (TextUtils.isEmpty(commentArrayJson)) {
                        item.remove("commentArrayJson");
                    } else {
                        item.put("commentArrayJson", commentArrayJson);
                    }
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onBottomLoad(final ListView listView) {
        getBookComment(true);
    }

    private void getBookComment(final boolean isLoadMore) {
        // A refresh always starts at 0. Loading more continues from the rows already shown, so
        // after two full pages getCount() is 20 and the request asks for offset 20.
        int offset = isLoadMore ? mAdapter.getCount() : 0;
        // The path carries user id, member pkId, offset and a page size of 10. That size must stay
        // in step with the >= 10 check that decides whether more pages exist.
        String url = "http://www.bookservice.example:83/Reading.svc/queryBookFriendGroupBookComment/" + MainActivity.userId + "/" + pkId + "/" + offset + "/10";
        // One dialog per request; it is shown in onStart and dismissed in both onSuccess and
        // onFailure.
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            endLoad(true);
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                // Only an "M" of "1001" counts as success. Concatenating with ""
                                // turns a missing "M" into "null", which takes the toast branch. A
                                // response that fails to parse into a map shows nothing at all.
                                if ((resultMap.get("M") + "").equals("1001")) {
                                    String data = resultMap.get("J") + "";
                                    // "J" is Base64 text of gzip-compressed UTF-8 JSON. It is
                                    // decoded, uncompressed and then parsed into one map per
                                    // comment.
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                    if (datas != null) {
                                        if (!isLoadMore) {
                                            // Only a refresh drops the old rows. A bottom load
                                            // keeps them, so the new page lands after the rows
                                            // that set its offset.
                                            mAdapter.clear(mLoadListView);
                                        }
                                        mAdapter.setData(datas);
                                        // A full page of ten means more may follow; a short page,
                                        // such as 7 rows, switches bottom loading off.
                                        mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                                    }
                                } else {
                                    CustomToast.showWorningToast(activity, "请求失败！");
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
                            // A network failure only ends the loading state and closes the dialog,
                            // with no toast, and the current rows stay as they are.
                            endLoad(false);
                            dialog.dismiss();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the login screen returned RESULT_OK with "successLogin" set to true.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MyConfig.REQUEST_LOGIN) {
                boolean hadLogin = data.getBooleanExtra("successLogin", false);
                if (hadLogin) {
                    successLoginRefresh();
                }
            }
        }
    }
}
