/*
 * Publishes a picture post to the server. It is started for result with an image path and its
 * size, and it shows a square preview of the image, made at size 200 into a cache file. Tapping
 * the preview opens the full image, and the title's right button sends the typed text and the
 * Base64-encoded image as JSON in a POST. The hasPosting flag blocks a second send until a
 * callback clears it. On a "1001" reply it refreshes whichever list screens are held in static
 * fields, shows any score gained, and finishes.
 */
package com.zensavia.readingclub.activity.showpicture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.base.LookPhotoActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.FileHelper;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * 晒图的发布
 */
public class PublishShowPictureActivity extends ChoosePhotoActivity
{
	/**
	 * Sets no specialTopicId extra, so onCreate reads 0 and a successful publish does not refresh
	 * the topic screen.
	 */
	public static void launch(Activity act, int activityId, String imagePath, int imageWidth, int imageHeight) {
		Intent intent = new Intent(act, PublishShowPictureActivity.class);
		intent.putExtra("activityId", activityId);
		intent.putExtra("imagePath", imagePath);
		intent.putExtra("imageWidth", imageWidth);
		intent.putExtra("imageHeight", imageHeight);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	/**
	 * Like the other overload but also passes specialTopicId; any value above 0 makes a successful
	 * publish refresh the open topic screen.
	 */
	public static void launch(Activity act, int activityId, String imagePath, int imageWidth, int imageHeight, int specialTopicId) {
		Intent intent = new Intent(act, PublishShowPictureActivity.class);
		intent.putExtra("activityId", activityId);
		intent.putExtra("imagePath", imagePath);
		intent.putExtra("imageWidth", imageWidth);
		intent.putExtra("imageHeight", imageHeight);
		intent.putExtra("specialTopicId", specialTopicId);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	private int mSpecialTopicId;
	private int mActivityId;
	private String mImagePath;
	private int mImageWidth;
	private int mImageHeight;

	private EditText etInput;
	private ImageView ivShowPicture;

	/**
	 * Set when a request is built and cleared in both onSuccess and onFailure; while set,
	 * publishAction returns early.
	 */
	private boolean hasPosting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHaveTitleView = false;
		Intent intent = getIntent();
		// Without an intent there is no image path to show or send, so the screen closes at once.
		if (intent == null) {
			finish();
			return;
		}
		mSpecialTopicId = intent.getIntExtra("specialTopicId", 0);
		mActivityId = intent.getIntExtra("activityId", 0);
		mImagePath = intent.getStringExtra("imagePath");
		mImageWidth = intent.getIntExtra("imageWidth", 0);
		mImageHeight = intent.getIntExtra("imageHeight", 0);

		setContentView(R.layout.activity_publish_show_picture);
		etInput = (EditText) findViewById(R.id.etInput);
		ivShowPicture = (ImageView) findViewById(R.id.ivShowPicture);

		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		ivShowPicture.setOnClickListener(this);

		// The preview path is fixed, so each opening overwrites the same file. Its loader cache
		// entry is dropped first so that the new crop shows instead of an old one.
		String strTempPath = SystemUtils.getExternalCachePath(MyApplication.getApplication()) + File.separator + "showPicture" + File.separator + "tempsquare" + ".jpg";
		HImageLoader.init().removeItemFileCache(strTempPath);

		boolean isCutSuccess = SystemUtils.centerSquareScaleBitmap(strTempPath, mImagePath, 200);
		// If the crop fails, the ImageView is left as the layout defines it.
		if (isCutSuccess) {
			HImageLoader.setBitmapFile(strTempPath, ivShowPicture, HImageLoader.createOptions(0, 0));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_right_tv:
				publishAction();
				break;
			case R.id.title_left:
				hideSoftInput(etInput);
				finish();
				break;
			case R.id.ivShowPicture:
				// The viewer gets the original file at mImagePath, not the square preview.
				ArrayList<String> pics = new ArrayList<>();
				pics.add(mImagePath);
				LookPhotoActivity.launch(activity, mImagePath, pics);
				break;
		}
	}

	public void publishAction() {
		String content = etInput.getText().toString();
		// Empty text is rejected before hasPosting is set, so the user can type and try again.
		if (TextUtils.isEmpty(content)) {
			hideSoftInput(etInput);
			CustomToast.show(this, R.drawable.toast_worning, "说点什么吧...");
			return;
		}
		if (hasPosting) {
			return;
		}
		hasPosting = true;
		// The file name is a 17-digit timestamp down to milliseconds plus ".jpg".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("activityId", mActivityId);
		dataObject.addProperty("content", content);
		dataObject.addProperty("pictureFileName", dateFormat.format(new Date()) + ".jpg");
		// The original image file is encoded and sent. Width and height are the values given to
		// launch and are not read from the file.
		dataObject.addProperty("pictureData", FileHelper.base64Encode(mImagePath));
		dataObject.addProperty("pictureWidth", mImageWidth);
		dataObject.addProperty("pictureHeight", mImageHeight);
		// The data object goes in as JSON text under "J", so the server receives a string nested
		// inside the outer object, with "C" fixed at 0.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);

		String url = "http://www.app-server.example:83/ShowPicture.svc/showPicture";
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The flag is cleared before the null check so that it never stays set once a
				// reply arrives.
				hasPosting = false;
				if (activity == null) {
					return;
				}
				dialog.dismiss();
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap == null) {
					return;
				}
				// "M" may be of any type, so it is joined to "" to compare it as text; a missing
				// key becomes "null" and falls through to the failure toast.
				if ((resultMap.get("M") + "").equals("1001")) {
					// "J" in the reply is the score. For example, 5 shows "发布成功 +5分", while 0 or
					// less shows plain "发布成功".
					int intScore = JsonUtil.getItemInt(resultMap, "J");
					if (ShowPicturesActivity.showPicturesActivity != null) {
						ShowPicturesActivity.showPicturesActivity.refreshLatestShowPicture();
					}
					if (ShowPicturesWithRecentlyActivity.showPicturesWithRecentlyActivity != null) {
						ShowPicturesWithRecentlyActivity.showPicturesWithRecentlyActivity.onRefresh();
					}
					if (mSpecialTopicId > 0) {
						if (SingleSpecialTopicActivity.singleSpecialTopicActivity != null) {
							SingleSpecialTopicActivity.singleSpecialTopicActivity.onRefresh();
						}
					}
					CustomToast.showRightToast(activity, intScore > 0 ? String.format("发布成功 +%d分", intScore) : "发布成功");
					finish();
					return;
				}
				// Reached for any parsed reply whose "M" is not "1001". The screen stays open, so
				// the user can send again.
				CustomToast.showWorningToast(activity, "发布失败");
			}

			@Override
			public void onStart() {
				if (activity != null) {
					dialog.show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On a network failure no toast is shown; the dialog is closed and the cleared
				// flag allows a retry.
				hasPosting = false;
				if (activity != null) {
					dialog.dismiss();
				}
			}
		});
	}
}
