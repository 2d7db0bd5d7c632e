/*
 * Collects a reason text and submits a join request for the group id passed in as "pkId". Tapping
 * the right title text validates the text, builds a JSON body and posts it; a confirmed response
 * returns RESULT_OK with "request"=true, which makes BookFriendsInfoActivity reload. The left
 * title text hides the keyboard and closes without setting a result.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

// 申请加入书友群
public class BookFriendsRequestActivity extends BaseBackActivity {

    private EditText eText;

    /**
     * -1 marks "no id supplied", checked in onCreate.
     */
    private int pkId = -1; // id域值

    /**
     * Always starts for a result under MyConfig.REQUESTCODE, the code BookFriendsInfoActivity
     * checks before reading "request".
     */
    public static void launch(Activity cxt, int pkId) {
        Intent intent = new Intent(cxt, BookFriendsRequestActivity.class);
        intent.putExtra("pkId", pkId);
        cxt.startActivityForResult(intent, MyConfig.REQUESTCODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pkId = getIntent().getIntExtra("pkId", pkId);
        if (pkId == -1) {
            // With no group id the screen closes before any layout is set.
            finish();
        } else {
            setContentView(R.layout.activity_requestbookf);

            eText = (EditText) findViewById(R.id.et);

            setTitle("申请加入书友会");

            // The right title text becomes the submit button.
            TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText("提交");

            findViewById(R.id.title_left_tv).setOnClickListener(this);
            tvRight.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_tv:
                addRequest();// 提交申请
                break;
            case R.id.title_left_tv:// 左边返回
                // The keyboard is hidden before closing so it does not stay up over the previous
                // screen.
                hideSoftInput(eText);
                finish();
                break;

            default:
                break;
        }
    }

    // 申请加入
    private void addRequest() {
        // groupId组编号
        // userId用户编号
        // remark申请原因描述
        String remark = eText.getText().toString();
        // TextUtils.isEmpty is true only for null or zero length, so whitespace-only text still
        // passes; empty text shows a toast and sends nothing.
        if (TextUtils.isEmpty(remark)) {
            CustomToast.showWorningToast(this, "请说几句");
        }else{
            JsonObject jsonObject = new JsonObject();
            JsonObject dataObject = new JsonObject();
            // 参数

            dataObject.addProperty("userId", MainActivity.userId);
            dataObject.addProperty("groupId", pkId);
            dataObject.addProperty("remark", remark);

            // J carries the inner object as a JSON string rather than a nested object, giving a
            // body shaped like {"J":"{\"userId\":...,\"groupId\":...,\"remark\":...}","C":0}.
            jsonObject.addProperty("J", dataObject.toString());
            jsonObject.addProperty("C", 0);

            String url = "http://www.readingclub.example:83/Reading.svc/addBookFriendGroupRequest";
            final Dialog dialog = Const.createAnimationDailog(this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject
                    .toString(), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (activity != null) {
                        dialog.dismiss();
                        Map<String, Object> map = JsonUtil
                                .jsonToMap(responseInfo.result);
                        if (map != null) {
                            String M = map.get("M") + "";
                            String j = map.get("J") + "";
                            // Success needs both M equal to "1001" and J equal to "1"; anything
                            // else shows a warning toast and keeps the screen open for another
                            // try.
                            if (M.equals("1001") && j.equals("1")) {// 已提交申请
                                CustomToast.showRightToast(activity,
                                        "已提交申请,请等待管理员回复");

                                Intent i = new Intent();
                                // The "request" extra is what BookFriendsInfoActivity's
                                // onActivityResult reads to reload.
                                i.putExtra("request", true);// 结果
                                setResult(RESULT_OK, i);
                                finish();
                            } else {
                                CustomToast.showWorningToast(activity, "申请");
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
                        dialog.dismiss();
                        // Network failure dismisses the dialog and tells the user to check the
                        // connection.
                        CustomToast.showWorningToast(activity, "申请失败,请检查网络后重试");
                    }
                }
            });
        }
    }
}
