/*
 * Checks the code scanners by showing CameraManager pictures of codes made with ZXing, or by
 * picking such pictures from the test Gallery. The reading tab's scan turns ISBN barcodes into
 * books for a reading record and the bookcase. The home tab's scan opens a person or a club from a
 * QR code, and the hand-entry scanner takes only ISBN-length barcodes. Outcomes are read from the
 * screen's texts, toasts, the activity it starts and the WebServer state, with waitFor wherever
 * decoding or a server answer arrives later.
 */
package com.zensavia.readingclub.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.wsh.base.lib.zxing.camera.CameraManager;
import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.AddBookByHandActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendsInfoActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.activity.tabreading.AddSearchReadBookActivity;
import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning codes: the camera is shown a picture of a code, as a user holds a book up to it. */
public class ScanTest extends AppTestBase {

	/** A PNG of the code drawn black on white with a quiet zone, as the camera would see it. */
	public static String codePicture(String text, BarcodeFormat format) throws Exception {
		// QR codes are asked for square at 300 by 300, and linear barcodes wide at 400 by 160.
		int width = format == BarcodeFormat.QR_CODE ? 300 : 400;
		int height = format == BarcodeFormat.QR_CODE ? 300 : 160;
		BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
		// The image takes the matrix's own size, which the writer may make larger than asked, so
		// every module is drawn.
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				// Set modules are black and the rest white, including the quiet-zone margin the
				// writer leaves around the code.
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		// Each picture goes to its own temp file; the path is what showPicture and Gallery.add
		// take.
		File file = File.createTempFile("code", ".png");
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	/** The reading tab's scan of books read: 最近在读 and then 扫描. */
	private static SweepCodeActivity readBookScan(Activity main) throws Exception {
		main.findViewById(R.id.rbReading).performClick();
		settle();
		main.findViewById(R.id.tvRecentlyReaded).performClick();
		AddSearchReadBookActivity add = next(main);
		add.findViewById(R.id.llItem2).performClick();
		return next(add);
	}

	@Test
	public void scannedIsbnFindsTheBookAndAddsItToTheBookcase() throws Exception {
		SweepCodeActivity scan = readBookScan(signIn("扫书的家长"));

		State.Book book = WebServer.state().bookByIsbn("9787020033447");
		// The EAN-13 of the book's ISBN is shown, and the screen names the book once the lookup
		// returns.
		CameraManager.get().showPicture(codePicture(book.isbn, BarcodeFormat.EAN_13));
		waitFor(() -> texts(scan).contains("《" + book.title + "》"));
		assertTrue(texts(scan).contains("确认(1)"));

		// tvAddMyBooks also files the scanned book in the user's bookcase, which is checked after
		// confirming.
		scan.findViewById(R.id.tvAddMyBooks).performClick();
		scan.findViewById(R.id.title_right_tv).performClick();
		waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
		PublishReadBookActivity publish = next(scan);
		assertTrue(publish.getIntent().getStringExtra("bookInfoList").contains(book.title));
		int userId = WebServer.state().findByName("扫书的家长").id;
		assertEquals(1, WebServer.state().bookcase(userId).size());
		assertEquals(book.id, WebServer.state().bookcase(userId).get(0).bookId);
	}

	@Test
	public void aTenthBookScannedForARecordIsRefusedAndLeftOut() throws Exception {
		SweepCodeActivity scan = readBookScan(signIn("扫十本书的家长"));
		String[] isbns = { "9780590353403", "9780747532699", "9780439064866", "9780439136358", "9780439139595",
				"9780439358064", "9780439784542", "9780545010221", "9780394800011", "9780060256678" };
		// Each of the first nine scans must raise the confirm count by one before the next is
		// shown. For example, the third waits for 确认(3), so scans never overlap.
		for (int i = 0; i < 9; i++) {
			CameraManager.get().showPicture(codePicture(isbns[i], BarcodeFormat.EAN_13));
			String confirm = "确认(" + (i + 1) + ")";
			waitFor(() -> texts(scan).contains(confirm));
		}
		CameraManager.get().showPicture(codePicture(isbns[9], BarcodeFormat.EAN_13));
		// The tenth is refused with a toast and not added.
		waitFor(() -> "最多只能选择9本书".equals(toast()));

		scan.findViewById(R.id.title_right_tv).performClick();
		PublishReadBookActivity publish = next(scan);
		String books = publish.getIntent().getStringExtra("bookInfoList");
		// The books string is the failure message, so a mismatch shows what was passed on.
		assertTrue(books, books.contains(WebServer.state().bookByIsbn(isbns[8]).title));
		assertFalse(books, books.contains(WebServer.state().bookByIsbn(isbns[9]).title));
	}

	/** The home tab's scan screen, opened with 扫一扫. */
	private static SweepCodeActivity homeScan(Activity main) throws Exception {
		main.findViewById(R.id.tvScan).performClick();
		return next(main);
	}

	/** Shows the camera a user's QR code, as the my-QR-code screen draws it. */
	private static void showPersonCode(int userId) throws Exception {
		// A person's code is P followed by the user id plus 100000, so user 7 gives P100007.
		CameraManager.get().showPicture(codePicture("P" + (userId + 100000), BarcodeFormat.QR_CODE));
	}

	/** Picks the picture from the gallery with the scan screen's 相册. */
	private static void pickFromGallery(SweepCodeActivity scan, String picture) {
		// On the scan screen title_right_tv opens the gallery. The result carries the picture's
		// content uri, so Gallery.open must have run first.
		scan.findViewById(R.id.title_right_tv).performClick();
		Intent chooser = shadowOf(scan).getNextStartedActivityForResult().intent;
		shadowOf(scan).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Gallery.add(picture)));
	}

	/** The scan screen closes and opens that screen for the id the code names. */
	private static void assertOpens(SweepCodeActivity scan, Class<?> screen, String idExtra, int id) throws Exception {
		// The started activity is read only after the scan screen finishes. getIntExtra falls back
		// to 0, so a missing extra fails the id check.
		waitFor(scan::isFinishing);
		Intent opened = shadowOf(scan).getNextStartedActivity();
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getIntExtra(idExtra, 0));
	}

	@Test
	public void homeScanOpensThePersonOrClubOfAQrCodeFromCameraOrGallery() throws Exception {
		Activity main = signIn("扫码的书友");
		int other = WebServer.state().addUser("被扫的书友").id;
		Gallery.open();

		SweepCodeActivity scan = homeScan(main);
		showPersonCode(other);
		// The person's code for other opens OtherPersonActivity with userId set to that id.
		assertOpens(scan, OtherPersonActivity.class, "userId", other);

		SweepCodeActivity galleryScan = homeScan(main);
		// A club code G100123 opens BookFriendsInfoActivity with pkId 123, the same offset of
		// 100000 as in person codes.
		pickFromGallery(galleryScan, codePicture("G100123", BarcodeFormat.QR_CODE));
		assertOpens(galleryScan, BookFriendsInfoActivity.class, "pkId", 123);
	}

	@Test
	public void qrCodesOfNobodyElseAreRefused() throws Exception {
		Gallery.open();
		SweepCodeActivity scan = homeScan(signIn("扫自己的书友"));
		// A P code with no number after it is refused.
		pickFromGallery(scan, codePicture("Pabc", BarcodeFormat.QR_CODE));
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("扫描的不是书友圈二维码", toast());
		// The signed-in user's own code is refused too. After both refusals the screen stays open
		// for another scan.
		showPersonCode(WebServer.state().findByName("扫自己的书友").id);
		waitFor(() -> "这是你自己的二维码".equals(toast()));
		assertFalse(scan.isFinishing());
	}

	@Test
	public void handEntryScannerTakesOnlyIsbnLengths() throws Exception {
		SweepCodeActivity scan = readBookScan(signIn("手动添加的家长"));
		scan.findViewById(R.id.llHandAdd).performClick();
		AddBookByHandActivity byHand = next(scan);
		byHand.findViewById(R.id.llIsbn).performClick();
		BarcodeScannerActivity scanner = next(byHand);

		// An 8-digit EAN-8 is refused, since ISBNs have 10 or 13 digits.
		CameraManager.get().showPicture(codePicture("96385074", BarcodeFormat.EAN_8));
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("仅支持10位或13位条形码扫描", toast());
		CameraManager.get().showPicture(codePicture("9787532731077", BarcodeFormat.EAN_13));
		// A 13-digit code closes the scanner and fills tvIsbn on the hand-entry screen.
		waitFor(scanner::isFinishing);
		assertEquals("9787532731077", ((TextView) byHand.findViewById(R.id.tvIsbn)).getText().toString());
	}
}
