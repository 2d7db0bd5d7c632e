/*
 * Searches forum topics for the text typed into the search box and lists the matches, ten per
 * page. Every edit and every search or done key press calls onRefresh, which empties the adapter
 * and sends a fresh search; reaching the list bottom sends another search that continues from the
 * rows already shown. Each request takes a number from mSearchSeq, and a successful reply is
 * applied only if no newer search has started since. The SearchTopicAdapter subclass shows each
 * title as parsed HTML.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.TopicDetailsAdapter;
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

/**
 * 帖子搜索
 */
public class TopicSearchActivity extends PullToRefreshBottomLoadActivity {

    private SearchTopicAdapter mAdapter;

    private EditText searchET;

    /**
     * Counter shared by searchTopics and its success callback, so that only the newest search may
     * change the list.
     */
    private int mSearchSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mHaveTitleView = false;
        setContentView(R.layout.activity_search_topic);
        findViewById(R.id.cancel).setOnClickListener(this);

        mAdapter = new SearchTopicAdapter();
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setDividerHeight(0);

        searchET = (EditText) findViewById(R.id.et);
        searchET.setHint("搜索帖子");
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Both the search and done keys start a search, so it works whatever action the
                // keyboard offers.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    onRefresh();
                    handled = true;
                }
                return handled;
            }
        });
        searchET.addTextChangedListener(new TextWatcher() {//搜索内容变化监听

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every keystroke, so typing "ab" sends two searches; the sequence check
                // in searchTopics drops the older reply.
                onRefresh();
            }
        });
    }


    @Override
    public void onRefresh() {
        // Clearing first makes mAdapter.getCount() zero, so the search that follows asks for the
        // first page.
        mAdapter.clear();
        searchTopics();
    }

    @Override
    public void onBottomLoad(ListView listView) {
        searchTopics();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                hideSoftInput(searchET);
                finish();
                break;
        }
        // The cancel button also reaches the base class handler after the activity is finished.
        super.onClick(v);
    }

    /**
     * 搜索帖子内容
     */
    private void searchTopics() {
        // The counter goes up before the empty check, so even a blank search makes any reply still
        // on its way stale.
        final int seq = ++mSearchSeq;
        String search = searchET.getText().toString();
        // Whitespace-only text sends no request, and since onRefresh has just cleared the adapter
        // the list stays empty.
        if (search == null || "".equals(search.trim())) {
            endLoad(true);
            return;
        }

        JsonObject jsonObject = new JsonObject();

        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("userId", MainActivity.userId);
        dataObject.addProperty("search", search);
        // The offset is the number of rows already shown: with 20 rows loaded, the next page asks
        // for offset 20, limit 10.
        dataObject.addProperty("offset", mAdapter.getCount());
        dataObject.addProperty("limit", 10);

        // "J" holds the inner object as a JSON string rather than as a nested object.
        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("C", 0);

        String url = "http://api.bookclub.example:83/Reading.svc/searchReadingBbsTopic";
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                if (activity == null) {
                    return;
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Replies arriving after the activity is gone, or for a superseded search, do nothing.
                if (activity != null && seq == mSearchSeq) {
                    endLoad(true);
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        // A missing "M" turns into the string "null" here, so it fails the check
                        // below and shows the failure toast.
                        String M = resultMap.get("M") + "";
                        if (M.equals("1001")) {
                            String data = resultMap.get("J") + "";
                            // The "J" text goes through Base64.decode and
                            // MessageGZIP.uncompressToString with UTF-8 before JsonUtil.jsonToList
                            // turns it into one map per row.
                            List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

                            mAdapter.setData(datas);
                            // A full page of 10 keeps bottom loading on; 7 rows or a null list
                            // turns it off.
                            mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                        } else {
                            CustomToast.showWorningToast(TopicSearchActivity.this, "请求失败！");
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (activity != null) {
                    endLoad(false);
                }
            }
        });
    }

    private class SearchTopicAdapter extends TopicDetailsAdapter {

        @Override
        protected void setValue(AbsViewHolder holder, int position) {
            super.setValue(holder, position);
            Map<String, Object> map = getItem(position);
            if (map != null) {
                ((ViewHolder) holder).titleTV.setText(Html.fromHtml(JsonUtil.getItemString(map, "title")));
            }
        }
    }
}
