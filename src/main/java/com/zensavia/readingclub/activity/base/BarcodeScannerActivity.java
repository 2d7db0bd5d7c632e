/*
 * Barcode scanning screen built on the zxing CaptureActivity. Callers open it for a result through
 * launch. handleResult checks the scanned length and then asks the server whether the ISBN already
 * exists. The answer goes to whichever static AddBookByHandActivity or PerfectBookActivity
 * instance is alive. Whenever a scan is not used, resetScan restarts the preview so the user can
 * scan again.
 */
package com.zensavia.readingclub.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.AddBookByHandActivity;
import com.zensavia.readingclub.activity.book.PerfectBookActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.wsh.base.lib.zxing.CaptureActivity;

import java.util.Map;

public class BarcodeScannerActivity extends CaptureActivity {
	private TextView tvRight;
	/**
	 * Stays 0 unless the launch extra supplies a value; only 1 allows the showConfirm path.
	 */
	private int mIsAddBookByHand = 0;

	/**
	 * Started with REQUEST_SEARCH_ADD, so the caller's onActivityResult receives that request
	 * code.
	 */
	public static void launch(Activity activity, String title,
			int isAddBookByHand) {
		Intent intent = new Intent(activity, BarcodeScannerActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("isAddBookByHand", isAddBookByHand);
		activity.startActivityForResult(intent, MyConfig.REQUEST_SEARCH_ADD);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		setTitle(intent.getStringExtra("title"));
		mIsAddBookByHand = intent.getIntExtra("isAddBookByHand",
				mIsAddBookByHand);

		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});
		// The right title text and both search views are hidden, and the click listener does
		// nothing.
		tvRight.setVisibility(View.GONE);
		findViewById(R.id.llSearchAndAdd).setVisibility(View.GONE);
		findViewById(R.id.flSearchBook).setVisibility(View.GONE);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Whatever layout id is requested, activity_sweepcode is inflated instead.
		super.setContentView(R.layout.activity_sweepcode);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * If neither target screen is alive, the scan is dropped and the screen closes. Otherwise only
	 * 10- or 13-character codes, the ISBN-10 and ISBN-13 lengths, are checked; a 12-character code
	 * shows a toast and rescans.
	 */
	public void handleResult(String result) {
		if (AddBookByHandActivity.addBookByHandActivity == null
				&& PerfectBookActivity.perfectBookActivity == null) {
			finish();
		} else {
			if (result.length() != 10 && result.length() != 13) {
				CustomToast.showWorningToast(activity, "仅支持10位或13位条形码扫描");
				resetScan();
			} else {
				existsIsbn(result);
			}
		}
	}

	private void resetScan() {
		restartPreview();
	}

	private void existsIsbn(final String isbn) {
		// When offline, a toast is shown, scanning restarts and no request is sent.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error));
			resetScan();
			return;
		}
		// The ISBN goes in the URL path, and the GET carries an empty JSON object as its body.
		String url = "http://www.bookapp.example:83/Reading.svc/existsIsbn/" + isbn;
		final Dialog dialog = Const.createAnimationDailog(this);
		JsonObject json = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				json.toString(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (activity == null)
							return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// A failed request restarts scanning so the user can try again.
						resetScan();
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> map = JsonUtil
								.jsonToMap(responseInfo.result);
						if (map == null) {
							resetScan();
							return;
						}

						String status = "" + map.get("M");
						if (status.equals("1001")) {
							String success = "" + map.get("J");
							// "0" passes the barcode to every live target screen and closes the
							// scanner.
							if (success.equals("0")) {
								if (PerfectBookActivity.perfectBookActivity != null) {
									PerfectBookActivity.perfectBookActivity
											.setBarcode(isbn);
								}
								if (AddBookByHandActivity.addBookByHandActivity != null) {
									AddBookByHandActivity.addBookByHandActivity
											.setBarcode(isbn);
								}
								finish();
								return;
							}
							// "1" calls showConfirm and closes only in hand-entry mode with that
							// screen alive; otherwise it shows a toast and rescans.
							if(success.equals("1")){
								if (mIsAddBookByHand == 1
										&& AddBookByHandActivity.addBookByHandActivity != null) {
									AddBookByHandActivity.addBookByHandActivity.showConfirm();
									finish();
									return;
								}else{
									CustomToast.showWorningToast(activity,"ISBN号书库中已存在！");
								}
							}
							// "-1" shows an error toast. Any other value falls through to the
							// rescan without a toast.
							if(success.equals("-1")){
								CustomToast.showWorningToast(activity,"查询ISBN号出错！");
							}
							resetScan();
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
							resetScan();
						}
					}
				});
	}
}
