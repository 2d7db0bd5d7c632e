/*
 * Lists the users who voted on one comment, loading 10 rows at a time as the list is scrolled to
 * the bottom. commentId and comeFrom arrive as intent extras. A comeFrom of 2 selects
 * getBookCommentVoteUserInfo; any other value selects queryVoteUserInfo with comeFrom in the path,
 * and both URLs end with commentId, offset and page size. On success the J field is
 * Base64-decoded, gunzipped and parsed into rows for the adapter.
 */
package com.zensavia.readingclub.activity.bookcomment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.SingleBookCommentVoteUserAdapter;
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

public class SingleBookCommentVoteUserActivity extends BottomLoadActivity {
    /**
     * Both fields default to 0 when the extras are missing, because each is used as its own
     * getIntExtra default.
     */
    private int mCommentId = 0;
    private int mComeFrom = 0;

    private SingleBookCommentVoteUserAdapter mAdapter;

    /**
     * The comeFrom value chooses the endpoint in getBookCommentVoteUserInfo.
     */
    public static void launch(Context cxt, int commentId, int comeFrom) {
        Intent intent = new Intent(cxt, SingleBookCommentVoteUserActivity.class);
        intent.putExtra("commentId", commentId);
        intent.putExtra("comeFrom", comeFrom);

        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_load);
        mCommentId = getIntent().getIntExtra("commentId", mCommentId);
        mComeFrom = getIntent().getIntExtra("comeFrom", mComeFrom);
        setTitle("点赞的花友");
        mAdapter = new SingleBookCommentVoteUserAdapter();
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        mLoadListView.setBackgroundColor(getResources().getColor(R.color.white));
        // Loads the first page as soon as the screen is created.
        onRefresh();
    }

    /**
     * A refresh and a bottom load share one request method; they differ only in the starting
     * offset and in whether old rows are cleared.
     */
    public void onRefresh() {
        getBookCommentVoteUserInfo(false);
    }

    @Override
    public void onBottomLoad(ListView listView) {
        getBookCommentVoteUserInfo(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * 说明    获取 点赞的花友
     */
    private void getBookCommentVoteUserInfo(boolean isLoadMore) {
        // When paging, the offset is the current row count, for example 10 after one full page.
        int offSet = isLoadMore ? mAdapter.getCount() : 0;
        String url = "";
        if (mComeFrom == 2) {
            url = "http://www.bookclub.example:83/Reading.svc/getBookCommentVoteUserInfo/" + MainActivity.userId;
        } else {
            url = "http://www.bookclub.example:83/Reading.svc/queryVoteUserInfo/" + MainActivity.userId + "/" + mComeFrom;
        }
        // Both endpoints share this tail; for example, comeFrom 1, comment 55 and offset 0 give
        // .../queryVoteUserInfo/<userId>/1/55/0/10.
        url += "/" + mCommentId + "/" + offSet + "/" + 10;

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET,
                url, new JsonObject().toString(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            endLoad(true);
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                // Success only when M equals "1001"; other values show a toast,
                                // and a null map is dropped without any message.
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    String data = "" + resultMap.get("J");
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
                                            .uncompressToString(Base64.decode(data), "UTF-8"));
                                    // A refresh clears the old rows before setData; a bottom load
                                    // keeps them.
                                    if (!isLoadMore) {
                                        mAdapter.clear(mLoadListView);
                                    }
                                    mAdapter.setData(datas);
                                    // Fewer than 10 rows in a page turns bottom loading off.
                                    mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                                } else {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                            }
                        }
                    }


                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            // A failure only ends the loading state; the current rows stay and no
                            // message is shown.
                            endLoad(false);
                        }
                    }
                });
    }
}
