/*
 * Adds a new bookcase tag or renames an existing one, with the mode picked by whether the launch
 * extra "oldTagName" is empty. onCreate fills the text field with the old name, attaches a watcher
 * that cuts over-long input, and sets the title to match the mode. The confirm button rejects
 * blank input, then calls addAction or modifyAction. Each posts a JSON envelope whose "J" field
 * holds the inner JSON as a string. On success they refresh an open ClassBooksActivity, retitle an
 * open TagBooksActivity (rename only) and close this screen.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

public class ModifyBookTagActivity extends BaseBackActivity {

    private EditText tagNameET;
    private String oldTagName;
    /**
     * Read only in afterTextChanged, which doubles it before use.
     */
    private int mMaxLenth = 18;//18个汉字，36个字符

    /**
     * 启动activity
     * 
     * @param cxt
     * @param oldTagName 现有分类名(为null 或者""表示添加模式,否则为编辑模式)
     */
    public static void launch(Context cxt, String oldTagName) {
        Intent intent = new Intent(cxt, ModifyBookTagActivity.class);
        intent.putExtra("oldTagName", oldTagName);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifybooktag);
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is null when launch passed null; setText(null) below then leaves the field
            // empty.
            oldTagName = intent.getStringExtra("oldTagName");
        } else {
            finish();
            return;
        }

        tagNameET = (EditText)findViewById(R.id.etEdit);
        // The name is filled in before the watcher is attached, so an old name longer than the
        // limit is not cut here.
        tagNameET.setText(oldTagName);
        StringUtil.setEditTextInhibitInputSpeChat(tagNameET, "[~!^&*%,;@#，；]");
        tagNameET.addTextChangedListener(mInputTextWatcher);
        // Puts the cursor after the prefilled name; the null check covers add mode launched with
        // null.
        if (oldTagName != null) tagNameET.setSelection(oldTagName.length());
        setTitle(TextUtils.isEmpty(oldTagName) ? "添加新分类" : "编辑");

        findViewById(R.id.title_left_tv).setOnClickListener(this);
        findViewById(R.id.title_right_tv).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_tv: {
                String tagName = tagNameET.getText().toString();
                // toString never returns null, so only the trimmed-empty test rejects input; for
                // example, "   " shows the prompt.
                if (tagName == null || "".equals(tagNameET.getText().toString().trim())) {
                    CustomToast.show(activity, R.drawable.toast_worning, "请输入分类名称");
                } else if (TextUtils.isEmpty(oldTagName)) {// 添加
                    addAction();
                } else {// 修改
                    modifyAction();
                }
                break;
            }
            case R.id.title_left_tv:
                // Hides the keyboard before finishing; onDestroy hides it again for any other way
                // out.
                hideSoftInput(tagNameET);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        hideSoftInput(tagNameET);
        super.onDestroy();
    }

    /**
     * 添加分类
     */
    private void addAction() {
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
        } else {
            // Body example: {"C":0,"J":"{\"userId\":…,\"tagName\":\"…\"}"}. The inner object is
            // sent as a string value, not as nested JSON.
            final String url = "http://api.bookapp.example:83/Reading.svc/addBookTag";
            JsonObject jsonObject = new JsonObject();
            JsonObject dataObject = new JsonObject();
            dataObject.addProperty("userId", MainActivity.userId);
            // The name is trimmed here, matching the blank check in onClick.
            dataObject.addProperty("tagName", tagNameET.getText().toString().trim());
            jsonObject.addProperty("C", 0);
            jsonObject.addProperty("J", dataObject.toString());

            final Dialog dialog = Const.createAnimationDailog(this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                // A non-"1001" or missing "M" shows a generic failure toast; the
                                // dialog is already gone by then.
                                if (!(resultMap.get("M") + "").equals("1001")) {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                } else {
                                    String data = "" + resultMap.get("J");
                                    if (data.equals("1")) {// 已存在
                                        CustomToast.showWorningToast(activity, "分类名称已存在");
                                    } else if (data.equals("-1")) {// 添加失败
                                        CustomToast.showWorningToast(activity, "添加新分类失败");
                                    } else {
                                        // 刷新
                                        if (ClassBooksActivity.classBooksActivity != null) {
                                            // Any "J" other than "1" or "-1" counts as success:
                                            // the bookcase list refreshes if that screen is open,
                                            // then this screen closes.
                                            ClassBooksActivity.classBooksActivity.updateRefresh();
                                        }

                                        finish();
                                    }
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
                        }
                    }
                });
        }
    }

    /**
     * 修改分类
     */
    private void modifyAction() {
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
        } else {
            // Uses the same envelope as addAction, carrying the old name from the intent and the
            // trimmed new name.
            final String url = "http://api.bookapp.example:83/Reading.svc/modifyUserBookTagV2";
            JsonObject jsonObject = new JsonObject();
            JsonObject dataObject = new JsonObject();
            dataObject.addProperty("userId", MainActivity.userId);
            // The server is told which tag to change by its old name, not by an id.
            dataObject.addProperty("oldTagName", oldTagName);
            dataObject.addProperty("newTagName", tagNameET.getText().toString().trim());
            jsonObject.addProperty("C", 0);
            jsonObject.addProperty("J", dataObject.toString());

            final Dialog dialog = Const.createAnimationDailog(this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                if (!(resultMap.get("M") + "").equals("1001")) {
                                    CustomToast.showWorningToast(activity, "请求失败");
                                } else {
                                    String data = "" + resultMap.get("J");
                                    // Example: "J" = "-1" shows the failure toast. "J" = "0" shows
                                    // the plain success toast. Any other value shows the toast
                                    // saying the tag exists and its books were moved, and still
                                    // follows the success path.
                                    if (data.equals("-1")) {
                                        CustomToast.showWorningToast(activity, "修改失败");
                                    } else {
                                        CustomToast.showRightToast(activity,
                                            (data.equals("0") ? "修改成功" : "分类已存在，图书已全部移至该分类"));
                                        if (TagBooksActivity.tagBooksActivity != null) {
                                            // An open TagBooksActivity takes the new trimmed name
                                            // as its title.
                                            TagBooksActivity.tagBooksActivity.modifyTitle(tagNameET.getText().toString().trim());
                                        }
                                        // 刷新
                                        if (ClassBooksActivity.classBooksActivity != null) {
                                            ClassBooksActivity.classBooksActivity.updateRefresh();
                                        }

                                        finish();
                                    }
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
                        // On a network failure only the dialog closes, and the typed name stays in
                        // the field for another try.
                        if (activity != null) {
                            dialog.dismiss();
                        }
                    }
                });
        }
    }

    /**
     * Limits input length: onTextChanged records the text, and afterTextChanged cuts it to
     * mMaxLenth * 2 = 36 through StringUtil.getLimitSubString and writes back the cut text.
     */
    private TextWatcher mInputTextWatcher = new TextWatcher() {

        private String orignValue;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Stores the whole current text, not just the changed range.
            orignValue = s.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text skips the check, since there is nothing to cut.
            if (!TextUtils.isEmpty(orignValue)) {
                // 判断字符最大值是否超过规定值
                String dealValue = StringUtil.getLimitSubString(orignValue, mMaxLenth * 2);
                if (!TextUtils.isEmpty(dealValue) && !dealValue.equals(orignValue)) {
                    // setText fires this watcher again; that pass rewrites the field only if the
                    // result differs once more, so the cycle ends once getLimitSubString returns
                    // its input unchanged.
                    tagNameET.setText(dealValue);
                    // Keeps the cursor at the end of the cut text.
                    tagNameET.setSelection(dealValue.length());
                }
            }
        }
    };
}
