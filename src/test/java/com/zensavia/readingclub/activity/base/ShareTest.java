/*
 * Checks sharing through BaseShareActivity, first from the bookcase's share menu out to a ShareSDK
 * platform, then from a screenshot that ScreenshotUtil assembles. The sheet is handed its content
 * as JSON in the shareinfo extra, read back here with JsonUtil. For the platform path, the test
 * forwards each callback to the sheet's own handler while recording which action completed. For
 * the screenshot path, it measures the saved file.
 */
package com.zensavia.readingclub.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.GridView;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.ScreenshotUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTestBase {

	@Test
	public void bookcaseShareGoesOutThroughTheChosenPlatform() throws Exception {
		Activity main = signIn("晒书房的家长");
		main.findViewById(R.id.rbMy).performClick();
		settle();
		main.findViewById(R.id.vBookcase).performClick();
		BookStoreActivity store = next(main);
		store.findViewById(R.id.title_right).performClick();
		shadowOf(store.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.rbBookCaseShare).performClick();
		BaseShareActivity sheet = next(store);
		Map<String, Object> shareinfo = JsonUtil.jsonToMap(sheet.getIntent().getStringExtra("shareinfo"));
		assertEquals("这是我家的书", shareinfo.get("title"));
		assertTrue(texts(sheet).containsAll(List.of("微信", "微信朋友圈", "新浪微博", "QQ", "QQ空间")));

		// The sheet hears the platform's report; the test listens in on the way.
		List<Integer> reported = new ArrayList<>();
		// Each callback is forwarded to the sheet so its own handling still runs, while onComplete
		// also records the action.
		Platform wechat = ShareSDK.getPlatform(sheet, "Wechat");
		wechat.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				reported.add(action);
				sheet.onComplete(platform, action, res);
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				sheet.onError(platform, action, t);
			}

			@Override
			public void onCancel(Platform platform, int action) {
				sheet.onCancel(platform, action);
			}
		});
		GridView grid = (GridView) sheet.findViewById(R.id.gridview);
		// Clicking the btn in the first grid cell starts the share; the sheet finishing marks that
		// the report came through.
		grid.getChildAt(0).findViewById(R.id.btn).performClick();
		waitFor(sheet::isFinishing);
		assertEquals(List.of(Platform.ACTION_SHARE), reported);
		// A completed share leaves no toast behind.
		assertEquals(null, ShadowToast.getLatestToast());
	}

	@Test
	public void screenshotShareSendsThePictureWithTheFooterFitted() throws Exception {
		Activity main = signIn("截屏分享的家长");
		Bitmap head = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
		Bitmap content = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		Bitmap footer = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
		// getBitmapByView is expected to save the combined picture to ScreenshotUtil.pathfile and
		// start the share sheet from main, as the checks below read.
		ScreenshotUtil.getBitmapByView(main, ScreenshotUtil.toConformBitmap(head, content, footer));

		Intent sheet = shadowOf(main).getNextStartedActivity();
		Map<String, Object> shareinfo = JsonUtil.jsonToMap(sheet.getStringExtra("shareinfo"));
		assertEquals(ScreenshotUtil.pathfile, shareinfo.get("imagePath"));
		// onlyShareImage set to 1 marks a share of the picture alone.
		assertEquals(1, JsonUtil.getItemInt(shareinfo, "onlyShareImage"));
		BitmapFactory.Options picture = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the width and height, so no pixels are decoded.
		picture.inJustDecodeBounds = true;
		try (InputStream in = new FileInputStream(ScreenshotUtil.pathfile)) {
			BitmapFactory.decodeStream(in, null, picture);
		}
		// The footer is stretched to the content's width, three times, so it is 60 high.
		assertEquals(300, picture.outWidth);
		assertEquals(40 + 200 + 60, picture.outHeight);
	}
}
