/*
 * Saves one note at a time through a chain of asynchronous requests. modifyExperience collects the
 * distinct local picture paths of the HTML, and uploadImage sends them one by one, each from the
 * previous answer's callback. postExperience then stores the note and finish ends the run. The
 * running note, its title, the published flag and the progress live in static fields shared by all
 * these steps; a non-null sSaving marks a save in progress, and only finish clears it. A failed
 * run is written as JSON to the application's SharedPreferences, where the get, has and delete
 * methods read or remove it.
 */
package com.zensavia.readingclub.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.FileHelper;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Saves notes (日志) in the background, one at a time: the local pictures of the HTML are uploaded
 * first and pointed at the server, then the note is posted (new) or modified. Progress goes out as
 * the "SaveExperienceProgress" broadcast ("progress" 0..1, "status" 0 running, 1 done, 2 failed). A
 * note whose save failed is kept until it is deleted, so that it can be edited again.
 */
public class ModelExperience {
	public static final String ACTION_SAVE_PROGRESS = "SaveExperienceProgress";
	private static final String SP_SAVE_FAILED = "sp_save_failed_experience";
	private static final Pattern LOCAL_IMAGE = Pattern.compile("<img[^>]*?src=[\"']((?!https?:)[^\"']+)[\"']",
			Pattern.CASE_INSENSITIVE);

	/**
	 * The note being saved; non-null from modifyExperience until finish.
	 */
	private static ExperienceSaveObject sSaving;
	private static String sSavingTitle = "";
	private static int sOperation;
	/**
	 * Fraction done, from 0 to 1. It goes out with every progress broadcast, including the failure
	 * one, which keeps the last value reached.
	 */
	private static double sProgress;

	public static boolean isSavingExperience() {
		return sSaving != null;
	}

	public static String getSavingExperienceTitle() {
		return sSavingTitle;
	}

	/** The published argument of the last save: 1 published, 0 kept as a draft. */
	public static int getSaveExperienceOperation() {
		return sOperation;
	}

	/** Repeats the progress of the running save, for a screen that has just started listening. */
	public static void sendSaveExperienceProgressBroadcast() {
		// Nothing is sent while no save runs, so listeners hear nothing between saves.
		if (sSaving != null) {
			sendProgress(0);
		}
	}

	public static boolean hasSaveFailedExperienceObject() {
		return getSaveFailedExperienceObject() != null;
	}

	public static ExperienceSaveObject getSaveFailedExperienceObject() {
		String json = sp().getString(SP_SAVE_FAILED, "");
		// An empty or missing entry reads as null, meaning no failed note is kept.
		return TextUtils.isEmpty(json) ? null
				: (ExperienceSaveObject) JsonUtil.jsonToBean(json, ExperienceSaveObject.class);
	}

	public static void deleteSaveFailedExperienceObject() {
		sp().edit().remove(SP_SAVE_FAILED).commit();
	}

	/** published 1 publishes the note, 0 keeps it as a draft. */
	public static void saveExperience(ExperienceSaveObject experience, int published) {
		modifyExperience(experience, published, null);
	}

	/**
	 * As saveExperience; callback, when given, hears that the note was saved. A failed save is kept
	 * (and broadcast with status 2) for the user to edit again.
	 */
	public static void modifyExperience(ExperienceSaveObject experience, int published, SaveExperienceCallback callback) {
		// A second call during a running save is dropped without a broadcast or a callback.
		if (sSaving != null) {
			return;
		}
		sSaving = experience;
		sSavingTitle = experience.getTitle();
		sOperation = published;
		sProgress = 0;
		// The kept failed note is removed as the new save starts; a new failure will replace it.
		deleteSaveFailedExperienceObject();
		sendProgress(0);
		UploadExperienceImagesInHtmlResult result = new UploadExperienceImagesInHtmlResult();
		// A null content is saved as empty HTML.
		result.html = experience.getContent() == null ? "" : experience.getContent();
		List<String> paths = new ArrayList<String>();
		Matcher m = LOCAL_IMAGE.matcher(result.html);
		while (m.find()) {
			// Each path is kept once because replace later swaps every occurrence of it, so a
			// picture used twice is uploaded once.
			if (!paths.contains(m.group(1))) {
				paths.add(m.group(1));
			}
		}
		uploadImage(result, paths, 0, callback);
	}

