/*
 * Signs a user in through ShareSDK with WeChat, Sina Weibo or QZone, then logs in to the app
 * server with the returned account. onCreate fetches the three Platform handles and attaches one
 * shared listener, so it must run before loginByThread. loginByThread shows a loading dialog and
 * starts authorization. The listener posts each result to the main thread, reads the platform's
 * stored id, name and icon, and calls thirdLogin, or bindThirdLogin when pageType is 2. thirdLogin
 * posts a JSON request and, on status 1001 with a nonzero id, stores the user data and opens
 * either RegisterNextTwoActivity or the main screen.
 */
package com.zensavia.readingclub.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.FileHelper;
import com.zensavia.readingclub.utils.FilePaths;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 三方登录基类
 */
public abstract class ThreadLoginActivity extends BaseActivity {

	/**
	 * Set in onCreate; onComplete works out which platform answered by comparing the callback's
	 * Platform against these references.
	 */
	private Platform WeChat, Sina, QZonePlatform;
	/**
	 * Created in onCreate, so posting through it runs the dialog and toast work on the thread that
	 * created the activity, whichever thread ShareSDK calls back on.
	 */
	private Handler mHandler;
	/**
	 * Authorization loading dialog; dismissDialog sets it to null once it has been closed, and
	 * loginByThread replaces it each time.
	 */
	private Dialog dialog;

	/**
	 * These codes are sent as ThirdType and match the doc comment on thirdLogin: 1 QZone, 2 Sina,
	 * 3 WeChat.
	 */
	protected final int TYPE_WECHAT = 3;
	protected final int TYPE_SINA = 2;
	protected final int TYPE_QZONE = 1;

	/**
	 * Only the value 2 routes to bindThirdLogin; any other value goes to thirdLogin.
	 */
	public int pageType = 1; // 1登录第三方进入，2注册第三方绑定（预留）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler must exist before any listener callback can post to it.
		mHandler = new Handler();
		WeChat = ShareSDK.getPlatform(this, Wechat.NAME);
		Sina = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		QZonePlatform = ShareSDK.getPlatform(this, QZone.NAME);

