/*
 * Lets the user write a new note or edit an existing one, with text and pictures, attached to a
 * chosen level. launch passes the mode and ids as intent extras, and onCreate reads them. In edit
 * mode it fetches the note first and then the level list; otherwise it fetches only the level
 * list. The level list fills listAllUnits, which the drop-down SelectUnitPopup shows and
 * setCurrentSelectedUnit uses to label mSelectedUnitId. Pictures from the camera or picker become
 * cache files in the grid adapter, and PostFinish sends kept server pictures plus new base64
 * pictures in one JSON post.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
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
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter.SquareImageAdapter;
import com.zensavia.readingclub.adapter.SelectLevelAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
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
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

// 写笔记
public class WriteNotesActivity extends ChoosePhotoActivity implements
        OnItemClickListener {

    /**
     * Checked against 1 for publishing and 2 for editing; stays 0 when the intent carries no
     * extra.
     */
    private int mComeFrom = 0;// 1为从发布过来;2为修改;

    private int mNotesId = 0;// 笔记的pk

    /**
     * Goes into the level-list URL and into MoreNotesActivity.launch after publishing; in edit
     * mode it is overwritten with the note's own level id.
     */
    private int mLevelId = 0;// 发布笔记所在层级id

    /**
     * Initial selection from the caller; in publish mode a value of 0 or less lets the server's
     * defaultLevelId take over.
     */
    private int mUnitId = 0;// 当前发布笔记所属层级id

    private String mLevelCode = "";// 当前发布笔记所属层级code

    /**
     * Sent as levelId in the post payload; changed by the loaded note, the server default or
     * selectedLevelResult.
     */
    private int mSelectedUnitId = 0;// 当前选中的层级

    private EditText etContent;

    private GridView mGridView;

    private SquareImageAdapter mAdapter;

    private TextView tvRight;

    private SingleChoosePopup mSingleChoosePopup;

    /**
     * Null until the level request succeeds; SelectUnitPopup hands it to its adapter as it stands
     * at popup creation.
     */
    private List<Map<String, Object>> listAllUnits;// 当前项目的所有层级

    private SelectUnitPopup mSelectUnitPopup;

    private LinearLayout llUnit;

    private TextView tvLearningUnit;// 当前选择的具体学习单元

    private TextView tvLevelCode;// 当前发布笔记所属的最小层级。唯一码

    private String mMinimumUnit;// 当前层级的最小级别

    /**
     * Entries are removed when the user deletes their picture, and the remaining ones take the
     * first picture indexes in PostFinish.
     */
    private List<Map<String, Object>> mPictures;// 当前笔记图片（用于修改时，转发现有的图片）

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
     */
    public static WriteNotesActivity writeNotesActivity;

    /**
     * Packs every argument into intent extras with the same keys onCreate reads back.
     */
    public static void launch(Context cxt, int comeFrom, int notesId,
            int levelId, int unitId, String levelCode, String minimumUnit) {
        Intent intent = new Intent(cxt, WriteNotesActivity.class);
        intent.putExtra("comeFrom", comeFrom);
        intent.putExtra("notesId", notesId);
        intent.putExtra("levelId", levelId);
        intent.putExtra("unitId", unitId);
        intent.putExtra("levelCode", levelCode);
        intent.putExtra("minimumUnit", minimumUnit);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_notes);
        mComeFrom = getIntent().getIntExtra("comeFrom", mComeFrom);
        mNotesId = getIntent().getIntExtra("notesId", mNotesId);
        mLevelId = getIntent().getIntExtra("levelId", mLevelId);
        mUnitId = getIntent().getIntExtra("unitId", mUnitId);
        mLevelCode = getIntent().getStringExtra("levelCode");
        mMinimumUnit = getIntent().getStringExtra("minimumUnit");
        // The selection starts at the passed unit; the response handlers may replace it later.
        mSelectedUnitId = mUnitId;
        writeNotesActivity = this;

        setTitle(mComeFrom == 1 ? "写笔记" : "修改笔记");

        tvLearningUnit = (TextView) findViewById(R.id.tvLearningUnit);
        tvLevelCode = (TextView) findViewById(R.id.tvLevelCode);
        llUnit = (LinearLayout) findViewById(R.id.llUnit);
        llUnit.setOnClickListener(this);
        etContent = (EditText) findViewById(R.id.etContent);
        mGridView = (GridView) findViewById(R.id.gridview);
        mGridView.setNumColumns(3);
        // MAXNUM is declared further down, but as an instance field initializer it already holds 6
        // when onCreate runs.
        mAdapter = new SquareImageAdapter(MAXNUM);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        findViewById(R.id.iv_right).setVisibility(View.GONE);
        tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText(mComeFrom == 1 ? "发布" : "保存");
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setOnClickListener(this);

        // Edit mode loads the note first, and its success handler calls the level request, so the
        // level list arrives after mSelectedUnitId has been set from the note.
        if (mComeFrom == 2) {
            getLearningGroupNotes();
        } else {
            tvLevelCode.setText(mLevelCode);
            getLearningGroupLevelForWriteNotes();
        }

    }

    @Override
    protected void onDestroy() {
        writeNotesActivity = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The right title button posts; the unit row rebuilds the drop-down each time, dismissing
        // any previous one so only one is live.
        switch (v.getId()) {
            case R.id.title_right_tv:
                PostFinish();
                break;
            case R.id.title_left:
                finish();
                break;
            case R.id.llUnit:
                hideSoftInput(etContent);
                if (mSelectUnitPopup != null) {
                    mSelectUnitPopup.dismiss();
                }
                // A fresh popup captures the current mSelectedUnitId and listAllUnits when it is
                // built.
                mSelectUnitPopup = new SelectUnitPopup(this);
                mSelectUnitPopup.showAsDropDown(llUnit);
                break;
            default:
                break;
        }
    }

    /**
     * 获取当前发布笔记所属层级，以及当前级别下的所有层级
     */
    private void getLearningGroupLevelForWriteNotes() {
        // GET with the user id and mLevelId in the path; the JSON body is an empty object.
        String url = "http://notes.example:83/" + "Reading.svc/"
                + "getLearningGroupLevelForWriteNotes"
                + "/" + MainActivity.userId + "/" + mLevelId;
        JsonObject jb = new JsonObject();

        XutilsHttpClient.sendHttpJson(activity, HttpMethod.GET, url,
                jb.toString(), new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        if (activity == null) {
                            return;
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        if (activity == null) {
                            return;
                        }

                        Map<String, Object> resultMap =
                                JsonUtil.jsonToMap(responseInfo.result);

                        if (resultMap == null) {

                        } else {
                            // Appending "" turns a missing M into the string "null", so it falls
                            // into the failure toast instead of throwing.
                            String resultCode = resultMap.get("M") + "";

                            if (!resultCode.equals("1001")) {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            } else {
                                // J holds base64 text of gzip-compressed JSON; it is decoded,
                                // unzipped as UTF-8, then parsed as a list whose first element
                                // carries the data.
                                String strData = resultMap.get("J") + "";
                                strData = MessageGZIP.uncompressToString(
                                        Base64.decode(strData), "UTF-8");

                                List<Map<String, Object>> datas =
                                        JsonUtil.jsonToList(strData);

                                // An empty or unparsable list leaves the level label and selection
                                // unchanged.
                                if (datas == null || datas.size() == 0) {
                                    return;
                                }

                                Map<String, Object> map = datas.get(0);

                                // Only a new note with no unit passed in takes the server default;
                                // an edited note keeps the level read from it.
                                if (mComeFrom == 1) {
                                    if (mUnitId <= 0) {
                                        mSelectedUnitId =
                                                JsonUtil.getItemInt(map,
                                                        "defaultLevelId");

                                    }
                                }
                                listAllUnits =
                                        JsonUtil.jsonToList(JsonUtil
                                                .getItemString(map,
                                                        "levelArrayJson"));
                                // The label is refreshed only after listAllUnits is replaced,
                                // since it looks the selected id up in that list.
                                setCurrentSelectedUnit();
                            }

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

    /**
     * 获取某条笔记，用于修改笔记
     */
    private void getLearningGroupNotes() {
        // GET with the user id and note id in the path; the loading dialog is shown in onStart and
        // dismissed in both the success and failure callbacks.
        String url = "http://notes.example:83/" + "Reading.svc/"
                + "getLearningGroupNotes" + "/" + MainActivity.userId + "/"
                + mNotesId;
        JsonObject jb = new JsonObject();

        final Dialog dialog = Const.createAnimationDailog(activity);
        XutilsHttpClient.sendHttpJson(this, HttpMethod.GET, url, jb.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        if (activity == null) {
                            return;
                        }
                        dialog.show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        if (activity == null) {
                            return;
                        }
                        dialog.dismiss();

                        Map<String, Object> resultMap =
                                JsonUtil.jsonToMap(responseInfo.result);

                        if (resultMap == null) {

                        } else {
                            String resultCode = resultMap.get("M") + "";

                            if (!resultCode.equals("1001")) {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            } else {
                                String strData = resultMap.get("J") + "";
                                strData = MessageGZIP.uncompressToString(
                                        Base64.decode(strData), "UTF-8");

                                List<Map<String, Object>> datas =
                                        JsonUtil.jsonToList(strData);

                                if (datas == null || datas.size() == 0) {
                                    return;
                                }

                                Map<String, Object> map = datas.get(0);
                                // 在修改时，给出参数
                                mSelectedUnitId =
                                        JsonUtil.getItemInt(map,
                                                "learningGroupLevelId");
                                // mLevelId is set to the note's level so the chained level request
                                // at the end asks for that level's list.
                                mLevelId = mSelectedUnitId;
                                mLevelCode =
                                        JsonUtil.getItemString(map,
                                                "learningGroupTopLevelCode");
                                etContent.setText(JsonUtil.getItemString(map,
                                        "content"));
                                tvLevelCode.setText(mLevelCode);
                                // Each stored picture is shown through the URL built from its
                                // fileName; onItemClick later matches deletions against that same
                                // URL.
                                mPictures =
                                        JsonUtil.jsonToList(JsonUtil
                                                .getItemString(map,
                                                        "pictureInfoArrayJson"));
                                if (mPictures != null && mPictures.size() > 0) {
                                    for (Map<String, Object> iMap : mPictures) {
                                        mAdapter.addItem(HImageLoader
                                                .getImgUrl(JsonUtil
                                                        .getItemString(iMap,
                                                                "fileName")));
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }

                                // Chained here so the level list is fetched only after the note's
                                // level id is known.
                                getLearningGroupLevelForWriteNotes();
                            }

                        }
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
     * 设置输入内容可编辑，或者不可以编辑
     * 
     * @param enabled
     */
    private void setInputEnabled(boolean enabled) {
        // Locks both the text box and the post button together while a post is in flight.
        etContent.setEnabled(enabled);
        tvRight.setEnabled(enabled);
    }

    /**
     * Set before the request is sent and cleared at the start of both callbacks, so a second tap
     * during a post does nothing.
     */
    private boolean isPosting = false;

    private final int MAXNUM = 6;

    /**
     * 点击发布按钮
     */
    @SuppressLint("SimpleDateFormat") private void PostFinish() {
        // The button is disabled at once, and each early return below enables it again.
        tvRight.setEnabled(false);
        hideSoftInput(etContent);
        if (!XutilsHttpClient.isNetWorkAvaiable(WriteNotesActivity.this)) {
            CustomToast.show(
                    WriteNotesActivity.this, R.drawable.toast_worning,
                    getResources().getString(R.string.check_network_error));
            setInputEnabled(true);
            return;
        }

        final String strContent = etContent.getText().toString().trim();

        // Refused only when the trimmed text is empty and the adapter holds fewer than two items.
        if (TextUtils.isEmpty(strContent) && mAdapter.getCount() < 2) {
            CustomToast.showWorningToast(activity, "内容不能为空哦");
            tvRight.setEnabled(true);
            return;
        }

        if (isPosting) {
            tvRight.setEnabled(true);
            return;
        }
        isPosting = true;
        setInputEnabled(false);

        // The millisecond timestamp, plus i seconds per picture, gives new pictures in one post
        // distinct names; for example index 2 uses the current time plus 2000 ms.
        SimpleDateFormat dfFileName = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        final JsonObject jb = new JsonObject();
        JsonObject jbData = new JsonObject();
        // Only an edit sends pk, which tells the modify call which note to change.
        if (mComeFrom == 2) {
            jbData.addProperty("pk", mNotesId);
        }
        jbData.addProperty("userId", MainActivity.userId);
        jbData.addProperty("levelId", mSelectedUnitId);
        jbData.addProperty("content", strContent);

        // The total counts kept server pictures and new local files; for example 2 kept and 3 new
        // give 5, with indexes 0 and 1 for server pictures and 2 to 4 for files 0 to 2.
        List<String> files = mAdapter.getLocalFile();// 发布的笔记图片
        int count = 0;
        if (files != null) {
            count = files.size();
        }
        if (mPictures != null && mPictures.size() > 0) {
            // 这里的图片,代表了修改的笔记图片
            count += mPictures.size();
        }

        jbData.addProperty("picture_count", count);
        String filePath = "";

        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight; the same
        // options object is reused, so each file overwrites the previous size.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        opts.inPurgeable = true;

        for (int i = 0; i < count; i++) {
            if (mPictures != null && i < mPictures.size()) {
                // mPictures，代表了修改的笔记图片
                Map<String, Object> picture = mPictures.get(i);
                String strFileName =
                        JsonUtil.getItemString(picture, "fileName");
                // Only the last path segment of the stored fileName is sent.
                String[] ss = strFileName.split("/");
                jbData.addProperty("picture" + i + "_file_name",
                        ss[ss.length - 1]);
                jbData.addProperty("picture" + i + "_width",
                        JsonUtil.getItemInt(picture, "width"));
                jbData.addProperty("picture" + i + "_height",
                        JsonUtil.getItemInt(picture, "height"));
                // Kept pictures get a _server value of 1 and no _data; new pictures get _data with
                // the file's base64 content and no _server.
                jbData.addProperty("picture" + i + "_server", 1);
            } else {
                // files，代表了发布笔记的图片
                int tempI = i;
                // Shifts past the kept pictures to index the local list; with 2 kept, i = 3 reads
                // files.get(1).
                tempI -= (mPictures != null ? mPictures.size() : 0);
                filePath = files.get(tempI);
                BitmapFactory.decodeFile(filePath, opts);
                jbData.addProperty("picture" + i + "_file_name",
                        dfFileName.format(new Date(System
                                .currentTimeMillis() + i * 1000)) + ".jpg");
                jbData.addProperty("picture" + i + "_width", opts.outWidth);
                jbData.addProperty("picture" + i + "_height", opts.outHeight);
                jbData.addProperty("picture" + i + "_data",
                        FileHelper.base64Encode(filePath));// 添加图片信息
            }
        }
        // The outer envelope carries the inner JSON as a string under J, the user id under U and 0
        // under C.
        jb.addProperty("J", jbData.toString());
        jb.addProperty("U", MainActivity.userId);
        jb.addProperty("C", 0);

        final Dialog dialog = Const.createAnimationDailog(this);

        // Mode 1 posts a new note; any other mode calls the modify endpoint.
        String url =
                mComeFrom == 1 ? ("http://notes.example:83/"
                        + "Reading.svc/postLearningGroupNotes")
                        : ("http://notes.example:83/"
                                + "Reading.svc/modifyLearningGroupNotes");

        XutilsHttpClient.sendHttpJson(this, HttpMethod.POST, url,
                jb.toString(), new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        if (activity == null) {
                            return;
                        }
                        dialog.show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        isPosting = false;

                        // With no activity, the inputs are enabled again and the dialog is left as
                        // is.
                        if (activity == null) {
                            WriteNotesActivity.this
                                    .setInputEnabled(true);
                            return;
                        }
                        dialog.dismiss();

                        Map<String, Object> resultMap =
                                JsonUtil.jsonToMap(responseInfo.result);

                        if (resultMap == null) {
                            setInputEnabled(true);
                        } else {
                            String resultCode = (resultMap.get("M") + "");

                            if (!(resultCode).equals("1001")) {

                                CustomToast.showErrorToast(activity, mComeFrom == 1 ? "发布失败" : "修改失败");
                                setInputEnabled(true);
                            } else {
                                String strData = resultMap.get("J") + "";
                                strData = MessageGZIP.uncompressToString(
                                        Base64.decode(strData), "UTF-8");

                                List<Map<String, Object>> datas =
                                        JsonUtil.jsonToList(strData);

                                // Only a successful code with a non-empty data list finishes the
                                // screen; an empty list shows a warning and unlocks the inputs.
                                if (datas != null && datas.size() != 0) {
                                    if (mComeFrom == 1) {
                                        int score =
                                                JsonUtil.getItemInt(
                                                        datas.get(0), "score");
                                        // A score of 5 gives the text 感谢分享 followed by " +5分"; a
                                        // score of 0 or less adds nothing after the space.
                                        String strScore =
                                                String.format("感谢分享 %s",
                                                        score > 0 ? String
                                                                .format(" +%d分",
                                                                        score)
                                                                : "");
                                        CustomToast.showRightToast(activity,
                                                strScore);
                                        // An open MoreNotesActivity is refreshed in place;
                                        // otherwise one is launched for mLevelId, mLevelCode and
                                        // mMinimumUnit.
                                        if (MoreNotesActivity.moreNotesActivity != null) {
                                            MoreNotesActivity.moreNotesActivity
                                                    .publishRefresh();
                                        } else {
                                            MoreNotesActivity.launch(activity,
                                                    -1,
                                                    mLevelId, -1, 1,
                                                    mLevelCode, mMinimumUnit);
                                        }
                                    } else {
                                        CustomToast.showRightToast(activity,
                                                "修改成功");
                                        // In edit mode the first returned record is handed to an
                                        // open SingleNotesActivity so it can show the changed
                                        // note.
                                        if (SingleNotesActivity.singleNotesActivity != null) {
                                            SingleNotesActivity.singleNotesActivity
                                                    .refreshDataChange(datas
                                                            .get(0));
                                        }
                                    }
                                    finish();

                                } else {

                                    CustomToast.showWorningToast(activity, "发布失败");
                                    setInputEnabled(true);
                                }
                            }

                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {

                        // Unlike the success path, the inputs are unlocked before the activity
                        // check, so they come back even without an activity.
                        isPosting = false;
                        setInputEnabled(true);
                        if (activity == null) {
                            return;
                        }
                        dialog.dismiss();
                    }

                });

    }

    /**
     * Called from the popup's dismiss, so the field never keeps a closed popup; its callers
     * null-check it before use.
     */
    private void closeSelect() {
        mSelectUnitPopup = null;
    }

    /**
     * 选择层级之后
     */
    public void selectedLevelResult(int id, String levelCode, String levelTitle) {
        mSelectedUnitId = id;
        String str = getCodeTitle(id, levelCode, levelTitle);
        tvLearningUnit.setText(str);
        if (mSelectUnitPopup != null) {
            mSelectUnitPopup.dismiss();
        }

    }

    /**
     * Formats as code, colon, title; for example code A1 and title Unit give "A1: Unit".
     */
    private String getCodeTitle(int id, String levelCode, String levelTitle) {
        return String.format("%s: %s", levelCode, levelTitle);
    }

    /**
     * Drop-down list of all levels for this note; every dismiss, by the background tap or by
     * selection, also clears the activity's reference.
     */
    private class SelectUnitPopup extends TPopupWindow {

        private final View mView;

        private final ListView lvPop;

        public SelectUnitPopup(Context context) {
            super(context);
            mView =
                    LayoutInflater.from(context).inflate(
                            R.layout.popup_select_level, null);
            lvPop = (ListView) mView.findViewById(R.id.lv_listview);
            lvPop.setDividerHeight(0);

            setAnimationStyle(R.style.tabdown_anim_style1);
            // The adapter gets the selected id from the moment the popup is built, then the list
            // as it stands, which may still be null if the levels have not loaded.
            SelectLevelAdapter selectLevelAdapter =
                    new SelectLevelAdapter(mSelectedUnitId);
            lvPop.setAdapter(selectLevelAdapter);
            selectLevelAdapter.setData(listAllUnits);
            mView.findViewById(R.id.tbg).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

            setContentView(mView);
        }

        @Override
        public void dismiss() {
            super.dismiss();
            closeSelect();
        }
    }


    /**
     * 设置当前选中的层级
     */
    private void setCurrentSelectedUnit() {
        // Scans every level and labels the one whose pk equals the selection; with no match the
        // label is unchanged, and if several match the last one wins.
        if (listAllUnits == null) {
            return;
        }
        for (Map<String, Object> unitMap : listAllUnits) {
            int pk = JsonUtil.getItemInt(unitMap, "pk");
            if (pk == mSelectedUnitId) {
                tvLearningUnit.setText(getCodeTitle(pk,
                        JsonUtil.getItemString(unitMap, "code"),
                        JsonUtil.getItemString(unitMap, "title")));
            }
        }
    }

    @Override
    protected void onPictureChoosed(String filePath, String displayName) {

        if (filePath != null) {
            // Each chosen picture gets a fresh cache path: reading the path and then resetting
            // mCameraPath makes the next call build a new one, and that cache path is what the
            // grid holds and PostFinish uploads.
            String path = getCameraSaveFilePath();
            mCameraPath = null;
            SystemUtils.compressBitmapFile(path, filePath, 512, 512);
            mAdapter.addItem(path);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Increments each time a path is built, giving temp0.jpg, temp1.jpg and so on within this
     * screen's life.
     */
    private int mIndex;

    /**
     * Holds the current cache path until it is reset to null, so repeated reads return the same
     * file.
     */
    private String mCameraPath;

    /**
     * A null item opens the photo chooser; any other item opens a one-option popup whose delete
     * entry drops the picture from the grid and, if it came from the server, from mPictures so it
     * is not sent again.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        try {
            hideSoftInput(etContent);
            final String path = (String) parent.getAdapter().getItem(position);
            if (path == null) {
                choosePhoto(view, false);
            } else {
                if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
                    mSingleChoosePopup.dismiss();
                    mSingleChoosePopup = null;
                }

                mSingleChoosePopup = new SingleChoosePopup(this);
                mSingleChoosePopup.setData(null, new String[]{"<font color=\"#FF5A60\">删除</font>"}, true, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Acts only when the clicked option view carries a tag_id tag.
                        if (v.getTag(R.id.tag_id) != null) {
                            if (mPictures != null && mPictures.size() > 0) {
                                for (Map<String, Object> picture : mPictures) {
                                    // Only the first server picture whose URL equals the path is
                                    // removed, and the loop breaks right after removing so the
                                    // for-each never continues over the changed list.
                                    if (HImageLoader.getImgUrl(JsonUtil.getItemString(picture, "fileName")).equals(path)) {
                                        mPictures.remove(picture);
                                        break;
                                    }
                                }
                            }
                            mAdapter.removeItem(path);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
                mSingleChoosePopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void launchPictureChoose(boolean bCrop) {
        // Asks the picker for MAXNUM minus the current adapter count plus one pictures; with 3
        // items that is 6 - 3 + 1 = 4.
        ChoosePictureActivity.launchForResult(WriteNotesActivity.this,
                MAXNUM - mAdapter.getCount() + 1, MyConfig.ADDCOMMENTCODE_CHOOSEPICTURE);
    }

    @Override
    protected String getCameraSaveFilePath() {
        // The path sits under the external cache in cameras/temp<n>.jpg, and HImageLoader is asked
        // to drop any cached entry for it before it is reused.
        if (mCameraPath == null) {
            mCameraPath = SystemUtils.getExternalCachePath(MyApplication.getApplication()) + File.separator + "cameras" + File.separator + "temp" + String.valueOf(mIndex++) + ".jpg";
            HImageLoader.init().removeItemFileCache(mCameraPath);
        }
        return mCameraPath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful picker result with data; each NameObject's id is passed as the
        // source file to compress into a new cache path.
        if (resultCode == Activity.RESULT_OK && requestCode == MyConfig.ADDCOMMENTCODE_CHOOSEPICTURE && data != null) {
            List<NameObject> nos = (List<NameObject>) data.getSerializableExtra("pics");
            for (NameObject no : nos) {
                String path = getCameraSaveFilePath();
                mCameraPath = null;
                SystemUtils.compressBitmapFile(path, no.getId(), 512, 512);
                mAdapter.addItem(path);
            }
            // The grid is refreshed only when the adapter holds more than one item.
            if (mAdapter.getCount() > 1) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
