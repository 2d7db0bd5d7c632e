package com.zensavia.readingclub;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;

import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

/**
 * The app's process-wide state: the application instance, a main-thread handler, the
 * preferences and the signed-in user's data.
 */
public class MyApplication extends Application {
	private static MyApplication mApplication;
	private static Handler mMainThreadHandler;

	/** The signed-in user's home info (getUserHomeInfo); null until a screen loads it. */
	public static Map<String, Object> mUserInfo;

	public SharedPreferences sp;

	public static MyApplication getApplication() {
		return mApplication;
	}

	/**
	 * A handler on the main thread. Not named getMainThreadHandler: Android's ContextWrapper has a
	 * hidden instance method of that name, which a static one may not hide.
	 */
	public static Handler getMainHandler() {
		return mMainThreadHandler;
	}

	public static int getScreenWidth() {
		return mApplication.getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		mMainThreadHandler = new Handler(getMainLooper());
		sp = getSharedPreferences(MyConfig.APP_NAME, MODE_PRIVATE);
	}

	/**
	 * Keeps the signed-in account from a login reply: "a" is the user id, "userName" the name.
	 */
	public void setUserinfo(Map<String, Object> userInfo) {
		sp.edit().putString("userId", "" + JsonUtil.getItemInt(userInfo, "a"))
				.putString("name", JsonUtil.getItemString(userInfo, "userName")).commit();
	}
}
