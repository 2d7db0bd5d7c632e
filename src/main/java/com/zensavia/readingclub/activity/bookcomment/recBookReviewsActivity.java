/*
 * Shows a pull-to-refresh list of recommended book reviews under a header whose horizontal strip
 * lists top reviewers. onCreate wires the header and both adapters, then requests the reviewer
 * strip and the first page of reviews. onRefresh and onBottomLoad both go through getBookComment,
 * which pages ten rows at a time. Every server reply is a map whose M must be 1001 and whose J
 * holds Base64 text of gzip-compressed JSON. The loaded rows are plain maps that the public
 * refresh methods and the inner adapter's want-to-read flow change in place before redrawing.
 */
package com.zensavia.readingclub.activity.bookcomment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.book.MyBookCommentActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.exchangebook.WhoHasWantReadActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.RecommentBookAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 推荐书评
 */
public class recBookReviewsActivity extends PullToRefreshBottomLoadActivity {

    /**
     * Title-bar label given the write-review text but kept hidden; taps are taken by the vRight
     * view instead.
     */
    private TextView tvRight;
    /**
     * Feeds the reviewer strip in the header and is filled only by getBookCommentTalent.
     */
    private DiscussTypeAdapter.HTalentUserItemAdapter mHAdapter;
    private HorizontialListView hlist;

