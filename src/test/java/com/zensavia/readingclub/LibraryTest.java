/*
 * Tests the friend-group library: sharing books from the bookcase or by scanning, searching by
 * text or by a scanned code, listing groups with books to borrow, and asking for a book through
 * chat. Data the user does not create through the screens is written straight into the server's
 * State while holding a lock on WebServer.state(). The tests then drive the screens and poll the
 * rendered rows with waitFor. library() is the usual way in, going from the My tab to the user's
 * groups, then the chosen group's page, then its library.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavia.readingclub.activity.bookcase.DeleteMyShareBooksActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendGroupsActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendsInfoActivity;
import com.zensavia.readingclub.activity.bookfriend.LibraryActivity;
import com.zensavia.readingclub.activity.bookfriend.SearchLibraryBooksActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import com.google.zxing.BarcodeFormat;
import com.wsh.base.lib.zxing.camera.CameraManager;
import com.zensavia.readingclub.activity.base.ScanTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryTest extends FriendTestBase {

	/** The library of the user's group of that name, from the My tab. */
	private static LibraryActivity library(Activity main, String group) throws Exception {
		// tvItem1 opens the user's own groups, and tapRow picks the group whose row shows that
		// name.
		BookFriendGroupsActivity mine = groups(main, R.id.tvItem1);
		tapRow(mine, group);
		BookFriendsInfoActivity page = next(mine);
		page.findViewById(R.id.vLib).performClick();
		return next(page);
	}

	@Test
	public void aBookSharedFromTheBookcaseShowsInTheLibraryAndInItsSearch() throws Exception {
		Activity main = signIn("藏书人");
		group(me(), "邻里图书馆");
		own(me(), "9780333710937");
		LibraryActivity library = library(main, "邻里图书馆");
		library.findViewById(R.id.title_right).performClick();
		choose("共享图书");
		choose("从我家书房选取");
		DeleteMyShareBooksActivity pick = next(library);
		ListView books = list(pick);
		// Row 0 is built through the adapter rather than taken from the laid-out children, so its
		// select view can be clicked whether or not it is on screen.
		books.getAdapter().getView(0, null, books).findViewById(R.id.v1).performClick();
		pick.findViewById(R.id.title_right_tv).performClick();
		// The pick screen finishes once the share has been sent. After that, the library rows show
		// both the book's title and the sharer's name.
		waitFor(pick::isFinishing);
		waitFor(() -> rowTexts(list(library)).containsAll(List.of("The Gruffalo", "藏书人")));

		library.findViewById(R.id.title_search).performClick();
		SearchLibraryBooksActivity search = next(library);
		((EditText) search.findViewById(R.id.et)).setText("gruffalo");
		// Typing alone starts the search, with no button tap. A non-matching query must then drop
		// the book from the results.
		waitFor(() -> rowTexts(list(search)).containsAll(List.of("The Gruffalo", "藏书人")));
		((EditText) search.findViewById(R.id.et)).setText("hobbit");
		waitFor(() -> !rowTexts(list(search)).contains("The Gruffalo"));
	}

	@Test
	public void aScannedBookIsSharedToTheLibraryAndAScannedCodeSearchesIt() throws Exception {
		Activity main = signIn("扫码藏书人");
		group(me(), "扫码图书馆");
		LibraryActivity library = library(main, "扫码图书馆");
		library.findViewById(R.id.title_right).performClick();
		choose("共享图书");
		choose("扫描手边的书");
		Activity scan = next(library);
		// Feeds the scanner a picture that encodes the ISBN as an EAN-13 barcode. The scan screen
		// adds the book and then shows 添加成功.
		CameraManager.get().showPicture(ScanTest.codePicture("9780333710937", BarcodeFormat.EAN_13));
		waitFor(() -> texts(scan).contains("添加成功"));
		waitFor(() -> rowTexts(list(library)).containsAll(List.of("The Gruffalo", "扫码藏书人")));

		library.findViewById(R.id.title_scan).performClick();
		Activity searchScan = next(library);
		// The code-search scanner finishes after reading the code. The search screen is then taken
		// from the library's started screens, not from the scanner's.
		CameraManager.get().showPicture(ScanTest.codePicture("9780333710937", BarcodeFormat.EAN_13));
		waitFor(searchScan::isFinishing);
		SearchLibraryBooksActivity search = next(library);
		waitFor(() -> rowTexts(list(search)).contains("The Gruffalo"));
	}

	/** The user shares the book of that ISBN, from their bookcase, to the group's library. */
	private static void share(State.FriendGroup group, int userId, String isbn) {
		// own adds the book to the user's bookcase and returns it. Its id goes into the share
		// record.
		State.Book book = own(userId, isbn);
		synchronized (WebServer.state()) {
			// putIfAbsent keeps the join time of a user who is already a member, such as the
			// creator, and adds anyone else with the current time.
			group.members.putIfAbsent(userId, LocalDateTime.now());
			// The membership and the share are added inside one block, so any other code that
			// synchronizes on the same state sees both or neither.
			WebServer.state().groupShares.add(new State.GroupShare(group.id, userId, book.id, System.currentTimeMillis()));
		}
	}

	@Test
	public void theExchangeHomeListsMyGroupsWithTheBooksToBorrowAndOpensTheirLibrary() throws Exception {
		Activity main = signIn("组里借书人");
		State.FriendGroup group = group(user("书友辛", 0).id, "楼上图书馆");
		share(group, me(), "9780060263850");
		share(group, group.creatorId, "9780333710937");
		Activity exchange = Steps.openFromMyTab(main, R.id.vExchange);
		exchange.findViewById(R.id.tvItem5).performClick();
		Activity groups = next(exchange);
		// Two books are shared, one by the user and one by the creator, yet the row must read 1本书.
		// The full text list is the failure message.
		assertTrue(texts(groups).toString(), texts(groups).contains("楼上图书馆（1本书）"));
		ListView rows = list(groups);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.view_item).performClick();
		LibraryActivity library = next(groups);
		assertTrue(rowTexts(list(library)).contains("The Gruffalo"));
	}

	@Test
	public void aMembersBookIsAskedForInAChatAndRegisteredAsBorrowed() throws Exception {
		Activity main = signIn("借书人");
		State.User lender = user("书友庚", 0);
		State.FriendGroup group = group(lender.id, "楼下图书馆");
		share(group, me(), "9780060263850");
		share(group, lender.id, "9780333710937");
		LibraryActivity library = library(main, "楼下图书馆");
		ListView books = list(library);
		// Row 0 is the lender's book. tvB1 opens a choice popup, and its 去借 item leads to the
		// lender's shared-books screen.
		books.getAdapter().getView(0, null, books).findViewById(R.id.tvB1).performClick();
		choose("去借");
		Activity shared = next(library);
		assertTrue(texts(shared).toString(), texts(shared).containsAll(List.of("书友庚分享的书", "可借(1)", "确认(1)")));
		shared.findViewById(R.id.title_right_tv).performClick();
		waitFor(shared::isFinishing);
		// The chat message names the book asked for and offers the user's own shared book in
		// exchange, so both shares seeded above feed it.
		assertTrue(texts(next(shared)).contains("我：亲，想跟你借书：《The Gruffalo》不知道方便么？\n我手里现在有这些：《Charlotte's Web》，有兴趣可以和我换一换"));

		// Reuses the ListView captured earlier, since the library screen is still the one open.
		books.getAdapter().getView(0, null, books).findViewById(R.id.tvB1).performClick();
		choose("借了，登记一下");
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		// The registration waits a moment after the confirmation.
		waitFor(() -> {
			// idleFor moves the paused main looper's clock on by 100 ms on each poll, so the
			// delayed registration runs. Plain waiting would never advance that clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return rowTexts(list(library)).contains("已借出");
		});
		synchronized (WebServer.state()) {
			// The server must hold a message of type 5 addressed to the lender. The read takes the
			// same lock as the writes.
			assertTrue(WebServer.state().messages.values().stream().anyMatch(m -> m.toUserId == lender.id && m.type == 5));
		}
	}
}
