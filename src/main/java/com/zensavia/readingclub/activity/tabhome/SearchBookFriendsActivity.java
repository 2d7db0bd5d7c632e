/*
 * Runs one category of the home search with paging; the launch type, from 1 to 6, picks both the
 * list adapter and the endpoint name in METHODS. Each request POSTs an envelope whose J field
 * holds the query JSON as a string, with C set to 0, an offset equal to the rows already shown,
 * and a limit of 10. onRefresh empties the adapter first, so the offset restarts at 0, while
 * bottom loading keeps the rows and asks for the next offset. A reply is accepted only when M is
 * "1001", and its J field is Base64-decoded and gunzipped into row maps.
 */
package com.zensavia.readingclub.activity.tabhome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.BookListAdapter;
import com.zensavia.readingclub.adapter.HomeSearchSubjectItemAdapter;
import com.zensavia.readingclub.adapter.HomeSearchUserAdapter;
import com.zensavia.readingclub.adapter.NoteDetailsAdapter5;
import com.zensavia.readingclub.adapter.PostDetailsAdapter;
import com.zensavia.readingclub.adapter.SearchBooksAdapter1;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 首页搜索的一类结果，可以分页看全部：1图书 2书单 3书友 4日志 5帖子 6专题
 */
public class SearchBookFriendsActivity extends PullToRefreshBottomLoadActivity {

    /** 每一类的搜索接口，按类别1-6排列 */
    private static final String[] METHODS = {"searchBookNew", "searchUserBooklist", "searchUserV2",
            "searchExperience", "searchReadingBbsTopic", "searchPublicColumn"};

    /**
     * After onCreate this is always between 1 and METHODS.length, so METHODS[mType - 1] stays in
     * range.
     */
    private int mType = 1;
    private EditText searchET;
    private TextView tvNoData;
    /**
     * The concrete adapter depends on mType, and its row count is the offset sent with each
     * request.
     */
    private BaseListAdapter<Map<String, Object>> mAdapter;

    /**
     * type selects the category (1 to 6), and searchText fills the search box and is searched
     * right away.
     */
    public static void launch(Context cxt, int type, String searchText) {
        Intent intent = new Intent(cxt, SearchBookFriendsActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("searchText", searchText);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHaveTitleView = false;
        setContentView(R.layout.activity_search_book_friends);
        // Out-of-range types are clamped: 9 becomes 6, and 0 becomes 1, as does a missing extra.
        mType = Math.max(1, Math.min(METHODS.length, getIntent().getIntExtra("type", 1)));
        findViewById(R.id.cancel).setOnClickListener(this);
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvNoData.setText("没有找到相关" + SystemUtils.getTypeTitle(mType));
        tvNoData.setVisibility(View.GONE);

        searchET = (EditText) findViewById(R.id.et);
        searchET.setHint("搜索" + SystemUtils.getTypeTitle(mType));
        // The prefilled text is what the first onRefresh at the end of onCreate searches for.
        searchET.setText(getIntent().getStringExtra("searchText"));
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search or done key starts a new search from offset 0; any other action
                // returns false, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftInput(searchET);
                    onRefresh();
                    return true;
                }
                return false;
            }
        });

        // The default branch covers type 1 and pairs with METHODS[0].
        switch (mType) {
            case 2:
                mAdapter = new BookListAdapter();
                break;
            case 3:
                mAdapter = new HomeSearchUserAdapter();
                break;
            case 4:
                mAdapter = new NoteDetailsAdapter5();
                break;
            case 5:
                mAdapter = new PostDetailsAdapter();
                break;
            case 6:
                mAdapter = new HomeSearchSubjectItemAdapter();
                break;
            default:
                mAdapter = new SearchBooksAdapter1();
                break;
        }
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setDividerHeight(0);
        onRefresh();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            hideSoftInput(searchET);
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Emptying the adapter first makes search() send offset 0.
        mAdapter.clear();
        search();
    }

    @Override
    public void onBottomLoad(ListView listView) {
        search();
    }

    private void search() {
        // With empty text no request is sent, and the loading indicator is only stopped.
        String text = searchET.getText().toString().trim();
        if (text.length() == 0) {
            endLoad(true);
            return;
        }
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("userId", MainActivity.userId);
        dataObject.addProperty("search", text);
        // Only the book search, type 1, sends this extra field, set to 0.
        if (mType == 1) {
            dataObject.addProperty("searchMyBook", 0);
        }
        // For example, with 20 rows shown this sends offset 20, and the reply supplies rows from
        // there.
        dataObject.addProperty("offset", mAdapter.getCount());
        dataObject.addProperty("limit", 10);
        // J carries the data object serialized as a string, not as a nested object.
        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("C", 0);
        // The endpoint name comes from METHODS by category; for example, type 3 posts to
        // searchUserV2.
        String url = "http://www.readingclub.example:83/Reading.svc/" + METHODS[mType - 1];
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                endLoad(true);
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map == null) return;
                if (!("" + map.get("M")).equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }
                List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + map.get("J")), "UTF-8"));
                // A refresh already emptied the adapter in onRefresh, so no clear is needed here.
                mAdapter.setData(list);
                // Fewer than 10 rows, or a null list, marks the end of the results.
                mLoadListView.hasMoreLoad(list != null && list.size() >= 10);
                // The empty text depends on the total row count, so an empty later page does not
                // hide earlier results.
                tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) return;
                // Only the indicator is stopped; no toast is shown on failure.
                endLoad(false);
            }
        });
    }
}