    /**
     * Holds the live instance from onCreate until onDestroy clears it, so it is null whenever no
     * screen exists.
     */
    public static recBookReviewsActivity mRecBookReviewsActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recbook_review);
        setTitle("推荐书评");
        mRecBookReviewsActivity = this;
        // The header is added before setAdapter, and the strip inside it is looked up from the
        // inflated header rather than from the activity layout.
        View header = LayoutInflater.from(this).inflate(R.layout.header_comment_expert, null);
        mLoadListView.addHeaderView(header);
        mAdapter2 = new RecommentBookAdapter2(-1, this);
        mLoadListView.setAdapter(mAdapter2);
        mLoadListView.setDividerHeight(0);
        hlist = (HorizontialListView) header.findViewById(R.id.hlist);
        // The strip adapter is given the full screen width in pixels from getScreenWidth.
        mHAdapter = new DiscussTypeAdapter.HTalentUserItemAdapter(getScreenWidth());
        hlist.setAdapter(mHAdapter);

        tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText("写书评");
        tvRight.setVisibility(View.GONE);
        findViewById(R.id.vRight).setOnClickListener(this);
        // The reviewer strip is requested only here, while onRefresh reloads just the review list,
        // with the loading dialog shown.
        getBookCommentTalent();
        onRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cleared before the superclass teardown so the static reference does not keep the
        // destroyed activity reachable.
        mRecBookReviewsActivity = null;
        super.onDestroy();
    }

    /**
     * 更新点赞数
     * @param singleBookCommentId
     * @param vote
     * @param voteNum
     */
    public void refreshVoteNum(int singleBookCommentId, int vote, int voteNum)
    {
        if(mAdapter2!=null)
        {
            // Linear scan over the loaded rows, matching the id against each row's pk, and only
            // the first match is updated. Example: refreshVoteNum(42, 1, 7) finds the row whose pk
            // is 42 and sets vote to 1 and voteCount to 7.
            Iterator<Map<String, Object>> it = mAdapter2.getData().iterator();
            while(it.hasNext()) {
                Map<String, Object> item = it.next();
                int pk = JsonUtil.getItemInt(item, "pk");
                if(singleBookCommentId == pk)
                {
                    item.put("vote", vote);
                    item.put("voteCount", voteNum);
                    break;
                }

            }
            // Runs even when no row matched, which just redraws the unchanged list.
            mAdapter2.notifyDataSetChanged();

        }
    }

    /**
     * 更新评论数
     * @param singleBookCommentId
     * @param replyNum
     */
    public void refreshReplyNum(int singleBookCommentId, int replyNum)
    {
        if(mAdapter2!=null)
        {
            // Same scan as refreshVoteNum, but only commentCount changes on the matching row.
            Iterator<Map<String, Object>> it = mAdapter2.getData().iterator();
            while(it.hasNext()) {
                Map<String, Object> item = it.next();
                int pk = JsonUtil.getItemInt(item, "pk");
                if(singleBookCommentId == pk)
                {
                    item.put("commentCount", replyNum);
                    break;
                }

            }
            mAdapter2.notifyDataSetChanged();

        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.vRight:
                // A user id that is empty or zero counts as logged out, so the tap opens login
                // instead of the add-book search screen.
                if(StringUtil.isEmptyOrZero(MainActivity.userId)) {
                    MainActivity.mainActivity.toLogin(activity);
                    break;
                }
                AddSearchBookListActivity.launch(this, 53);

            default:
                super.onClick(v);
                break;
        }
    }
    /**
     * Reloads the list so the next request path carries the newly logged-in user id.
     */
    public void successLoginRefresh() {
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // A full reload: offset 0 and loading dialog shown.
        getBookComment(true, false);
    }

    @Override
    public void onBottomLoad(ListView listView) {
        // Next page without a dialog, with the offset taken from the rows already in the adapter.
        getBookComment(false, true);
    }


    public int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        // Reads the default display's metrics; widthPixels is the screen width in pixels.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        return screenWidth;
    }


    // 获取书评达人风云榜
    private void getBookCommentTalent() {
        // The current user id is appended to the path, and the JSON body sent below is an empty
        // object.
        String httpUrl = "http://api.bookhub.example:83/Reading.svc/getBookCommentTalent/"
                + MainActivity.userId;
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, httpUrl,
                jsonObject.toString(), new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        if (recBookReviewsActivity.this.activity == null)
                            return;
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (recBookReviewsActivity.this == null)
                            return;
                        Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                        if (map != null) {
                            // Any M other than 1001, including a missing one that concatenates to
                            // the text null, counts as a failure and shows a toast.
                            if(!"1001".equals(map.get("M") + "")) {
                                CustomToast.showWorningToast(activity, "请求失败！");
                                return;
                            }

                            String json = map.get("J") + "";
                            // J is Base64-decoded, gunzipped to UTF-8 text, then parsed as a JSON
                            // list of rows.
                            List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(json), "UTF-8"));
                            // A null list leaves the strip as it was.
                            if(datas != null)
                                mHAdapter.setData(datas);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (recBookReviewsActivity.this.activity == null)
                            return;
                    }
                });
    }


    // 获取达人推荐书评
    private void getBookComment(final boolean showDialog, final boolean isLoadMore) {
        // Page offset is 0 for a refresh, else the current row count. Example: with 20 rows
        // loaded, a bottom load asks for start 20 and size 10.
        int start = isLoadMore ? mAdapter2.getCount() : 0;
        String httpUrl = "http://api.bookhub.example:83/Reading.svc/queryChosenBookComment/"
                + MainActivity.userId + "/" + start + "/" + 10;
        JsonObject jsonObject = new JsonObject();

        // Created on every call but shown only when showDialog is true, while dismiss is called in
        // both outcomes.
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, httpUrl,
                jsonObject.toString(), new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                        if(showDialog)
                            dialog.show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Ends the pull or bottom-load indicator before parsing, so it stops even
                        // when the reply is rejected below.
                        endLoad(true);
                        dialog.dismiss();
                        Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                        if (map != null) {
                            if(!"1001".equals(map.get("M") + "")) {
                                CustomToast.showWorningToast(activity, "请求失败！");
                                return;
                            }

                            String json = map.get("J") + "";
                            List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(json), "UTF-8"));
                            if(datas != null) {
                                // Only a fresh load clears the old rows; a bottom load keeps what
                                // is shown before setData takes the new page.
                                if(!isLoadMore)
                                    mAdapter2.clear(mLoadListView);

                                mAdapter2.setData(datas);
                                // A full page of 10 means more may exist, while a shorter page
                                // turns off further bottom loads. Example: 7 rows returned passes
                                // false.
                                mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null)
                            return;
                        // On network failure the load indicator is ended with false and the rows
                        // stay as they were.
                        endLoad(false);
                        dialog.dismiss();
                    }
                });
    }
    private RecommentBookAdapter2 mAdapter2;
    /**
     * Extends the shared review adapter with handling for the want-to-read button and hides each
     * row's split line.
     */
    private class RecommentBookAdapter2 extends RecommentBookAdapter {

        public RecommentBookAdapter2(int id, Context context) {
            super(id, context);
        }

        @Override
        public void onClick(View v) {
            // The base class handles its own clicks first; only vWantedRead gets extra handling
            // here.
            super.onClick(v);
            Map<String, Object> map;
            switch (v.getId()) {
                case R.id.vWantedRead: {//想读一下
                    // The row map travels on the view's tag under tag_id, and a view without it is
                    // ignored.
                    if(v.getTag(R.id.tag_id) ==null)
                        return;

                    if(StringUtil.isEmptyOrZero(MainActivity.userId)) {
                        MainActivity.mainActivity.toLogin(recBookReviewsActivity.this.activity);
                        return;
                    }

                    map = (Map<String, Object>) v.getTag(R.id.tag_id);

                    // Status picks the action: 2 opens the user's own review of the book, 3 adds
                    // the book to the user's books, 4 opens the list of who owns it, and other
                    // values do nothing.
                    int status = JsonUtil.getItemInt(map, "status");
                    if(status == 2) {
                        //查看我的评论
                        MyBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "bookId"), JsonUtil.getItemString(map, "bookName"), null);
                    } else if(status == 3) {
                        WantReadWithBookCommentClick(v.getContext(), map);
                    } else if(status == 4) {
                        // The owner counts are stored on the row under hasThisBookUserCount and
                        // read back here as a map.
                        Map<String, Object> objWantedRead = JsonUtil.jsonToMap(JsonUtil.getItemString(map, "hasThisBookUserCount"));
                        if(objWantedRead!=null) {
                            int friendCount = JsonUtil.getItemInt(objWantedRead, "friendCount");//有多少好友
                            int groupMemberCount = JsonUtil.getItemInt(objWantedRead, "groupMemberCount");//有多少群成员
                            int nearByUserCount = JsonUtil.getItemInt(objWantedRead, "nearByUserCount");//有多少附近人
                            // Opens the owner list only if at least one of friends, group members
                            // or nearby users is above zero; with all three at zero or below the
                            // tap does nothing.
                            if(!(friendCount <= 0 && groupMemberCount <=0 && nearByUserCount <= 0)) {
                                //谁有
                                WhoHasWantReadActivity.launch(v.getContext(), true, JsonUtil.getItemInt(map, "bookId"), JsonUtil.getItemInt(objWantedRead, "hasThisBookUserCount"), JsonUtil.getItemString(map, "bookName"));
                            }
                        }
                    }
                    break;
                }

                default:break;

            }
        }
        // 添加到我的书籍
        private void WantReadWithBookCommentClick(final Context cxt, final Map<String, Object> map)
        {
            // Body shape: the outer object's J holds the user id, book id and type 0 as a JSON
            // string, and C is 0.
            JsonObject jsonObject = new JsonObject();
            JsonObject dataObject = new JsonObject();
            dataObject.addProperty("userId", MainActivity.userId);//用户id
            dataObject.addProperty("bookId", JsonUtil.getItemInt(map, "bookId"));//书籍id
            dataObject.addProperty("type", 0);
            jsonObject.addProperty("J", dataObject.toString());
            jsonObject.addProperty("C", 0);
            String httpUrl = "http://api.bookhub.example:83/Reading.svc/addMyBook";
            final Dialog dialog = Const.createAnimationDailog(cxt);
            XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.POST, httpUrl, jsonObject.toString(), new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    if(cxt!=null)
                        dialog.show();
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if(cxt==null)
                        return;
                    dialog.dismiss();
                    Map<String, Object> respM = JsonUtil.jsonToMap(responseInfo.result);
                    if(respM != null) {
                        String M = respM.get("M") + "";
                        String j = respM.get("J") + "";
                        // Success needs both M equal to 1001 and J equal to the text 1; anything
                        // else shows the failure toast.
                        if(M.equals((1001 + "")) && "1".equals(j)) {
                            // Moving the row to status 4 sends the next tap to the owner-list
                            // branch, and the count request below fills the data that branch
                            // reads.
                            map.put("status", 4);
                            calcHasThisBookUserCount(map);
                        } else {
                            CustomToast.showWorningToast(cxt, "操作失败！");
                        }

                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if(cxt==null)
                        return;
                    dialog.dismiss();
                }
            });
        }
        // 查询有本书的朋友数
        private void calcHasThisBookUserCount(final Map<String, Object> map) {
            // The path carries the current user id and the row's book id, sent as a GET with an
            // empty body.
            String httpUrl = "http://api.bookhub.example:83/Reading.svc/calcHasThisBookUserCount/"
                    + MainActivity.userId + "/" + JsonUtil.getItemInt(map, "bookId");
            JsonObject jsonObject = new JsonObject();



            XutilsHttpClient.sendHttpJson(recBookReviewsActivity.this.activity, HttpRequest.HttpMethod.GET, httpUrl,
                    jsonObject.toString(), new RequestCallBack<String>() {

                        @Override
                        public void onStart() {

                            if (recBookReviewsActivity.this.activity == null)
                                return;
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (recBookReviewsActivity.this.activity == null)
                                return;
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {

                                if(!"1001".equals(resultMap.get("M") + "")) {
                                    CustomToast.showWorningToast(recBookReviewsActivity.this.activity, "请求失败！");
                                    return;
                                }

                                String json = resultMap.get("J") + "";
                                List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(json), "UTF-8"));
                                // Only the first element of the returned list is stored on the
                                // row; an empty or null list leaves the row untouched.
                                if(datas != null && datas.size() != 0) {
                                    map.put("hasThisBookUserCount", datas.get(0));
                                    // Redraws the list so the row shows its new status and counts.
                                    RecommentBookAdapter2.this.notifyDataSetChanged();

                                }
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (recBookReviewsActivity.this.activity == null)
                                return;
                        }
                    });
        }
        @Override
        protected void setValue(BaseListAdapter<Map<String, Object>>.AbsViewHolder holder,
                                final int position) {
            // After the base binding, every row with data hides its split line.
            super.setValue(holder, position);

            Map<String, Object> tmpMap = getItem(position);
            if(tmpMap != null) {
                RecommentBookAdapter.ViewHolder mHolder = (RecommentBookAdapter.ViewHolder)holder;
                mHolder.viewRecommendBookSplit.setVisibility(View.GONE);
            }
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes only for a RESULT_OK login result whose successLogin extra is true; a missing
        // extra reads as false.
        if (resultCode == RESULT_OK) {
            if (requestCode == MyConfig.REQUEST_LOGIN) {
                boolean hadLogin = data
                        .getBooleanExtra("successLogin", false);
                if (hadLogin) {
                    successLoginRefresh();

                }
            }
        }
    }

}
