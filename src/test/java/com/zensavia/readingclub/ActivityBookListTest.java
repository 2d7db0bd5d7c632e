package com.zensavia.readingclub;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.activity.booklist.ActivityBooklistActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The 2017 children's-book lists (2017童书榜): each user's ten best books of the year, ranked by the children's ages. */
public class ActivityBookListTest extends BookTestBase {

	@Test
	public void aChildrensListMadeFromReadBooksShowsThemWithTheirReasonsAndCountsInTheRanking() throws Exception {
		Activity main = signIn("童书榜作者");
		// The three books are recorded for the user first, so the read-books picker opened below
		// has rows to offer.
		ReadingTestBase.record(userId(), 0, BookListTest.POP, BookListTest.CAT, BookListTest.EGGS);
		main.findViewById(R.id.tvRanking).performClick();
		ActivityBooklistActivity ranking = next(main);
		ranking.findViewById(R.id.ivAttetion).performClick();
		Activity create = next(ranking);
		create.findViewById(R.id.ivBook1).performClick();
		Activity add = next(create);
		add.findViewById(R.id.llItem3).performClick();
		Activity read = next(add);
		ListView readBooks = read.findViewById(R.id.lv_listview);
		waitFor(() -> readBooks.getAdapter().getCount() > 1);
		// The row is built straight from the adapter rather than taken from the laid-out list, so
		// its views exist even before the list is laid out.
		android.view.View row = readBooks.getAdapter().getView(0, null, readBooks);
		row.findViewById(R.id.v1).performClick();
		row.findViewById(R.id.v2).performClick();
		row.findViewById(R.id.v3).performClick();
		read.findViewById(R.id.title_right_tv).performClick();
		// Confirming the picker is expected to close both the read-books screen and the screen
		// that opened it, which returns the flow to the create screen.
		assertTrue(read.isFinishing() && add.isFinishing());
		((EditText) create.findViewById(R.id.etReason2)).setText("百读不厌");
		create.findViewById(R.id.title_right_tv).performClick();
		waitFor(create::isFinishing);
		Activity view = next(create);

		ListView books = view.findViewById(R.id.lv_listview);
		// The list is expected to show the three recorded books in the reverse of their recording
		// order.
		assertEquals(List.of("Green Eggs and Ham", "The Cat in the Hat", "Hop on Pop"), BookListTest.columnTexts(books, R.id.tvBookName));
		// The reason typed into the second slot (etReason2) shows in the second row, at index 1.
		assertEquals("百读不厌", BookListTest.columnTexts(books, R.id.tvReason).get(1));
		// The age is whole years since the birthday of signIn's child, 2015-06-01, followed by 岁.
		// For example, on 2025-03-01 it is 9岁.
		String age = java.time.Period.between(java.time.LocalDate.of(2015, 6, 1), java.time.LocalDate.now()).getYears() + "岁";
		assertTrue(rowTexts(books).containsAll(List.of("童书榜作者", age)));
		ListView ages = ranking.findViewById(R.id.lv_listview);
		waitFor(() -> rowTexts(ages).contains("The Cat in the Hat"));
		TextView joined = ranking.findViewById(R.id.tvAttetionCount);
		// The joined count is computed over every ACTIVITY list in the server state, whoever made
		// it, and the lock keeps the state from changing while it is counted.
		synchronized (WebServer.state()) {
			assertTrue(joined.getText().toString().startsWith(WebServer.state().bookLists.values().stream()
					.filter(list -> list.type == State.BookList.ACTIVITY).count() + "人"));
		}
	}

