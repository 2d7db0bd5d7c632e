/*
 * Robolectric tests of the home tab and the home search. Each test seeds the in-process server
 * state with users, children, owned books, wishes, reviews, book lists or image files. It then
 * signs in a fresh user and checks the rendered text or the activity a tap starts. Every read or
 * write of WebServer.state() here holds that object's monitor. Row helpers build views through the
 * adapter rather than reading the visible children, and inner() collects the nested lists inside
 * those rows so the grouped search and feed layouts can be walked.
 */
package com.zensavia.readingclub.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.booklist.UserAndRecommendBooklistsActivity;
import com.zensavia.readingclub.activity.tabhome.HomeSearchActivity;
import com.zensavia.readingclub.activity.tabhome.HotBooksActivity;
import com.zensavia.readingclub.activity.tabhome.SearchBookFriendsActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab: what it lists from the server's books, hot books, and search. */
public class HomeFragmentTest extends AppTestBase {

	/** A reader of that name with a child born that day, who has these books. */
	static State.User reader(String name, String birthday, State.Book... books) {
		// One lock covers the user, the child and the owned books, so anything else that
		// synchronizes on the state sees them added together.
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			State.User user = state.addUser(name);
			// The birthday is a yyyy-MM-dd string on the child; the age-based tests depend on it.
			state.addChild(user.id, name + "的孩子").birthday = birthday;
			for (State.Book book : books) {
				// Each owned book is stamped with the current time.
				state.userBooks.add(new State.UserBook(user.id, book.id, System.currentTimeMillis()));
			}
			return user;
		}
	}

	/** The catalogue's book of that title. */
	static State.Book book(String title) {
		synchronized (WebServer.state()) {
			// get() throws NoSuchElementException when no catalogue book has exactly that title;
			// if several do, the first in the map's iteration order wins.
			return WebServer.state().catalogue.values().stream().filter(b -> b.title.equals(title)).findFirst().get();
		}
	}

	/** The row views of a list's adapter, made as the list would. */
	static List<View> rows(AdapterView<?> list) {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a new row on each call, so these are
			// not the views on screen. Listeners the adapter attaches still run when they are
			// clicked.
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** The shown lists with that id inside the rows of outer. */
	static List<AdapterView<?>> inner(AdapterView<?> outer, int id) {
		List<AdapterView<?>> lists = new ArrayList<>();
		for (View row : rows(outer)) {
			AdapterView<?> list = (AdapterView<?>) row.findViewById(id);
			// Rows without that id, with it hidden, or with no adapter are skipped. An index into
			// the result therefore counts only the shown lists, for example the first and second
			// visible search groups.
			if (list != null && list.getVisibility() == View.VISIBLE && list.getAdapter() != null) {
				lists.add(list);
			}
		}
		return lists;
	}

	/** Types the words into the search screen's box and searches. */
	static void search(Activity search, String words) throws InterruptedException {
		EditText et = (EditText) search.findViewById(R.id.et);
		et.setText(words);
		// IME_ACTION_SEARCH makes this act like the keyboard's search key, not like typing.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	/** Signs in as a new user of that name, opens the home search and searches the words. */
	static HomeSearchActivity searchAs(String name, String words) throws Exception {
		Activity main = signIn(name);
		main.findViewById(R.id.tvSearch).performClick();
		HomeSearchActivity search = next(main);
		search(search, words);
		return search;
	}

	/** The screen a tap on the first row of the list started: its class name and intent. */
	static Intent tapFirst(Activity from, AdapterView<?> list) {
		list.getAdapter().getView(0, null, list).performClick();
		// Only the first row is tapped. getNextStartedActivity takes the intent it returns off the
		// shadow's queue of started activities.
		return shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void homeTabListsTheServersBooksByAgeAndLikes() throws Exception {
		State.Book held = book("The Lorax");
		for (String name : new String[] { "同龄书友甲", "同龄书友乙", "同龄书友丙" }) {
			// Three readers with the same birthday all own the book, so it has same-age readers to
			// be listed for.
			reader(name, "2015-09-01", held);
		}
		Activity main = signIn("首页读者");
		ViewPager posters = (ViewPager) main.findViewById(R.id.vpPoster);
		assertEquals("英语启蒙", ((TextView) main.findViewById(R.id.tvPosterTitle)).getText().toString());
		posters.getChildAt(0).performClick();
		Intent topic = shadowOf(main).getNextStartedActivity();
		synchronized (WebServer.state()) {
			// The poster's "pk" extra is a key into the server's columns, so the tapped poster
			// must open the column whose name the title showed.
			assertEquals("英语启蒙", WebServer.state().columns.get(topic.getIntExtra("pk", 0)).name);
		}
		ListView list = (ListView) main.findViewById(R.id.lv_listview);
		List<String> shown = rowTexts(list);
		assertTrue(shown.toString(), shown.contains("猜你喜欢"));
		assertTrue(shown.toString(), shown.contains("同龄孩子在读"));
		// The first shown list with this id is taken as the same-age row.
		AdapterView<?> sameAge = inner(list, R.id.hlGuessYouLikeBook).get(0);
		int at = rowTexts(sameAge).indexOf("The Lorax");
		// The item-click path is tested first. The position doubles as the id, since only the
		// position matters here.
		sameAge.performItemClick(sameAge.getAdapter().getView(at, null, sameAge), at, at);
		BookInfoActivity page = next(main);
		assertEquals(held.id, page.getIntent().getIntExtra("bookId", 0));
		// The book's inner rlBook view must lead to the same bookId as the item click.
		sameAge.getAdapter().getView(at, null, sameAge).findViewById(R.id.rlBook).performClick();
		assertEquals(held.id, shadowOf(main).getNextStartedActivity().getIntExtra("bookId", 0));
	}

	@Test
	public void theFeedShowsTheBookListsAndTheDaysMottoAndOpensAllBookLists() throws Exception {
		State.User maker = reader("书单作者", "2016-02-01");
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			State.BookList made = state.addBookList(State.BookList.USER, maker.id, "作者的书单");
			// Three books and no reviews give the row text "3本书 · 0条书评" checked below.
			for (String title : List.of("Goodnight Moon", "The Snowy Day", "Guess How Much I Love You")) {
				made.books.add(new State.ListBook(state.newId(), maker.id, book(title).id));
			}
		}
		Activity main = signIn("看书单的人");
		ListView list = (ListView) main.findViewById(R.id.lv_listview);
		List<String> shown = rowTexts(list);
		assertTrue(shown.toString(), shown.containsAll(List.of("书单来啦", "全部书单", "作者的书单", "书单作者", "3本书 · 0条书评")));
		assertTrue(inner(list, R.id.hlGuessYouLikeBook).stream().anyMatch(books -> rowTexts(books).contains("The Snowy Day")));
		synchronized (WebServer.state()) {
			assertTrue(shown.toString(), WebServer.state().mottos.entrySet().stream()
					.anyMatch(motto -> shown.contains(motto.getKey()) && shown.contains("——" + motto.getValue())));
		}
		// The first row with a visible flBooklist is the book-list block. Its list name is read
		// before tapping "all lists", and that screen is polled until the same name loads.
		View lists = rows(list).stream().filter(row -> row.findViewById(R.id.flBooklist) != null
				&& row.findViewById(R.id.flBooklist).getVisibility() == View.VISIBLE).findFirst().get();
		String official = ((TextView) lists.findViewById(R.id.tvBooklistName)).getText().toString();
		lists.findViewById(R.id.tvHeadCount).performClick();
		Activity all = next(main);
		assertTrue(all instanceof UserAndRecommendBooklistsActivity);
		waitFor(() -> rowTexts((ListView) all.findViewById(R.id.lv_listview)).contains(official));
	}

	@Test
	public void hotBooksRankByHowManyUsersAddedThem() throws Exception {
		State.Book most = book("Green Eggs and Ham");
		reader("热书读者甲", "2012-01-01", most, book("Hop on Pop"));
		reader("热书读者乙", "2012-01-01", most);
		// Green Eggs and Ham has three new owners, Hop on Pop one, and Fox in Socks is only wished
		// for, so it has no owners from this test.
		State.User wisher = reader("热书读者丙", "2012-01-01", most);
		synchronized (WebServer.state()) {
			WebServer.state().wishes.add(new State.Wish(wisher.id, book("Fox in Socks").id, System.currentTimeMillis()));
		}
		Activity main = signIn("热书看客");
		main.findViewById(R.id.tvHotBooks).performClick();
		HotBooksActivity hot = next(main);
		ListView list = (ListView) hot.findViewById(R.id.lv_listview);
		List<String> shown = rowTexts(list);
		long holders;
		synchronized (WebServer.state()) {
			// The expected count is read from the state rather than fixed at three, so it covers
			// every owner present when the test runs.
			holders = WebServer.state().userBooks.stream().filter(own -> own.bookId == most.id).count();
		}
		assertEquals(holders + "人有", shown.get(shown.indexOf("Green Eggs and Ham") + 1));
		// Row texts alternate title and "N人有", so counts sit at odd indexes. Starting at 3
		// compares each count with the one two places before: 3 with 1, 5 with 3, and so on. Each
		// must be no larger than the previous, giving a descending ranking.
		for (int i = 3; i < shown.size(); i += 2) {
			assertTrue(shown.toString(), Integer.parseInt(shown.get(i).replace("人有", "")) <= Integer.parseInt(shown.get(i - 2).replace("人有", "")));
		}
		// The second tab switches to wished books: Fox in Socks must appear and the owned-only
		// Green Eggs and Ham must not.
		hot.findViewById(R.id.tvItem2).performClick();
		settle();
		shown = rowTexts(list);
		assertTrue(shown.toString(), shown.contains("Fox in Socks"));
		assertFalse(shown.toString(), shown.contains("Green Eggs and Ham"));
	}

	@Test
	public void searchFindsABookByATitleWordAndAUserAndABookListByName() throws Exception {
		State.User found = reader("搜到的书友", "2014-02-01");
		// The lower-case word "giving" must find "The Giving Tree", so the title match ignores
		// case and matches a word inside the title.
		HomeSearchActivity search = searchAs("搜索的人", "giving");
		ListView groups = (ListView) search.findViewById(R.id.lvSearch);
		assertEquals("图书", ((TextView) rows(groups).get(0).findViewById(R.id.tvSearchTitle)).getText().toString());
		AdapterView<?> books = inner(groups, R.id.lvSearchResult).get(0);
		assertEquals("The Giving Tree", rowTexts(books).get(0));
		Intent opened = tapFirst(search, books);
		assertEquals(BookInfoActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(book("The Giving Tree").id, opened.getIntExtra("bookId", 0));

		synchronized (WebServer.state()) {
			// The book list is added only after the first search, so the second search must reach
			// the server again to find it.
			WebServer.state().addBookList(State.BookList.OFFICIAL, found.id, "搜到的书单");
		}
		// "搜到的" is a prefix of both the list's and the user's names, so two groups come back:
		// lists first, then users.
		search(search, "搜到的");
		assertEquals("书单", ((TextView) rows(groups).get(0).findViewById(R.id.tvSearchTitle)).getText().toString());
		assertEquals("搜到的书单", rowTexts(inner(groups, R.id.lvSearchResult).get(0)).get(0));
		assertEquals("书友", ((TextView) rows(groups).get(1).findViewById(R.id.tvSearchTitle)).getText().toString());
		AdapterView<?> users = inner(groups, R.id.lvSearchResult).get(1);
		assertEquals("搜到的书友", rowTexts(users).get(0));
		opened = tapFirst(search, users);
		assertEquals(OtherPersonActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(found.id, opened.getIntExtra("userId", 0));
	}

	@Test
	public void aSearchThatFindsNothingShowsTheEmptyView() throws Exception {
		HomeSearchActivity search = searchAs("找不到的人", "无此书名qzx");
		ListView groups = (ListView) search.findViewById(R.id.lvSearch);
		// A search with no hits yields one group whose title bar is hidden. Its inner list holds
		// the six search kinds below.
		assertEquals(1, groups.getAdapter().getCount());
		assertEquals(View.GONE, rows(groups).get(0).findViewById(R.id.rlSearchTitle).getVisibility());
		AdapterView<?> kinds = inner(groups, R.id.lvSearchResult).get(0);
		assertEquals(List.of("搜索图书", "搜索书单", "搜索书友", "搜索日志", "搜索帖子", "搜索专题"), rowTexts(kinds));
		// Tapping the first kind opens a book search that also finds nothing, so its no-data view
		// shows.
		kinds.getAdapter().getView(0, null, kinds).performClick();
		SearchBookFriendsActivity books = next(search);
		assertEquals(View.VISIBLE, books.findViewById(R.id.tvNoData).getVisibility());
	}

	/** A review of the book by the user, with a score, text and tags. */
	static void review(State.User user, State.Book book, int star, String content, String... tags) {
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			State.Review review = new State.Review(state.newId(), user.id, book.id);
			review.star = star;
			review.content = content;
			for (String tag : tags) {
				int id = state.features.entrySet().stream().filter(f -> f.getValue().equals(tag)).findFirst()
						.map(Map.Entry::getKey).orElseGet(() -> {
							int made = state.newId();
							state.features.put(made, tag);
							return made;
						});
				review.featureIds.add(id);
			}
			state.reviews.put(review.id, review);
		}
	}

	@Test
	public void aCategoryOpensTheChosenReviewsGivenItsTag() throws Exception {
		String[] tags = { "绘本", "科普" };
		String[] titles = { "Where the Wild Things Are", "The Snowy Day" };
		for (int i = 0; i < 2; i++) {
			// Each review gets 120 characters of text and, below, three 10x10 pictures.
			review(reader("写精选书评的人" + i, "2016-02-01"), book(titles[i]), 5, "好".repeat(120), tags[i]);
			synchronized (WebServer.state()) {
				// reduce((a, b) -> b) keeps the last review in the map's iteration order, taken as
				// the one just written.
				State.Review written = WebServer.state().reviews.values().stream().reduce((a, b) -> b).get();
				for (int p = 0; p < 3; p++) {
					written.pictures.add(new State.Picture("p" + p + ".png", 10, 10));
				}
			}
		}
		Activity main = signIn("看分类的人");
		// Adapter position 0 of the home list is the header holding the category strip and the age
		// tags.
		View header = ((ListView) main.findViewById(R.id.lv_listview)).getAdapter().getView(0, null, null);
		AdapterView<?> categories = (AdapterView<?>) header.findViewById(R.id.hlCategory);
		int at = rowTexts(categories).indexOf("绘本");
		// Choosing the category must open a screen titled with that tag that lists only the review
		// carrying it.
		categories.performItemClick(categories.getAdapter().getView(at, null, categories), at, at);
		Activity chosen = next(main);
		assertEquals("绘本", ((TextView) chosen.findViewById(R.id.title_txt)).getText().toString());
		List<String> shown = rowTexts((ListView) chosen.findViewById(R.id.lv_listview));
		assertTrue(shown.toString(), shown.contains(titles[0]));
		assertFalse(shown.toString(), shown.contains(titles[1]));
	}

	/** The user signed in last. */
	static State.User me() {
		synchronized (WebServer.state()) {
			// userId is held as a string and parsed to the int key of users; a non-numeric value
			// throws NumberFormatException.
			return WebServer.state().users.get(Integer.parseInt(MainActivity.userId));
		}
	}

	/** Pulls the list down until it refreshes, as a user does once the last refresh is over. */
	static void pull(Activity main) throws InterruptedException {
		// Idling the main looper for a second first lets delayed work from an earlier refresh run,
		// so the gesture starts a new one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View layout = main.findViewById(R.id.lv_pulltorefreshview);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// obtain(downTime, eventTime, action, x, y, metaState): DOWN at y 0, then MOVE and UP
			// at y 1000, a 1000-pixel downward drag.
			layout.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == MotionEvent.ACTION_DOWN ? 0 : 1000, 0));
		}
		settle();
	}

	@Test
	public void guessYouLikePutsWhatLikeReadersHaveFirstAndDropsWhatIsTurnedDown() throws Exception {
		State.Book mine = book("The Little Prince");
		State.Book liked = book("Wonder");
		reader("同好", "2012-01-01", mine, liked);
		// A stranger's five-star review of an unshared book gives a competing candidate. Wonder
		// must still come first because its reader also owns the user's book.
		review(reader("高分陌生人", "2012-01-01", book("The Hunger Games")), book("The Hunger Games"), 5, "");
		Activity main = signIn("猜你喜欢的人");
		synchronized (WebServer.state()) {
			// The user's own book is added after sign-in, so only the refresh from pull() sees it.
			WebServer.state().userBooks.add(new State.UserBook(me().id, mine.id, System.currentTimeMillis()));
		}
		pull(main);
		ListView recommended = (ListView) main.findViewById(R.id.lvRecommend);
		assertEquals("Wonder", rowTexts(recommended).get(0));
		// A book the user already owns is left out of the suggestions.
		assertFalse(rowTexts(recommended).contains("The Little Prince"));

		recommended.getChildAt(0).findViewById(R.id.tvMore).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// rb1 in the row's popup opens the full list, which must also start with Wonder.
		menu.findViewById(R.id.rb1).performClick();
		Activity more = next(main);
		assertEquals("Wonder", rowTexts((ListView) more.findViewById(R.id.lv_listview)).get(0));

		recommended.getChildAt(0).findViewById(R.id.tvMore).performClick();
		// The popup's content view from the first tap is reused; rb2 turns the book down.
		menu.findViewById(R.id.rb2).performClick();
		settle();
		assertFalse(rowTexts(recommended).contains("Wonder"));
		pull(main);
		// A fresh refresh must not bring the turned-down book back.
		assertFalse(rowTexts(recommended).contains("Wonder"));
	}

	@Test
	public void topFiftyShowsTheBooksOfTheChosenAge() throws Exception {
		// The two children differ in age. Tab index 2 must list the younger child's book and not
		// the older one's.
		reader("幼儿家长", "2025-03-01", book("Make Way for Ducklings"));
		reader("小学生家长", "2018-03-01", book("Number the Stars"));
		Activity main = signIn("看Top50的人");
		main.findViewById(R.id.tvHotTop).performClick();
		Activity top = next(main);
		ListView list = (ListView) top.findViewById(R.id.lv_listview);
		// The tab views are the children of the first child of the tabbar.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) top.findViewById(R.id.tabbar)).getChildAt(0);
		tabs.getChildAt(2).performClick();
		// The tab switch is followed by a second of looper time plus settle(), so the new age's
		// books have loaded before reading.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		assertTrue(rowTexts(list).contains("Make Way for Ducklings"));
		assertFalse(rowTexts(list).contains("Number the Stars"));
	}

	@Test
	public void aTagOfAnAgeOpensTheBooksReviewedWithIt() throws Exception {
		State.Book tagged = book("Diary of a Wimpy Kid");
		review(reader("写书评的家长", "2016-02-01"), tagged, 5, "好看", "小说");
		Activity main = signIn("找书的人");
		View header = ((ListView) main.findViewById(R.id.lv_listview)).getAdapter().getView(0, null, null);
		for (View row : rows((AdapterView<?>) header.findViewById(R.id.lvTags))) {
			// Only the row labelled "9-12岁" is searched, and only its first tag line. If the tag
			// is not there, nothing is clicked and next(main) finds no new screen.
			if (((TextView) row.findViewById(R.id.tvAgesName)).getText().toString().equals("9-12岁")) {
				ViewGroup line = (ViewGroup) ((ViewGroup) row.findViewById(R.id.llTags)).getChildAt(0);
				for (int i = 0; i < line.getChildCount(); i++) {
					if (((TextView) line.getChildAt(i)).getText().toString().equals("小说")) {
						line.getChildAt(i).performClick();
					}
				}
			}
		}
		Activity books = next(main);
		assertEquals("小说", ((TextView) books.findViewById(R.id.title_txt)).getText().toString());
		assertTrue(rowTexts((ListView) books.findViewById(R.id.lv_listview)).contains("Diary of a Wimpy Kid"));
	}

	@Test
	public void theFollowedTabShowsWhatFollowedReadersDid() throws Exception {
		State.User followed = reader("被关注的书友", "2013-01-01");
		review(followed, book("Frog and Toad Are Friends"), 4, "青蛙和蟾蜍的友谊");
		Activity main = signIn("关注别人的人");
		synchronized (WebServer.state()) {
			// The follow is added after sign-in; computeIfAbsent creates the user's set on first
			// use, keeping insertion order.
			WebServer.state().follows.computeIfAbsent(me().id, u -> new java.util.LinkedHashSet<>()).add(followed.id);
		}
		ListView list = (ListView) main.findViewById(R.id.lv_listview);
		// The header's tvTabFocus switches the same list to the followed feed.
		list.getAdapter().getView(0, null, list).findViewById(R.id.tvTabFocus).performClick();
		settle();
		List<String> shown = rowTexts(list);
		int at = shown.indexOf("被关注的书友");
		// The follower's name is directly followed by the action text for a shared review.
		assertEquals(List.of("被关注的书友", "分享了书评"), shown.subList(at, at + 2));
		assertTrue(shown.toString(), shown.containsAll(List.of("Frog and Toad Are Friends", "青蛙和蟾蜍的友谊")));
	}

	/** A PNG picture of that size. */
	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A blank RGB image of that size, encoded as PNG so the fake media host can serve real
		// bytes.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
		return bytes.toByteArray();
	}

	/** The size of the picture the image view shows once it has come, "" until then. */
	static String shownSize(ImageView view) {
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return "";
		}
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// getCreatedFromStream is set only for bitmaps decoded from a stream. A placeholder bitmap
		// built otherwise therefore reads as "", and only a downloaded picture counts.
		return shadowOf(bitmap).getCreatedFromStream() == null ? "" : bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	@Test
	public void uploadedPicturesComeFromTheMediaHost() throws Exception {
		State.User uploader = reader("Wonder的家长", "2014-01-01");
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			state.files.put("head.png", png(30, 20));
			uploader.picture = "head.png";
			// The cover path is stored under the uploader's id with a /Book/ segment.
			book("Wonder").frontCover = uploader.id + "/Book/wonder.png";
			state.files.put(book("Wonder").frontCover, png(300, 300));
		}
		HomeSearchActivity search = searchAs("看图的人", "wonder");
		// "wonder" matches both the book and the user "Wonder的家长", so group 0 holds books and
		// group 1 users.
		List<AdapterView<?>> found = inner((ListView) search.findViewById(R.id.lvSearch), R.id.lvSearchResult);
		ImageView cover = (ImageView) found.get(0).getAdapter().getView(0, null, found.get(0)).findViewById(R.id.image);
		ImageView head = (ImageView) found.get(1).getAdapter().getView(0, null, found.get(1)).findViewById(R.id.ivHead);
		waitFor(() -> !shownSize(cover).isEmpty() && !shownSize(head).isEmpty());
		String[] size = shownSize(cover).split("x");
		// A 300x300 cover must arrive at the 160:240 shape: width*240 equals height*160. For
		// example 160x240 gives 38400 on both sides, while an uncropped 300x300 gives 72000
		// against 48000.
		assertEquals("a square cover cropped to the 160x240 asked", Integer.parseInt(size[0]) * 240, Integer.parseInt(size[1]) * 160);
		// The head picture is shown at its stored 30x20, unscaled.
		assertEquals("30x20", shownSize(head));
	}

	@Test
	public void searchWordsComeBackAsHistoryUntilCleared() throws Exception {
		HomeSearchActivity search = searchAs("有搜索历史的人", "polar");
		EditText et = (EditText) search.findViewById(R.id.et);
		// Emptying the box after a search brings up the history instead of results.
		et.setText("");
		settle();
		ListView groups = (ListView) search.findViewById(R.id.lvSearch);
		View history = rows(groups).get(0);
		assertEquals("搜索历史", ((TextView) history.findViewById(R.id.tvSearchTitle)).getText().toString());
		ViewGroup line = (ViewGroup) ((ViewGroup) history.findViewById(R.id.llTags)).getChildAt(0);
		assertEquals("polar", ((TextView) line.getChildAt(0)).getText().toString());
		// Tapping a history word runs that search again.
		line.getChildAt(0).performClick();
		settle();
		assertEquals("The Polar Express", rowTexts(inner(groups, R.id.lvSearchResult).get(0)).get(0));

		et.setText("");
		settle();
		rows(groups).get(0).findViewById(R.id.tvClearSearch).performClick();
		settle();
		// After clearing, the group list is empty.
		assertEquals(0, groups.getAdapter().getCount());
		et.setText("x");
		et.setText("");
		settle();
		// Typing and deleting again must still show no history, so the clear holds.
		assertEquals(0, groups.getAdapter().getCount());
	}
}
