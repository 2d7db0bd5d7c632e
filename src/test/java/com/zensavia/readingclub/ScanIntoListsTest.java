package com.zensavia.readingclub;

import android.app.Activity;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.wsh.base.lib.zxing.camera.CameraManager;
import com.zensavia.readingclub.activity.base.ScanTest;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** A book's bar code scanned from a screen that picks books goes to that screen. */
public class ScanIntoListsTest extends BookTestBase {

	/** Shows the camera the bar code of that ISBN. */
	static void scan(String isbn) throws Exception {
		CameraManager.get().showPicture(ScanTest.codePicture(isbn, BarcodeFormat.EAN_13));
	}

	@Test
	public void aBookScannedIntoMyListJoinsIt() throws Exception {
		Activity main = signIn("扫书进书单的人");
		Activity page = BookListTest.openMyList(main, BookListTest.seedList(userId(), "扫进的书单", BookListTest.CAT));
		ListView books = page.findViewById(R.id.lv_listview);
		books.getAdapter().getView(0, null, books).findViewById(R.id.tvAddBL).performClick();
		Activity add = next(page);
		add.findViewById(R.id.llItem2).performClick();
		Activity scan = next(add);
		scan(BookListTest.EGGS);
		waitFor(() -> texts(scan).contains("确认(1)"));
		scan.findViewById(R.id.title_right_tv).performClick();
		waitFor(() -> BookListTest.names(page).contains("Green Eggs and Ham"));
		assertTrue(scan.isFinishing() && add.isFinishing());
	}
}