		// All three platforms share the one listener instance, so its callbacks must tell the
		// platforms apart.
		WeChat.setPlatformActionListener(mListener);
		Sina.setPlatformActionListener(mListener);
		QZonePlatform.setPlatformActionListener(mListener);

	}

	private final PlatformActionListener mListener = new PlatformActionListener() {
		public void onError(Platform pf, int action, Throwable e) {
			mHandler.post(new Runnable() {
				public void run() {
					dismissDialog();
					CustomToast.showErrorToast(activity, "授权失败");
				}
			});
		}

		public void onComplete(Platform pf, int action,
				final HashMap<String, Object> extras) {
			mHandler.post(new Runnable() {
				public void run() {
					dismissDialog();
					CustomToast.showRightToast(activity, "授权成功:" + pf.getName());
					// Only user-info and authorizing completions go on to the server login; any
					// other action just dismisses the dialog and shows the toast.
					if (action == Platform.ACTION_USER_INFOR || action == Platform.ACTION_AUTHORIZING) {
						// type stays 0 if pf matches none of the three fields.
						int type = 0;
						if (pf == WeChat) {
							type = TYPE_WECHAT;
						} else if (pf == Sina) {
							type = TYPE_SINA;
						} else if (pf == QZonePlatform) {
							type = TYPE_QZONE;
						}
						// Only WeChat fills unionId; for the other platforms the empty string
						// reaches thirdLogin, which then leaves UniqueId out.
						String unionId = "";
						if (type == TYPE_WECHAT)
							unionId = extras.get("unionid").toString();
						// These values come from the platform's local account store, which
						// authorization has filled.
						String userId = pf.getDb().getUserId();
						String name = pf.getDb().getUserName();
						String icon = pf.getDb().getUserIcon();
						HImageLoader.loadImge(icon , new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						}) ;
						// For example, with pageType 1 and a Sina result, thirdLogin(2, userId,
						// "", name, icon) is called.
						if (pageType == 2) { // 绑定三方登录（预留）
							bindThirdLogin(type, userId, unionId);
						} else {
							thirdLogin(type, userId, unionId, name, icon);
						}
					}
				}
			});
		}

		public void onCancel(Platform plat, int action) {
			mHandler.post(new Runnable() {
				public void run() {
					dismissDialog();
					CustomToast.showWorningToast(activity, "授权取消");
				}
			});
		}
	};

	private void dismissDialog() {
		// The reference is cleared only when the dialog was showing; a dialog that was created but
		// never shown stays referenced until loginByThread replaces it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * An unrecognised type still creates a dialog but never shows it, and starts no authorization.
	 * For example, type 2 shows the dialog and calls Sina.authorize(), and the result arrives in
	 * mListener.
	 */
	protected void loginByThread(int type) {
		// Closes any earlier dialog before a new one takes the field.
		dismissDialog();
		dialog = Const.createAnimationDailog(this);
		if (type == TYPE_WECHAT) {
			dialog.show();
			WeChat.showUser(null);
			WeChat.authorize();
		} else if (type == TYPE_SINA) {
			dialog.show();
			Sina.authorize();
		} else if (type == TYPE_QZONE) {
			dialog.show();
			QZonePlatform.authorize();
		}
	}

	/**
	 * Finishes the static LoginActivity instance if one exists; this activity itself is left
	 * running.
	 */
	protected void toMain() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		if (LoginActivity.loginActivity != null) {
			LoginActivity.loginActivity.finish();
		}
	}
	
	/**
	 * 三方（微信 ,取不到UNION则传空 , 新浪 , QZone）登录并绑定（预留）
	 * @param type 1:QQ(QZone) 2:Sina 3:Wechat
	 * @param thirdId
	 * @param unionId
	 */
	public void bindThirdLogin(int type, String thirdId, String unionId) {
		
	}

	/**
	 * 三方（微信 ,取不到UNION则传空 , 新浪 , QZone）登录
	 * 
	 * @param type
	 *            1:QQ(QZone) 2:Sina 3:Wechat
	 * @param id
	 * @param unionid
	 */
	private void thirdLogin(int type, String id, String unionid, final String name, final String picture) {
		// The request body nests a serialized JSON string under "J" beside "C": 0, for example
		// {"J":"{\"source\":1,\"ThirdType\":3,...}","C":0}.
		JsonObject jO = new JsonObject();
		JsonObject json = new JsonObject();
		json.addProperty("source", 1);
		json.addProperty("ThirdType", type);
		json.addProperty("ThirdId", id);
		// UniqueId is added only for a non-null, non-empty unionid.
		if (unionid == null || "".equals(unionid)) {
		} else {
			json.addProperty("UniqueId", unionid);
		}
		json.addProperty("UserName", name);
		jO.addProperty("J", json.toString());
		jO.addProperty("C", 0);
		String url = "http://www.bookapp.example:83/UserService.svc/ThirdLogin";
		// This local dialog hides the field and belongs only to this request, so dismissDialog
		// never touches it.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
				jO.toString(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// Each callback returns at once when the inherited activity reference is
						// null.
						if (activity == null)
							return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> map = JsonUtil
								.jsonToMap(responseInfo.result);
						// An unparsable response ends silently after the dialog has been closed.
						if (map == null)
							return;
						// Concatenating with "" turns a missing "M" into "null", which fails the
						// check and shows the request-failed toast.
						String status = "" + map.get("M");
						if (status.equals("1001")) {
							Map<String, Object> userInfo = JsonUtil
									.jsonToMap("" + map.get("J"));
							if (userInfo == null)
								return;
							// A missing or zero "a" is treated as a failed login.
							int uId = JsonUtil.getItemInt(userInfo, "a");
							if (uId == 0) { // 登录失败
								CustomToast.showWorningToast(activity, "登录失败，请重试");
							} else {
								// Must be set before loadUserPicture, because the picture upload
								// reads MainActivity.userId.
								MainActivity.userId = "" + uId; // 存储当前登录用户ID
								
								MyApplication.getApplication().setUserinfo(userInfo);
								String hasNickName=  JsonUtil.getItemString(userInfo, "y");
								int noChild = JsonUtil.getItemInt(userInfo, "noChild") ;
								// commit writes the last login type synchronously.
								MyApplication.getApplication().sp.edit().putInt("last_login_type_key", type).commit() ;

								// 判断进入哪个页面
								if ("Y".equalsIgnoreCase(hasNickName)) {
									loadUserPicture(activity, MainActivity.userId, picture) ; 
									launch(activity, RegisterNextTwoActivity.class);
									finish();
								} else if(noChild == 1) {
									launch(activity, RegisterNextTwoActivity.class);
									finish();
								} else {
									MainActivity.updateNoChildFlag() ;
									toMain(); // 直接进入主页面
								}

							}
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				});
	}

	/**
	 * Downloads the picture URL. Only a non-null bitmap is saved and uploaded, and the upload uses
	 * MainActivity.userId.
	 */
	public static void loadUserPicture(final Context cxt, final String userId, String picture) {
		HImageLoader.loadImge(picture , new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri,
					View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					// The bitmap must be on disk first, because updatePicture reads and encodes
					// the file at that path.
					FileHelper.saveBitmapToFile(FilePaths.getPictureChooseFilePath(), loadedImage) ;
					updatePicture(cxt, MainActivity.userId, FilePaths.getPictureChooseFilePath());
				} 
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		}) ;
	}
	
	/**
	 * 修改用户图片
	 * @param path
	 */
	private static void updatePicture(final Context cxt, String userId, final String path) {
		// An empty path shows a warning toast and sends no request.
		if (TextUtils.isEmpty(path)) {
			CustomToast.show(cxt, R.drawable.toast_worning, "请上传图像");
		} else {
			Date date = new Date();
			// The upload's file name is the current local time as yyyyMMddHHmmss plus ".png".
			SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			final String time = simpleDataFormat.format(date);

			JsonObject jO = new JsonObject();
			JsonObject json = new JsonObject();
			json.addProperty("userId", MainActivity.userId);
			json.addProperty("fileName", time + ".png");
			// The file contents go base64-encoded in fileData, inside the same "J"/"C" wrapping
			// that thirdLogin uses.
			json.addProperty("fileData", FileHelper.base64Encode(path));
			jO.addProperty("J", json.toString());
			jO.addProperty("C", 0);
			String url = "http://www.bookapp.example:83/UserService.svc/setPicture";

			// All callbacks are empty, so the upload's outcome is not reported to the user.
			XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.POST, url,
					jO.toString(), new RequestCallBack<String>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
						}
					});
		}
	}
}
