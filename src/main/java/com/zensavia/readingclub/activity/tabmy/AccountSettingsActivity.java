/*
 * Shows and edits the signed-in user's account: cover image, head icon, name, email, phone, city,
 * introduction and password, with links to other screens and a logout. A ViewFlipper holds three
 * pages: child 0 is the account list, child 1 the name editor and child 2 the password editor.
 * displayPage switches between them, and the title-bar save text acts only on pages 1 and 2.
 * Account data comes from MyApplication.mUserInfo or from getUserInfo, which caches the first
 * returned record and fills the views through setAccount. Each successful change fetches that data
 * again. Picture picking goes through the ChoosePhotoActivity base, and mChangePicture records
 * whether the result is for the cover or the head icon.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.BindPoneNumActivity;
import com.zensavia.readingclub.activity.ChooseCityActivity;
import com.zensavia.readingclub.activity.LoginActivity;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.config.DataStruct;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.fragment.MyFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.FileHelper;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.ImgVerticalScrollView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 *
 * 账号设置
 *
 */
public class AccountSettingsActivity extends ChoosePhotoActivity {

    private TextView tvRight, tvName, tvEmail, tvPhoneNum, tvAddress, tvIntroduce;

    /**
     * ivfd is the header frame whose height is set in code; ivbg holds the cover bitmap and is
     * shifted by resetImg so its bottom lines up with that frame.
     */
    private ImageView ivfd, ivbg;
    private ImgVerticalScrollView mScrollView;
    private ViewFlipper mViewFlipper;

