/*
 * Drives the lending and borrowing screens under Robolectric by writing the server state directly,
 * then tapping through the app and checking row texts or the state. The helpers build on each
 * other. openFromExchange reaches a loan list from the My tab. picker goes from that list's title
 * button through a friend row to the book picker. registerFirstBook ticks a cover, confirms and
 * walks back to the list with Steps.returnTo. State the app also reads is touched only inside
 * blocks synchronized on WebServer.state(), so setup and checks happen as single steps under that
 * lock.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.activity.bookfriend.LibraryActivity;
import com.zensavia.readingclub.activity.exchangebook.ChooseBorrowOutBooksActivity;
import com.zensavia.readingclub.adapter.BorrowBooksOutAdapter;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.utils.JsonUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lending books to a book friend and borrowing theirs, from the My tab's 换书借书. */
public class BorrowTest extends BookTestBase {
	/**
	 * The tests look these up with bookId and expect their titles to show as "Holes", "Charlotte's
	 * Web" and 三体 in the app's rows.
	 */
	private static final String HOLES = "9780374332655", CHARLOTTE = "9780060263850", THREE_BODY = "9787536692930";

	/** A new user who follows the signed-in user back (a book friend), with the books of those ISBNs. */
	static State.User bookFriend(String name, String... isbns) {
		// Holding the state's lock for the whole setup adds the user, both follow links and the
		// books as one step.
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			State.User friend = state.addUser(name);
			// Follows are added in both directions, which is what makes the new user a book
			// friend. computeIfAbsent creates each follower's set on first use, and a
			// LinkedHashSet ignores a repeated add.
			state.follows.computeIfAbsent(userId(), k -> new LinkedHashSet<>()).add(friend.id);
			state.follows.computeIfAbsent(friend.id, k -> new LinkedHashSet<>()).add(userId());
			for (String isbn : isbns) {
				// bookId turns each ISBN into the catalogue's book id, so every ISBN passed must
				// be in the catalogue.
				state.userBooks.add(new State.UserBook(friend.id, bookId(isbn), System.currentTimeMillis()));
			}
			return friend;
		}
	}

	/** Clicks the view of that id in the list's row at position, as a tap on it does. */
	static void clickInRow(ListView list, int position, int id) throws InterruptedException {
		// The row is built fresh from the adapter rather than taken from the list's on-screen
		// children, so this works before the list is laid out. position uses the list adapter's
		// numbering, which includes header rows when the list has any.
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(id).performClick();
		settle();
	}

	/** The 换书 screen of the My tab, and the screen its header's entry opens (tvItem1 我借出的书, tvItem2 我借入的书…). */
	static Activity[] openFromExchange(Activity main, int entry) throws Exception {
		// The exchange screen is returned with the opened one because tests later read its
		// counters and open its other entries.
		Activity exchange = Steps.openFromMyTab(main, R.id.vExchange);
		exchange.findViewById(entry).performClick();
		return new Activity[] { exchange, next(exchange) };
	}

	/** From a loan list, its + and the first book friend: the friends screen and the book picker it opens. */
	static Activity[] picker(Activity loans) throws Exception {
		loans.findViewById(R.id.title_right).performClick();
		Activity friends = next(loans);
		// Row 1, not row 0, is the row this helper treats as the first book friend.
		clickInRow(friends.findViewById(R.id.lv_listview), 1, R.id.view_item);
		return new Activity[] { friends, next(friends) };
	}

	/** Registers the loan of the first book a new loan's picker offers, back on the loan list. */
	static void registerFirstBook(Activity loans) throws Exception {
		Activity[] picker = picker(loans);
		// Ticks the first cover (v1) of the picker's first row, confirms with the title button,
		// then backs out one screen at a time: picker to friends, then friends to the loan list.
		clickInRow(picker[1].findViewById(R.id.lv_listview), 0, R.id.v1);
		picker[1].findViewById(R.id.title_right_tv).performClick();
		settle();
		Steps.returnTo(picker[0], picker[1]);
		Steps.returnTo(loans, picker[0]);
	}

	@Test
	public void aBookLentToAFriendShowsUnderLentBooksAndReturnedInTheHistory() throws Exception {
		Activity main = signIn("借出者");
		synchronized (WebServer.state()) {
			WebServer.state().userBooks.add(new State.UserBook(userId(), bookId(HOLES), System.currentTimeMillis()));
		}
		bookFriend("借书的朋友");
		Activity[] screens = openFromExchange(main, R.id.tvItem1);
		Activity lent = screens[1];
		// The seeded friend has no books, so the book picked here is the user's own Holes, lent to
		// that friend.
		registerFirstBook(lent);

		ListView lentList = lent.findViewById(R.id.lv_listview);
		String row = String.join("|", rowTexts(lentList));
		assertTrue(row, row.contains("Holes") && row.contains("借给了 借书的朋友"));
		// Ticking a row's ok box and then pressing the title action returns the ticked loan after
		// the confirmation dialog's positive button is pressed.
		clickInRow(lentList, 0, R.id.ok);
		lent.findViewById(R.id.title_right_tv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		settle();
		assertFalse(String.join("|", rowTexts(lentList)).contains("Holes"));

		// The history count on the exchange screen, opened first, must reach 1 once the loan is
		// returned.
		assertEquals("1", ((TextView) screens[0].findViewById(R.id.borrow_history_num)).getText().toString());
		screens[0].findViewById(R.id.tvItem3).performClick();
		Activity history = next(screens[0]);
		row = String.join("|", rowTexts(history.findViewById(R.id.lv_listview)));
		assertTrue(row, row.contains("Holes") && row.contains("借给了 借书的朋友"));
	}

	@Test
	public void aBookBorrowedFromAFriendShowsUnderBorrowedBooks() throws Exception {
		Activity main = signIn("借书人");
		State.User friend = bookFriend("有书的朋友", HOLES);
		Activity[] screens = openFromExchange(main, R.id.tvItem2);
		// Here the friend owns Holes, so registering from the borrowed list records the friend
		// lending it to the signed-in user.
		registerFirstBook(screens[1]);

		String row = String.join("|", rowTexts(screens[1].findViewById(R.id.lv_listview)));
		assertTrue(row, row.contains("Holes") && row.contains("有书的朋友 借给了我"));
		assertEquals("1", ((TextView) screens[0].findViewById(R.id.borrow_book_num)).getText().toString());
		synchronized (WebServer.state()) {
			// openBorrow is looked up by owner and book. Its borrowerId must be the signed-in
			// user, which proves the loan runs in the borrowing direction.
			assertEquals(userId(), WebServer.state().openBorrow(friend.id, bookId(HOLES)).borrowerId);
		}
	}

	@Test
	public void aBookPickedFromTheFriendsBookcaseIsBorrowed() throws Exception {
		Activity main = signIn("翻书架的人");
		bookFriend("书架满满的朋友", HOLES, CHARLOTTE);
		Activity borrowed = openFromExchange(main, R.id.tvItem2)[1];
		Activity[] picker = picker(borrowed);
		picker[1].findViewById(R.id.tvFromCase).performClick();
		Activity bookcase = next(picker[1]);
		ListView grid = bookcase.findViewById(R.id.lv_listview);
		View row = grid.getAdapter().getView(0, null, grid);
		// The friend's two books share grid row 0 in an order the test doesn't fix, so it picks
		// whichever cover is Charlotte's Web. If name1 reads "Holes", Charlotte's Web is in v2;
		// otherwise it is in v1.
		int cover = ((TextView) row.findViewById(R.id.name1)).getText().toString().equals("Holes") ? R.id.v2 : R.id.v1;
		clickInRow(grid, 0, cover);
		bookcase.findViewById(R.id.title_right_tv).performClick();
		settle();
		// The picker's confirm button carries the count of books chosen in the bookcase, so one
		// pick reads 确认(1).
		assertEquals("确认(1)", ((TextView) picker[1].findViewById(R.id.title_right_tv)).getText().toString());
		picker[1].findViewById(R.id.title_right_tv).performClick();
		settle();
		Steps.returnTo(picker[0], picker[1]);
		Steps.returnTo(borrowed, picker[0]);

		String rows = String.join("|", rowTexts(borrowed.findViewById(R.id.lv_listview)));
		assertTrue(rows, rows.contains("Charlotte's Web") && !rows.contains("Holes"));
	}

	@Test
	public void onlyBooksAtHomeAndNotKeptPrivateCanBeLent() throws Exception {
		Activity main = signIn("爱书人");
		State.User friend = bookFriend("常借书的朋友");
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			for (String isbn : new String[] { HOLES, CHARLOTTE, THREE_BODY }) {
				state.userBooks.add(new State.UserBook(userId(), bookId(isbn), System.currentTimeMillis()));
			}
			// Charlotte's Web is marked not to be lent, and 三体 gets an open loan to the friend. Of
			// the three books only Holes should then be offered.
			state.userBook(userId(), bookId(CHARLOTTE)).notBorrow = true;
			State.Borrow borrow = new State.Borrow(state.newId(), userId(), friend.id, bookId(THREE_BODY), userId(),
					LocalDate.now(), LocalDate.now().plusWeeks(2));
			state.borrows.put(borrow.id, borrow);
		}
		Activity lent = openFromExchange(main, R.id.tvItem1)[1];
		assertTrue(String.join("|", rowTexts(lent.findViewById(R.id.lv_listview))).contains("三体"));
		Activity choose = picker(lent)[1];
		// Only Holes may be offered, which shows the picker leaves out both the book marked
		// notBorrow and the one already on loan.
		assertEquals(List.of("Holes"), bookNames(choose.findViewById(R.id.lv_listview)));

		// as the scan and search screens hand a book over
		ChooseBorrowOutBooksActivity.addData(new HashMap<>(Map.of("bookId", bookId(THREE_BODY))));
		choose.findViewById(R.id.title_right_tv).performClick();
		settle();
		// The app shows this failure toast when the server refuses to register 三体. The count below
		// then stays at the single seeded loan.
		assertEquals("登记失败！", toast());
		synchronized (WebServer.state()) {
			assertEquals(1, WebServer.state().borrows.values().stream().filter(b -> b.ownerId == userId()).count());
		}
	}

	@Test
	public void aLoanTickedBelowADeletedOneIsTheOneReturned() throws Exception {
		Activity main = signIn("删记录的人");
		State.User friend = bookFriend("借了两本的朋友");
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			for (String isbn : new String[] { HOLES, CHARLOTTE }) {
				State.Borrow borrow = new State.Borrow(state.newId(), userId(), friend.id, bookId(isbn), userId(),
						LocalDate.now(), LocalDate.now().plusWeeks(2));
				state.borrows.put(borrow.id, borrow);
			}
		}
		Activity lent = openFromExchange(main, R.id.tvItem1)[1];
		ListView list = lent.findViewById(R.id.lv_listview);
		// The ticked loan's record id is read before the delete, because deleting row 0 moves it
		// up a row. With loans A at 0 and B at 1: tick B, delete A, and B sits at 0. The return
		// must still land on B's record, not on whatever is at position 1.
		int ticked = JsonUtil.getItemInt((Map<String, Object>) list.getItemAtPosition(1), "borrowRecordId");
		clickInRow(list, 1, R.id.ok);
		clickInRow(list, 0, R.id.delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		settle();
		lent.findViewById(R.id.title_right_tv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		settle();
		synchronized (WebServer.state()) {
			// Only the ticked record is checked. Its returnDate must be today, so the return
			// followed the record and not its old position.
			assertEquals(LocalDate.now(), WebServer.state().borrows.get(ticked).returnDate);
		}
	}

	@Test
	public void theGroupsToBorrowFromCountTheOtherMembersBooksAtHome() throws Exception {
		Activity main = signIn("书友会成员");
		State.User member = bookFriend("会里的朋友", HOLES, CHARLOTTE);
		int group;
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			group = state.newId();
			int otherGroup = state.newId();
			// The user shares 三体 in the group, and the friend shares Holes and Charlotte's Web.
			// otherGroup holds only the friend's Holes.
			state.groupShares.add(new State.GroupShare(group, userId(), bookId(THREE_BODY), 1L));
			state.groupShares.add(new State.GroupShare(group, member.id, bookId(HOLES), 1L));
			state.groupShares.add(new State.GroupShare(group, member.id, bookId(CHARLOTTE), 1L));
			state.groupShares.add(new State.GroupShare(otherGroup, member.id, bookId(HOLES), 1L));
			// Charlotte's Web is on loan from the friend to the user, so it is not at home.
			State.Borrow borrow = new State.Borrow(state.newId(), member.id, userId(), bookId(CHARLOTTE), userId(),
					LocalDate.now(), LocalDate.now().plusWeeks(2));
			state.borrows.put(borrow.id, borrow);
		}
		Activity[] screens = openFromExchange(main, R.id.tvItem5);
		Activity groups = screens[1];
		ListView list = groups.findViewById(R.id.lv_listview);
		// One row is expected with a count of 1. otherGroup doesn't appear, the user's own 三体
		// isn't counted, Charlotte's Web is out on loan, and that leaves the friend's Holes.
		assertEquals(List.of("（1本书）"), rowTexts(list));
		clickInRow(list, 0, R.id.view_item);
		// The started intent is read without being launched, so the test checks its target class
		// and pkId extra without opening the library screen.
		Intent library = shadowOf(groups).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
		assertEquals(group, library.getIntExtra("pkId", 0));
	}

	/** The titles of the books a picker's three-a-row grid shows, in order. */
	static List<String> bookNames(ListView grid) {
		// The grid's adapter is a HeaderViewListAdapter because the list has header or footer
		// views, so it is unwrapped to reach the BorrowBooksOutAdapter and its data.
		BorrowBooksOutAdapter books = (BorrowBooksOutAdapter) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < books.getCount(); i++) {
			View row = books.getView(i, null, grid);
			for (int id : new int[] { R.id.v1, R.id.v2, R.id.v3 }) {
				View cover = row.findViewById(id);
				// A cover counts only when it is visible and tagged; its tag is the index into
				// getData(). For example, four books fill two rows of three, and the second row's
				// covers that are hidden or untagged add nothing, leaving four names.
				if (cover.getVisibility() == View.VISIBLE && cover.getTag() != null) {
					names.add((String) books.getData().get((Integer) cover.getTag()).get("name"));
				}
			}
		}
		return names;
	}
}
