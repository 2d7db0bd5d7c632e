/*
 * Lets the user choose who a book was lent to. When the screen opens, and whenever the search box
 * becomes blank, it loads the user's book friends; typing or pressing the editor action runs a
 * user search instead, and both fill the same adapter. requestSeq numbers every request so that
 * only the newest response changes the list, which keeps a slow friends load and a search from
 * overwriting each other. Tapping a row opens ChooseBorrowOutBooksActivity for that user. When
 * that screen reports isadd, this one passes isadd back to its caller and closes.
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
import com.zensavia.readingclub.adapter.BorrowOutFriendsAdapter;
import com.zensavia.readingclub.config.MyConfig;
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

public class BorrowOutFriendsActivity extends BaseBackActivity {
    private EditText searchET;
    private ListView mListView;
    private BorrowOutFriendsAdapter borrowOutFriendsAdapter;
    /**
     * Each request increments this counter and its callback captures the new value; a response is
     * applied only if its value is still the latest.
     */
    private int requestSeq;

    /**
     * The request code is MyConfig.REQUESTCODE, which BorrowOutBooksActivity checks before
     * refreshing on the returned result.
     */
    public static void launchForResult(Activity act) {
        Intent intent = new Intent(act, BorrowOutFriendsActivity.class);
        act.startActivityForResult(intent, MyConfig.REQUESTCODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_out_friends);
        setTitle("借给谁了");
        mListView = (ListView) findViewById(R.id.lv_listview);
        View header = LayoutInflater.from(this).inflate(R.layout.header_borrow_out_friends, null);
        // The search header is added before setAdapter, which older Android releases require for
        // header views.
        mListView.addHeaderView(header);
        borrowOutFriendsAdapter = new BorrowOutFriendsAdapter(BorrowOutFriendsActivity.this);
        mListView.setAdapter(borrowOutFriendsAdapter);

        searchET = (EditText) header.findViewById(R.id.et);
        searchET.setHint("小花生书友");
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the editor's default action handling run after the search.
                searchFriendsAction();
                return false;
            }
        });
        searchET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so each keystroke sends a request: blank or whitespace-only
                // text reloads the friends list and any other text searches, with requestSeq
                // discarding replies that arrive out of order.
                String search = searchET.getText().toString();
                if (search == null || "".equals(search.trim())) {
                    onRefresh();
                } else {
                    searchFriendsAction();
                }
            }
        });

        onRefresh();

    }

    public void onRefresh() {
        getBookFriends();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_item:
                // Rows carry their data map under R.id.tag_id; a view without that tag is ignored.
                if (v.getTag(R.id.tag_id) != null) {
                    Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
                    // ChooseBorrowOutBooksActivity is expected to report back with isadd, which
                    // onActivityResult below passes on.
                    ChooseBorrowOutBooksActivity.launch(this, JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userName"));
                }
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    private void getBookFriends() {
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            // Without a network only a toast is shown; the list keeps its current rows.
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
        } else {
            String url = "http://www.readingclub.example:83/Reading.svc/getBookFriends2/" + MainActivity.userId;
            final int seq = ++requestSeq;
            final Dialog dialog = Const.createAnimationDailog(BorrowOutFriendsActivity.this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (activity != null) {
                        dialog.dismiss();
                        Map<String, Object> hs = JsonUtil.jsonToMap(responseInfo.result);
                        // A stale reply, meaning another request started after this one, is
                        // dropped after its dialog is dismissed.
                        if (hs != null && seq == requestSeq) {
                            if (!("" + hs.get("M")).equals("1001")) {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            } else {
                                String jdata = "" + hs.get("J");
                                List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(jdata), "UTF-8"));
                                borrowOutFriendsAdapter.clear(mListView);
                                borrowOutFriendsAdapter.setData(list);
                            }
                        }
                    }
                }

                @Override
                public void onStart() {
                    if (activity != null)
                        dialog.show();
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (activity != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * 获取服务端好友信息
     */
    private void searchFriendsAction() {
        String search = searchET.getText().toString();
        // Blank text sends nothing; the trimmed text is what gets sent to the server.
        if (search == null || "".equals(search.trim())) {
            return;
        }
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, "检查网络设置");
            return;
        }
        // The payload goes as a JSON string inside property J of the outer object and asks for the
        // first 20 matches from offset 0.
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("userId", MainActivity.userId);
        dataObject.addProperty("search", search.trim());
        dataObject.addProperty("offset", 0);
        dataObject.addProperty("limit", 20);
        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("C", 0);
        String url = "http://www.readingclub.example:83/Reading.svc/searchUserV2";
        // Unlike getBookFriends, no loading dialog is used, so onStart only checks the activity.
        final int seq = ++requestSeq;
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) {
                    return;
                }
                Map<String, Object> hs = JsonUtil.jsonToMap(responseInfo.result);
                if (hs != null && seq == requestSeq) {
                    if (!("" + hs.get("M")).equals("1001")) {
                        CustomToast.showWorningToast(activity, "请求失败！");
                    } else {
                        String jdata = "" + hs.get("J");
                        List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(jdata), "UTF-8"));
                        // When the decoded list is null, the rows already shown are kept instead
                        // of being cleared.
                        if (list != null) {
                            borrowOutFriendsAdapter.clear();
                            borrowOutFriendsAdapter.setData(list);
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
                if (activity == null)
                    return;
                CustomToast.showWorningToast(activity, "请求失败！");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The success flag is forwarded unchanged and this screen closes, so the lending flow
        // returns directly to BorrowOutBooksActivity, which then refreshes.
        if (resultCode == RESULT_OK && requestCode == MyConfig.REQUESTCODE && data != null && data.getBooleanExtra("isadd", false)) {
            Intent intent = new Intent();
            intent.putExtra("isadd", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
