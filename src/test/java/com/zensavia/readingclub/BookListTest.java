/*
 * Drives the app's book-list screens under Robolectric against a server state reached through
 * WebServer.state(), checking both what the screens show and what that state holds afterwards.
 * Tests either build lists through the screens (createList, addBySearch) or seed them straight
 * into the state (seedList) and then open them (openMyList). Each screen step clicks a view and
 * picks up the activity it started with next. Every shown read or write of the state is done
 * inside synchronized on that state object, and columnTexts reads rows by building fresh views
 * from the adapter while drag works on the laid-out child rows.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabdiscuss.PublishTopicActivity;
import com.zensavia.readingclub.activity.note.PeanutNoteActivity;
import com.zensavia.readingclub.activity.tabmy.MyNoteActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book lists: making one, its books, their order, and finding lists. */
public class BookListTest extends BookTestBase {
	/**
	 * ISBNs are resolved through bookId, which asserts the catalogue holds each one; the
	 * assertions name the books by the titles the screens show.
	 */
	static final String CAT = "9780394800011";
	static final String EGGS = "9780394800165";
	static final String POP = "9780394800295";

	@Test
	public void aListMadeWithThreeBooksShowsThemInTheOrderAdded() throws Exception {
		Activity page = createList(signIn("书单作者"), "睡前读");
		// The titles are added in an order that is not alphabetical, so the check shows the page
		// keeps the order of adding; addBySearch returns only once the page shows each title, so
		// each add finishes before the next starts.
		for (String title : new String[] { "Green Eggs and Ham", "The Cat in the Hat", "Hop on Pop" }) {
			addBySearch(page, title);
		}
		assertEquals(List.of("Green Eggs and Ham", "The Cat in the Hat", "Hop on Pop"), names(page));
	}

	@Test
	public void booksDraggedIntoANewOrderKeepItOnTheListPage() throws Exception {
		Activity main = signIn("排序的人");
		// The seeded list holds CAT, EGGS, POP in that order and belongs to the signed-in user,
		// which is what lets openMyList find it under 我的书单.
		Activity page = openMyList(main, seedList(userId(), "三本书", CAT, EGGS, POP));
		Activity sort = listAction(page, "图书排序");
		ListView books = sort.findViewById(R.id.other_drag_list);
		// Dragging row 0 to row 2 should turn CAT, EGGS, POP into EGGS, POP, CAT; the assertion
		// below states this with the titles the page shows.
		drag(books, 0, 2);
		// title_right_tv saves the order; waiting for the sort screen to finish and then for the
		// new first title keeps the assertion from reading the page before it changes.
		sort.findViewById(R.id.title_right_tv).performClick();
		waitFor(sort::isFinishing);
		waitFor(() -> names(page).get(0).equals("Green Eggs and Ham"));
		assertEquals(List.of("Green Eggs and Ham", "Hop on Pop", "The Cat in the Hat"), names(page));
	}

	@Test
	public void removingOneOfThreeBooksLeavesTwo() throws Exception {
		Activity main = signIn("移书的人");
		Activity page = openMyList(main, seedList(userId(), "三本书", CAT, EGGS, POP));
		Activity remove = listAction(page, "移除图书");
		ListView books = remove.findViewById(R.id.lv_listview);
		// Row 1 is the second book; getView with no view to reuse builds that row, and clicking
		// its vCell marks it for removal.
		books.getAdapter().getView(1, null, books).findViewById(R.id.vCell).performClick();
		remove.findViewById(R.id.title_right_tv).performClick();
		// The removal is confirmed in a dialog; the latest dialog is the one the confirm click
		// just opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		waitFor(remove::isFinishing);
		// From three books the page should fall to two, keeping the first and third in their
		// order.
		waitFor(() -> names(page).size() == 2);
		assertEquals(List.of("The Cat in the Hat", "Hop on Pop"), names(page));
	}

