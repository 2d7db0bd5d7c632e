/*
 * Checks LookPhotoActivity on two pictures written to the cache dir: paging from the one tapped,
 * the page counter, saving by long press into the storage's DCIM folder, and closing by tap. It
 * then checks WebViewActivity: links load in the same WebView, and back walks the page history
 * before closing the screen. Page loads are read back through ShadowWebView's last loaded url.
 */
package com.zensavia.readingclub.activity.base;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Looking at the photos a screen hands on, and at a web page. */
public class LookAndBrowseTest extends AppTestBase {

	@Test
	public void photosPageFromTheOneTappedAndCountThePage() throws Exception {
		Activity main = signIn("看图的家长");
		ArrayList<String> pictures = new ArrayList<>(List.of(
				ChoosePhotoTest.picture(main.getCacheDir() + "/look/1.png", 200, 100),
				ChoosePhotoTest.picture(main.getCacheDir() + "/look/2.png", 100, 200)));
		// Launched on the second path, so the pager starts at index 1 and the counter reads 2/2.
		LookPhotoActivity.launch(main, pictures.get(1), pictures);
		LookPhotoActivity look = next(main);
		ViewPager pager = (ViewPager) look.findViewById(R.id.vp);

		assertEquals(1, pager.getCurrentItem());
		assertTrue(texts(look).contains("2/2"));
		pager.setCurrentItem(0);
		assertTrue(texts(look).contains("1/2"));

		// A device's storage has its DCIM folder.
		File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// Only DCIM is created. Camera is left for the save to make, and afterwards it must hold
		// exactly one file.
		saved.getParentFile().mkdirs();
		View photo = look.findViewById(R.id.photo);
		photo.performLongClick();
		View menu = shadowOf(look.getApplication()).getLatestPopupWindow().getContentView();
		TextView save = (TextView) menu.findViewById(R.id.id_item);
		assertEquals("保存到相册", save.getText().toString());
		save.performClick();
		// settle lets the save run and its toast appear before the toast is read.
		settle();
		assertEquals("保存成功", toast());
		assertEquals(1, saved.list().length);
		photo.performClick();
		assertTrue(look.isFinishing());
	}

	@Test
	public void webPageFollowsLinksInPlaceAndBackStepsBack() throws Exception {
		Activity main = signIn("看网页的家长");
		String page = "http://www.readingclub.example:83/web/appWithClubFriendPointQuery.aspx?clubFriendId=3";
		WebViewActivity.launch(main, page, "详细");
		WebViewActivity web = next(main);
		WebView view = (WebView) web.findViewById(R.id.webView);
		assertTrue(texts(web).contains("详细"));
		assertEquals(page, shadowOf(view).getLastLoadedUrl());

		String link = "http://www.readingclub.example:83/web/rule.aspx";
		// shouldOverrideUrlLoading returning true means the client loads the link itself in the
		// view, which the last loaded url confirms.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
		assertEquals(link, shadowOf(view).getLastLoadedUrl());
		// Robolectric's WebView keeps no history of its own: the two pages are put in it as loaded.
		shadowOf(view).pushEntryToHistory(page);
		shadowOf(view).pushEntryToHistory(link);
		// With two history entries the first back goes back a page; the second has nowhere to go
		// and finishes the screen.
		web.onBackPressed();
		assertFalse(web.isFinishing());
		web.onBackPressed();
		assertTrue(web.isFinishing());
	}
}
