/*
 * Loads and shows a ranked children's book list for one campaign, with a header that shows how
 * many users have joined and an icon for the user's own booklist. onCreate builds a hidden header
 * and an empty RankingAdapter, then calls onRefresh, which clears the adapter and sends a GET
 * keyed by MainActivity.userId. On success, the reply's J field is decoded into rows, and the
 * first row fills the header, sets mBooklistId and carries a nested JSON array that becomes the
 * adapter data. The header icon's click depends on mBooklistId, so it does nothing until a reply
 * has arrived.
 */
package com.zensavia.readingclub.activity.booklist;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.adapter.RankingAdapter;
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
 * 活动书单列表
 */
public class ActivityBooklistActivity extends BottomLoadActivity {
    /**
     * Static handle to the live instance: onCreate sets it and onDestroy clears it to null.
     */
    public static ActivityBooklistActivity activityBooklistActivity;

    private RankingAdapter mAdapter;
    private View header;
    private TextView tvAttetionCount;
    private ImageView ivAttetion;

    /**
     * Filled from the reply's myBooklistId. onClick treats -1 as not loaded yet, a value above 0
     * as an existing booklist, and any other value as no booklist.
     */
    private int mBooklistId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_load);
        setTitle("2017童书榜");
        activityBooklistActivity = this;

        // The header is inflated with no parent and kept GONE until a reply with at least one row
        // arrives. It is added before setAdapter.
        header = LayoutInflater.from(this).inflate(R.layout.header_activity_booklist, null);
        header.setVisibility(View.GONE);
        mLoadListView.addHeaderView(header);
        tvAttetionCount = (TextView) header.findViewById(R.id.tvAttetionCount);
        ivAttetion = (ImageView) header.findViewById(R.id.ivAttetion);
        header.findViewById(R.id.tvActivityDetail).setOnClickListener(this);
        ivAttetion.setOnClickListener(this);

        mAdapter = new RankingAdapter();
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        // The bottom view is hidden because the whole list arrives in one request and onBottomLoad
        // does nothing.
        mLoadListView.hideBottomView();
        mLoadListView.setBackgroundColor(getResources().getColor(R.color.white));
        onRefresh();
    }

    /**
     * The adapter is cleared before the request, so a failed or empty reply leaves the list blank
     * rather than showing stale rows.
     */
    public void onRefresh() {
        mAdapter.clear();
        get2017BookRecommendHomeInfo();
    }

    @Override
    public void onBottomLoad(ListView listView) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityBooklistActivity = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvActivityDetail:
                // Opens a web note with a fixed id.
                WebNoteActivity.launch(activity, 64796);
                break;
            case R.id.ivAttetion:
                // Clicks before the first successful reply leave mBooklistId at -1 and are
                // ignored.
                if (mBooklistId != -1) {
                    if (mBooklistId > 0) {
                        ViewActivityBooklistActivity.launch(activity, mBooklistId);
                    } else {
                        CreateActivityBooklistActivity.launch(activity, 0);
                    }
                }
                break;
        }

    }

    /**
     * Sends a GET whose body is an empty JSON object "{}". The loading dialog is shown in onStart
     * and dismissed on both failure and success, and endLoad reports the outcome.
     */
    private void get2017BookRecommendHomeInfo() {
        String url = "http://api.example:83/Reading.svc/get2017BookRecommendHomeInfo/" + MainActivity.userId;
        JsonObject json = new JsonObject();
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, json.toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                // Each callback returns early when activity is null, which skips the dialog and
                // all view updates.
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
                endLoad(true);

                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map == null) return;
                // Concatenating with "" turns a missing M into the text "null". That fails the
                // comparison and shows the toast instead of throwing.
                String m = "" + map.get("M");
                if (!m.equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }
                String j = "" + map.get("J");
                // J is Base64 text of gzip-compressed UTF-8 JSON. It is Base64-decoded, then
                // decompressed, then parsed into a list of maps.
                List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(j), "UTF-8"));
                // On a null or empty list the header stays hidden and the adapter stays empty.
                if (list == null || list.size() <= 0) return;

                header.setVisibility(View.VISIBLE);
                Map<String, Object> info = list.get(0);

                mBooklistId = JsonUtil.getItemInt(info, "myBooklistId");
                // Example: myBooklistId 12 shows the view icon, and a click opens
                // ViewActivityBooklistActivity for 12. A value of 0 shows the join icon, and a
                // click opens CreateActivityBooklistActivity.
                ivAttetion.setImageResource(mBooklistId > 0 ? R.drawable.top_ten_view : R.drawable.top_ten);
                // Example: userCount 358 renders "358" in bold and enlarged twice, then 人, a line
                // break and 已参加.
                tvAttetionCount.setText(Html.fromHtml(String.format("<strong><big><big>%d</big></big></strong>人<br/>已参加", JsonUtil.getItemInt(info, "userCount"))));

                // The book rows are a JSON string nested inside the first row, so they are parsed
                // a second time. The local list is reused for the result.
                list = JsonUtil.jsonToList(JsonUtil.getItemString(info, "ageBookInfoArrayJson"));
                mAdapter.setData(list);
            }
        });
    }
}
