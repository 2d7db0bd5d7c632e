/*
 * Edits an existing learning-group experience summary, which arrives as a JSON string, and posts
 * the changed record back to the server. onCreate binds the views and parses the JSON into
 * mMapSaveLearningExperience, then calls getLearningGroupLevel1. The form is filled only when that
 * response arrives: initData, bindView and queryAllChild then load the stored values, difficulty
 * icons, unit labels and child tags. ImageAdapter keeps picture entries as strings, with server
 * images as URLs and newly chosen ones as compressed local files, while mPictures holds the
 * matching server records for the upload. SelectGradeLevelPopup offers a grade list and a level
 * list and reports the choice through selectedLevelResult. postFinish validates the inputs, builds
 * the request and, on success, passes the returned record to SingleExperienceActivity before
 * closing.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
 * Inherits the camera and gallery flow from ChoosePhotoActivity and fills in its hooks:
 * onPictureChoosed, launchPictureChoose and getCameraSaveFilePath. It also acts as the grid item
 * listener and the content touch listener, and its onClick override handles every view registered
 * with setOnClickListener(this).
 */
public class ModifyLearningGroupExperienceActivity extends ChoosePhotoActivity implements
        AdapterView.OnItemClickListener,View.OnTouchListener {
    /**
     * Points at the live instance from onCreate until onDestroy clears it, so it is null once the
     * screen is destroyed.
     */
    public static ModifyLearningGroupExperienceActivity modifyLearningGroupExperienceActivity;
    /**
     * The record travels as a JSON string under the extra key "jsonExperience", which onCreate
     * reads back; an empty or missing value leaves the form unbound.
     */
    public static void launch(Context cxt,String jsonExperience) {
        Intent intent = new Intent(cxt, ModifyLearningGroupExperienceActivity.class);
        intent.putExtra("jsonExperience",jsonExperience);
        cxt.startActivity(intent);
    }
    private EditText etHowOftenNum,etHowOftenTime,etHowLongWeek,etHowLongUtil,etTitle,etContent;
    private TextView tvDifficulty1,tvDifficulty2,tvDifficulty3,tvDifficulty4,tvHowOftenWeek,tvHowLongWeekUtils,tvHowLongBenUtil;
    private TextView tvWhoLearning,tvLearningGrade,tvRight;
    private LinearLayout vWhoLearning,vLearningGrade;
    private LinearLayout llWhoLearningOptions;
    private GridView mGridView4;
    private Dialog dialog;
    private ImageAdapter mAdapter;
    /**
     * Counter used in temp file names by getCameraSaveFilePath; it increments each time a new name
     * is built, giving temp0.jpg, temp1.jpg and so on within one instance.
     */
    private int mIndex;
    /**
     * Cached path for the next compressed picture; each caller sets it back to null after use so
     * the following call builds a fresh name.
     */
    private String mCameraPath;
    /**
     * Server picture records parsed from pictureInfoArrayJson, in the same order as their URLs
     * were added to the grid; the delete popup removes entries here; every use checks for null.
     */
    private List<Map<String,Object>> mPictures;
    private SingleChoosePopup mSingleChoosePopup;
    private SelectGradeLevelPopup mSelectLevelPopup;
    /**
     * First record of the level response; it supplies the default ids and the levelArrayJson that
     * the popup lists; bindView does nothing while it is null or empty.
     */
    private Map<String,Object> mapGroupLevel = null;
    /**
     * The record being edited. postFinish reads its pk, and isConfirmLeaveEdit compares the inputs
     * against its stored fields.
     */
    private Map<String,Object> mMapSaveLearningExperience = new HashMap<>();

    /**
     * A value of 0 for either level id or for the difficulty means "not chosen", and postFinish
     * refuses to send in that case; the four difficulty buttons set 1 to 4; mParentsParticipate is
     * sent as is and only initData changes it.
     */
    private int mSelectedGroupTopLevelId = 0,mSelectedGroupLevelId = 0,mDifficultyEvaluation = 0,mParentsParticipate = 1;
    /**
     * Each unit string flips between two literal values in onClick; initData replaces these
     * defaults with the stored values.
     */
    private String mLearningFrequencyTime = "周";
    private String mLearnHowLongTimeUnit = "周";
    private String mLearnHowLongFinishUnit = "单元";
    /**
     * Guid of the selected child; an empty string matches no child tag, so no tag is highlighted
     * until the user taps one.
     */
    private String mSelectedChildGuid = "";
    /**
     * Cap on picture entries; ImageAdapter.getCount adds the extra add-picture cell only while
     * there are fewer than this many.
     */
    private final int MAXNUM = 6;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_learninggroup_experience);
        modifyLearningGroupExperienceActivity = this;
        setTitle("修改小结");
        // The edit form needs this record; with an empty value only a warning toast is shown and
        // none of the views below are looked up or wired.
        String jsonExperience = getIntent().getStringExtra("jsonExperience");
        if (TextUtils.isEmpty(jsonExperience)) {
            CustomToast.showWorningToast(activity, "初始化数据失败");
        }
        else {
            tvDifficulty1 = (TextView) findViewById(R.id.tvDifficulty1);
            tvDifficulty2 = (TextView) findViewById(R.id.tvDifficulty2);
            tvDifficulty3 = (TextView) findViewById(R.id.tvDifficulty3);
            tvDifficulty4 = (TextView) findViewById(R.id.tvDifficulty4);
            tvDifficulty1.setOnClickListener(this);
            tvDifficulty2.setOnClickListener(this);
            tvDifficulty3.setOnClickListener(this);
            tvDifficulty4.setOnClickListener(this);
            tvHowOftenWeek = (TextView) findViewById(R.id.tvHowOftenWeek);
            tvHowOftenWeek.setOnClickListener(this);
            tvHowLongWeekUtils = (TextView) findViewById(R.id.tvHowLongWeekUtils);
            tvHowLongWeekUtils.setOnClickListener(this);
            tvHowLongBenUtil = (TextView) findViewById(R.id.tvHowLongBenUtil);
            tvHowLongBenUtil.setOnClickListener(this);

            llWhoLearningOptions = (LinearLayout) findViewById(R.id.llWhoLearningOptions);
            tvWhoLearning = (TextView) findViewById(R.id.tvWhoLearning);
            vWhoLearning = (LinearLayout) findViewById(R.id.vWhoLearning);
            vWhoLearning.setOnClickListener(this);

            etHowOftenNum = (EditText) findViewById(R.id.etHowOftenNum);
            etHowOftenTime = (EditText) findViewById(R.id.etHowOftenTime);
            etHowLongWeek = (EditText) findViewById(R.id.etHowLongWeek);
            etHowLongUtil = (EditText) findViewById(R.id.etHowLongUtil);
            // This screen shows the frequency and duration sections and the difficulty divider,
            // and hides llDown.
            findViewById(R.id.llHowOften).setVisibility(View.VISIBLE);
            findViewById(R.id.llHowLong).setVisibility(View.VISIBLE);
            findViewById(R.id.llDown).setVisibility(View.GONE);

            findViewById(R.id.vDifficultyLine).setVisibility(View.VISIBLE);

            // The focus request runs 50 ms later from the view's message queue, after onCreate has
            // returned, instead of during view setup.
            etHowOftenNum.postDelayed(new Runnable() {
                @Override
                public void run() {
                    etHowOftenNum.requestFocus();
                }
            },50);
            mGridView4 = (GridView) findViewById(R.id.gridview4);
            mGridView4.setNumColumns(3);
            mAdapter = new ImageAdapter();
            mGridView4.setAdapter(mAdapter);
            mGridView4.setOnItemClickListener(this);
            etTitle = (EditText) findViewById(R.id.etTitle);
            etContent = (EditText) findViewById(R.id.etContent);
            // See onTouch: it lets a long content field scroll inside the page.
            etContent.setOnTouchListener(this);
            tvLearningGrade = (TextView) findViewById(R.id.tvLearningGrade);
            vLearningGrade = (LinearLayout) findViewById(R.id.vLearningGrade);
            vLearningGrade.setOnClickListener(this);
            findViewById(R.id.title_left).setOnClickListener(this);
            // The title bar's right text view becomes the save button, which leads to postFinish.
            findViewById(R.id.iv_right).setVisibility(View.GONE);
            tvRight = (TextView)findViewById(R.id.title_right_tv);
            tvRight.setText("保存");
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setOnClickListener(this);
            // The parse must come before getLearningGroupLevel1, which reads learningGroupId from
            // this map to build its URL.
            mMapSaveLearningExperience = JsonUtil.jsonToMap(jsonExperience);
            getLearningGroupLevel1();
        }
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared before super.onDestroy so it never points at a destroyed
        // screen.
        modifyLearningGroupExperienceActivity = null;
        super.onDestroy();
    }

    /**
     * Runs only from the level response, after the server defaults were stored, so the record's
     * own child guid and level ids replace them. For example, defaultLevelId 5 with a stored
     * learningGroupLevelId of 9 leaves 9.
     */
    private void initData() {
        if (mMapSaveLearningExperience!=null) {
            mSelectedGroupTopLevelId = JsonUtil.getItemInt(mMapSaveLearningExperience, "learningGroupTopLevelId");
            mSelectedGroupLevelId = JsonUtil.getItemInt(mMapSaveLearningExperience, "learningGroupLevelId");
            mSelectedChildGuid = JsonUtil.getItemString(mMapSaveLearningExperience, "childGuid");
            mDifficultyEvaluation = JsonUtil.getItemInt(mMapSaveLearningExperience,"difficultyEvaluation");
            mParentsParticipate = JsonUtil.getItemInt(mMapSaveLearningExperience, "parentsParticipate");
            mLearningFrequencyTime = JsonUtil.getItemString(mMapSaveLearningExperience, "learningFrequencyTime");
            mLearnHowLongTimeUnit = JsonUtil.getItemString(mMapSaveLearningExperience, "learnHowLongTimeUnit");
            mLearnHowLongFinishUnit = JsonUtil.getItemString(mMapSaveLearningExperience, "learnHowLongFinishUnit");

            etHowOftenNum.setText(JsonUtil.getItemString(mMapSaveLearningExperience, "learningFrequencyNumberOfTimes"));
            etHowOftenTime.setText(JsonUtil.getItemString(mMapSaveLearningExperience, "learningFrequencyHour"));
            etHowLongWeek.setText(JsonUtil.getItemString(mMapSaveLearningExperience, "learnHowLongTimeCount"));
            etHowLongUtil.setText(JsonUtil.getItemString(mMapSaveLearningExperience, "learnHowLongFinishCount"));
            etTitle.setText(JsonUtil.getItemString(mMapSaveLearningExperience, "title"));
            etContent.setText(JsonUtil.getItemString(mMapSaveLearningExperience, "content"));

            // Each stored fileName is turned into a full URL by HImageLoader.getImgUrl and added
            // in list order; the delete handler later finds a record by comparing this same URL.
            mPictures = JsonUtil.jsonToList(JsonUtil.getItemString(mMapSaveLearningExperience,"pictureInfoArrayJson"));
            if (mPictures!=null&&mPictures.size()>0) {
                for (Map<String,Object> iMap:mPictures) {
                    mAdapter.addItem(HImageLoader.getImgUrl(JsonUtil.getItemString(iMap, "fileName")));
                }
                mAdapter.notifyDataSetChanged();
            }
            // The add-picture hint shows only when the record has no pictures.
            showAddPicture(mPictures == null || mPictures.size() == 0);
            // The label is built as "code: title" from learningGroupLevelCode2 and
            // learningGroupLevelTitle in the record.
            tvLearningGrade.setText(getCodeTitle(JsonUtil.getItemString(mMapSaveLearningExperience, "learningGroupLevelCode2"),
                    JsonUtil.getItemString(mMapSaveLearningExperience, "learningGroupLevelTitle")));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vLearningGrade:
                // Dismissing the old popup also clears mSelectLevelPopup through closeSelect, so
                // the new popup is always built from the current ids and mapGroupLevel.
                if (mSelectLevelPopup!=null) {
                    mSelectLevelPopup.dismiss();
                }
                mSelectLevelPopup = new SelectGradeLevelPopup(this);
                mSelectLevelPopup.showAsDropDown(vLearningGrade);
                break;
            case R.id.vWhoLearning:
                // Toggles the child tag rows between shown and gone.
                llWhoLearningOptions.setVisibility(llWhoLearningOptions.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
                break;
            case R.id.tvDifficulty1:
                // Each difficulty button stores its value, and selectedDifficulty redraws all four
                // icons so only one looks selected.
                mDifficultyEvaluation = 1;
                selectedDifficulty();
                break;
            case R.id.tvDifficulty2:
                mDifficultyEvaluation = 2;
                selectedDifficulty();
                break;
            case R.id.tvDifficulty3:
                mDifficultyEvaluation = 3;
                selectedDifficulty();
                break;
            case R.id.tvDifficulty4:
                mDifficultyEvaluation = 4;
                selectedDifficulty();
                break;
            case R.id.tvHowOftenWeek:
                // Any value other than "周" becomes "周", and "周" becomes "月"; a value loaded by
                // initData that matches neither switches to "周" on the first tap.
                mLearningFrequencyTime = mLearningFrequencyTime.equals("周")?"月":"周";
                tvHowOftenWeek.setText(mLearningFrequencyTime);
                break;
            case R.id.tvHowLongWeekUtils:
                mLearnHowLongTimeUnit = mLearnHowLongTimeUnit.equals("周")?"月":"周";
                tvHowLongWeekUtils.setText(mLearnHowLongTimeUnit);
                break;
            case R.id.tvHowLongBenUtil:
                // Flips between "单元" and "本" the same way, with every value other than "单元" going
                // to "单元".
                mLearnHowLongFinishUnit = mLearnHowLongFinishUnit.equals("单元")?"本":"单元";
                tvHowLongBenUtil.setText(mLearnHowLongFinishUnit);
                break;
            case R.id.title_right_tv:
                postFinish();
                break;
            case R.id.title_left:
                // Back asks for confirmation only when isConfirmLeaveEdit sees a change; otherwise
                // the screen closes at once.
                if (isConfirmLeaveEdit()) {
                    ConfirmLeaveEditDialog();
                }
                else {
                    this.finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A text field counts as changed only when it is non-empty and differs from the stored value,
     * so a field the user empties is not counted. For example, a stored title "A" with "B" typed
     * gives true, and "" gives no text change. Pictures are checked only when no text changed.
     */
    private boolean isConfirmLeaveEdit() {
        Boolean isModifyText,isModifyPic;
        String strHowOftenNum = etHowOftenNum.getText().toString().trim();
        String strHowOftenTime = etHowOftenTime.getText().toString().trim();
        String strHowLongWeek = etHowLongWeek.getText().toString().trim();
        String strHowLongUtil = etHowLongUtil.getText().toString().trim();
        String strTitle = etTitle.getText().toString().trim();
        String strContent = etContent.getText().toString().trim();
        String serverHowOftenNum = JsonUtil.getItemString(mMapSaveLearningExperience, "learningFrequencyNumberOfTimes");
        String serverHowOftenTime = JsonUtil.getItemString(mMapSaveLearningExperience, "learningFrequencyHour");
        String serverHowLongWeek = JsonUtil.getItemString(mMapSaveLearningExperience, "learnHowLongTimeCount");
        String serverHowLongUtil = JsonUtil.getItemString(mMapSaveLearningExperience, "learnHowLongFinishCount");
        String serverTitle = JsonUtil.getItemString(mMapSaveLearningExperience, "title");
        String serverContent = JsonUtil.getItemString(mMapSaveLearningExperience, "content");

        List<Map<String,Object>> mServerPictures = JsonUtil.jsonToList(JsonUtil.getItemString(mMapSaveLearningExperience,"pictureInfoArrayJson"));
        isModifyText = ((!TextUtils.isEmpty(strHowOftenNum) && !strHowOftenNum.equals(serverHowOftenNum)) ||
                (!TextUtils.isEmpty(strHowOftenTime) && !strHowOftenTime.equals(serverHowOftenTime)) ||
                (!TextUtils.isEmpty(strHowLongWeek) && !strHowLongWeek.equals(serverHowLongWeek)) ||
                (!TextUtils.isEmpty(strHowLongUtil) && !strHowLongUtil.equals(serverHowLongUtil)) ||
                (!TextUtils.isEmpty(strTitle) && !strTitle.equals(serverTitle)) ||
        (!TextUtils.isEmpty(strContent) && !strContent.equals(serverContent)));
        if (isModifyText) {
            isModifyPic = true;
        }
        else {
            // The stored count comes from re-parsing the record, while mPictures shrinks on
            // delete. Removing one of three server pictures gives 3 against 2, which counts as a
            // change.
            int vServerPicturesCount = getArrayListCount(mServerPictures);
            int vPicturesCount = getArrayListCount(mPictures);
            // Any local file in the adapter means a picture was added, even when the server counts
            // still match.
            if ((vServerPicturesCount==vPicturesCount)&&mAdapter.getLocalFile().size()==0) {
                isModifyPic = false;
            }
            else {
                isModifyPic = true;
            }
        }
        return isModifyPic;
    }

    /**
     * On BUTTON_POSITIVE the image cache is cleared on a new thread; the dialog work and finish
     * are then posted to the main handler after 300 ms, so they run back on the UI thread.
     */
    private void ConfirmLeaveEditDialog() {
        dialog = createYesNoDialog(this, "", "放弃", "继续编辑", "所编辑的内容将丢失，确认放弃本次编辑？", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (id == Dialog.BUTTON_POSITIVE) {
                    dismisDialog();
                    new Thread(new Runnable() {
                        public void run() {
                            HImageLoader.init().clearCache();
                            MyApplication.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The first dismisDialog call already set dialog to null, so
                                    // this call normally does nothing.
                                    dismisDialog();
                                    ModifyLearningGroupExperienceActivity.this.finish();
                                }
                            }, 300);
                        }
                    }).start();
                }
            }
        });
        dialog.show();
    }

    /**
     * dialog is set to null after dismiss, so repeated calls do nothing.
     */
    private void dismisDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    //获取一个集合的数量
    private int getArrayListCount(List<Map<String,Object>> list)
    {
        // A null list counts as 0, so a missing picture array compares equal to an empty one.
        return list == null?0:list.size();
    }

    /**
     * Also toggles the save button, so a request in flight cannot be started twice from the UI.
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
     * Guards the upload section of postFinish; it is set before the request and reset in both
     * onSuccess and onFailure.
     */
    private boolean isPosting = false;
    private void postFinish() {
        // Save is disabled first, and every rejecting branch below enables it again.
        tvRight.setEnabled(false);
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            setInputEnabled(true);
        }
        else {
            String strHowOftenNum = etHowOftenNum.getText().toString().trim();
            String strHowOftenTime = etHowOftenTime.getText().toString().trim();
            String strHowLongWeek = etHowLongWeek.getText().toString().trim();
            String strHowLongUtil = etHowLongUtil.getText().toString().trim();
            String strTitle = etTitle.getText().toString().trim();
            String strContent = etContent.getText().toString().trim();
            // The checks run in a fixed order and only the first failure is reported: level
            // chosen, difficulty, both frequency fields, both duration fields, title, then
            // content.
            if (mSelectedGroupTopLevelId==0 || mSelectedGroupLevelId==0) {
                CustomToast.showWorningToast(activity, "请选择学习内容");
                tvRight.setEnabled(true);
            }
            else if (mDifficultyEvaluation==0) {
                CustomToast.showWorningToast(activity, "请评价难度");
                tvRight.setEnabled(true);
            }
            else if (TextUtils.isEmpty(strHowOftenNum) || TextUtils.isEmpty(strHowOftenTime)) {
                CustomToast.showWorningToast(activity, "请填写学习频率");
                tvRight.setEnabled(true);
            }
            else if (TextUtils.isEmpty(strHowLongWeek) || TextUtils.isEmpty(strHowLongUtil)) {
                CustomToast.showWorningToast(activity, "请填写学了多久");
                tvRight.setEnabled(true);
            }
            else if (TextUtils.isEmpty(strTitle)) {
                CustomToast.showWorningToast(activity, "请输入标题");
                tvRight.setEnabled(true);
            }
            else if (TextUtils.isEmpty(strContent)) {
                CustomToast.showWorningToast(activity, "请输入内容");
                tvRight.setEnabled(true);
            }
            else {
                if (!isPosting) {
                    setInputEnabled(false);
                    isPosting = true;
                    // A millisecond timestamp pattern used to name newly added pictures.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    JsonObject jsonObject = new JsonObject();
                    JsonObject dataObject = new JsonObject();
                    // The record's pk tells the server which experience to modify; of the two
                    // level ids only learningGroupLevelId is sent.
                    dataObject.addProperty("pk", JsonUtil.getItemInt(mMapSaveLearningExperience, "pk"));
                    dataObject.addProperty("learningGroupLevelId",mSelectedGroupLevelId);
                    dataObject.addProperty("childGuid", mSelectedChildGuid);
                    dataObject.addProperty("learningFrequencyTime", mLearningFrequencyTime);
                    dataObject.addProperty("learningFrequencyNumberOfTimes", strHowOftenNum);
                    dataObject.addProperty("learningFrequencyHour", strHowOftenTime);
                    dataObject.addProperty("learnHowLongTimeCount", strHowLongWeek);
                    dataObject.addProperty("learnHowLongTimeUnit", mLearnHowLongTimeUnit);
                    dataObject.addProperty("learnHowLongFinishCount", strHowLongUtil);
                    dataObject.addProperty("learnHowLongFinishUnit", mLearnHowLongFinishUnit);
                    dataObject.addProperty("difficultyEvaluation", mDifficultyEvaluation);
                    dataObject.addProperty("parentsParticipate", mParentsParticipate);
                    dataObject.addProperty("title", strTitle);
                    dataObject.addProperty("content", strContent);
                    // picture_count adds the local files and the remaining server records. With 2
                    // server pictures and 1 new one, size is 3: indices 0 and 1 are server
                    // pictures and index 2 is the local file.
                    List<String> files = mAdapter.getLocalFile();
                    int size = files != null?files.size():0;
                    if (mPictures != null&&mPictures.size()>0) {
                        size += mPictures.size();
                    }
                    dataObject.addProperty("picture_count", size);
                    // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight
                    // and allocates no pixel data.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    opts.inPurgeable = true;
                    for (int i = 0; i < size; i++) {
                        // Indices past the server records map onto the local list by subtracting
                        // their count. With 2 server records, i = 2 reads files.get(0).
                        if (mPictures==null||i>=mPictures.size()) {
                            int j = i - (mPictures==null?0:mPictures.size());
                            String filePath = files.get(j);
                            BitmapFactory.decodeFile(filePath, opts);
                            // Adding i seconds to the current time gives each new picture in one
                            // upload its own name; i = 2 shifts the timestamp by 2000 ms.
                            dataObject.addProperty("picture" + i + "_file_name", format.format(new Date(System.currentTimeMillis() + (i * 1000))) + ".jpg");
                            dataObject.addProperty("picture" + i + "_width", opts.outWidth);
                            dataObject.addProperty("picture" + i + "_height", opts.outHeight);
                            // New pictures carry their Base64-encoded file contents; server
                            // pictures below send a _server flag instead of data.
                            dataObject.addProperty("picture" + i + "_data", FileHelper.base64Encode(filePath));
                        }
                        else {
                            // Only the last path segment of the stored fileName is sent;
                            // "a/b/c.jpg" becomes "c.jpg", together with the stored width and
                            // height.
                            Map<String,Object> picture = mPictures.get(i);
                            String strFileName = JsonUtil.getItemString(picture,"fileName");
                            String[] ss = strFileName.split("/");
                            dataObject.addProperty("picture"+i+"_file_name", ss[ss.length-1]);
                            dataObject.addProperty("picture"+i+"_width",JsonUtil.getItemInt(picture,"width"));
                            dataObject.addProperty("picture"+i+"_height",JsonUtil.getItemInt(picture,"height"));
                            dataObject.addProperty("picture"+i+"_server", 1);
                        }
                    }
                    // The data object is sent as a JSON string nested under key J, next to the
                    // user id under U and 0 under C.
                    jsonObject.addProperty("J", dataObject.toString());
                    jsonObject.addProperty("U", MainActivity.userId);
                    jsonObject.addProperty("C",0);
                    // A local progress dialog, shown in onStart only while activity is non-null
                    // and dismissed in both result callbacks.
                    final Dialog dialog = Const.createAnimationDailog(this);
                    XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST,
                            "http://www.server.example:83/Reading.svc/modifyLearningGroupExperience", jsonObject.toString(), new RequestCallBack<String>() {
                                @Override
                                public void onStart() {
                                    if (activity != null) {
                                        dialog.show();
                                    }
                                }

                                @Override
                                public void onSuccess(ResponseInfo<String> responseInfo) {
                                    // The flag is reset first, so a later save can run whatever
                                    // this response contains.
                                    isPosting = false;
                                    if (activity==null) {
                                        setInputEnabled(true);
                                        return;
                                    }
                                    dialog.dismiss();
                                    Map<String,Object> map = JsonUtil.jsonToMap(responseInfo.result);
                                    if (map == null) {
                                        setInputEnabled(true);
                                        return;
                                    }
                                    // Only an M value of "1001" is taken as success; anything else
                                    // shows a failure toast and enables the inputs again.
                                    String m = "" + map.get("M");
                                    if (!m.equals("1001")) {
                                        CustomToast.showWorningToast(activity, "发布失败");
                                        setInputEnabled(true);
                                        return;
                                    }
                                    String j = "" + map.get("J");
                                    // J is Base64 text that is decoded, then gzip-decompressed as
                                    // UTF-8 into a JSON list of records.
                                    List<Map<String,Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(j), "UTF-8"));
                                    if (datas != null && datas.size() != 0) {
                                        CustomToast.showRightToast(activity, "修改成功");
                                        // The first returned record refreshes
                                        // SingleExperienceActivity when its static instance is
                                        // alive, and then this screen closes.
                                        if (SingleExperienceActivity.singleExperienceActivity!=null) {
                                            SingleExperienceActivity.singleExperienceActivity.refreshDataChange(datas.get(0));
                                        }
                                        finish();
                                    }
                                    else {
                                        CustomToast.showWorningToast(activity, "发布失败");
                                        setInputEnabled(true);
                                    }
                                }

                                @Override
                                public void onFailure(HttpException e, String s) {
                                    // Inputs are enabled again before the activity check, so they
                                    // come back even if activity is null.
                                    isPosting = false;
                                    setInputEnabled(true);
                                    if (activity==null) {
                                        return;
                                    }
                                    dialog.dismiss();
                                    CustomToast.showWorningToast(activity, "发布失败");
                                }
                            });
                }
            }
        }
    }

    /**
     * Loads every child of the current user by GET; on success it builds the tag rows and sets the
     * label; on failure nothing is shown.
     */
    private void queryAllChild() {
        String url = "http://www.server.example:83/ChildInfo.svc/getAllChild/"+ MainActivity.userId;
        // The GET carries an empty JSON object as its body argument.
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                if (activity==null) {
                    return;
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity==null) {
                    return;
                }
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map != null) {
                    String m = "" + map.get("M");
                    if (!m.equals("1001")) {
                        CustomToast.showWorningToast(activity, "请求失败！");
                    }else {
                        String data = "" + map.get("J");
                        List<Map<String,Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                        if (datas != null && datas.size() != 0) {
                            // Tags are built first, then the label is set from the guid chosen in
                            // initData.
                            setChildData(datas);
                            setChildTxt(datas);
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity==null) {
                    return;
                }
            }
        });
    }

    /**
     * Lays out child nickname tags in rows that wrap by measured width. The limit is the screen
     * width minus getIntDip(20), and each tag uses its text width plus getIntDip(25). With a limit
     * of 1000 and 25 mapped to 75, tags of width 300 use 375 each: two fill 750, the third reaches
     * 1125, so the row is closed and w restarts at 375.
     */
    private void setChildData(List<Map<String,Object>> childs) {
        llWhoLearningOptions.removeAllViews();
        int len = childs != null?childs.size():0;
        int padding = DipUtil.getScreenWidth() - DipUtil.getIntDip(20);
        int w = 0;
        LinearLayout rowLL = null;
        // One params object is shared by the rows and by every tag.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = DipUtil.getIntDip(5);
        params.bottomMargin = DipUtil.getIntDip(1);
        for (int i = 0; i < len; i++) {
            if (rowLL == null) {
                rowLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
            }
            Map<String,Object> map = childs.get(i);
            TextView tagItem = (TextView) LayoutInflater.from(this).inflate(R.layout.tag_item, null);
            tagItem.setTextColor(getResources().getColor(R.color.black));
            String nickname = JsonUtil.getItemString(map, "nickname");
            // The guid is captured as final for the click handler below.
            final String id = JsonUtil.getItemString(map, "guid");
            if (mSelectedChildGuid.equals(id)) {//默认选中孩子的id
                tagItem.setSelected(true);
                tagItem.setBackgroundResource(R.xml.text_tag_round_bg_r);
                tagItem.setTextColor(getResources().getColor(R.color.title_red));
            }
            tagItem.setText(nickname);
            final List<Map<String,Object>> finalDatas = childs;
            tagItem.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Each child of llWhoLearningOptions is a row LinearLayout of TextViews; every
                    // tag is reset to black text and the normal background before the tapped one
                    // is marked.
                    int count = llWhoLearningOptions.getChildCount();
                    for (int i = 0;i<count;i++) {
                        LinearLayout lvUser = (LinearLayout)llWhoLearningOptions.getChildAt(i);
                        for (int j = 0; j < lvUser.getChildCount(); j++) {
                            lvUser.getChildAt(j).setSelected(false);
                            ((TextView)lvUser.getChildAt(j)).setTextColor(getResources().getColor(R.color.black));
                            ((TextView)lvUser.getChildAt(j)).setBackgroundResource(R.xml.text_tag_round_bg_n);
                        }
                    }
                    mSelectedChildGuid = id;
                    v.setSelected(true);
                    ((TextView)v).setBackgroundResource(R.xml.text_tag_round_bg_r);
                    ((TextView)v).setTextColor(getResources().getColor(R.color.title_red));
                    // The label is refreshed from the full child list using the new guid.
                    setChildTxt(finalDatas);
                }
            });

            TextPaint paint = tagItem.getPaint();

            // Width of the nickname in the tag's own paint, used for the wrapping decision.
            int width = (int) Layout.getDesiredWidth(nickname, 0, nickname.length(), paint);
            w += width + DipUtil.getIntDip(25);
            // A row is closed only once it already holds a tag, so a single tag wider than the
            // limit still gets a row of its own.
            if (w > padding && rowLL.getChildCount() > 0) {
                w = width + DipUtil.getIntDip(25);
                llWhoLearningOptions.addView(rowLL, params);
                rowLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
            }
            rowLL.addView(tagItem, params);
        }
        // The last row is still open after the loop and is attached here.
        llWhoLearningOptions.addView(rowLL, params);
    }

    /**
     * Shows the nickname whose guid matches mSelectedChildGuid; when none matches, the label keeps
     * its previous text.
     */
    private void setChildTxt(List<Map<String,Object>> childs) {
        int len = childs != null?childs.size():0;
        for (int i = 0; i < len; i++) {
            Map<String,Object> map = childs.get(i);
            String id = JsonUtil.getItemString(map, "guid");
            if (mSelectedChildGuid.equals(id)) {
                tvWhoLearning.setText(JsonUtil.getItemString(map, "nickname"));
            }
        }
    }

    /**
     * The URL combines the user id and the record's learningGroupId. On success, initData must
     * come before bindView so the icons reflect the stored difficulty and units, and queryAllChild
     * comes last so tags are built with the record's child guid. On failure the dialog closes and
     * the form stays empty.
     */
    private void getLearningGroupLevel1() {
        int vLearningGroupId = JsonUtil.getItemInt(mMapSaveLearningExperience,"learningGroupId");
        String url = "http://www.server.example:83/Reading.svc/getLearningGroupLevelForWriteExperience2/"+MainActivity.userId+"/"+vLearningGroupId;
        JsonObject jsonObject = new JsonObject();
        final Dialog dialog = Const.createAnimationDailog(activity);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET,
                url, jsonObject.toString(), new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        if (activity==null) {
                            return;
                        }
                        dialog.show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity==null) {
                            return;
                        }
                        dialog.dismiss();
                        Map<String,Object> map = JsonUtil.jsonToMap(responseInfo.result);
                        if (map == null) {
                            return;
                        }
                        String m = "" + map.get("M");
                        if (!m.equals("1001")) {
                            CustomToast.showWorningToast(activity, "请求失败！");
                            return;
                        }
                        String j = "" + map.get("J");
                        List<Map<String,Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(j), "UTF-8"));
                        if (datas != null && datas.size() != 0) {
                            mapGroupLevel = datas.get(0);
                            mSelectedChildGuid = JsonUtil.getItemString(mapGroupLevel,"defaultChildGuid");
                            mSelectedGroupLevelId = JsonUtil.getItemInt(mapGroupLevel,"defaultLevelId");
                            mSelectedGroupTopLevelId = JsonUtil.getItemInt(mapGroupLevel,"defaultTopLevelId");
                            initData();
                            bindView();
                            queryAllChild();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        if (activity==null) {
                            return;
                        }
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Nothing is drawn until the level data has arrived.
     */
    private void bindView() {
        if (mapGroupLevel == null || mapGroupLevel.size() == 0) {
            return;
        }
        selectedDifficulty();
        selectedUtil();
    }

    /**
     * A value from 1 to 4 marks exactly one icon as selected; 0 leaves all four unselected.
     */
    private void selectedDifficulty() {
        setDifficultyTextView(tvDifficulty1, mDifficultyEvaluation == 1 ? R.drawable.learning_select1 : R.drawable.learning_no1);
        setDifficultyTextView(tvDifficulty2, mDifficultyEvaluation == 2 ? R.drawable.learning_select2 : R.drawable.learning_no2);
        setDifficultyTextView(tvDifficulty3, mDifficultyEvaluation == 3 ? R.drawable.learning_select3 : R.drawable.learning_no3);
        setDifficultyTextView(tvDifficulty4, mDifficultyEvaluation == 4 ? R.drawable.learning_select4 : R.drawable.learning_no4);
    }

    /**
     * An empty value leaves that label's current text in place.
     */
    private void selectedUtil() {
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
     * The drawable goes above the text.
     */
    private void setDifficultyTextView(TextView tv, int drawableId) {
        Drawable drawable = getResources().getDrawable(drawableId);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    /**
     * The drawable goes to the left of the text.
     */
    private void setParentsParticipateTextView(TextView tv, int drawableId) {
        Drawable drawable = getResources().getDrawable(drawableId);
        tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /*
     * 针对 拍照和相册选择出来的照片回调的处理
     */
    @Override
    protected void onPictureChoosed(String filePath, String displayName) {
        // A fresh cache path is taken and mCameraPath is cleared so the next picture gets a new
        // name. SystemUtils.compressBitmapFile gets both paths with 512 by 512, and the cache path
        // is what the grid then shows.
        if (filePath != null) {
            String path = getCameraSaveFilePath();
            mCameraPath = null;
            SystemUtils.compressBitmapFile(path, filePath, 512, 512);
            showAddPicture(false);
            mAdapter.addItem(path);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            hideSoftInput(etTitle);
            hideSoftInput(etContent);
            final String path = (String) parent.getAdapter().getItem(position);
            if (path == null) {
                choosePhoto(view, false);
            }
            else {
                if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
                    mSingleChoosePopup.dismiss();
                    mSingleChoosePopup = null;
                }
                mSingleChoosePopup = new SingleChoosePopup(this);
                mSingleChoosePopup.setData(null, new String[]{"<font color=\"#FF5A60\">删除</font>"}, true, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // A non-null tag_id on the clicked view is taken as the delete option
                        // being chosen.
                        if (v.getTag(R.id.tag_id) != null) {
                            // When the path is a server URL, the matching record leaves mPictures
                            // too, so postFinish no longer sends it; for a local path no record
                            // matches.
                            if (mPictures!=null&&mPictures.size()>0) {
                                for (Map<String,Object> picture:mPictures) {
                                    if (HImageLoader.getImgUrl(JsonUtil.getItemString(picture,"fileName")).equals(path)) {
                                        mPictures.remove(picture);
                                        break;
                                    }
                                }
                            }
                            mAdapter.removeItem(path);
                            // A count of 1 means only the add cell is left, so the hint is shown
                            // again.
                            showAddPicture(mAdapter.getCount() == 1);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
                mSingleChoosePopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void launchPictureChoose(boolean bCrop) {
        // Passes 7 minus getCount as the number of pictures still allowed. Two pictures give a
        // count of 3, so 4 more are allowed for a total of 6; five pictures give a count of 6, so
        // 1 more is allowed.
        ChoosePictureActivity.launchForResult(this, 7 - mAdapter.getCount(), MyConfig.ADDCOMMENTCODE_CHOOSEPICTURE);
    }

    @Override
    protected String getCameraSaveFilePath() {
        // Names are built under the external cache "cameras" folder as temp followed by the
        // counter. Because the counter restarts at 0 for each instance, any cached image under the
        // same path is removed first so an older picture is not shown.
        if (mCameraPath == null) {
            mCameraPath = SystemUtils.getExternalCachePath(MyApplication.getApplication()) + File.separator + "cameras"
                    + File.separator + "temp" + String.valueOf(mIndex++) + ".jpg";

            HImageLoader.init().removeItemFileCache(mCameraPath);
        }
        return mCameraPath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only handles RESULT_OK for the picture chooser's request code. Each NameObject id in the
        // "pics" extra is a source path compressed into a fresh cache file.
        if (resultCode == RESULT_OK) {
            if (requestCode == MyConfig.ADDCOMMENTCODE_CHOOSEPICTURE && data != null) {
                List<NameObject> nos = (ArrayList<NameObject>) data.getSerializableExtra("pics");
                for (NameObject no:nos) {
                    String path = getCameraSaveFilePath();
                    mCameraPath = null;
                    SystemUtils.compressBitmapFile(path, no.getId(), 512, 512);
                    mAdapter.addItem(path);
                }
                // The hint shows when only the add cell remains; the grid is refreshed only when
                // it holds at least one picture.
                showAddPicture(mAdapter.getCount() == 1);
                if (mAdapter.getCount() > 1) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lets a grade tap reload the level list while the popup is open; with no popup it does
     * nothing.
     */
    public void changeGradeBindLevel(int gradeId) {
        if (mSelectLevelPopup!=null) {
            mSelectLevelPopup.BindLevelArrayByGrade(gradeId);
        }
    }

    /**
     * Called from the popup's dismiss so the next onClick builds a new popup.
     */
    private void closeSelect() {
        mSelectLevelPopup = null;
    }

    /**
     * Stores both ids and updates the label; dismissing the popup also clears mSelectLevelPopup
     * through closeSelect.
     */
    public void selectedLevelResult(int topPk,int pk,String code,String title) {
        mSelectedGroupTopLevelId = topPk;
        mSelectedGroupLevelId = pk;
        tvLearningGrade.setText(getCodeTitle(code, title));
        if (mSelectLevelPopup!=null) {
            mSelectLevelPopup.dismiss();
        }
    }

    private String getCodeTitle(Map<String,Object> map) {
        return getCodeTitle(JsonUtil.getItemString(map, "code"), JsonUtil.getItemString(map, "title"));
    }
    /**
     * For example, code "L2" and title "Reading" give "L2: Reading"; a null argument prints as
     * "null".
     */
    private String getCodeTitle(String code, String title) {
        return String.format("%s: %s", code, title);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId()==R.id.etContent) {
            if (canVerticalScroll(etContent)) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        return false;
    }

    /**
     * EditText竖直方向是否可以滚动
     *
     * @param editText 需要判断的EditText
     *
     * @return true：可以滚动   false：不可以滚动
     */
    private boolean canVerticalScroll(EditText editText) {
        //滚动的距离
        int scrollY = editText.getScrollY();
        //控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        //控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        //控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;

        // Content exactly as tall as the visible area cannot scroll.
        if(scrollDifference == 0) {
            return false;
        }

        // With a range of 500 and an extent of 300 the difference is 200, so scrollY 0 gives true
        // because 0 < 199. Content shorter than the view gives a negative difference, and scrollY
        // 0 then returns false.
        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }

    /**
     * Shows or hides the add-picture hint under the grid.
     */
    private void showAddPicture(boolean isShow) {
        findViewById(R.id.tvAddPicture).setVisibility(isShow?View.VISIBLE:View.GONE);
    }

    /**
     * Entries are strings: server URLs that start with MyConfig.MEDIA_SERVER_PORT, or local file
     * paths.
     */
    private class ImageAdapter extends BaseListAdapter<String> {
        @Override
        public int getCount() {
            // One extra cell for adding a picture appears while there are fewer than MAXNUM
            // entries: 3 pictures give 4 cells, 6 give 6.
            int count = super.getCount();
            if (count < MAXNUM)
                count++;
            return count;
        }

        /**
         * Returns a new list of the entries that are not server URLs, which are the pictures added
         * in this session; it is empty when the data list is null.
         */
        public List<String> getLocalFile() {
            List<String> file = new ArrayList<>();
            if (mDataList!=null) {
                for (String path:mDataList) {
                    if (!path.startsWith(MyConfig.MEDIA_SERVER_PORT)) {
                        file.add(path);
                    }
                }
                return file;
            }
            return file;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.adapter_itemimg;
        }

        @Override
        protected BaseListAdapter<String>.AbsViewHolder setViewHolder(View view) {
            return new ViewHolder(view);
        }

        private class ViewHolder extends BaseListAdapter<String>.AbsViewHolder {
            ImageView iv;

            public ViewHolder(View view) {
                iv = (ImageView) view.findViewById(R.id.image);
            }

            @Override
            public void setValue(String picture) {
                // Server URLs load through displayImage and local files through setBitmapFile; a
                // null entry is the add cell and shows the add icon centered.
                if (picture != null) {
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (picture.startsWith(MyConfig.MEDIA_SERVER_PORT)) {
                        HImageLoader.displayImage(picture, iv, HImageLoader.createOptions(0, 0));
                    }
                    else {
                        HImageLoader.setBitmapFile(picture, iv, HImageLoader.createOptions(0, 0));
                    }
                }
                else {
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    HImageLoader.displayImage("", iv, HImageLoader.createOptions(R.drawable.ic_add_img, 0));
                }
            }
        }
    }

    /**
     * A popup with grades from mapGroupLevel's levelArrayJson on the left and the chosen grade's
     * levels on the right. It opens with the current top-level and level ids marked.
     */
    private class SelectGradeLevelPopup extends TPopupWindow {
        private final View mView;
        private final ListView lvGrade;
        private SelectGradeAdapter vSelectGradeAdapter = new SelectGradeAdapter();
        private List<Map<String,Object>> gradeArray;
        private final ListView lvLevel;
        private SelectGradeLevelAdapter vSelectLevelAdapter = new SelectGradeLevelAdapter();
        public SelectGradeLevelPopup(final Context context) {
            super(context);
            mView = LayoutInflater.from(context).inflate(R.layout.popup_select_grade_level, null);
            lvGrade = (ListView)mView.findViewById(R.id.lv_leftmenu);
            vSelectGradeAdapter.setGradePk(mSelectedGroupTopLevelId);
            lvGrade.setAdapter(vSelectGradeAdapter);
            gradeArray = JsonUtil.jsonToList(JsonUtil.getItemString(mapGroupLevel, "levelArrayJson"));
            vSelectGradeAdapter.setData(gradeArray);
            lvLevel = (ListView) mView.findViewById(R.id.lv_listview);
            lvLevel.setDividerHeight(0);
            vSelectLevelAdapter.setLevelId(mSelectedGroupLevelId);
            lvLevel.setAdapter(vSelectLevelAdapter);
            BindLevelArrayByGrade(mSelectedGroupTopLevelId);
            // Tapping the tbg view closes the popup.
            mView.findViewById(R.id.tbg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            setAnimationStyle(R.style.tabdown_anim_style1);
            setContentView(mView);
        }

        @Override
        public void dismiss() {
            super.dismiss();
            closeSelect();
        }

        /**
         * Loads the level1Or3ArrayJson list of the grade whose pk equals gradeId into the right
         * list. With no match the list stays as it was, and because the loop does not stop, the
         * last matching grade wins when pks repeat.
         */
        private void BindLevelArrayByGrade(int gradeId) {
            if (gradeArray==null||gradeArray.size() == 0) {
                return;
            }
            int i = 0;
            int len = gradeArray != null?gradeArray.size():0;
            Map<String,Object> mapGrade = null;
            for (;i<len;i++) {
                mapGrade = gradeArray.get(i);
                int itemGradeId = JsonUtil.getItemInt(mapGrade,"pk");
                if (gradeId==itemGradeId) {
                    JsonUtil.getItemString(mapGrade,"level1Or3ArrayJson");
                    List<Map<String,Object>> level1Or3Array = JsonUtil.jsonToList(JsonUtil.getItemString(mapGrade, "level1Or3ArrayJson"));
                    vSelectLevelAdapter.clear();
                    vSelectLevelAdapter.setData(level1Or3Array);
                }
            }
        }
    }
}
