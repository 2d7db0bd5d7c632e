/*
 * Runs a form that creates a new reading-club group or edits an existing one, posts it to the
 * server and returns RESULT_OK to the caller on success. The two launchForResult helpers choose
 * the mode. The edit variant passes a JSON record that onCreate parses to pre-fill the fields and
 * the group's pk. Edits to the title and intro drive checkAble, which shows the done button only
 * when both hold non-blank text, and tapping that button runs publishBoodFriend. The location
 * toggle starts a chain (location request, onGetLocationFinished, getCityInfo, onGetCityInfo) that
 * fills mLocation, cityId and cName for the publish payload, while two popups pick the suggested
 * ages and the minimum book count.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.XDialog2;
import com.zensavia.readingclub.XLocationManager;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.zensavia.readingclub.widget.TPopupWindow;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the location listener so that XLocationManager.requestGetLocation(this) reports back
 * through onGetLocationFinished.
 */
public class PublicBookFriendActivity extends BaseBackActivity implements
        XLocationManager.OnGetLocationListener {
    private ToggleButton mToggleButton;
    private EditText etTitle, etIntro, etBooks, etArea;
    private TextView tvAddress, tvRight, tvSAge, tvBooksNum;

    /**
     * City name shown in tvAddress; set from the edit record or from the first city returned by
     * the lookup, and shown again when the toggle is switched back on.
     */
    private String cName;
    /**
     * Intro dialog from showTips, kept so that a repeated post can dismiss the earlier one before
     * showing a new one.
     */
    private Dialog dialog;
    /**
     * Last known coordinates; null until a lookup succeeds or the edit record supplies them, and
     * publish sends a location only when this is non-null.
     */
    private AMapLocation mLocation;
    private PopupChooseChild mPopupChooseChild;
    private SingleChoosePopup mSingleChoosePopup;
    /**
     * True while the city lookup request is in flight; it blocks a second lookup and is cleared in
     * both onSuccess and onFailure.
     */
    private boolean bIsLocationg = false;
    private boolean isedit = false;
    /**
     * Server key of the group being edited; stays -1 in create mode, where it is never sent.
     */
    private int pkId = -1;

    /**
     * Opens the form in create mode; the caller receives the result in onActivityResult under
     * MyConfig.REQUEST_PUBLISHBOOKLISTCODE.
     */
    public static void launchForResult(Activity cxt) {
        Intent intent = new Intent(cxt, PublicBookFriendActivity.class);
        cxt.startActivityForResult(intent, MyConfig.REQUEST_PUBLISHBOOKLISTCODE);
    }

    /**
     * Opens the form in edit mode; info must be a JSON object holding the keys onCreate reads (pk,
     * name, ageIds, description, whatBook, howMany, memberRequirement, locateSwitch, cityId and,
     * with the switch on, cityName, latitude, longitude).
     */
    public static void launchForResult(Activity cxt, String info) {
        Intent intent = new Intent(cxt, PublicBookFriendActivity.class);
        intent.putExtra("isedit", true);
        intent.putExtra("blinfo", info);
        cxt.startActivityForResult(intent, MyConfig.REQUEST_PUBLISHBOOKLISTCODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publishbookfriend);
        setTitle("发起书友会");

        tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText("完成");
        tvRight.setOnClickListener(this);
        // Hidden until checkAble finds a non-blank title and intro.
        tvRight.setVisibility(View.GONE);

        mToggleButton = (ToggleButton) findViewById(R.id.togglebtn);
        tvAddress = (TextView) findViewById(R.id.tvAddress);

        etTitle = (EditText) findViewById(R.id.etTitle);
        etIntro = (EditText) findViewById(R.id.etIntro);
        etBooks = (EditText) findViewById(R.id.tvBooks);
        etArea = (EditText) findViewById(R.id.tvArea);
        tvSAge = (TextView) findViewById(R.id.tvSAge);
        tvBooksNum = (TextView) findViewById(R.id.tvBooksNum);

        // The watchers are attached before the edit-mode setText calls below, so pre-filling a
        // complete record also runs checkAble and reveals the done button.
        etTitle.addTextChangedListener(new TxtWatcher());
        etIntro.addTextChangedListener(new TxtWatcher());

        isedit = getIntent().getBooleanExtra("isedit", isedit);
        if (isedit) {
            Map<String, Object> map = JsonUtil
                    .jsonToMap(getIntent().getStringExtra("blinfo"));
            pkId = JsonUtil.getItemInt(map, "pk");
            String nameString = JsonUtil.getItemString(map, "name");
            etTitle.setText(nameString);
            if (!TextUtils.isEmpty(nameString)) {
                etTitle.setSelection(nameString.length());
            }
            tvSAge.setText(JsonUtil.getItemString(map, "ageIds"));
            etIntro.setText(JsonUtil.getItemString(map, "description"));
            etBooks.setText(JsonUtil.getItemString(map, "whatBook"));
            // For example, a stored 10 shows "10本以上"; zero or less leaves the label empty, which
            // means no requirement.
            howMany = JsonUtil.getItemInt(map, "howMany");
            if (howMany > 0) {
                tvBooksNum.setText(howMany + "本以上");
            }
            etArea.setText(JsonUtil.getItemString(map, "memberRequirement"));
            int locateSwitch = JsonUtil.getItemInt(map, "locateSwitch");
            // cityId is read whatever locateSwitch holds; with the switch off, mLocation stays
            // null, so switching the toggle on later still requests a fresh location.
            cityId = JsonUtil.getItemInt(map, "cityId");
            if (locateSwitch == 1) {
                cName = JsonUtil.getItemString(map, "cityName");
                tvAddress.setText(cName);
                mToggleButton.setToggleOn();
                // A location with an empty provider carries only the stored coordinates. Switching
                // the toggle on then reuses them through onGetCityInfo, with no new lookup, as
                // long as cityId is not -1.
                mLocation = new AMapLocation("");
                mLocation.setLatitude(JsonUtil.parseDouble(map.get("latitude")));
                mLocation.setLongitude(JsonUtil.parseDouble(map.get("longitude")));
            }
        }

        // Switching on looks up the location only when no lookup is running and either the
        // coordinates or the city id are missing; otherwise it redisplays the cached cName.
        // Switching off only clears the label and keeps the cached values, because publish checks
        // isChecked to decide whether to send them.
        mToggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (on) {
                    if (bIsLocationg == false
                            && (mLocation == null || cityId == -1)) {
                        XLocationManager
                                .requestGetLocation(PublicBookFriendActivity.this);
                    } else {
                        onGetCityInfo(mLocation, null);
                    }
                } else {
                    tvAddress.setText("");
                }
            }
        });

        findViewById(R.id.title_left_tv).setOnClickListener(this);
        findViewById(R.id.tvSAge).setOnClickListener(this);
        tvBooksNum.setOnClickListener(this);

        showTips();
    }

    /**
     * Shows the intro dialog once per app version. The stored "pbffversion" is compared with
     * BookUtils.getVersion and is written only when the dialog's button is tapped, so the dialog
     * returns on later launches until then. Any exception is swallowed, which just skips the
     * dialog.
     */
    private void showTips() {
        try {
            final String version = MyApplication.getApplication().sp.getString("pbffversion", "");
            final String vName = BookUtils.getVersion(this);
            if (vName != null && !vName.equals(version) && etTitle != null) {
                // Posting onto etTitle defers the dialog until the view's message queue runs it,
                // after onCreate has returned.
                etTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        dialog = XDialog2.newInstance(etTitle.getContext(), null, "书友会是2个以上书友分享阅读资源、进行本地交流的群组。书友会里有一个“闲置图书互借站”－成员可以把自己家里闲置的图书展示在里面，成员之间可以互相借阅，让孩子接触到更多好书。", "知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                MyApplication.getApplication().sp.edit().putString("pbffversion", vName).commit();
                            }
                        });
                        dialog.show();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_tv:
                publishBoodFriend();
                break;
            case R.id.title_left_tv:
                finish();
                break;
            // A new age popup is built on each tap and seeded with the current label text, so
            // earlier choices appear selected.
            case R.id.tvSAge:
                dismissPopup();
                mPopupChooseChild = new PopupChooseChild(this);
                String txt = tvSAge.getText().toString();
                mPopupChooseChild.show(v, txt);
                break;
            case R.id.tvBooksNum:
                dismissPopup();
                mSingleChoosePopup = new SingleChoosePopup(this);
                // Maps howMany back to its index in data so the popup marks the current choice.
                // For example, howMany 15 is "15" at data[3], giving selectid [3]; a value of 0
                // leaves the list empty.
                ArrayList<Integer> selectid = new ArrayList<Integer>();
                if (howMany > 0) {
                    if ("5".equals(String.valueOf(howMany))) {
                        selectid.add(1);
                    } else if ("10".equals(String.valueOf(howMany))) {
                        selectid.add(2);
                    }
                    if ("15".equals(String.valueOf(howMany))) {
                        selectid.add(3);
                    }
                    if ("20".equals(String.valueOf(howMany))) {
                        selectid.add(4);
                    }
                    if ("30".equals(String.valueOf(howMany))) {
                        selectid.add(5);
                    }
                    if ("40".equals(String.valueOf(howMany))) {
                        selectid.add(6);
                    }
                    if ("50".equals(String.valueOf(howMany))) {
                        selectid.add(7);
                    }
                }
                mSingleChoosePopup.setData("希望分享几本书", data, true, selectid,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tapped row's index in data is read from its tag_id tag; a
                                // tag that is missing or not an Integer leaves howMany unchanged.
                                if (v.getTag(R.id.tag_id) != null
                                        && v.getTag(R.id.tag_id) instanceof Integer) {
                                    int index = Integer.parseInt(v.getTag(
                                            R.id.tag_id).toString());
                                    // Index 0 is the "无要求" row and resets howMany to 0. Any other
                                    // index parses its entry: for example, index 5 gives "30", so
                                    // howMany becomes 30 and the label reads "30本以上".
                                    if (index == 0) {
                                        tvBooksNum.setText("");
                                        howMany = 0;
                                    } else {
                                        howMany = Integer.parseInt(data[index]);
                                        tvBooksNum.setText(howMany + "本以上");
                                    }
                                }

                            }
                        });
                mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
                break;
        }
    }

    /**
     * Hides the keyboard and closes whichever popup is open; it is called before either popup
     * opens, so only one shows at a time.
     */
    private void dismissPopup() {
        hideSoftInput(etTitle);
        if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
            mSingleChoosePopup.dismiss();
            mSingleChoosePopup = null;
        }
        if (mPopupChooseChild != null && mPopupChooseChild.isShowing()) {
            mPopupChooseChild.dismiss();
            mPopupChooseChild = null;
        }
    }

    /**
     * Only afterTextChanged acts; it re-evaluates the done button after every edit to the title or
     * intro.
     */
    private class TxtWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkAble();
        }
    }

    /**
     * Options for the book-count popup. Index 0 means no requirement and every other entry parses
     * as an integer into howMany; the trailing comma adds no element, so there are eight entries.
     */
    final String[] data = {"无要求", "5", "10", "15", "20", "30", "40", "50",};
    /**
     * Minimum number of books to share, sent as how_many; 0 means no requirement.
     */
    private int howMany = 0;

    /**
     * Whitespace-only text counts as empty: for example, a title of "  " keeps the button hidden
     * even when the intro is filled.
     */
    private void checkAble() {
        String title = etTitle.getText().toString();
        String content = etIntro.getText().toString();
        if (!TextUtils.isEmpty(title) && title.trim().length() > 0
                && !TextUtils.isEmpty(content) && content.trim().length() > 0) {
            tvRight.setVisibility(View.VISIBLE);
        } else {
            tvRight.setVisibility(View.GONE);
        }
    }

    /**
     * On failure the toggle is flipped back off, so the switch never shows on without a location
     * behind it.
     */
    @Override
    public void onGetLocationFinished(AMapLocation location, boolean bSuccess) {
        if (bSuccess) {
            getCityInfo(location);
        } else {
            mToggleButton.setToggleOff();
        }
    }

    /**
     * -1 means no city has been resolved; publish then sends locateSwitch 0 with zero coordinates
     * and city id.
     */
    private int cityId = -1;

    /**
     * With a non-empty list, adopts the location and takes pk and name from the first entry. With
     * a null or empty list, keeps the previous values and only re-shows cName, which is how cached
     * results are redisplayed.
     */
    protected void onGetCityInfo(AMapLocation location,
                                 List<Map<String, Object>> datas) {
        if (datas != null && datas.size() > 0) {
            mLocation = location;
            Map<String, Object> map = datas.get(0);
            cityId = JsonUtil.getItemInt(map, "pk");
            cName = JsonUtil.getItemString(map, "name");
        }
        tvAddress.setText(cName);
    }

    /**
     * Written by the age popup's confirm as the comma-joined indexes of the selected ages, e.g.
     * "0,2".
     */
    private String sAge;

    /**
     * Builds and posts a create or modify request. The envelope holds C=0 and J, which is the data
     * object serialized to a string, so the server receives nested JSON text.
     */
    private void publishBoodFriend() {
        String name = etTitle.getText().toString();
        String description = etIntro.getText().toString();
        // These checks reject only empty strings; whitespace-only input never gets here because
        // the done button stays hidden for it.
        if (TextUtils.isEmpty(name)) {
            CustomToast.showWorningToast(this, "输入书友会名称");
        } else if (TextUtils.isEmpty(description)) {
            CustomToast.showWorningToast(this, "输入描述或介绍");
        } else {
            String url;
            if (isedit) {
                url = "http://www.app-server.example:83/Reading.svc/modifyBookFriendGroup";
            } else {
                url = "http://www.app-server.example:83/Reading.svc/createBookFriendGroup3";
            }
            MyLog.v(TAG, "url = " + url);
            JsonObject jsonObject = new JsonObject();
            JsonObject dataObject = new JsonObject();
            // Edit mode identifies the group by pk; create mode identifies the owner by userId and
            // the device GUID.
            if (isedit) {
                dataObject.addProperty("pk", pkId);
            } else {
                dataObject.addProperty("userId", MainActivity.userId);
                dataObject.addProperty("guid", Const.getGUId(this));
            }
            dataObject.addProperty("name", name);
            dataObject.addProperty("description", description);
            // age_ids takes the visible text of tvSAge as rendered from the popup's HTML, not
            // sAge.
            dataObject.addProperty("age_ids", tvSAge.getText().toString());
            dataObject.addProperty("what_book", etBooks.getText().toString());
            dataObject.addProperty("how_many", howMany);
            dataObject
                    .addProperty("member_requirement", etArea.getText().toString());
            // A location is sent only when all three conditions hold: a resolved city, the toggle
            // on, and coordinates present. Switching off therefore drops the location even while
            // it is still cached.
            if (cityId != -1 && mToggleButton.isChecked() && mLocation != null) {
                dataObject.addProperty("locateSwitch", 1);
                dataObject.addProperty("longitude", mLocation.getLongitude());
                dataObject.addProperty("latitude", mLocation.getLatitude());
                dataObject.addProperty("cityId", cityId);
            } else {
                dataObject.addProperty("locateSwitch", 0);
                dataObject.addProperty("longitude", 0);
                dataObject.addProperty("latitude", 0);
                dataObject.addProperty("cityId", 0);
            }
            jsonObject.addProperty("C", 0);
            jsonObject.addProperty("J", dataObject.toString());
            // Loading dialog, shown in onStart and dismissed in onSuccess or onFailure.
            final Dialog dialog = Const.createAnimationDailog(this);
            MyLog.v(TAG, "json = " + jsonObject.toString());
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
                    jsonObject.toString(), new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            MyLog.v(TAG, responseInfo.result);
                            // Each callback returns before touching the UI when activity is null.
                            if (activity == null) {
                                return;
                            }
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                // Prefixing "" turns null or non-string values into text, so a
                                // missing M becomes "null" and falls through to the failure toast.
                                String resultCode = "" + resultMap.get("M");
                                String j = "" + resultMap.get("J");
                                MyLog.v(TAG, "result = " + resultMap.toString());
                                // Only an M of 1001 is treated as an answer. Within it, J values
                                // -1, -2 and -3 each show their own warning and keep the form
                                // open, and any other J counts as success. For a new group, J must
                                // be a decimal number, which is parsed as the id of the group
                                // opened next.
                                if (resultCode.equals("1001")) {
                                    if (j.equals("-1")) {
                                        CustomToast.showWorningToast(PublicBookFriendActivity.this, "其他错误");
                                        return;
                                    } else if (j.equals("-2")) {
                                        CustomToast.showWorningToast(PublicBookFriendActivity.this, "名称重复");
                                        return;
                                    } else if (j.equals("-3")) {
                                        CustomToast.showWorningToast(PublicBookFriendActivity.this, "成员最多50个");
                                        return;
                                    }
                                    // The result is set before finish, so the caller sees
                                    // RESULT_OK.
                                    setResult(RESULT_OK);
                                    if (isedit) {
                                        CustomToast.showRightToast(PublicBookFriendActivity.this, "修改成功");
                                    } else {
                                        CustomToast.showRightToast(PublicBookFriendActivity.this, "书友会”" + name + "“发布成功");
                                        BookFriendsInfoActivity.launch(activity, Integer.parseInt(j));
                                    }
                                    finish();
                                } else {
                                    CustomToast.showWorningToast(PublicBookFriendActivity.this, "发起失败");
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            MyLog.v(TAG, "onStart()");
                            if (activity == null) {
                                return;
                            }
                            dialog.show();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            MyLog.v(TAG, "onFailure() : msg = " + msg);
                            if (activity == null) {
                                return;
                            }
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Resolves a location to the server's city record, but only when no lookup is in flight and
     * either the coordinates or the city id are missing; otherwise it re-shows the cached city. A
     * null location switches the toggle off without setting the busy flag.
     */
    private void getCityInfo(final AMapLocation location) {
        if (bIsLocationg == false && (mLocation == null || cityId == -1)) {
            if (location == null) {
                mToggleButton.setToggleOff();
                return;
            } else {
                // Set before sending and cleared in both callbacks ahead of the activity check, so
                // the flag is reset even after the screen has gone.
                bIsLocationg = true;
            }
            String url = "http://www.app-server.example:83/Reading.svc/getCityByGeo";
            String province = location.getProvince();
            String city = location.getCity();
            String district = location.getDistrict();
            MyLog.v(TAG, "url = " + url);
            JsonObject jsonObject = new JsonObject();
            JsonObject dataObject = new JsonObject();
            // Only the place names go to the server, not the coordinates.
            dataObject.addProperty("province", province);

            dataObject.addProperty("city", city);
            dataObject.addProperty("district", district);

            jsonObject.addProperty("C", 0);
            jsonObject.addProperty("J", dataObject.toString());
            final Dialog dialog = Const.createAnimationDailog(this);
            MyLog.v(TAG, "jsonobject=" + jsonObject.toString());
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
                    jsonObject.toString(), new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            MyLog.v(TAG, responseInfo.result);
                            bIsLocationg = false;
                            if (activity == null) {
                                return;
                            }
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                String resultCode = "" + resultMap.get("M");
                                if (resultCode.equals("1001")) {
                                    // J arrives as Base64 text of a GZIP-compressed UTF-8 JSON
                                    // array; it is decoded, decompressed and parsed into a list of
                                    // maps whose first entry supplies pk and name.
                                    String data = "" + resultMap.get("J");
                                    data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
                                    MyLog.v(TAG, "data = " + data);
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
                                    // A null list skips the update; an empty list reaches
                                    // onGetCityInfo, which then only redisplays cName.
                                    if (datas != null) {
                                        onGetCityInfo(location, datas);
                                    }
                                } else {
                                    // The busy flag is already cleared at this point, so toggling
                                    // again can retry the lookup.
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            MyLog.v(TAG, "onStart()");
                            if (activity == null) {
                                return;
                            }
                            dialog.show();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            MyLog.v(TAG, "onFailure() : msg = " + msg);
                            bIsLocationg = false;
                            if (activity == null) {
                                return;
                            }
                            dialog.dismiss();
                        }
                    });
        } else {
            onGetCityInfo(mLocation, null);
        }
    }

    /**
     * Age picker with four tagged options, tv1 to tv4. mChooseAge tracks the tags currently
     * selected, and the title_left button confirms the choice by writing sAge and tvSAge.
     */
    private class PopupChooseChild extends TPopupWindow implements View.OnClickListener {
        private final ArrayList<String> mChooseAge;
        private final View mView;

        public PopupChooseChild(Context context) {
            super(context);
            setAnimationStyle(R.style.popup_slide);
            mView = LayoutInflater.from(context).inflate(
                    R.layout.popup_choosechild, null);
            setContentView(mView);
            mChooseAge = new ArrayList<String>();
            ((TextView) mView.findViewById(R.id.title_txt)).setText("适合年龄");
            mView.findViewById(R.id.title_left).setOnClickListener(this);
            mView.findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.tv1).setOnClickListener(this);
            mView.findViewById(R.id.tv2).setOnClickListener(this);
            mView.findViewById(R.id.tv3).setOnClickListener(this);
            mView.findViewById(R.id.tv4).setOnClickListener(this);
        }

        /**
         * Anchors under title_left_tv with an upward offset equal to the title height, so the
         * popup lies over the title bar. It then pre-selects each option whose tag matches a
         * comma-separated part of txt once the "适合年龄：" prefix is removed; a part with no matching
         * view fails inside the try and is skipped.
         */
        public void show(View parent, String txt) {
            showAsDropDown(
                    findViewById(R.id.title_left_tv),
                    0,
                    -(int) getResources().getDimension(R.dimen.title_height));

            if (!TextUtils.isEmpty(txt)) {
                txt = txt.replace("适合年龄：", "");
                String[] sages = txt.split(",");
                for (String ag : sages) {
                    try {
                        mView.findViewWithTag(ag).setSelected(true);
                        mChooseAge.add(ag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Reads the selected state of the four views in a fixed order. For example, with
                // tv1 and tv3 selected, sAge becomes "0,2" and the label shows their two texts
                // joined by a comma inside the font tag. With nothing selected, the builder ends
                // with '>', so nothing is trimmed and the label shows no text.
                case R.id.title_left:
                    sAge = "";
                    StringBuilder builder = new StringBuilder("<font color=\"#353535\">");
                    TextView vc = (TextView) mView.findViewById(R.id.tv1);
                    if (vc.isSelected()) {
                        sAge += "0,";
                        builder.append(vc.getText().toString() + ",");
                    }
                    vc = (TextView) mView.findViewById(R.id.tv2);
                    if (vc.isSelected()) {
                        sAge += "1,";
                        builder.append(vc.getText().toString() + ",");
                    }
                    vc = (TextView) mView.findViewById(R.id.tv3);
                    if (vc.isSelected()) {
                        sAge += "2,";
                        builder.append(vc.getText().toString() + ",");
                    }
                    vc = (TextView) mView.findViewById(R.id.tv4);
                    if (vc.isSelected()) {
                        sAge += "3,";
                        builder.append(vc.getText().toString() + ",");
                    }
                    if (sAge.length() > 0) {
                        sAge = sAge.substring(0, sAge.length() - 1);
                    }
                    if (builder.charAt(builder.length() - 1) == ',') {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    builder.append("</font>");
                    tvSAge.setText(Html.fromHtml(builder.toString()));
                    dismiss();
                    break;
                case R.id.tv1:
                case R.id.tv2:
                case R.id.tv3:
                case R.id.tv4:
                    // Toggles the tag's membership and the view's selected state together, keeping
                    // mChooseAge in step with the views; a view without a tag is only deselected.
                    if (v.getTag() != null) {
                        String tag = v.getTag().toString();
                        if (mChooseAge.indexOf(tag) == -1) {
                            mChooseAge.add(tag);
                            v.setSelected(true);
                        } else {
                            mChooseAge.remove(tag);
                            v.setSelected(false);
                        }
                    } else {
                        v.setSelected(false);
                    }
                    break;
            }

        }
    }
}
