/*
 * Shows the book ranking for one age group, taken from a single request. The age id and the title
 * come from the intent. A GET with the user id and age id returns a payload J, which is
 * Base64-decoded, gunzipped and parsed into a list that replaces the adapter contents. Bottom
 * loading takes no part: its view is hidden and onBottomLoad does nothing, so the whole list comes
 * from the one request made in onCreate. A loading dialog covers the request.
 */
package com.zensavia.readingclub.activity.booklist;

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
import com.zensavia.readingclub.adapter.AgeRankingAdapter;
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
 * 一个年龄段的童书榜
 */
public class AgeRankingActivity extends BottomLoadActivity {

    private AgeRankingAdapter mAdapter;
    private TextView tvNoData;
    /**
     * Stays 0 when the extra is missing, and that value is still sent in the request path.
     */
    private int mAgeId = 0;

    public static void launch(Context cxt, int ageId, String ageName) {
        Intent intent = new Intent(cxt, AgeRankingActivity.class);
        intent.putExtra("ageId", ageId);
        intent.putExtra("ageName", ageName);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_load);
        mAgeId = getIntent().getIntExtra("ageId", 0);
        setTitle(getIntent().getStringExtra("ageName"));

        tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvNoData.setText("暂无图书");
        tvNoData.setVisibility(View.GONE);

        mAdapter = new AgeRankingAdapter();
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        // With the bottom view hidden and onBottomLoad empty, no second page is ever requested.
        mLoadListView.hideBottomView();
        getAge2017BookRecommend();
    }

    @Override
    public void onBottomLoad(ListView listView) {
    }

    /**
     * 获取该年龄段的榜单图书
     */
    private void getAge2017BookRecommend() {
        // The path holds the user id and then the age id.
        String url = "http://www.readingclub.example:83/Reading.svc/getAge2017BookRecommend/" + MainActivity.userId + "/" + mAgeId;
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                // Each callback stops early when activity is null, because the screen may already
                // be gone.
                if (activity == null) return;
                dialog.show();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) return;
                dialog.dismiss();
                endLoad(false);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                dialog.dismiss();
                // endLoad is called before parsing, so the list's loading state ends even when the
                // body turns out to be unusable.
                endLoad(true);
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                // A body that cannot be parsed leaves the list unchanged and shows no message; the
                // dialog is already closed by this point.
                if (map == null) return;
                // Any M other than "1001" stops here with a warning, before J is decoded.
                if (!("" + map.get("M")).equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }
                // J is a Base64 string of gzipped UTF-8 JSON. It is decoded, uncompressed and
                // parsed in that order.
                List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + map.get("J")), "UTF-8"));
                // Clears the adapter before setData, so the list holds only this response and
                // nothing from earlier.
                mAdapter.clear();
                mAdapter.setData(list);
                // The no-data text appears when the adapter ends up with zero rows.
                tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
