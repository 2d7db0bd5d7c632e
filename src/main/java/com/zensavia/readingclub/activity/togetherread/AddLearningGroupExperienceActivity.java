/*
 * Builds the screen where a user writes a summary for one learning group, then posts it with its
 * choices, text and pictures as a single JSON request. On start it fetches the group's
 * learning-content levels and default child, then the user's children, and then clicks the draft
 * button itself so a saved draft can be offered. Title and content are saved as a draft in shared
 * preferences on every edit, under a key built from the group id; the draft is removed after a
 * successful post or when the user discards the edit. Publishing checks each required field in a
 * fixed order before it sends. Pictures are held by an inner grid adapter that adds one extra tile
 * for adding more, and a drop-down popup lets the user pick a grade and then a level within it.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.NameObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.base.ChoosePictureActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.SelectGradeAdapter;
import com.zensavia.readingclub.adapter.SelectGradeLevelAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.FileHelper;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.zensavia.readingclub.widget.TPopupWindow;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建学习小组体会
 */
@SuppressLint("InflateParams")
public class AddLearningGroupExperienceActivity extends ChoosePhotoActivity implements
        AdapterView.OnItemClickListener, View.OnTouchListener {
    private LinearLayout vLearningGrade;
    private TextView tvLearningGrade;
    /**
     * The open grade/level drop-down, or null; its dismiss override clears this field, so each tap
     * on the grade row builds a new popup.
     */
    private SelectGradeLevelPopup mSelectLevelPopup;

    /**
     * Points at the live instance from onCreate until onDestroy, so the post-success handler can
     * finish it.
     */
    public static AddLearningGroupExperienceActivity addLearningGroupExperienceActivity;
    /**
     * The discard-confirmation dialog from isConfirmLeaveEdit; dismisDialog nulls it after closing
     * it.
     */
    private Dialog dialog;
    private TextView tvHowOftenWeek, tvHowLongWeekUtils, tvHowLongBenUtil;
    /**
     * First item of the level response: it holds the default child guid, the default top-level id
     * and the level JSON the popup reads; it stays null until that request succeeds.
     */
    private Map<String, Object> mapGroupLevel = null;
    private LinearLayout llWhoLearningOptions, vWhoLearning, llHowOften, llHowLong, llDown;
    private TextView tvWhoLearning, tvDifficulty1, tvDifficulty2, tvDifficulty3, tvDifficulty4;
    private EditText etHowOftenNum, etHowOftenTime, etHowLongWeek, etHowLongUtil;
    private EditText etTitle, etContent;
    /**
     * Stays 0 when the launch intent has no group id; it is part of both the level request URL and
     * the draft key.
     */
    private int mLearningGroupId = 0;
    private int mSelectedGroupTopLevelId = 0;// 一级学习内容
    private int mSelectedGroupLevelId = 0;// 二级学习内容
    private int mDifficultyEvaluation = 0;// 阅读难度评价：1-4
    // 家长参与度
    private int mParentsParticipate = 1;
    // 学习频率单位：周/月
    private String mLearningFrequencyTime = "周";
    // 学习了多久 （周/月）（本/单元）
    private String mLearnHowLongTimeUnit = "周";
    private String mLearnHowLongFinishUnit = "单元";
    private String mSelectedChildGuid = "";// 孩子id
    /**
     * Set just before the post request is sent and cleared in both its success and failure
     * callbacks, so a second tap meanwhile sends nothing.
     */
    private boolean isPosting = false;

    /**
     * Only the group id travels in the intent, under the key that onCreate reads back.
     */
    public static void launch(final Context cxt, int learningGroupId) {
        Intent intent = new Intent(cxt, AddLearningGroupExperienceActivity.class);
        intent.putExtra("learningGroupId", learningGroupId);
        cxt.startActivity(intent);
    }

    /**
     * Binds the views and their listeners before it starts the level request, because that
     * request's callbacks write into these views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_learninggroup_experience);
        addLearningGroupExperienceActivity = this;
        setTitle("写小结");

        // The current field value 0 is the fallback when the extra is missing.
        mLearningGroupId = getIntent().getIntExtra("learningGroupId", mLearningGroupId);
        llHowOften = (LinearLayout) findViewById(R.id.llHowOften);
        llHowLong = (LinearLayout) findViewById(R.id.llHowLong);

        llDown = (LinearLayout) findViewById(R.id.llDown);
        llDown.setOnClickListener(this);

        // 阅读难度评价：1-4
        tvDifficulty1 = (TextView) findViewById(R.id.tvDifficulty1);
        tvDifficulty2 = (TextView) findViewById(R.id.tvDifficulty2);
        tvDifficulty3 = (TextView) findViewById(R.id.tvDifficulty3);
        tvDifficulty4 = (TextView) findViewById(R.id.tvDifficulty4);
        tvDifficulty1.setOnClickListener(this);
        tvDifficulty2.setOnClickListener(this);
        tvDifficulty3.setOnClickListener(this);
        tvDifficulty4.setOnClickListener(this);
        // 学习频率单位：周/月
        tvHowOftenWeek = (TextView) findViewById(R.id.tvHowOftenWeek);
        tvHowOftenWeek.setOnClickListener(this);
        // （周/月）
        tvHowLongWeekUtils = (TextView) findViewById(R.id.tvHowLongWeekUtils);
        tvHowLongWeekUtils.setOnClickListener(this);
        // （本/单元）
        tvHowLongBenUtil = (TextView) findViewById(R.id.tvHowLongBenUtil);
        tvHowLongBenUtil.setOnClickListener(this);
        // 孩子
        llWhoLearningOptions = (LinearLayout) findViewById(R.id.llWhoLearningOptions);
        tvWhoLearning = (TextView) findViewById(R.id.tvWhoLearning);
        vWhoLearning = (LinearLayout) findViewById(R.id.vWhoLearning);
        vWhoLearning.setOnClickListener(this);

        // 学习频率 - 一周几次，每次几个小时
        etHowOftenNum = (EditText) findViewById(R.id.etHowOftenNum);
        etHowOftenTime = (EditText) findViewById(R.id.etHowOftenTime);
        // 学习周期，心得周期
        etHowLongWeek = (EditText) findViewById(R.id.etHowLongWeek);
        etHowLongUtil = (EditText) findViewById(R.id.etHowLongUtil);

        // Focus is requested 50 ms later, not at once, on the first frequency field.
        etHowOftenNum.postDelayed(new Runnable() {
            @Override
            public void run() {
                etHowOftenNum.requestFocus();
            }
        }, 50);

        // Three columns; the adapter's extra null tile shows as the add-picture button.
        mGridView4 = (GridView) findViewById(R.id.gridview4);
        mGridView4.setNumColumns(3);
        mAdapter = new ImageAdapter();
        mGridView4.setAdapter(mAdapter);
        mGridView4.setOnItemClickListener(this);

        // 标题
        etTitle = (EditText) findViewById(R.id.etTitle);
        etContent = (EditText) findViewById(R.id.etContent);
        // The touch listener lets a long content box scroll inside its scrolling parent (see
        // onTouch).
        etContent.setOnTouchListener(this);
        // Draft saving starts only after both edit texts are bound, since the watcher reads both
        // of them.
        bindTitleOrContentChangedListener();

        tvLearningGrade = (TextView) findViewById(R.id.tvLearningGrade);
        vLearningGrade = (LinearLayout) findViewById(R.id.vLearningGrade);
        vLearningGrade.setOnClickListener(this);

        findViewById(R.id.title_left).setOnClickListener(this);
        findViewById(R.id.iv_right).setVisibility(View.GONE);
        tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText("发布");
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setOnClickListener(this);
        findViewById(R.id.vShowPopup).setOnClickListener(this);

        // Starts the chain: levels, then children, then the draft prompt.
        getLearningGroupLevel1();
    }

    /**
     * The static reference is cleared before super so it never outlives the activity.
     */
    @Override
    protected void onDestroy() {
        addLearningGroupExperienceActivity = null;
        super.onDestroy();
    }

    /**
     * Handles every click registered in onCreate; the ids are distinct, so each tap runs exactly
     * one case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vLearningGrade:
                // Any open popup is closed first, so two drop-downs never stack.
                if (mSelectLevelPopup != null) {
                    mSelectLevelPopup.dismiss();
                }
                mSelectLevelPopup = new SelectGradeLevelPopup(this);
                mSelectLevelPopup.showAsDropDown(vLearningGrade);
                break;
            case R.id.vWhoLearning:// 谁学习了
                // Toggles the child tag list between shown and hidden.
                llWhoLearningOptions.setVisibility(llWhoLearningOptions.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE);
                break;
            // Each difficulty tile stores its value 1 to 4, redraws all four icons so only this
            // one looks selected, and reveals the frequency and duration rows.
            case R.id.tvDifficulty1:
                mDifficultyEvaluation = 1;
                selectedDifficulty();
                openTimeSetting();
                break;
            case R.id.tvDifficulty2:
                mDifficultyEvaluation = 2;
                selectedDifficulty();
                openTimeSetting();
                break;
            case R.id.tvDifficulty3:
                mDifficultyEvaluation = 3;
                selectedDifficulty();
                openTimeSetting();
                break;
            case R.id.tvDifficulty4:
                mDifficultyEvaluation = 4;
                selectedDifficulty();
                openTimeSetting();
                break;
            // The three unit labels each flip between two values per tap, e.g. 周 to 月 and back;
            // the chosen string is sent as is.
            case R.id.tvHowOftenWeek:
                mLearningFrequencyTime = (mLearningFrequencyTime.equals("周") ? "月" : "周");
                tvHowOftenWeek.setText(mLearningFrequencyTime);
                break;
            case R.id.tvHowLongWeekUtils:
                mLearnHowLongTimeUnit = (mLearnHowLongTimeUnit.equals("周") ? "月" : "周");
                tvHowLongWeekUtils.setText(mLearnHowLongTimeUnit);
                break;
            case R.id.tvHowLongBenUtil:
                mLearnHowLongFinishUnit = (mLearnHowLongFinishUnit.equals("单元") ? "本" : "单元");
                tvHowLongBenUtil.setText(mLearnHowLongFinishUnit);
                break;
            // The publish button in the title bar.
            case R.id.title_right_tv:
                postFinish();
                break;
            case R.id.title_left:
                // The screen closes at once only when nothing was entered; otherwise the dialog
                // decides.
                if (!isConfirmLeaveEdit()) {
                    finish();
                }
                break;
            case R.id.llDown:
                openTimeSetting();
                break;
            // Also reached by popupHandler, which clicks this view itself once the level data has
            // arrived.
            case R.id.vShowPopup:
                loadExpDraft(v);
                break;
        }
    }

    /**
     * Returns true when it showed a confirm dialog, which tells the caller not to finish yet.
     */
    private boolean isConfirmLeaveEdit() {
        boolean bShow = false;
        String strHowOftenNum = etHowOftenNum.getText().toString().trim();
        String strHowOftenTime = etHowOftenTime.getText().toString().trim();
        String strHowLongWeek = etHowLongWeek.getText().toString().trim();
        String strHowLongUtil = etHowLongUtil.getText().toString().trim();
        String strTitle = etTitle.getText().toString().trim();
        String strContent = etContent.getText().toString().trim();
        // Any non-blank field counts as edited; the adapter count above 1 means at least one
        // picture, because with no pictures the count is just the add tile.
        if (!TextUtils.isEmpty(strHowOftenNum) || !TextUtils.isEmpty(strHowOftenTime)
                || !TextUtils.isEmpty(strHowLongWeek) || !TextUtils.isEmpty(strHowLongUtil)
                || !TextUtils.isEmpty(strTitle) || !TextUtils.isEmpty(strContent) || mAdapter.getCount() > 1) {
            bShow = true;
            dialog = createYesNoDialog(this, "", "放弃", "继续编辑", "所编辑的内容将丢失，确认放弃本次编辑？",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Only the positive button, 放弃, discards; the other button just closes
                            // the dialog and editing goes on.
                            if (arg1 == DialogInterface.BUTTON_POSITIVE) {
                                dismisDialog();
                                // The image cache is cleared on a background thread so the main
                                // thread is not blocked.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HImageLoader.init().clearCache();

                                        // Back on the main thread 300 ms later, the draft for this
                                        // group is removed and the screen closes.
                                        MyApplication.getMainHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismisDialog();
                                                MyApplication.getApplication().sp.edit().remove(getUserDefault())
                                                        .commit();
                                                finish();
                                            }
                                        }, 300);
                                    }
                                }).start();
                            }
                        }
                    });
            dialog.show();
        }
        return bShow;
    }

    /**
     * Safe to call twice: the null and showing checks skip the second call.
     */
    private void dismisDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Both watchers act in onTextChanged, so the draft is rewritten on every keystroke in either
     * field.
     */
    private void bindTitleOrContentChangedListener() {
        // 标题
        etTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                saveLocalExp();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        etContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                saveLocalExp();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    /**
     * Saves title and content together as a JSON map, so restoring one restores both.
     */
    private void saveLocalExp() {
        String strTitle = etTitle.getText().toString().trim();
        String strContent = etContent.getText().toString().trim();
        // When both are blank the draft key is removed instead of storing two empty strings, so
        // loadExpDraft will not prompt.
        if (TextUtils.isEmpty(strTitle) && TextUtils.isEmpty(strContent)) {
            MyApplication.getApplication().sp.edit().remove(getUserDefault()).commit();
        } else {
            Map<String, Object> mapArticle = new HashMap<String, Object>();
            mapArticle.put("title", strTitle);
            mapArticle.put("content", strContent);
            MyApplication.getApplication().sp.edit().putString(getUserDefault(), JsonUtil.objectToJson(mapArticle))
                    .commit();
        }
    }

    /**
     * Only a non-empty stored draft opens the prompt; with no draft this does nothing.
     */
    private void loadExpDraft(View v) {
        final String strSaveDraft = MyApplication.getApplication().sp.getString(getUserDefault(), "");
        if (!TextUtils.isEmpty(strSaveDraft)) {
            Map<String, Object> MapDraft = JsonUtil.jsonToMap(strSaveDraft);
            final String strTitle = JsonUtil.getItemString(MapDraft, "title");
            final String strContent = JsonUtil.getItemString(MapDraft, "content");
            dismissPopup();
            mSingleChoosePopup = new SingleChoosePopup(this);
            // Index 0 loads the draft, index 1 starts fresh; the index comes back through the tag
            // on the tapped view.
            String[] data = {"加载草稿", "新增小结"};
            mSingleChoosePopup.setData("发现未完成的草稿，是否加载？", data, true,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View cv) {
                            Object o = cv.getTag(R.id.tag_id);
                            if (o != null && o instanceof Integer) {
                                int index = Integer.parseInt(o.toString());

                                // Setting the text fires the watchers, which write the same values
                                // back as the draft.
                                if (index == 0) {
                                    if (etTitle != null) {
                                        etTitle.setText(strTitle);
                                    }
                                    if (etContent != null) {
                                        etContent.setText(strContent);
                                    }
                                }

                                // Starting fresh removes the stored draft but leaves the fields as
                                // they are.
                                if (index == 1) {
                                    MyApplication.getApplication().sp.edit().remove(getUserDefault()).commit();
                                }
                            }

                        }
                    });
            // Shown at offset 0, 0 with no gravity, anchored on the view that was clicked.
            mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Shared by the draft prompt and the picture-delete prompt, so opening one replaces the other.
     */
    private SingleChoosePopup mSingleChoosePopup;

    /**
     * Nulls the field only if the popup was showing.
     */
    private void dismissPopup() {
        if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
            mSingleChoosePopup.dismiss();
            mSingleChoosePopup = null;
        }
    }

    /**
     * One-way: it shows the frequency and duration rows and hides the expand arrow; nothing here
     * hides them again.
     */
    private void openTimeSetting() {
        llHowOften.setVisibility(View.VISIBLE);
        llHowLong.setVisibility(View.VISIBLE);
        llDown.setVisibility(View.GONE);
        findViewById(R.id.vDifficultyLine).setVisibility(View.VISIBLE);
    }

    private TextView tvRight;

    /**
     * Locks or unlocks all six text fields and the publish button together while a post is in
     * flight.
     */
    private void setInputEnabled(boolean enabled) {
        etHowOftenNum.setEnabled(enabled);
        etHowOftenTime.setEnabled(enabled);
        etHowLongWeek.setEnabled(enabled);
        etHowLongUtil.setEnabled(enabled);
        etTitle.setEnabled(enabled);
        etContent.setEnabled(enabled);
        tvRight.setEnabled(enabled);
    }

    /**
     * Validates the form, builds the request with each picture, and posts it; each early return
     * re-enables the publish button.
     */
    private void postFinish() {
        // Disabled first so a quick second tap cannot start another pass.
        tvRight.setEnabled(false);
        // With no network it shows a toast and returns before reading any field.
        if (!XutilsHttpClient.isNetWorkAvaiable(AddLearningGroupExperienceActivity.this)) {
            CustomToast.show(AddLearningGroupExperienceActivity.this, R.drawable.toast_worning,
                    getResources().getString(R.string.check_network_error));
            setInputEnabled(true);
            return;
        }

        final String strHowOftenNum = etHowOftenNum.getText().toString().trim();
        final String strHowOftenTime = etHowOftenTime.getText().toString().trim();
        final String strHowLongWeek = etHowLongWeek.getText().toString().trim();
        final String strHowLongUtil = etHowLongUtil.getText().toString().trim();
        final String strTitle = etTitle.getText().toString().trim();
        final String strContent = etContent.getText().toString().trim();

        // Checks run in this order and stop at the first failure: content level, difficulty,
        // frequency, duration, title, content.
        if (mSelectedGroupTopLevelId == 0 || mSelectedGroupLevelId == 0) {
            CustomToast.showWorningToast(activity, "请选择学习内容");
            tvRight.setEnabled(true);
            return;
        }

        if (mDifficultyEvaluation == 0) {
            CustomToast.showWorningToast(activity, "请评价难度");
            tvRight.setEnabled(true);
            return;
        }

        if (TextUtils.isEmpty(strHowOftenNum) || TextUtils.isEmpty(strHowOftenTime)) {
            CustomToast.showWorningToast(activity, "请填写学习频率");
            tvRight.setEnabled(true);
            return;
        }

        if (TextUtils.isEmpty(strHowLongWeek) || TextUtils.isEmpty(strHowLongUtil)) {
            CustomToast.showWorningToast(activity, "请填写学了多久");
            tvRight.setEnabled(true);
            return;
        }

        if (TextUtils.isEmpty(strTitle)) {
            CustomToast.showWorningToast(activity, "请输入标题");
            tvRight.setEnabled(true);
            return;
        }

        if (TextUtils.isEmpty(strContent)) {
            CustomToast.showWorningToast(activity, "请输入内容");
            tvRight.setEnabled(true);
            return;
        }

        // Guard against a post already in flight.
        if (isPosting) {
            tvRight.setEnabled(true);
            return;
        }

        // From here until a callback runs, the form stays locked.
        isPosting = true;
        setInputEnabled(false);

        // Millisecond timestamp pattern for the names of uploaded pictures.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("userId", MainActivity.userId);
        dataObject.addProperty("learningGroupLevelId", mSelectedGroupLevelId);
        dataObject.addProperty("childGuid", mSelectedChildGuid);// 谁学习了
        dataObject.addProperty("learningFrequencyTime", mLearningFrequencyTime);// 学习频率周、月
        dataObject.addProperty("learningFrequencyNumberOfTimes", strHowOftenNum);// 一周?次，每次?个小时
        dataObject.addProperty("learningFrequencyHour", strHowOftenTime);
        dataObject.addProperty("learnHowLongTimeCount", strHowLongWeek);// 学习了多久
        dataObject.addProperty("learnHowLongTimeUnit", mLearnHowLongTimeUnit);
        dataObject.addProperty("learnHowLongFinishCount", strHowLongUtil);
        dataObject.addProperty("learnHowLongFinishUnit", mLearnHowLongFinishUnit);
        dataObject.addProperty("difficultyEvaluation", mDifficultyEvaluation);// 难度评价
        dataObject.addProperty("parentsParticipate", mParentsParticipate);// 家长参与度
        dataObject.addProperty("title", strTitle);
        dataObject.addProperty("content", strContent);
        // Only non-CDN paths, which are local files whose bytes must be uploaded.
        List<String> files = mAdapter.getLocalFile();
        int size = 0;
        if (files != null) {
            size = files.size();
        }
        // The total counts both kinds: entries in mPictures plus local files.
        if (mPictures != null && mPictures.size() > 0) {
            size = size + mPictures.size();
        }
        dataObject.addProperty("picture_count", size);
        String filePath;
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        option.inPurgeable = true;
        // Indices 0 to n-1 describe the mPictures entries and the local files follow; e.g. with 2
        // mPictures entries and 3 files, size is 5 and i = 3 maps to file j = 1.
        for (int i = 0; i < size; i++) {
            // An mPictures entry sends only its file name, size and a server flag, no image bytes.
            if (mPictures != null && i < mPictures.size()) {
                Map<String, Object> picture = mPictures.get(i);
                String strFileName = JsonUtil.getItemString(picture, "fileName");
                // Keeps the text after the last slash, so "a/b/c.jpg" becomes "c.jpg".
                String[] ss = strFileName.split("/");
                dataObject.addProperty("picture" + i + "_file_name", ss[ss.length - 1]);
                dataObject.addProperty("picture" + i + "_width", JsonUtil.getItemInt(picture, "width"));
                dataObject.addProperty("picture" + i + "_height", JsonUtil.getItemInt(picture, "height"));
                dataObject.addProperty("picture" + i + "_server", 1);
            } else {
                // Subtracts the mPictures count to get the position in the file list.
                int j = i - (mPictures != null ? mPictures.size() : 0);
                filePath = files.get(j);
                BitmapFactory.decodeFile(filePath, option);
                // Adding i seconds gives each picture a different name, e.g. i = 2 is stamped 2000
                // ms after i = 0.
                dataObject.addProperty("picture" + i + "_file_name", dateFormat.format(new Date(System.currentTimeMillis() + i * 1000)) + ".jpg");
                dataObject.addProperty("picture" + i + "_width", option.outWidth);
                dataObject.addProperty("picture" + i + "_height", option.outHeight);
                // The local file bytes are sent Base64-encoded inside the JSON.
                dataObject.addProperty("picture" + i + "_data", FileHelper.base64Encode(filePath));
            }
        }
        // The outer request wraps the data object as a string under "J" with the user id under
        // "U".
        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("U", MainActivity.userId);
        jsonObject.addProperty("C", 0);

        // A progress dialog shown in onStart and dismissed in the callbacks.
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST,
                "http://api.example:83/Reading.svc/postLearningGroupExperience",
                jsonObject.toString(), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Cleared before any other check so a later tap can post again.
                        isPosting = false;
                        // activity comes from the base class; when it is null the callback stops
                        // after unlocking the inputs.
                        if (activity == null) {
                            setInputEnabled(true);
                            return;
                        }
                        dialog.dismiss();
                        Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                        if (resultMap == null) {
                            setInputEnabled(true);
                            return;
                        }
                        // Only code "1001" counts as success.
                        String code = resultMap.get("M") + "";
                        if (!code.equals("1001")) {
                            CustomToast.showWorningToast(activity, "发布失败");
                            setInputEnabled(true);
                            return;
                        }

                        // "J" holds Base64 text of a GZIP-compressed UTF-8 JSON list; it is
                        // decoded, uncompressed and parsed in that order.
                        String j = resultMap.get("J") + "";
                        List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
                                .uncompressToString(Base64.decode(j), "UTF-8"));
                        if (datas == null || datas.size() == 0) {
                            CustomToast.showWorningToast(activity, "发布失败");
                            setInputEnabled(true);
                            return;
                        }

                        // The draft is cleared only once the server has confirmed the post.
                        MyApplication.getApplication().sp.edit().remove(getUserDefault()).commit();

                        // Score of the first item; e.g. 5 gives "感谢分享  +5分", while 0 or less gives
                        // "感谢分享 " with no points.
                        int intScore = JsonUtil.getItemInt(datas.get(0), "score");
                        String strScore = String.format("感谢分享 %s", intScore > 0 ? String.format(" +%d分", intScore) : "");
                        CustomToast.showRightToast(activity, strScore);
                        // Finishes the instance held in the static field, which is this screen
                        // while it is alive.
                        if (addLearningGroupExperienceActivity != null) {
                            addLearningGroupExperienceActivity.finish();
                        }
                        // An open list screen is refreshed in place; otherwise a new one is opened
                        // for this group.
                        if (MoreExperienceActivity.moreExperienceActivity != null) {
                            MoreExperienceActivity.moreExperienceActivity.publishRefresh();
                        } else {
                            MoreExperienceActivity.launch(activity, mLearningGroupId, -1, 1);
                        }

                        finish();
                    }

                    @Override
                    public void onStart() {
                        if (activity == null) {
                            return;
                        }
                        dialog.show();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On failure the form is unlocked and a toast is shown.
                        isPosting = false;
                        setInputEnabled(true);
                        if (activity == null) {
                            return;
                        }
                        dialog.dismiss();
                        CustomToast.showWorningToast(activity, "发布失败");
                    }
                });
    }

    /**
     * 显示孩子标签列表，超出宽度时换行
     */
    private void setChildData(List<Map<String, Object>> childs) {
        // Old rows are removed first so each call rebuilds the whole list.
        llWhoLearningOptions.removeAllViews();

        int len = 0;
        Map<String, Object> map;
        if (childs != null) {
            len = childs.size();
        }

        // Running width of the current row, in pixels.
        int nTxtWidth = 0;// 超过宽度换行
        // Usable width is the screen minus 20 dp.
        int statusW = DipUtil.getScreenWidth() - DipUtil.getIntDip(20);
        LinearLayout rowLL = null;
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = DipUtil.getIntDip(5);
        llp.bottomMargin = DipUtil.getIntDip(1);

        // Tags go into the current row until it would be too wide, then the row is added and a new
        // one begins.
        for (int i = 0; i < len; i++) {
            // The first tag creates the first row.
            if (rowLL == null) {
                rowLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
            }
            map = childs.get(i);
            TextView tagItem = (TextView) LayoutInflater.from(this).inflate(R.layout.tag_item, null);

            tagItem.setTextColor(getResources().getColor(R.color.black));
            String nickname = JsonUtil.getItemString(map, "nickname");
            final String id = JsonUtil.getItemString(map, "guid");
            // The child whose guid matches the current selection is drawn red and selected.
            if (mSelectedChildGuid.equals(id)) {
                tagItem.setSelected(true);
                tagItem.setBackgroundResource(R.xml.text_tag_round_bg_r);
                tagItem.setTextColor(getResources().getColor(R.color.title_red));
            }

            tagItem.setText(nickname);
            // The click handler captures this tag's guid in id.
            tagItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every tag in every row is reset to black with the normal background, since
                    // the rows are LinearLayouts holding only TextViews.
                    int count = llWhoLearningOptions.getChildCount();
                    for (int i = 0; i < count; i++) {
                        LinearLayout lvUser = (LinearLayout) llWhoLearningOptions.getChildAt(i);
                        for (int j = 0; j < lvUser.getChildCount(); j++) {
                            lvUser.getChildAt(j).setSelected(false);
                            ((TextView) lvUser.getChildAt(j)).setTextColor(
                                    AddLearningGroupExperienceActivity.this.getResources().getColor(R.color.black));
                            ((TextView) lvUser.getChildAt(j)).setBackgroundResource(R.xml.text_tag_round_bg_n);
                        }
                    }

                    // Stores the tapped child, marks its tag red and copies its nickname into the
                    // label.
                    mSelectedChildGuid = id;
                    v.setSelected(true);
                    ((TextView) v).setBackgroundResource(R.xml.text_tag_round_bg_r);
                    ((TextView) v).setTextColor(getResources().getColor(R.color.title_red));
                    // setChildTxt searches the list again to find the nickname.
                    setChildTxt(childs);
                }
            });
            TextPaint paint = tagItem.getPaint();
            // Each tag takes its text width plus 25 dp for padding and margin.
            int textW = (int) Layout.getDesiredWidth(nickname, 0, nickname.length(), paint);
            nTxtWidth += textW + DipUtil.getIntDip(25);

            // With a usable width of 1000 px and three tags of 300 px text (325 each), the running
            // width goes 325, 650, 975, then 1300 for the fourth, so the row is added and the
            // fourth starts a new row at 325. The child-count check keeps one wide tag from adding
            // an empty row.
            if (nTxtWidth > statusW && rowLL.getChildCount() > 0) {
                nTxtWidth = textW + DipUtil.getIntDip(25);// 换行后从当前标签重新计宽
                llWhoLearningOptions.addView(rowLL, llp);
                rowLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
            }
            rowLL.addView(tagItem, llp);
        }

        // The last row is added here because the loop adds a row only when the next tag overflows.
        llWhoLearningOptions.addView(rowLL, llp);
    }

    /**
     * 给孩子赋值
     */
    private void setChildTxt(List<Map<String, Object>> childs) {
        // Sets the label to the nickname of the child whose guid matches the selection; with no
        // match the label keeps its old text.
        int len = 0;
        Map<String, Object> map;
        if (childs != null) {
            len = childs.size();
        }
        for (int i = 0; i < len; i++) {
            map = childs.get(i);
            String id = JsonUtil.getItemString(map, "guid");
            if (mSelectedChildGuid.equals(id)) {
                tvWhoLearning.setText(JsonUtil.getItemString(map, "nickname"));
            }
        }
    }

    /**
     * 查询当前用户的孩子列表信息
     */
    private void queryAllChild() {
        // The user id is appended to the path; the JSON body is empty.
        String url = "http://api.example:83/ChildInfo.svc/getAllChild/" + MainActivity.userId;
        JsonObject jsonObject = new JsonObject();

        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Same response format as the other requests: "M" must be "1001" and "J"
                        // is Base64 text of GZIP JSON.
                        if (activity == null) {
                            return;
                        }
                        Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                        if (resultMap == null) {
                            return;
                        }
                        String code = resultMap.get("M") + "";
                        if (!code.equals("1001")) {
                            CustomToast.showWorningToast(activity, "请求失败！");
                            return;
                        }

                        // Decoded the same way as the post response.
                        String data = resultMap.get("J") + "";
                        List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
                                .uncompressToString(Base64.decode(data), "UTF-8"));
                        if (datas == null || datas.size() == 0) {
                            return;
                        }
                        // With an empty list both steps are skipped above, so the tag list is
                        // never built empty.
                        setChildData(datas);// 显示孩子列表
                        setChildTxt(datas);
                    }

                    @Override
                    public void onStart() {
                        if (activity == null) {
                            return;
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null) {
                            return;
                        }
                    }
                });
    }

    // 获取写小结用的学习内容等级及默认孩子
    private void getLearningGroupLevel1() {
        // Runs from onCreate; the path carries both the user id and the group id.
        String url = "http://api.example:83/Reading.svc/getLearningGroupLevelForWriteExperience2/"
                + MainActivity.userId + "/" + mLearningGroupId;
        JsonObject jsonObject = new JsonObject();
        // Progress dialog for this request.
        final Dialog dialog = Const.createAnimationDailog(activity);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) {
                    return;
                }
                dialog.dismiss();
                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (resultMap == null) {
                    return;
                }
                String code = resultMap.get("M") + "";
                if (!code.equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }

                String j = resultMap.get("J") + "";
                List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
                        .uncompressToString(Base64.decode(j), "UTF-8"));
                if (datas == null || datas.size() == 0) {
                    return;
                }
                // Only the first item of the list is used.
                mapGroupLevel = datas.get(0);

                // The defaults pick the child and the left-hand grade; the second-level id stays
                // 0, so the user must still choose a level before publishing.
                mSelectedChildGuid = JsonUtil.getItemString(mapGroupLevel, "defaultChildGuid");
                mSelectedGroupTopLevelId = JsonUtil.getItemInt(mapGroupLevel, "defaultTopLevelId");

                // Then the unit labels are filled, the children are fetched and the draft prompt
                // is scheduled, in that order.
                bindView();
                queryAllChild();
                // 50 ms later the draft button is clicked, once the level data is in place.
                popupHandler.sendEmptyMessageDelayed(0, 50);
            }

            @Override
            public void onStart() {
                if (activity == null) {
                    return;
                }
                dialog.show();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (activity == null) {
                    return;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Message 0 clicks the draft button on the main thread so loadExpDraft runs as if tapped.
     */
    private Handler popupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AddLearningGroupExperienceActivity.this.findViewById(R.id.vShowPopup).performClick();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Does nothing until the level data has arrived and is non-empty.
     */
    private void bindView() {
        if (mapGroupLevel == null || mapGroupLevel.size() == 0) {
            return;
        }
        selectedUtil();
    }

    /**
     * 难度选择样式
     */
    private void selectedDifficulty() {
        // 阅读难度评价：1-4
        setDifficultyTextView(tvDifficulty1, mDifficultyEvaluation == 1 ? R.drawable.learning_select1
                : R.drawable.learning_no1);
        // Only the tile matching mDifficultyEvaluation gets its select drawable; with 0, all four
        // show unselected.
        setDifficultyTextView(tvDifficulty2, mDifficultyEvaluation == 2 ? R.drawable.learning_select2
                : R.drawable.learning_no2);
        setDifficultyTextView(tvDifficulty3, mDifficultyEvaluation == 3 ? R.drawable.learning_select3
                : R.drawable.learning_no3);
        setDifficultyTextView(tvDifficulty4, mDifficultyEvaluation == 4 ? R.drawable.learning_select4
                : R.drawable.learning_no4);
    }

    /**
     * 显示当前单位
     */
    private void selectedUtil() {
        // Puts the current unit fields into their labels, skipping empty strings.
        if (!TextUtils.isEmpty(mLearningFrequencyTime)) {
            tvHowOftenWeek.setText(mLearningFrequencyTime);
        }
        if (!TextUtils.isEmpty(mLearnHowLongTimeUnit)) {
            tvHowLongWeekUtils.setText(mLearnHowLongTimeUnit);
        }
        if (!TextUtils.isEmpty(mLearnHowLongFinishUnit)) {
            tvHowLongBenUtil.setText(mLearnHowLongFinishUnit);
        }
    }

    /**
     * Sets the drawable on top of the text, at its own size.
     */
    private void setDifficultyTextView(TextView tv, int DrawableId) {
        Drawable drawable = getResources().getDrawable(DrawableId);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    /**
     * The picture grid and its adapter; at most MAXNUM pictures.
     */
    private GridView mGridView4;
    private ImageAdapter mAdapter;
    private final int MAXNUM = 6;
    /**
     * Picture maps with "fileName", "width" and "height"; the post puts these before local files,
     * and delete matches them by image URL.
     */
    private List<Map<String, Object>> mPictures;

    /**
     * Called with one chosen picture; a null path is ignored.
     */
    @Override
    protected void onPictureChoosed(String filePath, String displayName) {
        if (filePath != null) {
            String path = getCameraSaveFilePath();
            mCameraPath = null;
            // Compresses the source into a new cache file, passing 512 by 512, and adds that cache
            // path to the grid, not the original.
            SystemUtils.compressBitmapFile(path, filePath, 512, 512);
            showAddPicture(false);
            mAdapter.addItem(path);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null item is the add tile and opens the photo chooser; any other item opens a delete
     * prompt.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        try {
            hideSoftInput(etTitle);
            hideSoftInput(etContent);
            // The path is captured for the delete handler below.
            final String path = (String) arg0.getAdapter().getItem(arg2);
            if (path == null) {
                choosePhoto(arg1, false);
            } else {
                // Any open popup is closed before the new one.
                if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
                    mSingleChoosePopup.dismiss();
                    mSingleChoosePopup = null;
                }
                mSingleChoosePopup = new SingleChoosePopup(this);
                mSingleChoosePopup.setData(null,
                        new String[]{"<font color=\"#FF5A60\">删除</font>"}, true,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tag means an option was chosen, not a tap elsewhere.
                                if (v.getTag(R.id.tag_id) != null) {
                                    if (mPictures != null && mPictures.size() > 0) {
                                        for (Map<String, Object> picture : mPictures) {
                                            String strFileName = JsonUtil.getItemString(picture, "fileName");
                                            String strUrl = HImageLoader.getImgUrl(strFileName);
                                            if (strUrl.equals(path)) {
                                                mPictures.remove(picture);
                                                break;
                                            }
                                        }
                                    }
                                    // The hint is shown again only when mPictures is null or
                                    // empty.
                                    showAddPicture(mPictures == null || mPictures.size() == 0);
                                    // The path is removed from the grid as well, whether it was a
                                    // server or a local picture.
                                    mAdapter.removeItem(path);
                                    mAdapter.notifyDataSetChanged();
                                }

                            }
                        });
                mSingleChoosePopup.showAtLocation(arg1, Gravity.NO_GRAVITY, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the picker with the number of free slots as its limit.
     */
    @Override
    protected void launchPictureChoose(boolean bCrop) {
        // getCount includes the add tile, so 1 is added back: with 2 pictures the count is 3 and
        // the limit is 6 - 3 + 1 = 4.
        ChoosePictureActivity.launchForResult(AddLearningGroupExperienceActivity.this,
                MAXNUM - mAdapter.getCount() + 1, MyConfig.ADDCOMMENTCODE_CHOOSEPICTURE);
    }

    /**
     * Counter that makes each new cache file name different.
     */
    private int mIndex;
    private String mCameraPath;

    /**
     * Returns the same path until a caller sets mCameraPath to null; each new path takes the next
     * index, giving temp0.jpg, temp1.jpg and so on.
     */
    @Override
    protected String getCameraSaveFilePath() {
        // A new path also drops any cached image for that file name, so an old image with the same
        // name is not shown.
        if (mCameraPath == null) {
            mCameraPath = SystemUtils.getExternalCachePath(MyApplication.getApplication()) + File.separator + "cameras"
                    + File.separator + "temp" + String.valueOf(mIndex++) + ".jpg";
            HImageLoader.init().removeItemFileCache(mCameraPath);
        }
        return mCameraPath;
    }

    /**
     * Handles the picture list from the picker; other results go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Needs an OK result, the picture request code and non-null data.
        if (resultCode == RESULT_OK && requestCode == MyConfig.ADDCOMMENTCODE_CHOOSEPICTURE && data != null) {
            @SuppressWarnings("unchecked")
            List<NameObject> nos = (List<NameObject>) data.getSerializableExtra("pics");

            // Each picked file is compressed into its own cache path; mCameraPath is cleared every
            // time so the next file gets a new path.
            for (NameObject no : nos) {
                String path = getCameraSaveFilePath();
                mCameraPath = null;
                SystemUtils.compressBitmapFile(path, no.getId(), 512, 512);
                mAdapter.addItem(path);
            }
            // The hint shows only when the count is 1, which is the add tile alone.
            showAddPicture(mAdapter.getCount() == 1);
            if (mAdapter.getCount() > 1) {
                mAdapter.notifyDataSetChanged();
            }
            return;
        }
    }

    /**
     * Grid adapter of path strings: local files or CDN URLs, plus a trailing null tile while fewer
     * than MAXNUM pictures are held.
     */
    private class ImageAdapter extends BaseListAdapter<String> {
        @Override
        public int getCount() {
            // 2 pictures give 3 tiles; 6 give 6, with no add tile.
            int count = super.getCount();
            if (count < MAXNUM) {
                count += 1;
            }
            return count;
        }

        /**
         * Returns the paths without the CDN prefix; an empty list, never null.
         */
        public List<String> getLocalFile() {
            List<String> file = new ArrayList<String>();
            if (mDataList != null) {
                for (String path : mDataList) {
                    // The CDN prefix marks an image already on the server.
                    if (!path.startsWith("http://cdn.example/")) {
                        file.add(path);
                    }
                }
                return file;
            } else {
                return file;
            }
        }

        @Override
        protected int getLayoutId() {
            return R.layout.adapter_itemimg;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view) {
            return new ViewHolder(view);
        }

        /**
         * Binds one tile to its image view.
         */
        private class ViewHolder extends AbsViewHolder {
            ImageView iv;

            public ViewHolder(View view) {
                iv = (ImageView) view.findViewById(R.id.image);
            }

            @Override
            public void setValue(String picture) {
                // A CDN URL is loaded over the network and a local path from its file; both are
                // center-cropped.
                if (picture != null) {
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (picture.startsWith("http://cdn.example/")) {
                        HImageLoader.displayImage(picture, iv, HImageLoader.createOptions(0, 0));
                    } else {
                        HImageLoader.setBitmapFile(picture, iv, HImageLoader.createOptions(0, 0));
                    }
                } else {
                    // The null add tile shows the add icon, centered and not cropped.
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    HImageLoader.displayImage("", iv, HImageLoader.createOptions(R.drawable.ic_add_img, 0));
                }
            }
        }
    }

    /**
     * Two-list drop-down: the left list holds grades from mapGroupLevel and the right list the
     * levels of the chosen grade.
     */
    private class SelectGradeLevelPopup extends TPopupWindow {
        private final View mView;
        private final ListView lvLevel;
        private final ListView lvGrade;
        private SelectGradeAdapter vSelectGradeAdapter = new SelectGradeAdapter();
        private SelectGradeLevelAdapter vSelectLevelAdapter = new SelectGradeLevelAdapter();
        /**
         * Grade list parsed from the "levelArrayJson" field of mapGroupLevel; each grade holds its
         * own level list as JSON.
         */
        private List<Map<String, Object>> gradeArray;

        public SelectGradeLevelPopup(Context context) {
            super(context);
            mView = LayoutInflater.from(context).inflate(
                    R.layout.popup_select_grade_level, null);

            lvGrade = (ListView) mView.findViewById(R.id.lv_leftmenu);
            // The current top-level id marks which grade is shown as selected.
            vSelectGradeAdapter.setGradePk(mSelectedGroupTopLevelId);
            lvGrade.setAdapter(vSelectGradeAdapter);
            gradeArray = JsonUtil.jsonToList(JsonUtil.getItemString(mapGroupLevel, "levelArrayJson"));
            vSelectGradeAdapter.setData(gradeArray);

            lvLevel = (ListView) mView.findViewById(R.id.lv_listview);
            lvLevel.setDividerHeight(0);
            // The current level id marks the selected level; it is 0 before the first choice.
            vSelectLevelAdapter.setLevelId(mSelectedGroupLevelId);
            lvLevel.setAdapter(vSelectLevelAdapter);

            // Fills the right list for the current grade when the popup opens.
            BindLevelArrayByGrade(mSelectedGroupTopLevelId);
            // A tap on the background view closes the popup.
            mView.findViewById(R.id.tbg).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
            setAnimationStyle(R.style.tabdown_anim_style1);
            setContentView(mView);
        }

        /**
         * Clears the activity's reference after dismissing, whatever path led here.
         */
        @Override
        public void dismiss() {
            super.dismiss();
            closeSelect();
        }

        /**
         * Replaces the level list with the level array of the grade whose "pk" equals gradeId;
         * with no match the list is left as it was.
         */
        private void BindLevelArrayByGrade(int gradeId) {
            if (gradeArray == null || gradeArray.size() == 0) {
                return;
            }

            // Every grade is checked, so with duplicate pks the last match is the one shown.
            for (Map<String, Object> mapGrade : gradeArray) {
                int itemGradeId = JsonUtil.getItemInt(mapGrade, "pk");
                if (gradeId == itemGradeId) {
                    String level1Or3ArrayJson = JsonUtil.getItemString(mapGrade, "level1Or3ArrayJson");
                    List<Map<String, Object>> level1Or3Array = JsonUtil.jsonToList(level1Or3ArrayJson);
                    vSelectLevelAdapter.clear();
                    vSelectLevelAdapter.setData(level1Or3Array);
                }
            }
        }
    }

    /**
     * Public so the right list can be refilled from outside; it does nothing when no popup is
     * open.
     */
    public void changeGradeBindLevel(int gradeId) {
        if (mSelectLevelPopup != null) {
            mSelectLevelPopup.BindLevelArrayByGrade(gradeId);
        }
    }

    /**
     * Called from the popup's dismiss.
     */
    private void closeSelect() {
        mSelectLevelPopup = null;
    }

    /**
     * Stores both chosen ids, which postFinish requires to be non-zero, sets the label and closes
     * the popup.
     */
    public void selectedLevelResult(int topPk, int pk, String code, String title) {
        mSelectedGroupTopLevelId = topPk;
        mSelectedGroupLevelId = pk;
        tvLearningGrade.setText(getCodeTitle(code, title));
        if (mSelectLevelPopup != null) {
            mSelectLevelPopup.dismiss();
        }
    }

    /**
     * e.g. code "3" and title "Unit" give "3: Unit".
     */
    private String getCodeTitle(String code, String title) {
        return String.format("%s: %s", code, title);
    }

    /**
     * While the content can scroll, the parent is asked not to take the gesture, and it may take
     * gestures again on ACTION_UP.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.etContent) {
            // When the text fits, the parent keeps control and scrolls as normal.
            if (canVerticalScroll(etContent)) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        // Returns false so the EditText still handles the touch.
        return false;
    }

    /**
     * Compares the text layout height with the visible height inside the padding.
     */
    private boolean canVerticalScroll(EditText editText) {
        int scrollY = editText.getScrollY();
        // Gives no scroll when the difference is 0.
        int scrollRange = editText.getLayout().getHeight();
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        int scrollDifference = scrollRange - scrollExtent;
        if (scrollDifference == 0) {
            return false;
        }
        // Layout 800 and extent 500 give 300, so at scrollY 0 the result is 0 < 299, true; a
        // layout shorter than the box, e.g. -100, gives false at scrollY 0.
        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }

    /**
     * Draft key per group: group id 12 gives "sp_add_learning_experience_12".
     */
    private String getUserDefault() {
        return String.format("%s_%d", "sp_add_learning_experience", mLearningGroupId);
    }

    /**
     * Shows or hides the add-picture hint text.
     */
    private void showAddPicture(boolean isShow) {
        findViewById(R.id.tvAddPicture).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
}
