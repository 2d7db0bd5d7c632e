/*
 * Runs the in-app update flow: a prompt dialog, a background APK download shown in a progress
 * dialog, and installation through a view intent. showNoticeDialog shows the prompt. Confirming it
 * installs an already downloaded APK whose versionCode equals the target, and otherwise starts the
 * download. The download thread writes a fixed file under MyConfig.DIR and reports through
 * mHandler, which moves the round progress bar and calls installApk when the stream ends.
 * installApk launches the installer only when the file's package name and signature set match the
 * running app, and deletes the file otherwise.
 */
package com.zensavia.readingclub.network;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.widget.RoundProgressBar;
import com.zensavia.readingclub.widget.UpdateHint;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateManager {
	private static final String TAG = UpdateManager.class.getSimpleName();

	/* 下载保存的文件名 */
	public static final String name = "SchooLike.apk";

	/**
	 * Message codes for mHandler: a progress update and the end of the stream.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;

	private final String downloadUrl;// 服务器路径
	private final UpdateCallBack updateCallBack;
	/**
	 * Target version; it is compared with the versionCode of the file already on disk.
	 */
	private final int versionCode0;
	private final String noticeStr;

	/**
	 * Static; rebuilt by each UpdateManager unless it is still showing, so its buttons act on
	 * the versionCode0 and updateCallBack of the instance that built it.
	 */
	private static UpdateHint updateDialog;

	/* 进度条 */
	private RoundProgressBar mProgress;

	/**
	 * Percent from 0 to 100, written by the download thread and read in handleMessage.
	 */
	private int progress;

	/**
	 * Set by the progress dialog's cancel button and checked after each chunk is written.
	 */
	private boolean cancelUpdate = false;

	private final Context mContext;

	/**
	 * Created in showDownloadDialog; its onCreate binds mProgress.
	 */
	private UpdateProgress mUpdateProgress;

	/**
	 * new Handler() binds to the Looper of the thread that constructs this UpdateManager, so
	 * progress and install steps run on that thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				// mProgress is bound in UpdateProgress.onCreate, which runs when the dialog is
				// shown, before the download thread starts.
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				// 安装文件
				installApk();
				break;
			default:
				break;
			}
		};
	};

	public UpdateManager(final Context context, final String dowloadUrl,
			final UpdateCallBack updateCallBack, final int versionCode,
			final String noticeStr) {
		mContext = context;
		downloadUrl = dowloadUrl;
		this.updateCallBack = updateCallBack;
		versionCode0 = versionCode;
		this.noticeStr = noticeStr;
	}

	/**
	 * 显示软件更新对话框
	 */
	public void showNoticeDialog(final boolean isForce) {
		// A prompt that is still visible is reused, so repeated calls do not stack dialogs.
		if (updateDialog == null || !updateDialog.isShowing()) {
			MyLog.v(TAG, "------showNoticeDialog");
			updateDialog = new UpdateHint(mContext, false, noticeStr) {
				@Override
				protected void refresh() {
					updateDialog.dismiss();

					// checkApkExist returns 0 when no file exists or it cannot be parsed. With
					// target 42, a file at 41 or no file at all leads to a new download.
					if (checkApkExist() == versionCode0) {
						installApk();
					} else {
						showDownloadDialog();
					}
					// ok() fires as soon as install or download has been started, not when it
					// finishes.
					updateCallBack.ok();
				}

				@Override
				protected void pricancel() {
					updateCallBack.cancel();
				}
			};
		}

		// 拦截所有按键，对话框不能用返回键关闭
		final DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode,
					final KeyEvent event) {

				// Returns true for every key code, so the dialog consumes all key events, back
				// included.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getRepeatCount() == 0) {
					}
				}
				return true;
			}
		};

		// Set on every call, so a reused dialog gets the listener too.
		updateDialog.setOnKeyListener(keylistener);

		// Checked again because the reused dialog may already be visible.
		if (!updateDialog.isShowing() && (mContext != null)) {
			MyLog.v(TAG, "------showNoticeDialog.show()");
			if (isForce) {
				updateDialog.Show(UpdateHint.FORSESOFTWAREUPDATE);
			} else {
				updateDialog.Show(UpdateHint.SOFTWAREUPADATE);
			}
		}
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		// A fresh dialog each time; showing it runs onCreate, which binds the progress bar and the
		// cancel button.
		mUpdateProgress = new UpdateProgress(mContext);
		mUpdateProgress.Show();

		// 拦截所有按键，对话框不能用返回键关闭
		final DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode,
					final KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getRepeatCount() == 0) {
					}
				}
				return true;
			}
		};

		// Same all-keys-consuming listener as the prompt, so only the cancel button closes it.
		mUpdateProgress.setOnKeyListener(keylistener);

		// 下载文件
		downloadApk();
	}

	/**
	 * 下载apk文件
	 */
	private void downloadApk() {
		// 启动新线程下载软件
		new downloadApkThread().start();
	}

	/**
	 * Accepts null and only prints a close failure, so the finally block still goes on to
	 * disconnect.
	 */
	private static void closeQuietly(final Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ok() follows confirming the prompt; cancel() comes from the prompt's cancel or from the
	 * progress dialog's cancel button.
	 */
	public interface UpdateCallBack {
		public void ok();

		public void cancel();
	}

	/**
	 * 下载文件线程
	 */
	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			// The download runs only when external storage is mounted; otherwise it logs and just
			// dismisses the progress dialog.
			try {
				MyLog.v(TAG, "--downloadApkThread()--0");
				// 判断sd卡是否存在
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					MyLog.v(TAG, "downloadUrl = " + downloadUrl);

					final URL url = new URL(downloadUrl);

					final HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					InputStream is = null;
					FileOutputStream fos = null;
					try {
					conn.connect();
					// Is -1 when the server sends no length; progress then stays 0.
					final int length = conn.getContentLength();
					MyLog.v(TAG, "length = " + length);
					is = conn.getInputStream();

					final File file = new File(MyConfig.DIR);
					if (!file.exists()) {
						file.mkdir();
					}
					final File apkFile = new File(MyConfig.DIR, name);
					if (apkFile.exists()) {
						// An earlier file is removed before writing, so old bytes never remain
						// after the new data.
						apkFile.delete();
					}
					fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					final byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						// read() returns -1 at the end of the stream, which also enters count; it
						// does not affect the written bytes.
						final int numread = is.read(buf);
						count += numread;
						// 计算进度条位置
						progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD);
						// End of stream posts DOWNLOAD_FINISH, and installApk runs on the
						// handler's thread. Cancelling leaves the loop without this message, so no
						// install happens.
						if (numread <= 0) {
							// 下载完成通知安装
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
					} finally {
						// Runs after success or any IOException, so the file and the connection
						// are released either way.
						closeQuietly(fos);
						closeQuietly(is);
						conn.disconnect();
					}
				} else {
					MyLog.e(TAG, "sdcard is not exist...");
				}
				MyLog.v(TAG, "--downloadApkThread()--1");
			} catch (final MalformedURLException e) {
				// Failures are only printed, and control still reaches the dismiss below.
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			// 取消下载对话框显示
			mUpdateProgress.dismiss();
		}
	};

	/**
	 * 安装APK文件
	 */
	public void installApk() {
		final File apkfile = new File(MyConfig.DIR, name);
		// A missing file makes installation a silent no-op.
		if (!apkfile.exists()) {
			return;
		}
		if (!isSignedLikeInstalledApp(apkfile)) {
			MyLog.e(TAG, "apk package or signature does not match, discarded");
			// A mismatched file is deleted so it cannot be offered again by checkApkExist.
			apkfile.delete();
			return;
		}
		// 通过Intent安装APK文件
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	/**
	 * An inner, non-static class, because onCreate and onClick write the outer fields mProgress,
	 * cancelUpdate and updateCallBack.
	 */
	public class UpdateProgress extends Dialog implements android.view.View.OnClickListener {

		private TextView cancelBtnText;

		private final Context context;

		public UpdateProgress(final Context context) {
			super(context, R.style.FunctionDialog);
			this.context = context;
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.softupdate_progress_dialog);
			// Together with the key listener, this leaves the cancel button as the only way to
			// close the dialog.
			setCanceledOnTouchOutside(false);

			mProgress = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
			mProgress.setMax(100);
			cancelBtnText = (TextView) findViewById(R.id.cancel_btn_text1);
			findViewById(R.id.dialog_hint_cancel1).setOnClickListener(this);
		}

		@Override
		public void onClick(final View arg0) {
			dismiss();
			// The download thread sees this after its current chunk is written and stops there.
			cancelUpdate = true; // 终止下载文件
			updateCallBack.cancel();
		}

		public void Show() {
			this.show();
		}
	}

	/**
	 * 已下载安装包的包名与签名是否与当前应用一致
	 */
	private boolean isSignedLikeInstalledApp(final File apkFile) {
		// The signatures are compared as sets, so order does not matter; installed {A} against
		// archive {A, B} gives false. An unparseable archive, one with no signatures, another
		// package name, or a lookup failure for the running app also gives false.
		final PackageManager pm = mContext.getPackageManager();
		final PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			final PackageInfo installed = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& new HashSet<Signature>(Arrays.asList(installed.signatures))
							.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 读取已下载安装包的versionCode，安装包不存在或无法解析时返回0
	 */
	private int checkApkExist() {
		MyLog.v(TAG, "---checkApkExist()");
		int versionCode = 0;
		// GET_ACTIVITIES is enough to read versionCode; the label and package name are only
		// logged.
		final String archiveFilePath = MyConfig.DIR + "//" + name;
		MyLog.v(TAG, "---archiveFilePath = " + archiveFilePath);
		final PackageManager pm = mContext.getPackageManager();
		MyLog.v(TAG, "---pm = " + pm);
		final PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath,
				PackageManager.GET_ACTIVITIES);
		MyLog.v(TAG, "---info = " + info);
		if (info != null) {
			final ApplicationInfo appInfo = info.applicationInfo;
			final String appName = pm.getApplicationLabel(appInfo).toString();
			final String packageName = appInfo.packageName;
			final String version = info.versionName;
			versionCode = info.versionCode;
			MyLog.v(TAG, "-----packageName: " + packageName + "; version: "
					+ version + "; appName: " + appName + "; versionCode: "
					+ versionCode);
		}
		return versionCode;
	}

}
