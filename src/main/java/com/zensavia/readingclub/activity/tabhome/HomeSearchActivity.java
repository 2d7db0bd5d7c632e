/*
 * The home search screen switches one list between two states. While the box is blank, or after an
 * edit that leaves it blank, it fetches the user's search history and shows it as a single group.
 * A search action or a tapped history tag posts the text and shows the groups that come back. A
 * "more search" group is then added for each type from 1 to 6 that came back without a group.
 * Clearing the history empties the list only while the box is still blank.
 */
package com.zensavia.readingclub.activity.tabhome;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.HomeSearchAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页搜索：按输入的文字搜索图书、书单、书友、日志、帖子和专题，每类显示几条；没有输入时显示搜索历史
 */
public class HomeSearchActivity extends BaseBackActivity {

    /** 页面存活期间指向自己，供搜索结果列表取搜索文字 */
    public static HomeSearchActivity homeSearchActivity;

    /**
     * The STATE values go to the adapter with the groups; TYPE values are group types, and
     * TYPE_MORE_SEARCH also bounds the result types 1 to 6 that search checks for.
     */
    private static final int STATE_HISTORY = 0;
    private static final int STATE_RESULT = 1;
    private static final int TYPE_MORE_SEARCH = 7;
    private static final int TYPE_HISTORY = 8;

    private EditText searchET;
    private HomeSearchAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHaveTitleView = false;
        setContentView(R.layout.activity_search);
        homeSearchActivity = this;
        findViewById(R.id.cancel).setOnClickListener(this);

        mAdapter = new HomeSearchAdapter();
        ListView lvSearch = (ListView) findViewById(R.id.lvSearch);
        lvSearch.setDividerHeight(0);
        lvSearch.setAdapter(mAdapter);

        searchET = (EditText) findViewById(R.id.et);
        searchET.setHint("搜索图书、书单、书友");
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    search();
                    return true;
                }
                return false;
            }
        });
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that leaves the box blank reloads the history; typing text alone never
                // searches, only the keyboard action does.
                if (TextUtils.isEmpty(getSearchText())) {
                    getSearchHistory();
                }
            }
        });
        // The screen opens in the history state, because the box starts empty.
        getSearchHistory();
    }

    @Override
    protected void onDestroy() {
        homeSearchActivity = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            hideSoftInput(searchET);
            finish();
        }
    }

    public String getSearchText() {
        // The text is trimmed, so spaces alone count as blank for search, for history and for the
        // checks that drop late replies.
        return searchET.getText().toString().trim();
    }

    /**
     * 点了一个历史搜索词：填入搜索框并搜索
     */
    public void singleTagClicked(String tagName) {
        searchET.setText(tagName);
        // Moves the cursor to the end of the filled-in tag before searching.
        searchET.setSelection(searchET.getText().length());
        search();
    }

    private void showGroups(List<Map<String, Object>> groups, int searchState) {
        // Clearing before setData makes each call replace the list instead of adding to it.
        mAdapter.clear();
        mAdapter.setData(groups, searchState);
    }

    /**
     * Builds a group map with the keys type and groupedItemArray, used for the history group and
     * the more-search group.
     */
    private Map<String, Object> group(int type, List<Map<String, Object>> items) {
        Map<String, Object> group = new HashMap<String, Object>();
        group.put("type", type);
        group.put("groupedItemArray", items);
        return group;
    }

    private void search() {
        // Final so the callback can compare it with the box when the reply arrives.
        final String text = getSearchText();
        if (TextUtils.isEmpty(text)) {
            // Blank text sends nothing, and the keyboard stays open.
            return;
        }
        hideSoftInput(searchET);
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("userId", MainActivity.userId);
        dataObject.addProperty("search", text);
        jsonObject.addProperty("J", dataObject.toString());
        // The query travels as a JSON string in J, with C set to 0.
        jsonObject.addProperty("C", 0);
        String url = "http://www.readingclub.example:83/Reading.svc/search2";
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // 结果回来前搜索词已被改掉时不再显示
                if (activity == null || !text.equals(getSearchText())) return;
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map == null) return;
                if (!("" + map.get("M")).equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }
                List<Map<String, Object>> groups = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + map.get("J")), "UTF-8"));
                if (groups == null) {
                    // A missing list counts as no groups, so all six types go into more-search.
                    groups = new ArrayList<Map<String, Object>>();
                }
                // 没有结果的类别放进"更多搜索"，可以单独再搜
                List<Map<String, Object>> moreTypes = new ArrayList<Map<String, Object>>();
                // For each type from 1 to 6, every group is scanned to see if it is present;
                // groups of types 1 and 3 leave 2, 4, 5 and 6 for more-search.
                for (int type = 1; type < TYPE_MORE_SEARCH; type++) {
                    boolean found = false;
                    for (Map<String, Object> group : groups) {
                        found |= JsonUtil.getItemInt(group, "type") == type;
                    }
                    if (!found) {
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("type", type);
                        moreTypes.add(item);
                    }
                }
                // When all six types came back, no more-search group is added.
                if (moreTypes.size() > 0) {
                    groups.add(group(TYPE_MORE_SEARCH, moreTypes));
                }
                showGroups(groups, STATE_RESULT);
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    private void getSearchHistory() {
        String url = "http://www.readingclub.example:83/Reading.svc/getSearchHistory/" + MainActivity.userId;
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Dropped if text was typed in the meantime, so the history never replaces search
                // results.
                if (activity == null || !TextUtils.isEmpty(getSearchText())) return;
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                // Unlike search, a rejected reply here shows no toast and changes nothing.
                if (map == null || !("" + map.get("M")).equals("1001")) return;
                List<Map<String, Object>> history = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + map.get("J")), "UTF-8"));
                List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
                // An empty or missing history gives an empty group list, which clears what was
                // shown.
                if (history != null && history.size() > 0) {
                    groups.add(group(TYPE_HISTORY, history));
                }
                showGroups(groups, STATE_HISTORY);
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    public void clearSearchHistory() {
        String url = "http://www.readingclub.example:83/Reading.svc/clearSearchHistory/" + MainActivity.userId;
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                // A good reply empties the list only while the box is blank, so results shown for
                // typed text stay.
                if (map != null && ("" + map.get("M")).equals("1001") && TextUtils.isEmpty(getSearchText())) {
                    showGroups(new ArrayList<Map<String, Object>>(), STATE_HISTORY);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }
}
