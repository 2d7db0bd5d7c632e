/*
 * Shows the users who voted for one book of a booklist, fetched from the service ten at a time.
 * onCreate reads the book id from the launching intent, attaches the adapter to the inherited list
 * view and calls onRefresh. A refresh and a bottom scroll both go through
 * getBooklistBookVoteUserInfo and differ only in the offset sent and in whether old rows are
 * cleared. A reply counts as successful when its "M" code is 1001; its "J" field holds Base64 of
 * gzip-compressed JSON rows.
 */
package com.zensavia.readingclub.activity.booklist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.BooklistVoteUserAdapter;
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
 * 花友投票
 */
public class BooklistVoteUserActivity extends BottomLoadActivity {
    //书单定位图书id
    private int mbooklistBookId = 0;
    /**
     * Holds every loaded row; its count is the offset for the next page.
     */
    private BooklistVoteUserAdapter mAdapter;

    /**
     * 打开当前界面
     * @param cxt
     * @param booklistBookId 书单定位图书id
     */
    public static void launch(Context cxt, int booklistBookId) {
        Intent intent = new Intent(cxt, BooklistVoteUserActivity.class);
        // This key must match the one read in onCreate.
        intent.putExtra("booklistBookId", booklistBookId);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_load);
        // Stays 0 when the intent carries no such extra.
        mbooklistBookId = getIntent().getIntExtra("booklistBookId", mbooklistBookId);

        setTitle("花友投票");
        mAdapter = new BooklistVoteUserAdapter();
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        mLoadListView.setBackgroundColor(getResources().getColor(R.color.white));

        // First page is requested as soon as the screen is built.
        onRefresh();
    }

    public void onRefresh() {
        getBooklistBookVoteUserInfo(false);
    }

    @Override
    public void onBottomLoad(ListView listView) {
        // Offset is the current row count: after 20 rows the request asks for rows from 20, 10 at
        // most.
        getBooklistBookVoteUserInfo(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 花友投票信息
     * @param isLoadMore
     */
    private void getBooklistBookVoteUserInfo(final boolean isLoadMore) {
        //已加载数量
        int count = isLoadMore ? mAdapter.getCount() : 0;
        //请求地址
        String HttpUrl = "http://service.example:83/Reading.svc/getBooklistBookVoteUserInfo/" + MainActivity.userId + "/" + mbooklistBookId + "/" + count + "/" + 10;
        //加载对话框
        final Dialog dialog = Const.createAnimationDailog(this);
        // The path carries user id, book id, offset and page size 10; the body is an empty JSON
        // object.
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, HttpUrl, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // UI work is skipped when the inherited activity field is null.
                if (BooklistVoteUserActivity.this.activity != null) {
                    dialog.dismiss();
                    // Loading ends as successful here even when the reply code is not 1001.
                    BooklistVoteUserActivity.this.endLoad(true);
                    Map<String, Object> resultValue = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultValue != null) {
                        // Concatenating with "" turns a missing code into "null", so it falls to
                        // the failure toast instead of throwing.
                        if(("" + resultValue.get("M")).equals("1001")) {
                            String datajson = "" + resultValue.get("J");
                            // Reverses the encoding: Base64 text to gzip bytes to a UTF-8 JSON
                            // list of rows.
                            List<Map<String, Object>> data = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(datajson), "UTF-8"));
                            // Only a refresh drops old rows; a bottom load appends.
                            if (!isLoadMore)
                                mAdapter.clear(mLoadListView);
                            mAdapter.setData(data);
                            // A full page of 10 means more may exist; 7 rows or a null list stops
                            // further bottom loads.
                            mLoadListView.hasMoreLoad((data != null && data.size() >= 10));
                        }else {
                            //请求失败
                            CustomToast.showWorningToast(BooklistVoteUserActivity.this.activity, "请求失败！");
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (BooklistVoteUserActivity.this.activity != null) {
                    dialog.dismiss();
                    BooklistVoteUserActivity.this.endLoad(false);
                }
            }

            @Override
            public void onStart() {
                // The dialog is shown only for a refresh, but both callbacks dismiss it either
                // way.
                if (BooklistVoteUserActivity.this.activity != null) {
                    //滚动加载不显示加载对话框
                    if(!isLoadMore)
                        dialog.show();
                }
            }
        });
    }
}
