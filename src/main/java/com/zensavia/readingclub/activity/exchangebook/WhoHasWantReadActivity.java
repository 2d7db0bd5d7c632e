/*
 * Lists the users who own a given book or who want to read it, twenty per page, with bottom
 * loading only. isHas picks the endpoint and the title. onCreate and onBottomLoad both call
 * queryUsers, which always asks from the current row count. A loading dialog covers only a request
 * made while no rows are loaded. Each successful page decides from its size whether more pages
 * exist and whether the empty text shows.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.WhoHasWantReadAdapter;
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
 * 谁有这本书 / 谁想读这本书
 */
public class WhoHasWantReadActivity extends BottomLoadActivity {

    private WhoHasWantReadAdapter mAdapter;
    private TextView tvNoData;
    /**
     * Defaults to owners; launch overwrites it from the intent.
     */
    private boolean isHas = true;
    private int mBookId = 0;

    /**
     * @param isHas true：谁有这本书；false：谁想读这本书
     * @param count 人数，显示在标题里
     */
    public static void launch(Context cxt, boolean isHas, int bookId, int count, String bookName) {
        Intent intent = new Intent(cxt, WhoHasWantReadActivity.class);
        intent.putExtra("isHas", isHas);
        intent.putExtra("bookId", bookId);
        intent.putExtra("count", count);
        intent.putExtra("bookName", bookName);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_load);
        Intent intent = getIntent();
        isHas = intent.getBooleanExtra("isHas", true);
        mBookId = intent.getIntExtra("bookId", 0);
        // The title shows the passed count and book name; a count of 5 gives a title starting with
        // 5.
        setTitle(String.format(isHas ? "%d人有《%s》" : "%d人想读《%s》",
                intent.getIntExtra("count", 0), intent.getStringExtra("bookName")));

        tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvNoData.setText("暂无书友");
        tvNoData.setVisibility(View.GONE);

        mAdapter = new WhoHasWantReadAdapter();
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setDividerHeight(0);
        queryUsers();
    }

    @Override
    public void onBottomLoad(ListView listView) {
        queryUsers();
    }

    private void queryUsers() {
        // The offset is mAdapter.getCount(), so the first call asks from 0 and, after one full
        // page, from 20.
        String url = "http://www.readingclub.example:83/Reading.svc/" + (isHas ? "whoHasThisBookV3/" : "whoWantToReadThisBook2/")
                + MainActivity.userId + "/" + mBookId + "/" + mAdapter.getCount() + "/" + 20;
        // Each request creates its own dialog; onStart shows it only when no rows are loaded yet.
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                if (activity == null) return;
                if (mAdapter.getCount() == 0) dialog.show();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) return;
                // The dialog is dismissed on both failure and success before loading ends.
                dialog.dismiss();
                endLoad(false);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                dialog.dismiss();
                endLoad(true);
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map == null) return;
                // Any M other than 1001 shows a failure toast and adds nothing.
                if (!("" + map.get("M")).equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }
                // J is Base64-decoded, gzip-decompressed to UTF-8 JSON and parsed into user rows.
                List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + map.get("J")), "UTF-8"));
                mAdapter.setData(list);
                // A page of 20 or more rows allows another load. For example, 13 rows mark the
                // end, and a null list also stops loading.
                mLoadListView.hasMoreLoad(list != null && list.size() >= 20);
                // The empty text is judged from the adapter after setData, not from this page
                // alone.
                tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
