package com.zensavia.readingclub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.wsh.base.lib.zxing.camera.CameraManager;
import com.zensavia.readingclub.activity.book.AnErrorActivity;
import com.zensavia.readingclub.activity.book.PerfectBookActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddBooksTest extends BookTestBase {
	/**
	 * An ISBN the server's catalogue already holds; the tests expect it to show as The Gruffalo.
	 */
	private static final String GRUFFALO = "9780333710937";
	/** Books that only the store pages hold: a Chinese one (amazon.cn), an English one (amazon.com) and another (dangdang). */
	private static final String LITTLE_PRINCE = "9787020042494", MATILDA = "9780142410370", HOBBIT = "9780547928227";

	/** Searches the ISBN on the scanning screen's search page of an opened bookcase and adds the book it finds. */
	private static Activity searchAndAdd(Activity store, String isbn) throws Exception {
		store.findViewById(R.id.flBookCaseAdd).performClick();
		Activity scan = next(store);
		scan.findViewById(R.id.flSearchBook).performClick();
		Activity search = next(scan);
		EditText et = search.findViewById(R.id.et);
		et.setText(isbn);
		// The search runs on the keyboard's search action, the same way the user's search key
		// triggers it.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = search.findViewById(R.id.lv_listview);
		// The results come from the server asynchronously, so the test waits until the first
		// laid-out row carries its add button before clicking it.
		waitFor(() -> list.getChildAt(0) != null && list.getChildAt(0).findViewById(R.id.tvAddStore) != null);
		list.getChildAt(0).findViewById(R.id.tvAddStore).performClick();
		settle();
		// The search page is closed with its back button so that callers check the bookcase as the
		// user returns to it.
		search.findViewById(R.id.iv_back).performClick();
		settle();
		return search;
	}

	@Test
	public void anIsbnOfTheCatalogueEndsInMyBookcase() throws Exception {
		Activity store = openBookcase("加书的人");
		searchAndAdd(store, GRUFFALO);

		assertEquals(List.of("The Gruffalo"), myTitles());
		assertEquals(List.of(bookId(GRUFFALO)), shownBookIds(store));
	}

	@Test
	public void anIsbnOnlyTheStorePagesHoldEndsInMyBookcase() throws Exception {
		Activity store = openBookcase("找新书的人");
		searchAndAdd(store, LITTLE_PRINCE);
		searchAndAdd(store, MATILDA);

		// The book added later is expected first.
		assertEquals(List.of("Matilda", "小王子"), myTitles());
		// The heading counts the books in the study: two after both additions.
		assertTrue(texts(store).toString(), texts(store).contains("书房 (2)"));
		synchronized (WebServer.state()) {
			State.Book matilda = WebServer.state().bookByIsbn(MATILDA);
			// The author, publisher and year stored for the book are expected to match those read
			// from the store page.
			assertEquals(List.of("Roald Dahl", "Puffin Books", "2007"), List.of(matilda.author, matilda.publisher, matilda.publishDate));
		}
	}

	@Test
	public void aTitleWordListsTheCatalogueBooksWithThoseInTheBookcaseMarked() throws Exception {
		// The extra ISBN puts a book in the bookcase beforehand, so the search below can mark one
		// result as already in the study.
		Activity store = openBookcase("翻书的人", "9787536692930");
		store.findViewById(R.id.flBookCaseAdd).performClick();
		Activity scan = next(store);
		scan.findViewById(R.id.flSearchBook).performClick();
		Activity search = next(scan);
		((EditText) search.findViewById(R.id.et)).setText("三体");
		// No search action is sent here; typing alone is expected to run the title search once the
		// looper settles.
		settle();

		List<String> shown = rowTexts((ListView) search.findViewById(R.id.lv_listview));
		// Each row contributes five texts: title, author, publisher, year and the button label.
		// The first ten texts therefore cover the first two rows, the first marked 已在书房 and the
		// second offering 添加到书房.
		assertEquals(shown.toString(), List.of("三体", "刘慈欣", "重庆出版社", "2008", "已在书房", "三体Ⅱ·黑暗森林", "刘慈欣",
				"重庆出版社", "2008", "添加到书房"), shown.subList(0, 10));
	}

	/** Opens a new user's bookcase and its scanning screen, and scans the ISBN's bar code until the screen counts the book added. */
	private static Activity scanIntoNewBookcase(String name, String isbn) throws Exception {
		Activity store = openBookcase(name);
		store.findViewById(R.id.flBookCaseAdd).performClick();
		Activity scan = next(store);
		CameraManager.get().showPicture(barcode(isbn, BarcodeFormat.EAN_13));
		// The count row turns visible once the scan has added a book, and that is the sign the
		// test waits on.
		waitFor(() -> scan.findViewById(R.id.llScanBookCount).isShown());
		return scan;
	}

	@Test
	public void aScannedBookEndsInMyBookcaseAndGetsItsClass() throws Exception {
		Activity scan = scanIntoNewBookcase("扫书的人", GRUFFALO);
		// The row reads 成功添加1本书，给书分类 >, counting the one scanned book.
		assertTrue(texts(scan).toString(), texts(scan).contains("成功添加1本书，给书分类 >"));

		// Opening the count row lists the new books. The test picks the first book's cell, goes on
		// to the tag screen, adds the tag 枕边书 and saves.
		scan.findViewById(R.id.llScanBookCount).performClick();
		Activity newBooks = next(scan);
		((ListView) newBooks.findViewById(R.id.lv_listview)).getChildAt(0).findViewById(R.id.vCell).performClick();
		newBooks.findViewById(R.id.title_right_tv).performClick();
		Activity tags = next(newBooks);
		((EditText) tags.findViewById(R.id.etTag)).setText("枕边书");
		tags.findViewById(R.id.tvAdd).performClick();
		tags.findViewById(R.id.title_right_tv).performClick();
		settle();

		assertEquals(List.of("The Gruffalo"), myTitles());
		synchronized (WebServer.state()) {
			// List.copyOf turns the tag's book ids into a List, so it can be compared with the
			// expected one-element list.
			assertEquals(List.of(bookId(GRUFFALO)), List.copyOf(WebServer.state().tagNamed(userId(), "枕边书").bookIds));
		}
	}

	@Test
	public void aScannedIsbnOnlyDangdangHoldsEndsInMyBookcase() throws Exception {
		scanIntoNewBookcase("扫新书的人", HOBBIT);

		assertEquals(List.of("The Hobbit"), myTitles());
		synchronized (WebServer.state()) {
			assertEquals("J.R.R. Tolkien", WebServer.state().bookByIsbn(HOBBIT).author);
		}
	}

	/** Opens the add-by-hand screen from the bookcase's scanning screen. */
	private static Activity openAddByHand(Activity store) throws Exception {
		store.findViewById(R.id.flBookCaseAdd).performClick();
		Activity scan = next(store);
		scan.findViewById(R.id.flAddBook).performClick();
		return next(scan);
	}

	@Test
	public void aBookAddedByHandShowsWithItsTitleAndAuthor() throws Exception {
		Activity store = openBookcase("手写的人");
		Activity byHand = openAddByHand(store);
		((EditText) byHand.findViewById(R.id.etBookName)).setText("外婆家的故事");
		((EditText) byHand.findViewById(R.id.etAuthor)).setText("王小花");
		// The cover comes from a gallery pick followed by a crop. The test answers the gallery
		// intent with a file Uri, then answers the crop intent that the app starts next.
		byHand.findViewById(R.id.ivCover).performClick();
		clickPopupItem("从相册选择");
		shadowOf(byHand).receiveResult(shadowOf(byHand).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(picture("gallery.png")))));
		Intent crop = shadowOf(byHand).getNextStartedActivity();
		Uri output = crop.getParcelableExtra("output");
		// The crop result is expected at the Uri in the crop intent's output extra, so the test
		// moves its file to that path before reporting RESULT_OK.
		new File(picture("cropped.png")).renameTo(new File(output.getPath()));
		shadowOf(byHand).receiveResult(crop, Activity.RESULT_OK, null);
		byHand.findViewById(R.id.title_right_tv).performClick();
		settle();

		// The bookcase search finds the hand-added book by part of its title.
		store.findViewById(R.id.title_search_iv).performClick();
		Activity search = next(store);
		((EditText) search.findViewById(R.id.et)).setText("外婆");
		settle();
		List<String> shown = texts(search);
		assertTrue(shown.toString(), shown.contains("外婆家的故事") && shown.contains("王小花"));
	}

	@Test
	public void theAddByHandHelpOpensTheOperatorsNote() throws Exception {
		Activity byHand = openAddByHand(openBookcase("求助的人"));
		byHand.findViewById(R.id.tvHelp).performClick();
		Activity help = next(byHand);

		// The (?s) flag lets .* cross line breaks, and the words must appear in this order on the
		// served page.
		assertTrue(page((WebView) help.findViewById(R.id.webView)).matches("(?s).*怎样手动添加图书.*封面.*图书名称.*条形码.*"));
	}

	@Test
	public void anIsbnOfTheWrongLengthIsRefused() throws Exception {
		Activity byHand = openAddByHand(openBookcase("扫错的人"));
		byHand.findViewById(R.id.llIsbn).performClick();
		next(byHand);
		// The scanned code has eight digits, so the app is expected to refuse it with a toast that
		// only 10- or 13-digit codes are supported.
		CameraManager.get().showPicture(barcode("96385074", BarcodeFormat.EAN_8));
		waitFor(() -> "仅支持10位或13位条形码扫描".equals(toast()));
	}

	@Test
	public void aBooksDataIsPerfected() throws Exception {
		signIn("校对的人");
		synchronized (WebServer.state()) {
			// The server's book gets its translator first, matching the translator field added to
			// the JSON below.
			WebServer.state().bookByIsbn(GRUFFALO).details.put("translator", "任溶溶");
		}
		Activity perfect = Robolectric.buildActivity(PerfectBookActivity.class,
				new Intent().putExtra("bookInfo", bookInfo(GRUFFALO).replace("}", ",\"translator\":\"任溶溶\"}"))).setup().get();
		((EditText) perfect.findViewById(R.id.etAuthor)).setText("Julia Donaldson, Axel Scheffler");
		perfect.findViewById(R.id.title_right_tv).performClick();
		settle();

		// The thank-you toast is checked, and so is the server's book: its author and translator
		// are expected to hold the submitted values.
		assertEquals("谢谢你的反馈，你的信息经审核无误后，将会被采用！", toast());
		synchronized (WebServer.state()) {
			assertEquals("Julia Donaldson, Axel Scheffler", WebServer.state().bookByIsbn(GRUFFALO).author);
			assertEquals("任溶溶", WebServer.state().bookByIsbn(GRUFFALO).details.get("translator"));
		}
	}

	@Test
	public void anErrorIsReported() throws Exception {
		signIn("报错的人");
		Activity report = Robolectric.buildActivity(AnErrorActivity.class, new Intent()
				.putExtra("id", bookId(GRUFFALO)).putExtra("bookInfo", bookInfo(GRUFFALO))).setup().get();
		GridView kinds = report.findViewById(R.id.gridview);
		// The report ticks the second kind of error in the grid, at index 1, and adds a
		// description.
		kinds.getChildAt(1).findViewById(R.id.cbx).performClick();
		((EditText) report.findViewById(R.id.et)).setText("封面是另一版的");
		report.findViewById(R.id.title_right_tv).performClick();
		settle();

		assertEquals("谢谢你的反馈，我们会尽快处理", toast());
	}

	/** The book as the book page hands it on to its error and perfect screens. */
	private static String bookInfo(String isbn) {
		synchronized (WebServer.state()) {
			State.Book book = WebServer.state().bookByIsbn(isbn);
			// The keys pk, name, author, press and isbn13 carry the book's id, title, author,
			// publisher and ISBN.
			return "{\"pk\":" + book.id + ",\"name\":\"" + book.title + "\",\"author\":\"" + book.author
					+ "\",\"press\":\"" + book.publisher + "\",\"isbn13\":\"" + book.isbn + "\"}";
		}
	}

	/** A picture file of the code as the bar code of a book's back cover, for the camera. */
	private static String barcode(String code, BarcodeFormat format) throws Exception {
		// The code is encoded into a 600 by 240 matrix, and each set module becomes a black pixel
		// while every other pixel is white.
		BitMatrix matrix = new MultiFormatWriter().encode(code, format, 600, 240);
		Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}
		// The file is named after the code, so each code gets its own picture.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), code + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** A picture file as the gallery or the crop screen leaves it. */
	private static String picture(String name) throws Exception {
		// Each call writes the file again, so a file that an earlier call's caller renamed away,
		// as cropped.png is, exists once more.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		return file.getPath();
	}
}