	@Test
	public void anAgeOfTheRankingOpensItsBooksMostListedFirst() throws Exception {
		Activity main = signIn("看年龄榜的人");
		BookListTest.seedList(State.BookList.ACTIVITY, userId(), "", BookListTest.POP, BookListTest.CAT, BookListTest.EGGS);
		synchronized (WebServer.state()) {
			State.User other = WebServer.state().addUser("同龄孩子的家长");
			// The other child is born in the same year as the signed-in user's child, and the test
			// expects both lists under the age it opens.
			WebServer.state().addChild(other.id, "同龄的孩子").birthday = "2015-01-01";
			BookListTest.seedList(State.BookList.ACTIVITY, other.id, "", BookListTest.CAT);
		}
		main.findViewById(R.id.tvRanking).performClick();
		ActivityBooklistActivity ranking = next(main);
		ListView ages = ranking.findViewById(R.id.lv_listview);
		waitFor(() -> ages.getAdapter().getCount() > 1);
		ages.getAdapter().getView(1, null, ages).findViewById(R.id.llTitle).performClick();
		Activity age = next(ranking);
		ListView books = age.findViewById(R.id.lv_listview);
		waitFor(() -> BookListTest.columnTexts(books, R.id.tvBookName).size() == 3);
		// The Cat in the Hat is in both seeded lists while the other books are in one, so it is
		// expected in the first row.
		assertEquals("The Cat in the Hat", BookListTest.columnTexts(books, R.id.tvBookName).get(0));
		synchronized (WebServer.state()) {
			// The expected count is taken from the server state: every ACTIVITY list that holds
			// the book, not only the two seeded here.
			long lists = WebServer.state().bookLists.values().stream().filter(list -> list.type == State.BookList.ACTIVITY
					&& list.books.stream().anyMatch(entry -> entry.bookId == bookId(BookListTest.CAT))).count();
			assertEquals(lists + "", BookListTest.columnTexts(books, R.id.tvCount).get(0));
		}
	}

	@Test
	public void theMakersListOpensFromTheRankingAndAnEditMustKeepTheBooksInOrder() throws Exception {
		Activity main = signIn("改童书榜的人");
		BookListTest.seedList(State.BookList.ACTIVITY, userId(), "", BookListTest.POP, BookListTest.CAT, BookListTest.EGGS);
		main.findViewById(R.id.tvRanking).performClick();
		ActivityBooklistActivity ranking = next(main);
		// Waiting for the count makes sure the ranking's reply has arrived. With a list already
		// made, the same button then opens the maker's list rather than the create screen that the
		// first test reaches.
		waitFor(() -> ((TextView) ranking.findViewById(R.id.tvAttetionCount)).getText().length() > 0);
		ranking.findViewById(R.id.ivAttetion).performClick();
		Activity view = next(ranking);
		ListView books = view.findViewById(R.id.lv_listview);
		waitFor(() -> BookListTest.columnTexts(books, R.id.tvBookName).size() == 3);
		view.findViewById(R.id.btnEdit).performClick();
		Activity edit = next(view);
		// The third delete button turns visible once the edit screen has filled its third slot.
		waitFor(() -> edit.findViewById(R.id.ivDelete3).getVisibility() == android.view.View.VISIBLE);
		// Deleting the middle book leaves a gap between slots 1 and 3. Saving is then refused with
		// the toast 请按顺序添加图书, and the edit screen stays open.
		edit.findViewById(R.id.ivDelete2).performClick();
		edit.findViewById(R.id.title_right_tv).performClick();
		waitFor(() -> "请按顺序添加图书".equals(toast()));
		assertFalse(edit.isFinishing());
		// Moving the third book up fills the gap, so the list saves as Hop on Pop then Green Eggs
		// and Ham, as asserted below.
		edit.findViewById(R.id.ivUp3).performClick();
		((EditText) edit.findViewById(R.id.etReason1)).setText("每晚都读");
		edit.findViewById(R.id.title_right_tv).performClick();
		waitFor(edit::isFinishing);
		waitFor(() -> BookListTest.columnTexts(books, R.id.tvBookName).size() == 2);
		assertEquals(List.of("Hop on Pop", "Green Eggs and Ham"), BookListTest.columnTexts(books, R.id.tvBookName));
		assertEquals("每晚都读", BookListTest.columnTexts(books, R.id.tvReason).get(0));
	}
}
