/*
 * A form for one of the user's own columns. Type 2 prefills name, description and picture from the
 * passed column JSON and saves through the modify endpoint with the column's pk; any other type
 * creates a new column. A picture picked through the inherited choosePhoto arrives in
 * onPictureChoosed and is sent Base64-encoded. After a save it notifies whichever related screens
 * are alive, then closes.
 */
package com.zensavia.readingclub.activity.specialtopics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.note.WebWriteArticleFinishActivity;
import com.zensavia.readingclub.activity.tabmy.MySpecialTopicsActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.FileHelper;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

/**
 * Creates (type 1) or edits (type 2, with the column's JSON) one of the user's own columns (专题):
 * its picture, name and description.
 */
public class AddPersonalColumnActivity extends ChoosePhotoActivity {

	/**
	 * Stays 1, meaning create, when no type extra is passed.
	 */
	private int mType = 1;
	/**
	 * Parsed from the columnJson extra; it is only read in edit mode.
	 */
	private Map<String, Object> mColumn;
	private ImageView ivPicture;
	private EditText etName;
	private EditText etDescription;
	/** A newly chosen local picture, sent with the column; null keeps the old one. */
	private String mPicturePath;
	/**
	 * Blocks repeat saves while a request is pending. Both success and failure clear it, before
	 * their activity checks, so a later tap can post again.
	 */
	private boolean hasPosting = false;

	public static void launch(Activity act, int type, String columnJson) {
		Intent intent = new Intent(act, AddPersonalColumnActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("columnJson", columnJson);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_personal_column);
		mType = getIntent().getIntExtra("type", mType);
		mColumn = JsonUtil.jsonToMap(getIntent().getStringExtra("columnJson"));
		setTitle(mType == 2 ? "编辑专题" : "创建专题");
		ivPicture = (ImageView) findViewById(R.id.ivPicture);
		etName = (EditText) findViewById(R.id.etName);
		etDescription = (EditText) findViewById(R.id.etDescription);
		ivPicture.setOnClickListener(this);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		if (mType == 2 && mColumn != null) {
			etName.setText(JsonUtil.getItemString(mColumn, "name"));
			etDescription.setText(JsonUtil.getItemString(mColumn, "description"));
			String pic = JsonUtil.getItemString(mColumn, "picture");
			if (!TextUtils.isEmpty(pic)) {
				// Loads a 168×168 thumbnail of the stored picture, with a placeholder drawable
				// while it loads.
				HImageLoader.displayImage(HImageLoader.getBookImgUrl2(pic, 168, 168), ivPicture,
						HImageLoader.createOptions(R.drawable.attention_personal_column, 0));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivPicture:
			// Hides the keyboard before the picker opens over the form.
			hideSoftInput(etName);
			choosePhoto(v, true);
			break;
		case R.id.title_right_tv:
			saveColumn();
			break;
		}
	}

	@Override
	protected void onPictureChoosed(String filePath, String displayName) {
		// An empty path is ignored, keeping any earlier pick and the shown image.
		if (!TextUtils.isEmpty(filePath)) {
			mPicturePath = filePath;
			HImageLoader.setBitmapFile(filePath, ivPicture, HImageLoader.createOptions(0, 0));
		}
	}

	private void saveColumn() {
		String name = etName.getText().toString().trim();
		// Only the name is required; the description may be empty.
		if (TextUtils.isEmpty(name)) {
			hideSoftInput(etName);
			CustomToast.showWorningToast(this, "请输入专题名称");
			return;
		}
		// Checked after validation, so a tap with an empty name never sets the flag.
		if (hasPosting) {
			return;
		}
		hasPosting = true;
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		if (mType == 2) {
			// Edit mode sends the existing pk so the server updates that column rather than
			// creating one.
			dataObject.addProperty("pk", JsonUtil.getItemInt(mColumn, "pk"));
		}
		dataObject.addProperty("name", name);
		dataObject.addProperty("description", etDescription.getText().toString().trim());
		// Picture fields are sent only when a new picture was picked, so an edit without one sends
		// no picture fields.
		if (mPicturePath != null) {
			// The uploaded file is named by the current time in milliseconds plus ".jpg".
			dataObject.addProperty("picture_file_name", System.currentTimeMillis() + ".jpg");
			dataObject.addProperty("picture_data", FileHelper.base64Encode(mPicturePath));
		}
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://api.example:83/Reading.svc/" + (mType == 2 ? "modifyPersonalColumn" : "createPersonalColumn");
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						hasPosting = false;
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						// J is the column's pk; 0 or less when it could not be saved.
						int columnId = JsonUtil.getItemInt(resultMap, "J");
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
						} else if (columnId <= 0) {
							CustomToast.showWorningToast(activity, "保存失败");
						} else {
							// An edit refreshes the column's own page and the my-columns list. A
							// create tells the list it succeeded and hands the new id, as a
							// string, to the article-finish screen.
							if (mType == 2) {
								if (SinglePersonalColumnActivity.singlePersonalColumnActivity != null) {
									SinglePersonalColumnActivity.singlePersonalColumnActivity.onRefreshOne();
								}
								if (MySpecialTopicsActivity.mySpecialTopicsActivity != null) {
									MySpecialTopicsActivity.mySpecialTopicsActivity.onRefresh();
								}
							} else {
								if (MySpecialTopicsActivity.mySpecialTopicsActivity != null) {
									MySpecialTopicsActivity.mySpecialTopicsActivity.createSuccess();
								}
								if (WebWriteArticleFinishActivity.webWriteArticleFinishActivity != null) {
									WebWriteArticleFinishActivity.webWriteArticleFinishActivity.addColumnSuccess(columnId + "");
								}
							}
							CustomToast.showRightToast(activity, "保存成功");
							// The screen closes only after a save that returned a positive id.
							finish();
						}
					}

					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						hasPosting = false;
						if (activity != null)
							dialog.dismiss();
					}
				});
	}
}
