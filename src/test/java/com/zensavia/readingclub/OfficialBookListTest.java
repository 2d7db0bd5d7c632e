/*
 * Tests the official book lists through their screens. Most tests build the lists screen directly
 * with Robolectric instead of navigating to it, seed recommendations, votes or user lists into
 * State while holding the lock, and assert on the text of the rendered rows. The static helpers
 * official, openOfficial and bookRow find a list by name, open its page, and reach into its first
 * book row.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavia.readingclub.activity.booklist.UserAndRecommendBooklistsActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The official book lists (书单来了): users recommend books to them and vote on those books. */
public class OfficialBookListTest extends BookTestBase {

	@Test
	public void aBookRecommendedToAnOfficialListShowsWithTheRecommendersApprovalUntilItIsTakenBack() throws Exception {
		signIn("推荐书的人");
		Activity page = openOfficial("睡前故事绘本");
		page.findViewById(R.id.tvRecommend).performClick();
		Activity add = next(page);
		add.findViewById(R.id.search_layout).performClick();
		Activity search = next(add);
		((EditText) search.findViewById(R.id.et)).setText("The Cat in the Hat");
		ListView found = search.findViewById(R.id.lv_listview);
		// Waits until the search has returned more than one entry before choosing the first.
		// performItemClick with a null view still fires the list's item listener.
		waitFor(() -> found.getAdapter().getCount() > 1);
		found.performItemClick(null, 0, 0);
		ListView books = page.findViewById(R.id.lv_listview);
		// Once the book is chosen, the recommendation is sent and the page shows one recommender
		// and one book.
		waitFor(() -> rowTexts(books).contains("The Cat in the Hat") && rowTexts(books).contains("1人推荐了1本书"));
		assertEquals("推荐成功", toast());
		// The recommender's own approval counts as the single 赞成.
		assertTrue(rowTexts(books).contains("赞成 1"));

		// Tapping approval again takes it back. With nothing left for it, the book leaves both the
		// page and the server's list.
		bookRow(books, R.id.tvApproval).performClick();
		waitFor(() -> !rowTexts(books).contains("The Cat in the Hat"));
		synchronized (WebServer.state()) {
			assertTrue(official("睡前故事绘本").books.isEmpty());
		}
	}

	@Test
	public void aVoteAgainstABookCountsAndListsTheVoterUntilTakenBack() throws Exception {
		synchronized (WebServer.state()) {
			State.User other = WebServer.state().addUser("先推荐的人");
			// Seeds a recommendation by another user, with that user's vote already recorded, so
			// the signed-in user votes second.
			State.ListBook entry = new State.ListBook(WebServer.state().newId(), other.id, bookId(BookListTest.POP));
			entry.votes.put(other.id, 1);
			official("写给孩子的科普书").books.add(entry);
		}
		signIn("投票的人");
		Activity page = openOfficial("写给孩子的科普书");
		ListView books = page.findViewById(R.id.lv_listview);
		waitFor(() -> rowTexts(books).contains("Hop on Pop"));
		bookRow(books, R.id.tvOpposition).performClick();
		waitFor(() -> rowTexts(books).contains("不赞成 1"));
		assertTrue(rowTexts(books).contains("2人投票"));
		// bookRow builds a fresh row from the adapter, so isSelected reflects the adapter's data
		// after the vote.
		assertTrue(bookRow(books, R.id.tvOpposition).isSelected());

		bookRow(books, R.id.rlVoteUser).performClick();
		Activity voters = next(page);
		List<String> names = rowTexts(voters.findViewById(R.id.lv_listview));
		// The newest voter must come before the earlier one. Checking indexOf >= 0 first matters,
		// because a missing name gives -1, which would pass the ordering check on its own.
		assertTrue(names.toString(), names.indexOf("投票的人") >= 0 && names.indexOf("投票的人") < names.indexOf("先推荐的人"));
		voters.finish();

		bookRow(books, R.id.tvOpposition).performClick();
		waitFor(() -> rowTexts(books).contains("1人投票"));
		// After the vote is taken back, one voter remains, the seeded approval still shows, and
		// 不赞成 shows with no number.
		assertTrue(rowTexts(books).containsAll(List.of("赞成 1", "不赞成")));
	}

	@Test
	public void theListsShownAreThoseOfTheAgeAndKindChosen() throws Exception {
		signIn("找书单的人");
		Activity lists = Robolectric.buildActivity(UserAndRecommendBooklistsActivity.class).setup().get();
		ListView rows = lists.findViewById(R.id.lv_listview);
		waitFor(() -> rowTexts(rows).contains("写给孩子的科普书"));
		assertTrue(rowTexts(rows).containsAll(List.of("睡前故事绘本", "第一套桥梁书")));
		lists.findViewById(R.id.tv2).performClick();
		// After tapping tv2, the science list drops out while the bedtime list stays and the
		// bridge-book list goes.
		waitFor(() -> !rowTexts(rows).contains("写给孩子的科普书"));
		assertTrue(rowTexts(rows).contains("睡前故事绘本"));
		assertFalse(rowTexts(rows).contains("第一套桥梁书"));

		int published;
		synchronized (WebServer.state()) {
			published = BookListTest.seedList(WebServer.state().addUser("做书单的人").id, "三本好书",
					BookListTest.CAT, BookListTest.EGGS, BookListTest.POP);
			BookListTest.seedList(WebServer.state().addUser("刚开始的人").id, "才一本", BookListTest.CAT);
			// Only the three-book list gets its ageIds set, after seeding and within the same
			// lock.
			WebServer.state().bookLists.get(published).ageIds = "1,2";
		}
		lists.findViewById(R.id.tvItem2).performClick();
		waitFor(() -> rowTexts(rows).contains("三本好书"));
		assertFalse("a list of fewer than three books is not published", rowTexts(rows).contains("才一本"));
		assertTrue(rowTexts(rows).contains("做书单的人制作"));
	}

	/** The official list of that name. */
	static State.BookList official(String name) {
		// findFirst().get() throws NoSuchElementException when no official list has that name.
		// Callers call it while holding the state lock.
		return WebServer.state().bookLists.values().stream()
				.filter(list -> list.type == State.BookList.OFFICIAL && list.name.equals(name)).findFirst().get();
	}

	/** Opens 书单来了 (the home feed's entry) and the official list of that name from it. */
	static Activity openOfficial(String name) throws Exception {
		Activity lists = Robolectric.buildActivity(UserAndRecommendBooklistsActivity.class).setup().get();
		ListView rows = lists.findViewById(R.id.lv_listview);
		waitFor(() -> rowTexts(rows).contains(name));
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Object row = rows.getAdapter().getItem(i);
			// The adapter's items are Maps keyed by "name". Each row is built through getView, so
			// a matching row can be clicked even when it is off screen.
			if (row instanceof Map && name.equals(((Map<?, ?>) row).get("name"))) {
				rows.getAdapter().getView(i, null, rows).findViewById(R.id.view_item).performClick();
			}
		}
		return next(lists);
	}

	/** The view of that id in the first book row of the official list's page. */
	static View bookRow(ListView books, int id) {
		// Skipping the header views gives the first book row. It is built fresh on each call, so
		// it reflects the data at that moment.
		return books.getAdapter().getView(books.getHeaderViewsCount(), null, books).findViewById(id);
	}
}
