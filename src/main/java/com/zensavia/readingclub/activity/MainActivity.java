/*
 * Hosts four tabs in a RadioGroup, each tab shown as one fragment at a time, and holds app-wide
 * static state: the signed-in userId and the live instance. onCreate restores userId from
 * preferences when unset and connects the messaging client as that user. It then selects tab 0,
 * requests a location, sets the daily alarm and checks for an update. Last, it replays a push
 * notification passed on by the launcher. Static helpers let other screens test the current user,
 * upload a location and clear the no-child flag.
 */
package com.zensavia.readingclub.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;
import io.rong.imlib.RongIMClient;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.XLocationManager;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.config.DataStruct;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.fragment.DiscussFragment;
import com.zensavia.readingclub.fragment.HomeFragment;
import com.zensavia.readingclub.fragment.MyFragment;
import com.zensavia.readingclub.fragment.ReadingFragment;
import com.zensavia.readingclub.jpush.MyReceiver;
import com.zensavia.readingclub.network.UpdateManager;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.service.CoreService;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

/**
 * 主页面：首页、阅读、讨论、我的四个标签
 */
public class MainActivity extends BaseActivity {

	/** 当前登录用户ID，"0"表示未登录 */
	public static String userId = "0";
	/**
	 * Cleared in onDestroy only while it still points to that instance.
	 */
	public static MainActivity mainActivity;

	/**
	 * A tab's index in this array is its position in showTab and createTab and in the "tab" + i
	 * fragment tags, so the order must match createTab's switch.
	 */
	private static final int[] TAB_IDS = { R.id.rbHome, R.id.rbReading, R.id.rbDiscuss, R.id.rbMy };
	private final Fragment[] mFragments = new Fragment[TAB_IDS.length];
	private RadioGroup mTabGroup;
	/**
	 * Starting at -1 means the first showTab(0) is never skipped as already current.
	 */
	private int mCurrentTab = -1;

	public static boolean isLocalUser(int uId) {
		// Compares as strings, so uId 1024 matches "1024". A signed-out "0" or empty userId never
		// matches, even when uId is 0.
		return !StringUtil.isEmptyOrZero(userId) && userId.equals(String.valueOf(uId));
	}

