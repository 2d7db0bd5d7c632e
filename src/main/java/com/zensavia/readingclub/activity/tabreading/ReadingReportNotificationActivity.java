/*
 * Shows no screen of its own. onCreate fetches the current user's reading report home info, passes
 * the raw "J" string to ReadingTransitActivity and finishes. A loading dialog is shown while the
 * request runs. Once the request completes while the activity still exists, it finishes whether
 * the request succeeded, returned an error code or failed.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Dialog;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

/**
 * 阅读报告推送：取阅读报告首页信息，交给阅读报告中转页
 */
public class ReadingReportNotificationActivity extends BaseBackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No title view, and no content view is set anywhere in this activity.
		mHaveTitleView = false;
		super.onCreate(savedInstanceState);
		String url = "http://www.readingclub.example:83/Reading.svc/getReadingReportHomeInfo4/" + MainActivity.userId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						// A null parse result falls into the else branch as well, so it also shows
						// the failure toast.
						if (resultMap != null && ("" + resultMap.get("M")).equals("1001")) {
							// "J" is passed on as a string without being decoded here.
							ReadingTransitActivity.launch(activity, "" + resultMap.get("J"));
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
						// Finish after either branch, leaving the transit page or the previous
						// screen on top.
						finish();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						dialog.dismiss();
						// A network failure closes the screen with no message.
						finish();
					}
				});
	}
}