	@Test
	public void anotherUsersFavouriteShowsUnderTheirFavouritesAndTheVoteCountRisesByOne() throws Exception {
		int listId;
		// The owner is a fresh user made straight in the state, not the one signed in below, so
		// the list is someone else's.
		synchronized (WebServer.state()) {
			listId = seedList(WebServer.state().addUser("书单主人").id, "好书三本", CAT, EGGS, POP);
		}
		Activity main = signIn("收藏的人");
		BookInfoActivity.launch(main, bookId(CAT));
		Activity book = next(main);
		TextView entry = book.findViewById(R.id.tvBooklistEntry);
		// The entry reads 相关书单(N个) for any N once the book page has loaded its lists; the wait
		// makes sure it has before the click.
		waitFor(() -> entry.getText().toString().matches("相关书单\\(\\d+个\\)"));
		entry.performClick();
		Activity holding = next(book);
		ListView lists = holding.findViewById(R.id.lv_listview);
		// rowOf gives -1 until some row's pk matches listId.
		waitFor(() -> rowOf(lists, listId) >= 0);
		lists.getAdapter().getView(rowOf(lists, listId), null, lists).findViewById(R.id.view_item).performClick();
		Activity page = next(holding);
		TextView vote = page.findViewById(R.id.title_zan);
		TextView favorite = page.findViewById(R.id.title_favorite);
		// Vote and favourite both start at zero, so each counter must read 1 after one tap; each
		// tap is waited out before the next.
		vote.performClick();
		waitFor(() -> vote.getText().toString().equals("1"));
		favorite.performClick();
		waitFor(() -> favorite.getText().toString().equals("1"));
		synchronized (WebServer.state()) {
			// Exactly one vote is stored for this list, so the tap was not counted twice.
			assertEquals(1, WebServer.state().votesOn(3, listId).size());
		}

		// Back on the signed-in user's my tab, the favourites page should count the one kept list
		// and name it.
		Activity favorites = Steps.openFromMyTab(main, R.id.vFavorite);
		TextView count = favorites.findViewById(R.id.tvBooklistCount);
		waitFor(() -> count.getText().toString().equals("1"));
		assertTrue(rowTexts(favorites.findViewById(R.id.lv_listview)).contains("好书三本"));
		favorites.findViewById(R.id.rlBooklist).performClick();
		Activity kept = next(favorites);
		// shownList takes the first visible ListView in the window of the kept-lists page.
		ListView keptLists = shownList(kept);
		assertTrue(rowTexts(keptLists).contains("好书三本"));
		// ivDel on the list's row, then the confirm dialog, takes it out of the favourites; the
		// wait ends once its row is gone and the state must then hold no favourites for it.
		keptLists.getAdapter().getView(rowOf(keptLists, listId), null, keptLists).findViewById(R.id.ivDel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		waitFor(() -> rowOf(keptLists, listId) < 0);
		synchronized (WebServer.state()) {
			assertTrue(WebServer.state().bookLists.get(listId).favorites.isEmpty());
		}
	}

	@Test
	public void aListWithoutANameIsRefusedWithTheCodesMessage() throws Exception {
		Activity mine = Steps.openFromMyTab(signIn("没起名的人"), R.id.vBookList);
		mine.findViewById(R.id.title_right_tv).performClick();
		Activity create = next(mine);
		// Saving with the name field left empty must fail in the app: a toast asks for the name
		// and the create screen stays open.
		create.findViewById(R.id.title_right_tv).performClick();
		// settle runs before the toast is read, so the click's work has happened.
		settle();
		assertEquals("请输入书单名称", toast());
		assertFalse(create.isFinishing());
		synchronized (WebServer.state()) {
			// No list of any type may exist for this user, so nothing reached the state.
			assertTrue(WebServer.state().bookLists.values().stream().noneMatch(list -> list.userId == userId()));
		}
	}

	@Test
	public void anEditedListShowsItsNewNameAndAgesAndADeletedOneClosesItsPage() throws Exception {
		Activity main = signIn("改书单的人");
		int listId = seedList(userId(), "三本书", CAT, EGGS, POP);
		Activity page = openMyList(main, listId);
		Activity edit = listAction(page, "编辑");
		((EditText) edit.findViewById(R.id.etName)).setText("睡前三本");
		edit.findViewById(R.id.tvSAge).performClick();
		// The age picker is a PopupWindow; Robolectric's application shadow hands back the one
		// shown last.
		PopupWindow ages = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// tv2 is the age the test expects to read back below as 3-6岁; title_left in the picker is
		// clicked before the edit is saved.
		ages.getContentView().findViewById(R.id.tv2).performClick();
		ages.getContentView().findViewById(R.id.title_left).performClick();
		edit.findViewById(R.id.title_right_tv).performClick();
		waitFor(edit::isFinishing);
		TextView title = page.findViewById(R.id.tvTitle);
		waitFor(() -> title.getText().toString().equals("睡前三本"));
		// tv1 combines the chosen age and the book count, here 3-6岁 and the three seeded books.
		assertEquals("3-6岁 / 3本", ((TextView) page.findViewById(R.id.tv1)).getText().toString());

		// Reopening the edit screen must preselect the age saved before.
		edit = listAction(page, "编辑");
		edit.findViewById(R.id.tvSAge).performClick();
		ages = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("the age chosen before is chosen", ages.getContentView().findViewById(R.id.tv2).isSelected());
		// Dismissed without a choice, so the edit screen keeps the age it had.
		ages.dismiss();
		// Deleting from the edit screen, once confirmed, closes the list page itself and removes
		// the list from the state.
		edit.findViewById(R.id.tvDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		waitFor(page::isFinishing);
		synchronized (WebServer.state()) {
			assertFalse(WebServer.state().bookLists.containsKey(listId));
		}
	}

	/** Opens the screen of that action from the list page's menu (编辑, 图书排序, 移除图书). */
	private static Activity listAction(Activity page, String action) throws Exception {
		// title_right3 opens the list page's menu popup; clickPopupItem finds the entry by its
		// text and clicks it, and next picks up the screen that starts.
		page.findViewById(R.id.title_right3).performClick();
		clickPopupItem(action);
		return next(page);
	}

	@Test
	public void booksPickedFromTheReadAndTheReviewedOnesJoinTheListWithTheMakersReview() throws Exception {
		Activity main = signIn("挑书的人");
		// Seeded empty, so the picked books are the only ones on it.
		int listId = seedList(userId(), "挑来的书");
		// CAT is recorded for this user through the reading helpers; the picker behind llItem3 is
		// then expected to offer it first.
		ReadingTestBase.record(userId(), 0, CAT);
		// A five-star review of POP by this user; the picker behind llItem4 is expected to offer
		// it, and the list row to show the review's text.
		synchronized (WebServer.state()) {
			State.Review review = new State.Review(WebServer.state().newId(), userId(), bookId(POP));
			review.star = 5;
			review.content = "孩子每天都要读";
			WebServer.state().reviews.put(review.id, review);
		}
		Activity page = openMyList(main, listId);
		// Each pick is awaited until the page count grows, so the second is added after the first.
		pick(page, R.id.llItem3);
		waitFor(() -> names(page).size() == 1);
		pick(page, R.id.llItem4);
		waitFor(() -> names(page).size() == 2);
		assertEquals(List.of("The Cat in the Hat", "Hop on Pop"), names(page));
		// Row 1 is POP; its recommendation column should read 力荐： followed by the content of its
		// five-star review.
		assertEquals("力荐：孩子每天都要读", columnTexts(page.findViewById(R.id.lv_listview), R.id.tvRecLanguage).get(1));
	}

	/** On the list's page: 添加图书, the picker of entry, its first book, 确认. */
	private static void pick(Activity page, int entry) throws Exception {
		page.findViewById(R.id.tvAddBL).performClick();
		Activity add = next(page);
		add.findViewById(entry).performClick();
		Activity picker = next(add);
		ListView books = picker.findViewById(R.id.lv_listview);
		// The picker's rows are awaited until the count passes one before row 0 is ticked through
		// its v1 and confirmed.
		waitFor(() -> books.getAdapter().getCount() > 1);
		books.getAdapter().getView(0, null, books).findViewById(R.id.v1).performClick();
		picker.findViewById(R.id.title_right_tv).performClick();
		// Confirming must close both the picker and the add screen at once, leaving the list page
		// on top.
		assertTrue(picker.isFinishing() && add.isFinishing());
	}

	@Test
	public void aBookJoinsAListChosenOnItsPageOrANewOneMadeThere() throws Exception {
		Activity main = signIn("加书的人");
		// An empty list of the user's, which the join screen should offer.
		int listId = seedList(userId(), "已有的书单");
		BookInfoActivity.launch(main, bookId(CAT));
		Activity book = next(main);
		book.findViewById(R.id.flJoinBooklist).performClick();
		Activity join = next(book);
		ListView lists = join.findViewById(R.id.lv_listview);
		waitFor(() -> rowOf(lists, listId) >= 0);
		// Tapping the list's row adds the book at once and closes the join screen with a toast.
		lists.getAdapter().getView(rowOf(lists, listId), null, lists).findViewById(R.id.view_item).performClick();
		waitFor(join::isFinishing);
		assertEquals("添加成功", toast());

		BookInfoActivity.launch(main, bookId(CAT));
		book = next(main);
		book.findViewById(R.id.flJoinBooklist).performClick();
		join = next(book);
		// title_right_tv here starts list creation; saving the new list adds the book to it and
		// closes both the create and the join screens.
		join.findViewById(R.id.title_right_tv).performClick();
		Activity create = next(join);
		((EditText) create.findViewById(R.id.etName)).setText("新书单");
		create.findViewById(R.id.title_right_tv).performClick();
		waitFor(create::isFinishing);
		assertTrue(join.isFinishing());
		synchronized (WebServer.state()) {
			// Both the chosen list and the new one must now start with CAT; the list name is the
			// failure message, so a miss names the list.
			for (State.BookList list : WebServer.state().bookLists.values()) {
				if (list.userId == userId()) {
					assertEquals(list.name, bookId(CAT), list.books.get(0).bookId);
				}
			}
		}
	}

	@Test
	public void anotherUsersPageCountsAndOpensTheirPublishedListsOnly() throws Exception {
		State.User maker;
		synchronized (WebServer.state()) {
			maker = WebServer.state().addUser("别人");
		}
		// One list with three books and one with a single book; the test expects only the first to
		// count on the person page and to show when opened.
		seedList(maker.id, "三本好书", CAT, EGGS, POP);
		seedList(maker.id, "才一本", CAT);
		Activity main = signIn("看别人书单的人");
		OtherPersonActivity.launch(main, maker.id);
		Activity person = next(main);
		TextView count = person.findViewById(R.id.op_tv5);
		// op_tv5 holds that count; waiting for 1 also waits for the page to load.
		waitFor(() -> count.getText().toString().equals("1"));
		person.findViewById(R.id.op_v5).performClick();
		Activity lists = next(person);
		List<String> shown = columnTexts(lists.findViewById(R.id.lv_listview), R.id.tvTitle);
		assertEquals(List.of("三本好书"), shown);
	}

	@Test
	public void aTopicTakesAListChosenFromTheUsersOwnOrKeptOnes() throws Exception {
		Activity main = signIn("发话题的人");
		int mine = seedList(userId(), "我做的书单");
		int kept;
		synchronized (WebServer.state()) {
			// This list is made by another user and marked kept by adding the signed-in user to
			// its favourites within the same lock.
			kept = seedList(WebServer.state().addUser("书单作者乙").id, "收着的书单");
			WebServer.state().bookLists.get(kept).favorites.add(userId());
		}
		// The topic screen is built straight with Robolectric, with pkid 0 in its intent.
		Activity topic = Robolectric.buildActivity(PublishTopicActivity.class,
				new Intent(main, PublishTopicActivity.class).putExtra("pkid", 0)).setup().get();
		topic.findViewById(R.id.booklist_ll).performClick();
		Activity choose = next(topic);
		ListView lists = choose.findViewById(R.id.lv_listview);
		waitFor(() -> rowOf(lists, mine) >= 0);
		// The first tab shows only the user's own lists; tvItem2 switches to the kept ones, where
		// the own list is absent.
		assertEquals(-1, rowOf(lists, kept));
		choose.findViewById(R.id.tvItem2).performClick();
		waitFor(() -> rowOf(lists, kept) >= 0);
		assertEquals(-1, rowOf(lists, mine));
		// Choosing a row closes the chooser at once and hands back the list as text under blinfo,
		// which must hold its name.
		lists.getAdapter().getView(rowOf(lists, kept), null, lists).findViewById(R.id.view_item).performClick();
		assertTrue(choose.isFinishing());
		assertTrue(shadowOf(choose).getResultIntent().getStringExtra("blinfo").contains("收着的书单"));
	}

	@Test
	public void theFavouritesPageCountsEachKindKeptAndItsFeedOpensTheirPlaces() throws Exception {
		Activity main = signIn("收藏很多的人");
		// One kept item of each kind the favourites page counts: a review, a published note that
		// also sits in a followed column, and a group post stored under experiences; no list is
		// kept.
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			int writer = state.addUser("写东西的人").id;
			State.Review review = new State.Review(state.newId(), writer, bookId(EGGS));
			review.content = "好玩";
			review.favoritedBy.add(userId());
			state.reviews.put(review.id, review);
			State.Note note = new State.Note(state.newId(), writer);
			note.title = "共读一年";
			note.content = "<p>每天十分钟</p>";
			note.published = 1;
			note.favorites.add(userId());
			state.notes.put(note.id, note);
			State.Column column = state.addPublicColumn("读书方法", "");
			column.notes.put(note.id, 1);
			column.followers.add(userId());
			State.GroupPost summary = new State.GroupPost(state.newId(), writer);
			summary.favorites.add(userId());
			state.experiences.put(summary.id, summary);
		}
		Activity favorites = Steps.openFromMyTab(main, R.id.vFavorite);
		ListView feed = favorites.findViewById(R.id.lv_listview);
		waitFor(() -> rowTexts(feed).contains("共读一年"));
		// The review, note, article and column counters each show 1; with no kept list the list
		// counter shows 暂无 instead of 0.
		for (int id : new int[] { R.id.tvCommentCount, R.id.tvNotesCount, R.id.tvArticleCount, R.id.tvColumnCount }) {
			assertEquals("1", ((TextView) favorites.findViewById(id)).getText().toString());
		}
		assertEquals("暂无", ((TextView) favorites.findViewById(R.id.tvBooklistCount)).getText().toString());
		// The feed shows the note before the review, titles the review's row with its book's
		// title, and gives the types 日志 and 书评 in the same order.
		assertEquals(List.of("共读一年", "Green Eggs and Ham"), columnTexts(feed, R.id.title));
		assertEquals(List.of("日志", "书评"), columnTexts(feed, R.id.tvType));
		assertTrue(rowTexts(feed).containsAll(List.of("每天十分钟", "读书方法")));

		// Position getHeaderViewsCount() is the first feed row after any headers; its lvType click
		// should start the note screen, and rlArticle the user's notes screen.
		feed.getAdapter().getView(feed.getHeaderViewsCount(), null, feed).findViewById(R.id.lvType).performClick();
		assertEquals(PeanutNoteActivity.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
		favorites.findViewById(R.id.rlArticle).performClick();
		assertEquals(MyNoteActivity.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
	}

	/** From the my tab's 我的书单, makes a list of that name and returns its page. */
	static Activity createList(Activity main, String name) throws Exception {
		Activity mine = Steps.openFromMyTab(main, R.id.vBookList);
		mine.findViewById(R.id.title_right_tv).performClick();
		Activity create = next(mine);
		((EditText) create.findViewById(R.id.etName)).setText(name);
		create.findViewById(R.id.title_right_tv).performClick();
		// The create screen finishes and the new list's page is the activity it started, so next
		// is asked of the create screen, not of mine.
		waitFor(create::isFinishing);
		return next(create);
	}

	/** On the list's page: 添加图书, search for the title, tap the first book found. */
	static void addBySearch(Activity page, String title) throws Exception {
		page.findViewById(R.id.tvAddBL).performClick();
		Activity add = next(page);
		add.findViewById(R.id.search_layout).performClick();
		Activity search = next(add);
		((EditText) search.findViewById(R.id.et)).setText(title);
		ListView found = search.findViewById(R.id.lv_listview);
		// More than one adapter row is awaited before position 0 is tapped.
		waitFor(() -> found.getAdapter().getCount() > 1);
		// performItemClick with a null view still calls the list's item click listener for
		// position 0.
		found.performItemClick(null, 0, 0);
		// Returns only once the list page shows the title, so callers can add the next book
		// straight away.
		waitFor(() -> names(page).contains(title));
	}

	/** A list of the user's with the books of those ISBNs, in that order, made on the server. */
	static int seedList(int userId, String name, String... isbns) {
		// USER is the type for lists a user makes; the other overload lets a test pick another
		// type.
		return seedList(State.BookList.USER, userId, name, isbns);
	}

	/** A list of that type, as above. */
	static int seedList(int type, int userId, String name, String... isbns) {
		// The lock is held across making the list and adding its books, so other code that takes
		// it never sees the list half filled.
		synchronized (WebServer.state()) {
			State.BookList list = WebServer.state().addBookList(type, userId, name);
			for (String isbn : isbns) {
				// Each book entry gets its own new id and is recorded as added by the list's
				// owner; books go in the order of the ISBNs given, and none given leaves the list
				// empty.
				list.books.add(new State.ListBook(WebServer.state().newId(), userId, bookId(isbn)));
			}
			return list.id;
		}
	}

	/** Opens the list of that id from the my tab's 我的书单 (the lists the user made). */
	static Activity openMyList(Activity main, int listId) throws Exception {
		Activity mine = Steps.openFromMyTab(main, R.id.vBookList);
		ListView lists = mine.findViewById(R.id.lv_listview);
		// The rows load after the screen opens, so the list's row is awaited before it is clicked.
		waitFor(() -> rowOf(lists, listId) >= 0);
		lists.getAdapter().getView(rowOf(lists, listId), null, lists).findViewById(R.id.view_item).performClick();
		return next(mine);
	}

	/** The position of the list of that id among the rows; -1 when not shown. */
	static int rowOf(ListView lists, int listId) {
		for (int i = 0; i < lists.getAdapter().getCount(); i++) {
			Object row = lists.getAdapter().getItem(i);
			// Rows that are not maps are skipped; pk is read as a Number, so it matches whether it
			// was parsed as Integer or Double. With rows of pk 7 and 12, asking for 12 gives 1.
			if (row instanceof java.util.Map && ((Number) ((java.util.Map<?, ?>) row).get("pk")).intValue() == listId) {
				return i;
			}
		}
		return -1;
	}

	/** The names of the books the list page shows, in order. */
	static List<String> names(Activity page) {
		return columnTexts(page.findViewById(R.id.lv_listview), R.id.tvName);
	}

	/** The text of the view id in each row of the list (headers and footers left out), in order. */
	static List<String> columnTexts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		// getAdapter() also counts header and footer rows when the ListView has them, so the loop
		// skips both ends. With one header, three books and no footer the count is 4 and i runs 1
		// to 3.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			// A fresh row view is built for each position; every row must hold a TextView of that
			// id, or the cast or lookup fails.
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** The list view of the page shown (the screens with pages hold one list each). */
	static ListView shownList(Activity activity) {
		// Searches the whole window from the decor view, depth first, and takes the first match;
		// it throws if no ListView is shown.
		List<View> found = new ArrayList<>();
		collectLists(activity.getWindow().getDecorView(), found);
		return (ListView) found.get(0);
	}

	private static void collectLists(View view, List<View> found) {
		// A shown ListView is taken without looking inside it; other groups, hidden lists
		// included, are searched through their children.
		if (view instanceof ListView && view.isShown()) {
			found.add(view);
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collectLists(((android.view.ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	/** Drags the row at from by its handle to where the row at to is, and lets go. */
	static void drag(ListView list, int from, int to) throws InterruptedException {
		// from and to are child indexes, so the rows must be laid out first; to is expected not to
		// be above from, as in the one call here (0 to 2).
		waitFor(() -> list.getChildCount() > Math.max(from, to));
		View handle = list.getChildAt(from).findViewById(R.id.drag_list_item_image);
		// The press lands on the drag handle's horizontal middle and on the from row's vertical
		// middle.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		long time = SystemClock.uptimeMillis();
		float y = list.getChildAt(from).getTop() + list.getChildAt(from).getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// The moves step through the middle of each row from from down to to, so the list sees a
		// gradual drag; ACTION_UP at the last y drops it on row to.
		for (int row = from; row <= to; row++) {
			y = list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f;
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}
}
