/*
 * Shows a paged list of book lists created by the member whose id arrives as the "pkId" intent
 * extra. Rows are fetched ten at a time from a remote service and drawn by a BookListAdapter
 * subclass that blanks each row's state text. Refresh and bottom loading both call queryBooklist,
 * which uses the adapter's row count as the offset, clears rows only on a refresh and turns off
 * bottom loading when a page returns fewer than ten entries. A launch without the extra finishes
 * immediately.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.BookListAdapter;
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
 * <p>类描述：成员创建的书单界面</p>
 */
public class MemberBookListActivity extends PullToRefreshBottomLoadActivity {

    protected int pkId = -1;
    private PeopleBookListAdapter mAdapter;

    public static void launch(Context cxt, int pkId) {
        Intent intent = new Intent(cxt, MemberBookListActivity.class);
        intent.putExtra("pkId", pkId);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field's -1 doubles as the default, so a missing extra leads straight to finish()
        // with no layout or adapter set up.
        pkId = getIntent().getIntExtra("pkId", pkId);
        if (pkId == -1) {
            finish();
        } else {
            setContentView(R.layout.activity_pulltorefresh);
            setTitle("成员创建的书单");
            mAdapter = new PeopleBookListAdapter();
            mLoadListView.setAdapter(mAdapter);
            // Zero divider height removes the gaps between book-list rows.
            mLoadListView.setDividerHeight(0);
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        queryBooklist(false);
    }

    @Override
    public void onBottomLoad(ListView listView) {
        queryBooklist(true);
    }

    private void queryBooklist(final boolean isLoadMore) {
        // A refresh starts at 0. Loading more continues after the rows already shown, so with 10
        // rows shown the next request uses offset 10.
        int offset = isLoadMore ? mAdapter.getCount() : 0;
        // Path segments are user id, member pkId, offset and page size 10; the page size has to
        // match the >= 10 check below.
        String url = "http://www.bookservice.example:83/Reading.svc/queryUserBooklistByGroup/" + MainActivity.userId + "/" + pkId + "/" + offset + "/10";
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
                                // Only an "M" of "1001" is success. A missing "M" becomes the
                                // string "null" and leads to the failure toast, while an
                                // unparseable response shows nothing.
                                if ((resultMap.get("M") + "").equals("1001")) {
                                    String data = resultMap.get("J") + "";
                                    // "J" holds Base64 text of gzip-compressed UTF-8 JSON, which
                                    // is decoded, uncompressed and parsed into one map per book
                                    // list.
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                    if (datas != null) {
                                        if (!isLoadMore) {
                                            // Only a refresh clears the old rows; a bottom load
                                            // keeps them so the new page follows them.
                                            mAdapter.clear(mLoadListView);
                                        }
                                        mAdapter.setData(datas);
                                        // Ten rows suggest another page; fewer, such as 4, stop
                                        // bottom loading. A null list leaves the current paging
                                        // state untouched.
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
                            endLoad(false);
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Fills each row through BookListAdapter, then overwrites the state text so no state shows for
     * this member's lists.
     */
    private class PeopleBookListAdapter extends BookListAdapter {
        @Override
        protected void setValue(BaseListAdapter<Map<String, Object>>.AbsViewHolder holder, int position) {
            super.setValue(holder, position);
            BookListAdapter.ViewHolder vh = (BookListAdapter.ViewHolder) holder;
            // Runs after super.setValue, so the empty text replaces whatever the base adapter
            // wrote into tvState.
            vh.tvState.setText("");
        }
    }
}
