/*
 * Reaches each screen that picks books: my book list, an official list's recommendation, a
 * recommendation's book picker, lending, the wish list and a new children's ranking. Each test
 * opens that screen's scan screen and, through scan(), shows the camera an EAN-13 picture of an
 * ISBN. Recognition finishes asynchronously, so the tests waitFor the scan screen's "确认(1)" or
 * "已加入" text. They then wait for the book to appear in the target list or in the server state.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.wsh.base.lib.zxing.camera.CameraManager;
import com.zensavia.readingclub.activity.base.ScanTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A book's bar code scanned from a screen that picks books goes to that screen. */
public class ScanIntoListsTest extends BookTestBase {

	/** Shows the camera the bar code of that ISBN. */
	static void scan(String isbn) throws Exception {
		// ScanTest.codePicture draws the ISBN as an EAN-13 code, the format book bar codes use.
		CameraManager.get().showPicture(ScanTest.codePicture(isbn, BarcodeFormat.EAN_13));
	}

	@Test
	public void aBookScannedIntoMyListJoinsIt() throws Exception {
		Activity main = signIn("扫书进书单的人");
		Activity page = BookListTest.openMyList(main, BookListTest.seedList(userId(), "扫进的书单", BookListTest.CAT));
		ListView books = page.findViewById(R.id.lv_listview);
		// The first row is built straight from the adapter, so its add button can be clicked even
		// when the row is not laid out.
		books.getAdapter().getView(0, null, books).findViewById(R.id.tvAddBL).performClick();
		Activity add = next(page);
		add.findViewById(R.id.llItem2).performClick();
		Activity scan = next(add);
		scan(BookListTest.EGGS);
		// "确认(1)" shows one book was recognised; the title button then sends it to the list.
		waitFor(() -> texts(scan).contains("确认(1)"));
		scan.findViewById(R.id.title_right_tv).performClick();
		waitFor(() -> BookListTest.names(page).contains("Green Eggs and Ham"));
		// Confirming finishes both the scan screen and the add-books screen.
		assertTrue(scan.isFinishing() && add.isFinishing());
	}

	/** Scans the ISBN on the scanning screen that page's add-books screen opens with 扫描. */
	private static Activity scanFrom(Activity add, String isbn) throws Exception {
		add.findViewById(R.id.llItem2).performClick();
		Activity scan = next(add);
		scan(isbn);
		return scan;
	}

	@Test
	public void aBookScannedOnAnOfficialListIsRecommendedToIt() throws Exception {
		signIn("扫书推荐的人");
		Activity page = OfficialBookListTest.openOfficial("睡前故事绘本");
		page.findViewById(R.id.tvRecommend).performClick();
		Activity scan = scanFrom(next(page), BookListTest.CAT);
		waitFor(() -> texts(scan).contains("确认(1)"));
		scan.findViewById(R.id.title_right_tv).performClick();
		ListView books = page.findViewById(R.id.lv_listview);
		waitFor(() -> rowTexts(books).contains("The Cat in the Hat"));
	}

	@Test
	public void aBookScannedForARecommendationOfAListIsPutInIt() throws Exception {
		signIn("扫书写推荐的人");
		Activity page = OfficialBookListTest.openOfficial("睡前故事绘本");
		page.findViewById(R.id.title_reply).performClick();
		Activity recommendations = next(page);
		recommendations.findViewById(R.id.title_right_tv).performClick();
		Activity edit = next(recommendations);
		GridView picked = edit.findViewById(R.id.gridview);
		// The first cell of the picked-books grid opens the add-books screen.
		picked.getAdapter().getView(0, null, picked).findViewById(R.id.ivPic).performClick();
		Activity add = next(edit);
		Activity scanned = scanFrom(add, BookListTest.EGGS);
		// This scan screen finishes by itself after one book, without a confirm step.
		waitFor(scanned::isFinishing);
		// The grid's first item then holds the scanned book's id under "bookId".
		assertEquals(bookId(BookListTest.EGGS), JsonUtil.getItemInt((Map<String, Object>) picked.getAdapter().getItem(0), "bookId"));
	}

	@Test
	public void aBookScannedWhenLendingIsAddedToTheBookcaseAndLent() throws Exception {
		Activity main = signIn("扫书借出的人");
		State.User friend = BorrowTest.bookFriend("扫书借到的朋友");
		Activity choose = BorrowTest.picker(BorrowTest.openFromExchange(main, R.id.tvItem1)[1])[1];
		choose.findViewById(R.id.tvScan).performClick();
		Activity scan = next(choose);
		scan(BookListTest.CAT);
		waitFor(() -> texts(scan).contains("确认(1)"));
		// Here the choose screen's title button confirms the scan, not the scan screen's.
		choose.findViewById(R.id.title_right_tv).performClick();
		settle();
		synchronized (WebServer.state()) {
			// The book must now be in the user's bookcase, and a borrow must record the user as
			// owner and the friend as borrower of it.
			assertNotNull(WebServer.state().userBook(userId(), bookId(BookListTest.CAT)));
			assertTrue(WebServer.state().borrows.values().stream()
					.anyMatch(b -> b.ownerId == userId() && b.borrowerId == friend.id && b.bookId == bookId(BookListTest.CAT)));
		}
	}

	@Test
	public void aBookScannedFromTheWishListJoinsIt() throws Exception {
		Activity wishes = Steps.openFromMyTab(signIn("扫书许愿的人"), R.id.vWantRead);
		wishes.findViewById(R.id.title_right2).performClick();
		clickPopupItem("添加心愿单");
		Activity scan = next(wishes);
		scan(BookListTest.CAT);
		// The wish list's scan adds the book at once and shows "已加入" instead of a confirm count.
		waitFor(() -> texts(scan).contains("已加入"));
		waitFor(() -> rowTexts(wishes.findViewById(R.id.lv_listview)).contains("The Cat in the Hat"));
	}

	@Test
	public void aBookScannedForMyChildrensListIsPutInIt() throws Exception {
		Activity main = signIn("扫书进童书榜的人");
		main.findViewById(R.id.tvRanking).performClick();
		Activity ranking = next(main);
		ranking.findViewById(R.id.ivAttetion).performClick();
		Activity create = next(ranking);
		// The ranking's first book slot opens the add-books screen, whose scan fills that slot.
		create.findViewById(R.id.ivBook1).performClick();
		Activity scan = scanFrom(next(create), BookListTest.CAT);
		waitFor(() -> texts(scan).contains("确认(1)"));
		scan.findViewById(R.id.title_right_tv).performClick();
		assertTrue(scan.isFinishing());
		create.findViewById(R.id.title_right_tv).performClick();
		waitFor(create::isFinishing);
		// Saving the new ranking finishes the create screen and opens its page, whose book-name
		// column is then checked.
		ListView books = next(create).findViewById(R.id.lv_listview);
		waitFor(() -> BookListTest.columnTexts(books, R.id.tvBookName).contains("The Cat in the Hat"));
	}
}
