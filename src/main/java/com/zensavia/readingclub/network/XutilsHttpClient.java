package com.zensavia.readingclub.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * The app's calls to its server: a JSON body ({"C":0,"J":"..."}) sent to a service URL, the
 * reply text handed to the callback on the main thread.
 */
public class XutilsHttpClient {
	private static HttpUtils mHttpUtils;

	public static synchronized HttpUtils getInstance(Context context) {
		if (mHttpUtils == null) {
			mHttpUtils = new HttpUtils();
		}
		return mHttpUtils;
	}

	public static boolean isNetWorkAvaiable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Sends json to url. A GET carries no body, so its arguments are in the url. A reply other
	 * than 2xx, or no reply, reaches callBack.onFailure.
	 */
	public static void sendHttpJson(Context context, HttpRequest.HttpMethod method, String url,
			String json, RequestCallBack<String> callBack) {
		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json; charset=utf-8");
		params.setBodyContent(json);
		getInstance(context).send(method, url, params, callBack);
	}
}