	private static void uploadImage(final UploadExperienceImagesInHtmlResult result, final List<String> paths,
			final int index, final SaveExperienceCallback callback) {
		// After the last picture, or at once when there are none, the note itself is posted.
		if (index >= paths.size()) {
			postExperience(result, callback);
			return;
		}
		final String src = paths.get(index);
		String file = src.startsWith("file://") ? src.substring("file://".length()) : src;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the size is decoded, for width and height, without loading the pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opts);
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		// The index keeps names apart within one run; the third picture's name ends in _2.jpg.
		dataObject.addProperty("fileName", System.currentTimeMillis() + "_" + index + ".jpg");
		dataObject.addProperty("width", opts.outWidth);
		dataObject.addProperty("height", opts.outHeight);
		dataObject.addProperty("data", FileHelper.base64Encode(file));
		send("uploadExperienceImage", dataObject, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				String name = JsonUtil.getItemString(resultMap, "J");
				// Any M other than "1001", or an empty J, ends the run as failed and keeps the
				// pictures already replaced.
				if (!JsonUtil.getItemString(resultMap, "M").equals("1001") || TextUtils.isEmpty(name)) {
					finish(result, false, callback);
					return;
				}
				// J is the server's name for the picture. getImgUrl turns it into the address that
				// replaces every occurrence of the local path.
				result.html = result.html.replace(src, HImageLoader.getImgUrl(name));
				// The post counts as one more step: with 3 pictures, progress goes 0.25, 0.5,
				// 0.75, and finish sets 1.
				sProgress = (index + 1.0) / (paths.size() + 1);
				sendProgress(0);
				// The next upload starts from this callback, so uploads run strictly one after
				// another.
				uploadImage(result, paths, index + 1, callback);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				finish(result, false, callback);
			}
		});
	}

	private static void postExperience(final UploadExperienceImagesInHtmlResult result, final SaveExperienceCallback callback) {
		ExperienceSaveObject experience = sSaving;
		// The rewritten HTML is stored in the note, so both the request and a kept failed copy
		// carry server addresses.
		experience.setContent(result.html);
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("pk", experience.getPk());
		dataObject.addProperty("title", experience.getTitle());
		dataObject.addProperty("content", experience.getContent());
		dataObject.addProperty("isPublished", sOperation);
		dataObject.addProperty("reprintedFlag", experience.getReprintedFlag());
		dataObject.addProperty("disagreePublishInWxgzh", experience.getDisagreePublishInWxgzh());
		dataObject.addProperty("specialTopicId", experience.getSpecialTopicId());
		dataObject.addProperty("personalColumnIds",
				experience.getPersonalColumnIds() == null ? "" : experience.getPersonalColumnIds());
		// A pk above 0 means the server already has the note, so it is modified; 0 posts a new
		// one.
		send(experience.getPk() > 0 ? "modifyExperience" : "postExperience", dataObject, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				// J is the note's pk; a failed save answers 0 or less.
				finish(result, JsonUtil.getItemString(resultMap, "M").equals("1001")
						&& JsonUtil.getItemInt(resultMap, "J") > 0, callback);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				finish(result, false, callback);
			}
		});
	}

	private static void finish(UploadExperienceImagesInHtmlResult result, boolean success, SaveExperienceCallback callback) {
		ExperienceSaveObject experience = sSaving;
		// Cleared before the callback runs, so the callback can start another save.
		sSaving = null;
		result.success = success;
		if (success) {
			sProgress = 1;
			sendProgress(1);
		} else {
			// Pictures uploaded so far keep their server address in the kept copy.
			experience.setContent(result.html);
			sp().edit().putString(SP_SAVE_FAILED, JsonUtil.objectToJson(experience)).commit();
			sendProgress(2);
		}
		// The callback only hears of success; failure is reported only by the broadcast with
		// status 2.
		if (success && callback != null) {
			callback.onResult(result);
		}
	}

	private static void send(String method, JsonObject dataObject, RequestCallBack<String> callback) {
		JsonObject jsonObject = new JsonObject();
		// The data object goes as a JSON string inside J, with C set to 0, and is posted to the
		// service method named by method.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		XutilsHttpClient.sendHttpJson(MyApplication.getApplication(), HttpRequest.HttpMethod.POST,
				"http://www.readingclub.example:83/Reading.svc/" + method, jsonObject.toString(), callback);
	}

	private static void sendProgress(int status) {
		Intent intent = new Intent(ACTION_SAVE_PROGRESS);
		intent.putExtra("progress", sProgress);
		intent.putExtra("status", status);
		MyApplication.getApplication().sendBroadcast(intent);
	}

	private static SharedPreferences sp() {
		return MyApplication.getApplication().sp;
	}
}
