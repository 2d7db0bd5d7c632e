package com.zensavia.readingclub;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.activity.exchangebook.BorrowOutBooksActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Lending books to a book friend and borrowing theirs, from the My tab's 换书借书. */
public class BorrowTest extends BookTestBase {
	private static final String HOLES = "9780374332655";

	/** A new user who follows the signed-in user back (a book friend), with the books of those ISBNs. */
	static State.User bookFriend(String name, String... isbns) {
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			State.User friend = state.addUser(name);
			state.follows.computeIfAbsent(userId(), k -> new LinkedHashSet<>()).add(friend.id);
			state.follows.computeIfAbsent(friend.id, k -> new LinkedHashSet<>()).add(userId());
			for (String isbn : isbns) {
				state.userBooks.add(new State.UserBook(friend.id, bookId(isbn), System.currentTimeMillis()));
			}
			return friend;
		}
	}

	/** Clicks the view of that id in the list's row at position, as a tap on it does. */
	static void clickInRow(ListView list, int position, int id) throws InterruptedException {
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(id).performClick();
		settle();
	}

	@Test
	public void aBookLentToAFriendShowsUnderLentBooksAndReturnedInTheHistory() throws Exception {
		Activity main = signIn("借出者");
		synchronized (WebServer.state()) {
			WebServer.state().userBooks.add(new State.UserBook(userId(), bookId(HOLES), System.currentTimeMillis()));
		}
		bookFriend("借书的朋友");
		Activity exchange = Steps.openFromMyTab(main, R.id.vExchange);
		exchange.findViewById(R.id.tvItem1).performClick();
		Activity lent = next(exchange);
		lent.findViewById(R.id.title_right).performClick();
		Activity friends = next(lent);
		ListView friendList = friends.findViewById(R.id.lv_listview);
		assertTrue(rowTexts(friendList).contains("借书的朋友"));
		clickInRow(friendList, 1, R.id.view_item);
		Activity choose = next(friends);
		clickInRow(choose.findViewById(R.id.lv_listview), 0, R.id.v1);
		choose.findViewById(R.id.title_right_tv).performClick();
		settle();
		Steps.returnTo(friends, choose);
		Steps.returnTo(lent, friends);

		ListView lentList = lent.findViewById(R.id.lv_listview);
		String row = String.join("|", rowTexts(lentList));
		assertTrue(row, row.contains("Holes") && row.contains("借书的朋友"));
		clickInRow(lentList, 0, R.id.ok);
		lent.findViewById(R.id.title_right_tv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		settle();
		assertFalse(String.join("|", rowTexts(lentList)).contains("Holes"));

		assertEquals("1", ((TextView) exchange.findViewById(R.id.borrow_history_num)).getText().toString());
		exchange.findViewById(R.id.tvItem3).performClick();
		Activity history = next(exchange);
		row = String.join("|", rowTexts(history.findViewById(R.id.lv_listview)));
		assertTrue(row, row.contains("Holes") && row.contains("借给了 借书的朋友"));
	}
}
