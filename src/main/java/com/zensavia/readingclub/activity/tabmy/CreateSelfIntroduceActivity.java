/*
 * Edits the logged-in user's self-introduction. launch passes the current text as the "content"
 * extra, and onCreate puts it in the field with the cursor at the end. The right title button
 * sends the text to the server, but only if it is 50 characters or fewer; an empty text is allowed
 * and sent as is. The screen finishes with RESULT_OK and a "createselfintroduce" extra only when
 * the response has M "1001" and J "1". Otherwise a failure toast appears and the user stays on the
 * screen.
 */
package com.zensavia.readingclub.activity.tabmy;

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

public class CreateSelfIntroduceActivity extends BaseBackActivity {


    private EditText etIntro;

    /**
     * content should not be null, because onCreate calls length() on it to place the cursor.
     */
    public static void launch(Activity act, String content) {
        Intent intent = new Intent(act, CreateSelfIntroduceActivity.class);
        intent.putExtra("content", content);
        act.startActivityForResult(intent, MyConfig.REQUESTCODE); //REQUESTCODE 用于判断进行上述操作的目标activity是从哪个界面回来的
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_selfintroduce);

        Intent intent = getIntent();
        // Without a launching intent there is no text to edit, so the screen closes at once.
        if (intent == null) {
            finish();
            return;
        }

        TextView tvTitle = (TextView) findViewById(R.id.title_txt);
        tvTitle.setText("自我介绍");

        // The right title view is reused as the save button; it gets the save text and is made
        // visible here.
        TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText(R.string.save);
        tvRight.setVisibility(View.VISIBLE);

        etIntro = (EditText) findViewById(R.id.etIntro);

        String strContent = intent.getStringExtra("content");
        etIntro.setText(strContent);
        etIntro.setSelection(strContent.length()); //输入光标定位在最后

        findViewById(R.id.title_left_tv).setOnClickListener(this);
        tvRight.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_right_tv:
                edtSelfIntroduce();
                break;
            case R.id.title_left_tv:
                // Going back through onBackPressed sets no result, so the caller receives a
                // cancelled result rather than RESULT_OK.
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //修改自我介绍
    private void edtSelfIntroduce(){
        String content = etIntro.getText().toString();
        // The limit counts Java chars: 50 Chinese characters pass and 51 are rejected. An empty
        // string skips the check and is still sent.
        if (!TextUtils.isEmpty(content)) {
            if (content.length() > 50) {
                CustomToast.showWorningToast(this, "自我介绍不超过50字");
                return;
            }
        }

        String url = "http://api.app.example:83/Reading.svc/setSelfIntroduction";
        final Dialog dialog = Const.createAnimationDailog(this);
        // Unlike the email binding request, the user id travels inside the J string as userId, and
        // the outer object carries only C and J.
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("userId",MainActivity.userId);
        dataObject.addProperty("selfIntroduction", content);
        jsonObject.addProperty("C", 0);
        jsonObject.addProperty("J", dataObject.toString());

        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) //activity为空，直接返回
                    return;
                dialog.dismiss();
                Map<String, Object> dataMap =JsonUtil.jsonToMap(responseInfo.result);
                if (dataMap != null) {
                    String message = "" + dataMap.get("M");
                    if (message.equals("1001")) {
                        String reData = "" + dataMap.get("J");
                        // Success needs both M "1001" and J "1". An M of "1001" with any other J
                        // falls through to the failure toast below, and the return after finish
                        // skips that toast on success.
                        if ("1".equals(reData)) {
                            try {
                                Intent intent = new Intent();
                                intent.putExtra("createselfintroduce", true);
                                setResult(RESULT_OK, intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            finish();
                            return;
                        }
                    }
                    // Reached for a non-1001 M or for a J other than "1". A response that cannot
                    // be turned into a map shows nothing.
                    CustomToast.showWorningToast(activity, "修改失败！");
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
                // A network failure only closes the dialog; no toast is shown and the edited text
                // stays.
                if (activity == null) //activity为空，直接返回
                    return;
                dialog.dismiss();
            }
        });
    }
}
