/*
 * Lets the user choose which book friend they borrowed from, then opens
 * ChooseBorrowInBooksActivity for that friend. On create it loads the full friend list with
 * getBookFriends. Typing in the header's search field runs searchFriendsAction, and clearing the
 * field reloads the full list. Both response handlers compare with the current search text, so a
 * late reply for an older query cannot overwrite the list. When a screen started for result
 * reports an added record, this activity returns isadd to its caller and finishes.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.BorrowInFriendsAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 内容摘要：查看从谁那儿借的书--  从用户那儿借的书
 */
public class BorrowInFriendsActivity extends BaseBackActivity {

    private ListView mListView;
    private BorrowInFriendsAdapter borrowInFriendsAdapter;

    private EditText searchET;

    /**
     * Uses MyConfig.REQUESTCODE so the caller's onActivityResult can match the result.
     */
    public static void launchForResult(Activity act) {
        Intent i = new Intent(act, BorrowInFriendsActivity.class);
        act.startActivityForResult(i, MyConfig.REQUESTCODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_in_friends);
        setTitle("从谁那儿借的");

        mListView = (ListView) findViewById(R.id.lv_listview);

        // The header holds the search field and is added before setAdapter, which older ListView
        // versions require.
        View header = LayoutInflater.from(this).inflate(R.layout.header_borrow_out_friends, null);
        mListView.addHeaderView(header);

        borrowInFriendsAdapter = new BorrowInFriendsAdapter(this);
        mListView.setAdapter(borrowInFriendsAdapter);

        ((EditText) findViewById(R.id.et)).setHint("小花生书友");

        // First load of the full friend list.
        onRefresh();

        // The search field is inside the header view, so it is looked up there.
        searchET = (EditText) header.findViewById(R.id.et);
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the editor's default action handling go on after the search
                // starts.
                searchFriendsAction();
                return false;
            }
        });


        searchET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit triggers a request; text that is empty or only spaces reloads the
                // full list instead of searching.
                String search = searchET.getText().toString();
                if (search == null || "".equals(search.trim())) {
                    // 搜索文本为空，恢复到原来的列表状态
                    onRefresh();
                } else {
                    searchFriendsAction();
                }
            }
        });
    }

    /**
     * Refetches the whole friend list in one request; there is no paging.
     */
    public void onRefresh() {
        getBookFriends();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_item:
                // Rows carry their data map under R.id.tag_id; a click on a row without one is
                // ignored.
                if (view.getTag(R.id.tag_id) != null) {
                    // The map's userId and userName are passed to the book chooser.
                    Map<String, Object> maps = (Map<String, Object>) view.getTag(R.id.tag_id);
                    // 点击某个书友
                    ChooseBorrowInBooksActivity.launch(this, JsonUtil.getItemInt(maps, "userId"), JsonUtil.getItemString(maps, "userName"));
                }
                break;
        }
        super.onClick(view);
    }

    /**
     * getBookFriends2/{userId}  获取书友列表
     */
    private void getBookFriends() {
        // With no network, a toast is shown and the list stays as it is.
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this,
                    R.drawable.toast_worning,
                    getResources().getString(R.string.check_network_error));
            return;
        }

        String url = "http://api.service.example:83/Reading.svc/getBookFriends2/" + MainActivity.userId;
        final Dialog dialog = Const.createAnimationDailog(this);
        JsonObject json = new JsonObject();

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, json.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        if (activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity == null) {
                            return;
                        }

                        // The dialog is dismissed before the staleness check so it always closes.
                        dialog.dismiss();

                        // 搜索文本已不为空，忽略过期的书友列表
                        if (!"".equals(searchET.getText().toString().trim())) {
                            // If the user started typing while this request was in flight, the
                            // full list would replace the search results, so it is dropped.
                            return;
                        }

                        Map<String, Object> maps = JsonUtil.jsonToMap(responseInfo.result);

                        if (maps == null) {
                            return;
                        }

                        // Same envelope as the other requests: status in "M", and on success "J"
                        // holds Base64 of gzip-compressed UTF-8 JSON.
                        String state = maps.get("M") + "";
                        if (state.equals("1001")) {//success

                            state = maps.get("J") + "";

                            String data = MessageGZIP.uncompressToString(
                                    Base64.decode(state), "UTF-8");
                            // Logs the decompressed payload.
                            MyLog.v(TAG, "data = " + data);
                            List<Map<String, Object>> datas = JsonUtil.jsonToList(data);

                            //获取成功
                            borrowInFriendsAdapter.clear(mListView);
                            // The old rows are cleared before the new list is set.
                            borrowInFriendsAdapter.setData(datas);

                        } else {// 失败
                            CustomToast.showWorningToast(BorrowInFriendsActivity.this, "请求失败！");
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null) {
                            return;
                        }

                        dialog.dismiss();
                    }

                }
        );
    }


    /**
     * Searches users by the trimmed text; text that is empty or only spaces sends nothing.
     */
    private void searchFriendsAction() {
        final String search = searchET.getText().toString();

        if (search == null || "".equals(search.trim())) {
            return;
        }

        // 判断网络
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, "检查网络设置");
            return;
        }

        // The query is serialized into a JSON string under "J", with "C" set to 0, so the server
        // gets nested JSON text.
        JsonObject json = new JsonObject();
        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("userId", MainActivity.userId);
        jsonData.addProperty("search", search.trim());
        jsonData.addProperty("offset", 0);
        // offset 0 and limit 20 mean only the first 20 matches are ever shown.
        jsonData.addProperty("limit", 20);
        json.addProperty("J", jsonData.toString());
        json.addProperty("C", 0);

        String url = "http://api.service.example:83/Reading.svc/searchUserV2";

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST,
                url,
                json.toString(), new RequestCallBack<String>() {
                    // Unlike the other requests, no loading dialog is shown here.
                    public void onStart() {
                        if (activity == null) {
                            return;
                        }
                    }

                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity == null) {
                            return;
                        }

                        // 搜索文本已变化，忽略过期的搜索结果
                        if (!search.trim().equals(searchET.getText().toString().trim())) {
                            // The captured query is compared with the current text; e.g. typing
                            // "ab" sends "a" then "ab", and if "a" returns last it is discarded.
                            return;
                        }

                        Map<String, Object> maps = JsonUtil.jsonToMap(responseInfo.result);

                        if (maps == null) {
                            return;
                        }

                        String state = maps.get("M") + "";
                        if (state.equals("1001")) {// 成功
                            state = maps.get("J") + "";

                            String data = MessageGZIP.uncompressToString(Base64.decode(state), "UTF-8");
                            List<Map<String, Object>> datas = JsonUtil.jsonToList(data);

                            // A null list leaves the current rows in place.
                            if (datas != null) {
                                borrowInFriendsAdapter.clear();
                                borrowInFriendsAdapter.setData(datas);
                            }
                        } else { // 失败
                            CustomToast.showWorningToast(BorrowInFriendsActivity.this, "请求失败！");
                        }
                    }

                    public void onFailure(HttpException error, String msg) {
                        if (activity == null) {
                            return;
                        }
                        CustomToast.showWorningToast(BorrowInFriendsActivity.this, "请求失败！");
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results for MyConfig.REQUESTCODE are handled.
        if (resultCode == RESULT_OK && requestCode == MyConfig.REQUESTCODE) {
            if (data != null) {
                boolean isadd = data.getBooleanExtra("isadd", false);

                if (isadd) {
                    // isadd=true is passed back and this screen finishes, so the user lands on the
                    // borrowed-books list, which refreshes on that result.
                    Intent intent = new Intent();
                    intent.putExtra("isadd", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }

    }

}
