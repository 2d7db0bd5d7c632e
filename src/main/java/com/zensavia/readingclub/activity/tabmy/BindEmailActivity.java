/*
 * Collects an email address and a password typed twice, then binds that email to the logged-in
 * user with a POST request. The right title button hides the keyboard and runs saveBind, which
 * checks the three fields in order and stops at the first problem with a warning toast. On a
 * success code, the email is stored under the "account" key in the application's shared
 * preferences. The activity then finishes with RESULT_OK and a "bindemail" extra for the caller
 * that started it through launch. The left title button closes the screen without setting a
 * result.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

public class BindEmailActivity extends BaseBackActivity{

    /**
     * Email, password and password confirmation fields; they are read only when saving.
     */
    private EditText etEdit1;
    private EditText etEdit2;
    private EditText etEdit3;

    /**
     * Started for a result, so the caller can match MyConfig.REQUESTCODE and read the bindemail
     * extra once binding succeeds.
     */
    public static void launch(Activity act){
        Intent intent = new Intent(act, BindEmailActivity.class);
        act.startActivityForResult(intent, MyConfig.REQUESTCODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindemail);

        setTitle("绑定Email");

        etEdit1 = (EditText) findViewById(R.id.etEdit1);
        etEdit2 = (EditText) findViewById(R.id.etEdit2);
        etEdit3 = (EditText) findViewById(R.id.etEdit3);

        // Both title buttons report to this activity, and onClick tells them apart by view id.
        findViewById(R.id.title_left_tv).setOnClickListener(this);
        findViewById(R.id.title_right_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_right_tv:
                hideSoftInput(etEdit1);
                saveBind();
                break;
            case R.id.title_left_tv:
                hideSoftInput(etEdit1);
                finish();
                break;
        }
    }

    /**保存绑定**/
    private void saveBind() {

        // Checks run in a fixed order: email, password, confirmation, then equality. Each failure
        // shows one toast and returns before any request is made, and only emptiness is tested for
        // the three fields.
        if (TextUtils.isEmpty(etEdit1.getText().toString())) {
            CustomToast.show(this, R.drawable.toast_worning, "请输入邮箱。");
            return;
        }

        if (TextUtils.isEmpty(etEdit2.getText().toString())) {
            CustomToast.show(this, R.drawable.toast_worning, "输入密码。");
            return;
        }

        if (TextUtils.isEmpty(etEdit3.getText().toString())) {
            CustomToast.show(this, R.drawable.toast_worning, "请确认密码。");
            return;
        }

        // Reached only when all three fields have text, so the mismatch toast is never shown for
        // an empty field; for example "abc" against "abd" stops here.
        if (!etEdit2.getText().toString().equals(etEdit3.getText().toString())){
            CustomToast.show(this, R.drawable.toast_worning, "密码不一致！");
            return;
        }

        final String email = etEdit1.getText().toString();
        final String pwd = etEdit2.getText().toString();

        // The body nests a JSON string. The inner object with Email and Password is serialized and
        // stored under "J", giving a shape like
        // {"J":"{\"Email\":...,\"Password\":...}","C":0,"U":...}.
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("Email", email);
        // The password is sent as the output of Const.getMD5Str rather than as typed.
        dataObject.addProperty("Password", Const.getMD5Str(pwd));
        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("C",0);
        jsonObject.addProperty("U", MainActivity.userId);

        String url = "http://api.app.example:83/UserService.svc/BindEmail";
        // One loading dialog per request: it is shown in onStart and dismissed in both onSuccess
        // and onFailure.
        final Dialog dialog = Const.createAnimationDailog(this);

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                MyLog.v(TAG, "responseInfo = " + responseInfo.result);
                // Callbacks can arrive after the screen is gone, so each of the three returns
                // early when the base class's activity reference is null, before touching the
                // dialog.
                if (activity == null) //activity为空，直接返回
                    return;
                dialog.dismiss();
                Map<String, Object> dataMap = JsonUtil.jsonToMap(responseInfo.result);
                // If the response cannot be turned into a map, the dialog is closed and nothing
                // else is shown.
                if (dataMap != null) {
                    String message = "" + dataMap.get("M");
                    // Only an M of "1001" counts as success. Any other value, including a missing
                    // M, which the string concatenation turns into "null", shows the failure
                    // toast.
                    if (message.equals("1001")) {
                        // The returned J is only logged; success does not depend on it.
                        String reData = "" + dataMap.get("J");
                        MyLog.v(TAG, "data = " + reData);
                        CustomToast.showRightToast(activity, "已绑定！");
                        // commit writes the preference synchronously, so the new account is stored
                        // before the activity finishes.
                        MyApplication.getApplication().sp.edit().putString("account", email).commit();
                        Intent intent = new Intent();
                        intent.putExtra("bindemail", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        CustomToast.showWorningToast(activity, "绑定失败");
                    }
                }

            }

            @Override
            public void onStart() {
                if (activity == null) //activity为空，直接返回
                    return;
                dialog.show();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) //activity为空，直接返回
                    return;
                // A network failure only closes the dialog, with no toast, and the typed fields
                // keep their input.
                dialog.dismiss();
            }
        });
    }
}