    private EditText etEdit, etEdit1, etEdit2, etEdit3;
    /**
     * Picture target: 1 means the cover (ivfrond tap), 2 means the head icon (vHead tap), 0 means
     * no pick yet. It is set before choosePhoto and read in onPictureChoosed, and it is not reset
     * after use.
     */
    private int mChangePicture = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accountsettings);
        setTitle("账号设置");

        mViewFlipper = findViewById(R.id.viewflipper);
        etEdit = findViewById(R.id.etEdit);
        etEdit1 = findViewById(R.id.etEdit1);
        etEdit2 = findViewById(R.id.etEdit2);
        etEdit3 = findViewById(R.id.etEdit3);
        tvRight = findViewById(R.id.title_right_tv);
        tvRight.setText(R.string.save);


        mScrollView = findViewById(R.id.svAccount);
        mScrollView.setImageHeader((ImageView) findViewById(R.id.ivfrond));
        mScrollView.setImageView((ImageView) findViewById(R.id.ivbg));
        mScrollView.setLine_up(findViewById(R.id.vl));

        ivfd = findViewById(R.id.ivfrond);
        ivbg = findViewById(R.id.ivbg);
        // Initial header height is three fifths of the screen width, e.g. 1080 px wide gives 648
        // px; resetImg may shrink it once a cover bitmap arrives.
        int height = MyApplication.getScreenWidth() * 3 / 5;
        ivfd.getLayoutParams().height = height;

        // With a null bitmap resetImg changes nothing, so the header keeps the height set above
        // until the cover load in setAccount finishes.
        resetImg(null);
        ivfd.setOnClickListener(this);

        tvName = findViewById(R.id.tvName);
        tvEmail = findViewById(R.id.tvEmail);
        tvPhoneNum = findViewById(R.id.tvPhoneNum);
        tvAddress = findViewById(R.id.tvAddress);
        tvIntroduce = findViewById(R.id.tvIntroduce);

        // With no cached account data, fetch it with isInit true so that only MyFragment, and not
        // OtherPersonActivity, is told of the change.
        if (MyApplication.mUserInfo == null) {
            getUserInfo(true);
        } else {
            setAccount(MyApplication.mUserInfo);
        }

        tvRight.setOnClickListener(this);
        findViewById(R.id.vName).setOnClickListener(this);
        findViewById(R.id.vMyQrcode).setOnClickListener(this);
        findViewById(R.id.vHead).setOnClickListener(this);
        findViewById(R.id.vChild).setOnClickListener(this);
        findViewById(R.id.vAddress).setOnClickListener(this);
        findViewById(R.id.vPsd).setOnClickListener(this);
        findViewById(R.id.vIntroduce).setOnClickListener(this);
        findViewById(R.id.vPhoneNum).setOnClickListener(this);
        findViewById(R.id.vThirdAccountBind).setOnClickListener(this);
        findViewById(R.id.vAgreement).setOnClickListener(this);
        findViewById(R.id.vLogout).setOnClickListener(this);
        findViewById(R.id.tvYuanPswShow).setOnClickListener(this);
        findViewById(R.id.tvNewPswShow).setOnClickListener(this);
        findViewById(R.id.tvRePswShow).setOnClickListener(this);
    }

    /**
     * 重新定位图片
     *
     * @param bmp
     */
    private void resetImg(Bitmap bmp) {
        // Scales the bitmap to screen width and picks a display height dh: three fifths of the
        // width if the scaled image is taller than that, else half the width, else 100dp, else the
        // image's own height; the header is resized in the lower cases. In every branch dh is at
        // most the scaled height ih, so mtop is zero or negative and the image is pulled up to
        // show its bottom part.
        if (bmp != null) {

            float ih; // 图片高度
            int dh; // 展示高度
            int mtop; // ivbg top

            // Float division keeps the fraction; an int division would truncate the scale to 0 or
            // a whole number for most bitmaps.
            float scale = (float) MyApplication.getScreenWidth() / (float) bmp.getWidth();

            ih = scale * (float) bmp.getHeight();

            // Example with a 1080 px screen and a 540x600 bitmap: scale is 2, ih is 1200, height
            // is 648, so dh is 648 and mtop is 648 - 1200 = -552.
            int height = MyApplication.getScreenWidth() * 3 / 5;
            // 图片高度超出
            if (ih > height) {
                dh = height;
            }
            // 图片高度未超出
            else {

                // Example with a 1080 px screen and a 1080x500 bitmap: ih 500 is not above 648 or
                // 540, so if 100dp is smaller than 500 px the header becomes 100dp and the image
                // is shifted up by the difference.
                if (ih > MyApplication.getScreenWidth() / 2) {
                    height = MyApplication.getScreenWidth() / 2;
                    ivfd.getLayoutParams().height = height;
                    dh = height;
                } else if (ih > SystemUtils.dipToPixel(activity, 100)) {
                    height = SystemUtils.dipToPixel(activity, 100);
                    ivfd.getLayoutParams().height = height;
                    dh = height;
                } else {
                    dh = (int) ih;
                    ivfd.getLayoutParams().height = dh;
                }
            }
            // The cast truncates toward zero, so a fractional gap such as -0.4 becomes 0.
            mtop = (int) (dh - ih);

            ivbg.setImageBitmap(bmp);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivbg.getLayoutParams();
            params.topMargin = mtop;
            ivbg.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        // Each row tap either opens another screen, switches the flipper page, starts a picture
        // pick or toggles password masking; the save text dispatches on the current page.
        switch (v.getId()) {
            case R.id.title_right_tv:
                // Hides the keyboard before saving so that result toasts and the page switch are
                // not covered.
                hideSoftInput(etEdit);
                // Only pages 1 and 2 have a save action; on page 0 the save text is hidden by
                // displayPage, so a tap there does nothing.
                if (mViewFlipper.getDisplayedChild() == 1)
                    changeUserName();
                else if (mViewFlipper.getDisplayedChild() == 2)
                    changePwd();

                break;
            case R.id.vName:
                // Prefills the editor with the name shown now, so saving without edits sends the
                // current name.
                etEdit.setText(tvName.getText().toString());
                displayPage(1);
                break;

            case R.id.ivfrond:
                // The target must be set before choosePhoto, because onPictureChoosed reads it
                // later to pick the upload method.
                mChangePicture = 1;
                choosePhoto(v, true);
                break;

            case R.id.vHead:
                mChangePicture = 2;
                choosePhoto(v, true);
                break;
            case R.id.vMyQrcode:
                // userId is the int read in setAccount; it stays 0 until account data has loaded.
                QrcodeActivity.launch(this, 1, userId, tvName.getText().toString());
                break;
            case R.id.vAddress:
                // Request code 1020 is matched in onActivityResult to read the chosen province and
                // city.
                ChooseCityActivity.launchActivityForResult(this, 1020);
                break;
            case R.id.vPhoneNum:
                // The tag is set to 1 or 0 in setAccount and stays null until account data loads,
                // so an early tap is ignored.
                if (tvPhoneNum.getTag() != null) {
                    BindPoneNumActivity.launch(activity, Integer.parseInt(tvPhoneNum.getTag().toString()));
                }
                break;
            case R.id.vPsd:
                displayPage(2);
                break;
            case R.id.vThirdAccountBind:
                // The tag is the whole account map stored by setAccount; the three bind flags are
                // read from it.
                if (v.getTag() != null) {
                    Map<String, Object> item = (Map<String, Object>) v.getTag();
                    ThirdAccountBindActivity.launch(activity, JsonUtil.getItemInt(item, "qqBindFlag"),
                            JsonUtil.getItemInt(item, "sinaWeiboBindFlag"),
                            JsonUtil.getItemInt(item, "weixinBindFlag")
                    );
                }
                break;

            case R.id.vChild:
                MyChildListActivity.launch(this, MyChildListActivity.class);
                break;
            case R.id.vAgreement:
                launch(this, UseragreementActivity.class);
                break;
            case R.id.vLogout:
                logout();
                break;

            case R.id.vIntroduce:
                // The tag holds the raw introduction, which may be empty, not the placeholder text
                // shown in the view.
                if (tvIntroduce.getTag() != null) {
                    CreateSelfIntroduceActivity.launch(this, tvIntroduce.getTag().toString());
                }
                break;
            case R.id.tvYuanPswShow:
                // Each flag starts true, so the first tap switches its field to plain text and the
                // next tap masks it again.
                etEdit1.setTransformationMethod(isYuanPsw ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                // Moves the cursor back to the end, since replacing the transformation method can
                // reset the selection.
                etEdit1.setSelection(etEdit1.getText().length());
                isYuanPsw = !isYuanPsw;
                break;
            case R.id.tvNewPswShow:
                etEdit2.setTransformationMethod(isNewPsw ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                etEdit2.setSelection(etEdit2.getText().length());
                isNewPsw = !isNewPsw;
                break;
            case R.id.tvRePswShow:
                etEdit3.setTransformationMethod(isRePsw ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                etEdit3.setSelection(etEdit3.getText().length());
                isRePsw = !isRePsw;
                break;
        }
    }

    /**
     * @param page 显示 viewfliper
     */
    private void displayPage(int page) {
        // Pages 1 and 2 show the keyboard, the save text and a matching title. Any other value
        // returns to page 0 and clears all four editors, so typed names and passwords do not
        // remain after leaving an editor.
        if (page == 1) {
            showSoftInput(etEdit);
            tvRight.setVisibility(View.VISIBLE);
            setTitle("修改用户名");
            mViewFlipper.setDisplayedChild(1);
        } else if (page == 2) {
            showSoftInput(etEdit1);
            tvRight.setVisibility(View.VISIBLE);
            setTitle("重设密码");
            mViewFlipper.setDisplayedChild(2);
        } else {
            tvRight.setVisibility(View.GONE);
            etEdit.setText("");
            etEdit1.setText("");
            etEdit2.setText("");
            etEdit3.setText("");
            setTitle("账号设置");
            hideSoftInput(etEdit);
            mViewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * 退出登录：清除登录用户，回到登录页
     */
    private void logout() {
        // commit writes the removal at once, before the activities are finished.
        MyApplication.getApplication().sp.edit().remove(DataStruct.USER.USERID).commit();
        // Resets the shared user id to "0" and drops the cached account so no screen reuses the
        // old user's data.
        MainActivity.userId = "0";
        MyApplication.mUserInfo = null;
        // Finishes all tracked activities first, then starts the login screen so it is the only
        // one left.
        ExitUtil.getInstance().finishAll();
        launch(this, LoginActivity.class);
    }

    /**
     * A null map is ignored. Otherwise it sets userId, starts the cover load, sets the head icon
     * and all text rows, and stores tags that later taps read.
     */
    private void setAccount(Map<String, Object> map) {
        if (map != null) {

            userId = JsonUtil.getItemInt(map, "userId");

            // The cover URL is built from userId and the spacePicture value, so userId must be set
            // first.
            String strUri = HImageLoader.getSpaceUrl(userId,
                    JsonUtil.getItemString(map, "spacePicture"));

            // Every outcome except start ends in resetImg, with either the loaded bitmap or the
            // bundled my_cover drawable, so the header is always laid out.
            HImageLoader.getImageLoader().loadImage(strUri, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                            R.drawable.my_cover);
                    resetImg(bmp);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (bitmap != null) {
                        resetImg(bitmap);
                    } else {
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                                R.drawable.my_cover);
                        resetImg(bmp);
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                            R.drawable.my_cover);
                    resetImg(bmp);
                }
            });

            HImageLoader.setHeadIcon((ImageView)
                            findViewById(R.id.ivHead),
                    userId,
                    JsonUtil.getItemString(map, "userPicture"),
                    0, 0, 0, 0);
            tvName.setText(JsonUtil.getItemString(map, "userName"));
            tvAddress.setText(JsonUtil.getItemString(map, "city"));
            String selfIntroduction = JsonUtil.getItemString(map, "selfIntroduction");
            // An empty introduction shows a placeholder, but the tag keeps the empty string so the
            // editor opens blank.
            tvIntroduce.setText(TextUtils.isEmpty(selfIntroduction) ? "暂无" : selfIntroduction);
            tvIntroduce.setTag(selfIntroduction);

            String vEmail = JsonUtil.getItemString(map, "email");
            String vPoneNum = JsonUtil.getItemString(map, "phoneNumber");

            tvEmail.setText(vEmail);
            // The email row and its divider line are hidden together when there is no email.
            findViewById(R.id.vEmail).setVisibility(TextUtils.isEmpty(vEmail) ? View.GONE : View.VISIBLE);
            findViewById(R.id.vEmailLine).setVisibility(findViewById(R.id.vEmail).getVisibility());
            tvPhoneNum.setText(vPoneNum);

            // The password row shows only when the account has an email or a phone number.
            findViewById(R.id.vPsd).setVisibility(TextUtils.isEmpty(vEmail) && TextUtils.isEmpty(vPoneNum) ?
                    View.GONE : View.VISIBLE);
            findViewById(R.id.vPsdLine).setVisibility(findViewById(R.id.vPsd).getVisibility());

            // The phone tag is 1 when the password row is hidden and 0 otherwise; e.g. no email
            // and no phone gives GONE and then 1. BindPoneNumActivity receives that value.
            tvPhoneNum.setTag(findViewById(R.id.vPsd).getVisibility() == View.GONE ? 1 : 0);

            findViewById(R.id.vThirdAccountBind).setTag(map);
        }
    }

    private void getUserInfo(final boolean isInit) {
        // The current user id appears twice in the path; the body sent is the empty JSON object
        // "{}".
        String url = "http://api.example:83/Reading.svc/getUserHomeInfo/" + MainActivity.userId + "/" + MainActivity.userId;
        // The dialog is shown in onStart and dismissed in onSuccess or onFailure; the activity
        // check skips both once activity is null.
        final Dialog dialog = Const.createAnimationDailog(this);

        JsonObject sendObj = new JsonObject();

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, sendObj.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

                            if (resultMap != null) {
                                // Only code 1001 is handled as success; any other code shows a
                                // failure toast, and a response that does not parse gives no
                                // toast.
                                if (("" + resultMap.get("M")).equals("1001")) {

                                    // The "J" value is Base64 text that is decoded,
                                    // GZIP-uncompressed as UTF-8 and parsed as a JSON list; only
                                    // its first record is used.
                                    String data = "" + resultMap.get("J");
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
                                            Base64.decode(data), "UTF-8"));
                                    if (datas != null && datas.size() > 0) {

                                        MyApplication.mUserInfo = datas.get(0);
                                        setAccount(datas.get(0));
                                        // MyFragment is told of the change on every fetch;
                                        // OtherPersonActivity only on refreshes after an edit
                                        // (isInit false).
                                        MyFragment.sendUserinfoChang(activity, true);
                                        if (!isInit) {
                                            OtherPersonActivity.sendOtherPersonChange(activity);
                                        }
                                    }
                                } else {
                                    CustomToast.showWorningToast(activity,
                                            "请求失败！");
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
                    public void onFailure(HttpException e, String s) {
                        if (activity != null)
                            dialog.dismiss();
                    }
                });
    }


    /**
     * Checks run in order: empty old password, empty new, empty confirm, new length within 6 to
     * 12, then match. For example, a 5-character new password gets the length message even if the
     * confirm field differs. A mismatch is reported in the final else.
     */
    private void changePwd() {
        String opwd = etEdit1.getText().toString();
        String pwd1 = etEdit2.getText().toString();
        String pwd2 = etEdit3.getText().toString();


        if (TextUtils.isEmpty(opwd)) {
            CustomToast.showErrorToast(this, "请输入原有密码");
        } else if (TextUtils.isEmpty(pwd1)) {
            CustomToast.showErrorToast(this, "请输入新密码");
        } else if (TextUtils.isEmpty(pwd2)) {
            CustomToast.showErrorToast(this, "请确认新密码");
        } else if (pwd1.length() < 6 || pwd1.length() > 12) {
            CustomToast.showErrorToast(this, "密码须为6-12位字符");
        } else if (pwd1.equals(pwd2)) {

            JsonObject sendObj = new JsonObject();

            JsonObject dataj = new JsonObject();

            // Both passwords are sent as digests from Const.getMD5Str, never as entered text.
            dataj.addProperty("a", Const.getMD5Str(opwd));
            dataj.addProperty("b", Const.getMD5Str(pwd1));
            // The nested object is sent as a serialized string under "J", with "U" set to the int
            // userId.
            sendObj.addProperty("J", dataj.toString());
            sendObj.addProperty("C", 0);
            sendObj.addProperty("U", userId);


            String url = "http://api.example:83/UserService.svc/ChangePassword";
            final Dialog dialog = Const.createAnimationDailog(this);

            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, sendObj.toString(),
                    new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (activity != null) {
                                dialog.dismiss();
                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

                                if (resultMap != null) {
                                        String m = resultMap.get("M") + "";
                                        // 1001 shows success and returns to page 0, which clears
                                        // the fields; 10021 and 10061 show their own messages; any
                                        // other code falls through to the general failure toast.
                                        if ("1001".equals(m)) {
                                            CustomToast.showRightToast(activity, "密码已更改！");
                                            displayPage(0);
                                            return;
                                        } else if ("10021".equals(m)) {
                                            CustomToast.showErrorToast(activity, "旧密码不正确");
                                            return;
                                        } else if ("10061".equals(m)) {
                                            CustomToast.showErrorToast(activity, "用户不存在");
                                            return;
                                        }
                                    CustomToast.showWorningToast(activity,
                                            "更改失败");
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            if (activity != null)
                                dialog.show();
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            if (activity != null)
                                dialog.dismiss();
                        }
                    });
        } else {
            CustomToast.showErrorToast(this, "两次输入的新密码不一致");
        }
    }

    private void changeUserName() {
        // The name is sent as typed, with no trimming, so leading or trailing spaces reach the
        // server.
        String uName = etEdit.getText().toString();

        if (TextUtils.isEmpty(uName)) {
            CustomToast.showErrorToast(this, "请输入用户名");
        } else if (StringUtil.calculateContentLength(uName) > 24) {
            CustomToast.show(this,
                    R.drawable.toast_worning,
                    "名称过长，请不要超过12个字或24个英文字符");
        } else {

            JsonObject sendObj = new JsonObject();

            JsonObject dataj = new JsonObject();

            dataj.addProperty("NewUserName", uName);

            sendObj.addProperty("J", dataj.toString());
            sendObj.addProperty("C", 0);
            sendObj.addProperty("U", userId);


            String url = "http://api.example:83/UserService.svc/ChangeUserName";
            final Dialog dialog = Const.createAnimationDailog(this);

            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, sendObj.toString(),
                    new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (activity != null) {
                                dialog.dismiss();
                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

                                if (resultMap != null) {
                                    String m = resultMap.get("M") + "";
                                    // On success the account is fetched again so the new name
                                    // reaches this screen, the cache and MyFragment.
                                    if ("1001".equals(m)) {
                                        CustomToast.showRightToast(activity, "已更改！");
                                        getUserInfo(false);
                                        displayPage(0);
                                    } else if ("10062".equals(m)) {
                                        CustomToast.showWorningToast(activity, "这个用户名别人已经使用，请换一个");
                                    } else if ("10061".equals(m)) {
                                        CustomToast.showWorningToast(activity, "用户不存在");
                                    } else {
                                        CustomToast.showWorningToast(activity, "更改失败");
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
                        public void onFailure(HttpException e, String s) {
                            if (activity != null)
                                dialog.dismiss();
                        }
                    });
        }
    }

    private void updateUserPhoto(String filePath) {
        // The chosen file is compressed through SystemUtils.compressBitmapFile with 200 and 200
        // into the camera save path, and that compressed file is what gets encoded.
        String path = getCameraSaveFilePath();
        SystemUtils.compressBitmapFile(path, filePath, 200, 200);
        Date date = new Date();
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        // The file name is a 14-digit timestamp from the current time plus ".jpg".
        String time = simpleDataFormat.format(date);

        JsonObject sendObj = new JsonObject();

        JsonObject dataj = new JsonObject();

        // This request uses the string MainActivity.userId, while the cover upload uses the int
        // userId field.
        dataj.addProperty("userId", MainActivity.userId);
        dataj.addProperty("fileName", time + ".jpg");
        dataj.addProperty("fileData", FileHelper.base64Encode(path));

        sendObj.addProperty("J", dataj.toString());
        sendObj.addProperty("C", 0);

        String url = "http://api.example:83/UserService.svc/setPicture";
        final Dialog dialog = Const.createAnimationDailog(this);

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, sendObj.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

                            if (resultMap != null) {
                                // Success needs both code 1001 and a "J" value of "1"; any other
                                // parsed response shows the failure toast.
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    String data = "" + resultMap.get("J");
                                    if ("1".equals(data)) {
                                        CustomToast.showRightToast(activity, "已更改！");
                                        getUserInfo(false);
                                        return;
                                    }
                                }
                                CustomToast.showWorningToast(activity,
                                        "更改失败");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity != null)
                            dialog.show();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        if (activity != null)
                            dialog.dismiss();
                    }
                });
    }

    /**
     * The picked file is Base64-encoded as it is, without the compression used for the head icon,
     * and named with a timestamp plus ".png".
     */
    private void updateUserSpace(String filePath) {
        Date date = new Date();
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        String time = simpleDataFormat.format(date);

        JsonObject sendObj = new JsonObject();

        JsonObject dataj = new JsonObject();

        dataj.addProperty("userId", userId);
        dataj.addProperty("fileName", time + ".png");
        dataj.addProperty("fileData", FileHelper.base64Encode(filePath));

        sendObj.addProperty("J", dataj.toString());
        sendObj.addProperty("C", 0);

        String url = "http://api.example:83/UserService.svc/setSpacePicture";
        // Uses the activity field as the context for both the dialog and the request.
        final Dialog dialog = Const.createAnimationDailog(activity);

        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.POST, url, sendObj.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

                            if (resultMap != null) {
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    String data = "" + resultMap.get("J");
                                    if ("1".equals(data)) {
                                        CustomToast.showRightToast(activity, "已更改！");
                                        getUserInfo(false);
                                        return;
                                    }
                                }
                                CustomToast.showWorningToast(activity,
                                        "更改失败");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity != null)
                            dialog.show();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        if (activity != null)
                            dialog.dismiss();
                    }
                });
    }

    /**
     * 设置用户所在城市
     *
     * @param sheng
     * @param shi
     * @param shengid
     * @param shiid
     */
    private void setUserCity(String sheng, String shi, int shengid, int shiid) {
        // 已有城市时用 GET 替换城市；未设置城市时用 POST 提交省市
        boolean hascity = MyApplication.mUserInfo != null && !TextUtils.isEmpty(JsonUtil.getItemString(MyApplication.mUserInfo, "city"));


        // In the GET case this object stays empty and is sent as "{}".
        JsonObject sendObj = new JsonObject();
        if (!hascity) {
            JsonObject dataj = new JsonObject();

            // Province and city are sent as names, with district as an empty string.
            dataj.addProperty("userId", MainActivity.userId);
            dataj.addProperty("province", sheng);
            dataj.addProperty("city", shi);
            dataj.addProperty("district", "");
            sendObj.addProperty("J", dataj.toString());
            sendObj.addProperty("C", 0);
        }

        // The GET path carries only the city id shiid; shengid is not sent in either case.
        String url = hascity ? "http://api.example:83/Reading.svc/setCurrentUserCity/" + MainActivity.userId + "/" + shiid :
                "http://api.example:83/Reading.svc/setCurrentUserCityIfNotSet";

        final Dialog dialog = Const.createAnimationDailog(this);

        // Success again needs code 1001 and "J" equal to "1"; on success the account is fetched
        // again, which also updates the cached city that decides hascity next time.
        XutilsHttpClient.sendHttpJson(this, hascity ? HttpRequest.HttpMethod.GET : HttpRequest.HttpMethod.POST, url, sendObj.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

                            if (resultMap != null) {
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    String data = "" + resultMap.get("J");
                                    if ("1".equals(data)) {
                                        CustomToast.showRightToast(activity, "已更改！");
                                        getUserInfo(false);
                                        return;
                                    }
                                }
                                CustomToast.showWorningToast(activity,
                                        "更改失败");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity != null)
                            dialog.show();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        if (activity != null)
                            dialog.dismiss();
                    }
                });

    }

    @Override
    protected void onPictureChoosed(String filePath, String displayName) {
        // An empty path means nothing was picked, so no upload starts.
        if (!TextUtils.isEmpty(filePath)) {
            // Values other than 1 and 2, such as 0 before any tap, upload nothing.
            if (mChangePicture == 1) {
                updateUserSpace(filePath);
            }

            if (mChangePicture == 2) {
                updateUserPhoto(filePath);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // From an editor page, back returns to the account list, clearing the editors, instead of
        // closing the screen.
        if (mViewFlipper != null && mViewFlipper.getDisplayedChild() != 0) {
            displayPage(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so the address and introduction stay as shown.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1020) {
                String sheng = data.getStringExtra("sheng");
                // Missing ids default to -1, and that value then goes into the city request.
                int shengid = data.getIntExtra("shengid", -1);
                String shi = data.getStringExtra("shi");

                int shiid = data.getIntExtra("shiid", -1);

                // The address is shown at once from the picker's names, before the server
                // confirms; a later successful refresh replaces it with the stored city.
                tvAddress.setText(sheng + " " + shi);

                setUserCity(sheng, shi, shengid, shiid);
            } else if (requestCode == MyConfig.REQUESTCODE) {
                // The introduction editor's result triggers a fetch only when its
                // createselfintroduce extra is true.
                if (data.getBooleanExtra("createselfintroduce", false))
                    getUserInfo(false);
            }
        }

    }

    /**
     * Numeric user id read in setAccount; it stays 0 until account data has loaded and is used by
     * the QR code, name, password and cover requests.
     */
    private int userId;

    /**
     * Masking toggles for the old, new and confirm password fields; true means the next tap shows
     * the text as plain characters.
     */
    private boolean isYuanPsw = true, isNewPsw = true, isRePsw = true;
}