	/**
	 * 记下位置并上传到服务器
	 */
	public static void uploadLocation(Context cxt, double longitude, double latitude) {
		// The location is saved locally even when signed out, but it is uploaded only for a
		// signed-in user.
		MyApplication.getApplication().sp.edit().putString(DataStruct.SP.SP_LONGITUDE, "" + longitude)
				.putString(DataStruct.SP.SP_LATITUDE, "" + latitude).commit();
		if (StringUtil.isEmptyOrZero(userId))
			return;
		// The values go in the URL path, as in uploadLocation/1024/116.4/39.9.
		String url = "http://www.readingclub.example:83/Reading.svc/uploadLocation/" + userId + "/" + longitude + "/"
				+ latitude;
		// The reply is ignored either way.
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	public static void reLoadLocation(XLocationManager.OnGetLocationListener listener) {
		XLocationManager.requestGetLocation(listener);
	}

	/**
	 * 登录用户已有孩子：清除“需添加孩子”标记
	 */
	public static void updateNoChildFlag() {
		MyApplication.getApplication().sp.edit().putInt(DataStruct.USER.NOCHILD, 0).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mHaveTitleView = false;
		super.onCreate(savedInstanceState);
		mainActivity = this;
		if (StringUtil.isEmptyOrZero(userId)) {
			// The default "0" keeps the signed-out value when nothing is stored.
			userId = MyApplication.getApplication().sp.getString(DataStruct.USER.USERID, "0");
		}
		// 私信以当前用户身份收发
		RongIMClient.getInstance().connect(userId, MyApplication.getApplication().sp.getString(DataStruct.USER.NAME, ""));
		setContentView(R.layout.activity_main);

		mTabGroup = (RadioGroup) findViewById(R.id.rgTab);
		mTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked button's id back to its tab index.
				for (int i = 0; i < TAB_IDS.length; i++) {
					if (TAB_IDS[i] == checkedId) {
						showTab(i);
					}
				}
			}
		});
		selectTab(0);

		initLocalListener();
		reLoadLocation(xllistener);
		CoreService.setAlarmTips(this); // 每日读书提醒
		checkUpdate();

		// 推送通知在应用未运行时经启动页转来
		if (getIntent().hasExtra(JPushInterface.EXTRA_EXTRA)) {
			Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
			intent.putExtras(getIntent());
			new MyReceiver().onReceive(this, intent);
		}
	}

	/**
	 * 检查新版本，更新说明为 {"versionCode":新版本号,"url":安装包地址,"notice":说明,"force":1 为强制更新}
	 */
	private void checkUpdate() {
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, MyConfig.ANDROID_UPDATE_URL,
				new JsonObject().toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						Map<String, Object> info = JsonUtil.jsonToMap(responseInfo.result);
						int versionCode = JsonUtil.getItemInt(info, "versionCode");
						int current;
						try {
							current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
						} catch (PackageManager.NameNotFoundException e) {
							return;
						}
						// Only a strictly higher version prompts: server 12 against installed 12
						// does nothing.
						if (versionCode <= current)
							return;
						// Only a force value of exactly 1 makes the update mandatory.
						final boolean isForce = JsonUtil.getItemInt(info, "force") == 1;
						new UpdateManager(activity, JsonUtil.getItemString(info, "url"), new UpdateManager.UpdateCallBack() {
							@Override
							public void ok() {
							}

							@Override
							public void cancel() {
								if (isForce) { // 强制更新时不更新不能使用
									ExitUtil.getInstance().finishAll();
								}
							}
						}, versionCode, JsonUtil.getItemString(info, "notice")).showNoticeDialog(isForce);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	public void selectTab(int position) {
		((RadioButton) findViewById(TAB_IDS[position])).setChecked(true);
		// This also shows the tab when the button was already checked, in which case no change
		// event fires.
		showTab(position);
	}

	private void showTab(int position) {
		if (position == mCurrentTab)
			return;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (mFragments[i] == null) {
				// After the activity is recreated, the FragmentManager's restored fragments are
				// found by tag and reused instead of being added a second time.
				mFragments[i] = getSupportFragmentManager().findFragmentByTag("tab" + i);
			}
			if (i != position && mFragments[i] != null) {
				ft.hide(mFragments[i]);
			}
		}
		// Fragments are created the first time their tab is shown and afterwards only hidden and
		// shown, so their state survives tab switches.
		if (mFragments[position] == null) {
			mFragments[position] = createTab(position);
			ft.add(R.id.main_content, mFragments[position], "tab" + position);
		} else {
			ft.show(mFragments[position]);
		}
		// Lets the switch go through even after state has been saved, at the cost that it may not
		// survive a restore.
		ft.commitAllowingStateLoss();
		mCurrentTab = position;
	}

	private Fragment createTab(int position) {
		switch (position) {
		case 0:
			return new HomeFragment();
		case 1:
			return new ReadingFragment();
		case 2:
			return new DiscussFragment();
		// Any position other than 0 to 2 yields MyFragment.
		default:
			return new MyFragment();
		}
	}

	/**
	 * 刷新阅读动态和我的信息
	 */
	public void refreshData() {
		ReadingFragment.sendDataChange(this);
		MyFragment.sendUserinfoChang(this, false);
	}

	/**
	 * 未登录时打开登录页，登录成功后返回 successLogin
	 */
	public void toLogin(Activity act) {
		Intent intent = new Intent(act, LoginActivity.class);
		// Because there is a calling activity, LoginActivity returns RESULT_OK with successLogin
		// instead of opening the main screen.
		act.startActivityForResult(intent, MyConfig.REQUEST_LOGIN);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		if (mainActivity == this) {
			mainActivity = null;
		}
		super.onDestroy();
	}
}
