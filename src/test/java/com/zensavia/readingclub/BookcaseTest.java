/*
 * Drives the bookcase screens under Robolectric: each test signs in a fresh user with books put
 * straight into the server state, opens the bookcase through openBookcase, then walks menus,
 * pickers and title-bar buttons and checks the screen texts or the state. The bookcase grid lists
 * books newest first, so with books added in the order A, B, C the first row's covers v1, v2, v3
 * hold C, B, A, and the picks by cover index below rely on this. Classes are seeded through
 * addClass, and the mark screens are reached through openMarkScreen. Reads and writes of the state
 * sit inside synchronized on it.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.widget.DragListView;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.utils.JsonUtil;

import com.google.zxing.BarcodeFormat;
import com.wsh.base.lib.zxing.camera.CameraManager;
import com.zensavia.readingclub.activity.base.ScanTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookcaseTest extends BookTestBase {
	/**
	 * ISBNs are resolved through bookId; the assertions use the titles the screens show for them.
	 */
	private static final String THREE_BODY = "9787536692930", CHARLOTTE = "9780060263850", HOLES = "9780374332655";

	@Test
	public void addedBooksShowInEveryViewOfTheBookcase() throws Exception {
		Activity store = openBookcase("书房主人", THREE_BODY, CHARLOTTE);
		// The heading puts the book count after 书房 and a space; texts(store) is the failure
		// message, so a miss shows what was on screen.
		assertTrue(texts(store).toString(), texts(store).contains("书房 (2)"));
		// Newest first: CHARLOTTE was added last, so its cover comes first.
		assertEquals(List.of(bookId(CHARLOTTE), bookId(THREE_BODY)), shownBookIds(store));

		// title_right2 opens the directory view, and its tvCreateTime opens the view grouped by
		// time.
		store.findViewById(R.id.title_right2).performClick();
		Activity directory = next(store);
		List<String> shown = texts(directory);
		assertTrue(shown.toString(), shown.contains("三体") && shown.contains("Charlotte's Web"));

		directory.findViewById(R.id.tvCreateTime).performClick();
		Activity byTime = next(directory);
		shown = texts(byTime);
		// Books added now fall in the current month, so the group heading is this month in 年/月
		// form with a count of two.
		String month = new SimpleDateFormat("yyyy年M月").format(new Date());
		assertTrue(shown.toString(), shown.contains(month + " (2本)") && shown.contains("三体") && shown.contains("Charlotte's Web"));
	}

	@Test
	public void aNewClassHoldingTwoBooksListsThem() throws Exception {
		Activity store = openBookcase("分类的人", THREE_BODY, CHARLOTTE, HOLES);
		store.findViewById(R.id.flBookCaseCategory).performClick();
		Activity classes = next(store);
		nameClassThroughMenu(classes, "添加新分类", "睡前读");
		// A new class starts empty and shows as name(0).
		assertTrue(texts(classes).toString(), texts(classes).contains("睡前读(0)"));

		((ListView) classes.findViewById(R.id.lv_listview)).getChildAt(0).performClick();
		Activity tagBooks = next(classes);
		Activity choose = openFromMenu(tagBooks, "添加图书");
		ListView books = choose.findViewById(R.id.lv_listview);
		// Covers v1 and v3 of the first grid row are ticked; newest first, these are HOLES and
		// THREE_BODY, which is why CHARLOTTE must be missing from the class.
		books.getChildAt(0).findViewById(R.id.v1).performClick();
		books.getChildAt(0).findViewById(R.id.v3).performClick();
		choose.findViewById(R.id.title_right_tv).performClick();
		settle();

		List<String> shown = texts(tagBooks);
		assertTrue(shown.toString(), shown.contains("Holes") && shown.contains("三体") && !shown.contains("Charlotte's Web"));
	}

	@Test
	public void mergingTwoClassesLeavesOneWithAllTheirBooks() throws Exception {
		Activity store = openBookcase("合并的人", THREE_BODY, CHARLOTTE, HOLES);
		// 小说 holds one book and 童书 two.
		addClass(userId(), "小说", THREE_BODY);
		addClass(userId(), "童书", CHARLOTTE, HOLES);
		store.findViewById(R.id.flBookCaseCategory).performClick();
		Activity classes = next(store);
		((ListView) classes.findViewById(R.id.lv_listview)).getChildAt(0).performClick();
		Activity tagBooks = next(classes);
		Activity merge = openFromMenu(tagBooks, "合并到其他分类");
		ListView others = merge.findViewById(R.id.lv_listview);
		// The open class is merged into the first other class; the result 童书(3) shows the one-book
		// 小说 was folded into it and is gone.
		others.getChildAt(0).findViewById(R.id.vCell).performClick();
		merge.findViewById(R.id.title_right_tv).performClick();
		settle();

		List<String> shown = texts(classes);
		assertTrue(shown.toString(), shown.contains("童书(3)") && !shown.contains("小说(1)"));
	}

	@Test
	public void aChosenSortOrderComesBackAfterReopening() throws Exception {
		Activity store = openBookcase("排序的人", THREE_BODY, CHARLOTTE, HOLES);
		// title_txt opens a popup menu of orders; its fifth row (index 4) is chosen.
		store.findViewById(R.id.title_txt).performClick();
		ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
		clickRow(menu, 4);
		store.findViewById(R.id.llBookCaseSort).performClick();
		Activity sort = next(store);
		// After that choice the sort screen lists HOLES, CHARLOTTE, THREE_BODY, newest first.
		assertEquals(List.of("Holes", "Charlotte's Web", "三体"), sortedTitles(sort));
		DragListView list = sort.findViewById(R.id.other_drag_list);
		View first = list.getChildAt(0);
		View handle = first.findViewById(R.id.drag_list_item_image);
		float x = handle.getLeft() + handle.getWidth() / 2f;
		long time = SystemClock.uptimeMillis();
		// Press on the first row's handle, move to just inside the top of the third row, and
		// release there, each event with a later time.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, first.getTop() + 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, list.getChildAt(2).getTop() + 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, list.getChildAt(2).getTop() + 2, 0));
		// Saving the dragged order and then reopening the sort screen must show the first book
		// moved to the end.
		sort.findViewById(R.id.title_right_tv).performClick();
		settle();

		store.findViewById(R.id.llBookCaseSort).performClick();
		assertEquals(List.of("Charlotte's Web", "三体", "Holes"), sortedTitles(next(store)));
	}

	/**
	 * Reads only laid-out child rows, not the adapter.
	 */
	private static List<String> sortedTitles(Activity sort) {
		List<String> titles = new java.util.ArrayList<>();
		ListView list = sort.findViewById(R.id.other_drag_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.drag_list_item_text)).getText().toString());
		}
		return titles;
	}

	@Test
	public void aTitleWordFindsMyBook() throws Exception {
		Activity store = openBookcase("找书的人", THREE_BODY, CHARLOTTE);
		store.findViewById(R.id.title_search_iv).performClick();
		Activity search = next(store);
		((EditText) search.findViewById(R.id.et)).setText("三体");
		settle();
		List<String> shown = texts(search);
		// A catalogue title that only begins with the search word and is not in this bookcase must
		// not show, and neither may the other owned book.
		assertTrue(shown.toString(), shown.contains("三体") && !shown.contains("三体Ⅱ·黑暗森林") && !shown.contains("Charlotte's Web"));
	}

	@Test
	public void privateMarksShowAndCanBeTakenBack() throws Exception {
		Activity store = openBookcase("私藏的人", THREE_BODY, CHARLOTTE);
		// llItem1 on the private screen opens a chooser, where the second cover of the first row
		// is ticked and confirmed.
		Activity choose = next(openMarkScreen(store, "私藏", R.id.llItem1));
		((ListView) choose.findViewById(R.id.lv_listview)).getChildAt(0).findViewById(R.id.v2).performClick();
		choose.findViewById(R.id.title_right_tv).performClick();
		settle();
		// Both the count 私藏(1) and the mark itself must show on the bookcase.
		assertTrue(texts(store).toString(), texts(store).contains("私藏(1)") && texts(store).contains("私藏"));

		takeBackFirstMark(store, "私藏");
		assertTrue(texts(store).toString(), !texts(store).contains("私藏(1)") && !texts(store).contains("私藏"));
	}

	@Test
	public void aBookScannedAsPrivateJoinsTheBookcaseMarked() throws Exception {
		Activity store = openBookcase("扫码私藏的人", THREE_BODY);
		Activity scan = next(openMarkScreen(store, "私藏", R.id.llItem2));
		// The scanner's camera is fed a picture of CHARLOTTE's code as EAN-13; the scan screen
		// counts it before going back.
		CameraManager.get().showPicture(ScanTest.codePicture(CHARLOTTE, BarcodeFormat.EAN_13));
		waitFor(() -> texts(scan).contains("共扫入1本书"));
		scan.findViewById(R.id.title_left).performClick();
		settle();
		assertTrue(texts(store).toString(), texts(store).contains("私藏(1)"));
		synchronized (WebServer.state()) {
			// The scanned book must be in the bookcase with notBorrow set, the flag this test
			// expects the private mark to set.
			assertTrue(WebServer.state().userBook(userId(), bookId(CHARLOTTE)).notBorrow);
		}
	}

	@Test
	public void idleMarksShowAndCanBeTakenBack() throws Exception {
		Activity store = openBookcase("闲置的人", THREE_BODY, CHARLOTTE);
		// The idle mark is set through the directory's by-time view, where row 0 is clicked and
		// confirmed.
		Activity choose = next(openMarkScreen(store, "闲置", R.id.llItem1));
		choose.findViewById(R.id.tvDirectory).performClick();
		Activity directory = next(choose);
		directory.findViewById(R.id.tvCreateTime).performClick();
		Activity byTime = next(directory);
		clickRow((ListView) byTime.findViewById(R.id.lv_listview), 0);
		byTime.findViewById(R.id.title_right_tv).performClick();
		settle();
		assertTrue(texts(store).toString(), texts(store).contains("闲置(1)"));

		takeBackFirstMark(store, "闲置");
		assertTrue(texts(store).toString(), !texts(store).contains("闲置(1)"));
	}

	@Test
	public void theBooksListIsExportedByMail() throws Exception {
		Activity store = openBookcase("导出的人", THREE_BODY);
		store.findViewById(R.id.title_right2).performClick();
		Activity directory = next(store);
		directory.findViewById(R.id.title_right_tv).performClick();
		Activity export = next(directory);
		((EditText) export.findViewById(R.id.etEdit)).setText("reader@example.com");
		// Sending shows a toast saying the list went to the mailbox.
		export.findViewById(R.id.title_right_tv).performClick();
		settle();
		assertEquals("书单已发到邮箱，请查收", toast());
	}

	@Test
	public void chosenBooksAreRecommended() throws Exception {
		Activity store = openBookcase("推荐的人", THREE_BODY, CHARLOTTE);
		store.findViewById(R.id.flBookCaseRecommend).performClick();
		Activity recommend = next(store);
		((ListView) recommend.findViewById(R.id.lv_listview)).getChildAt(0).findViewById(R.id.v2).performClick();
		recommend.findViewById(R.id.title_right_tv).performClick();
		// The started share screen gets a JSON string under shareinfo; its url must end with the
		// id of the single chosen book.
		String url = JsonUtil.getItemString(JsonUtil.jsonToMap(shadowOf(recommend).getNextStartedActivity().getStringExtra("shareinfo")), "url");
		assertTrue(url, url.endsWith("&bookIds=" + bookId(THREE_BODY)));
	}

	@Test
	public void someoneElsesBookcaseShowsTheirBooksTakesALikeAndMarksWishes() throws Exception {
		State.User other;
		synchronized (WebServer.state()) {
			other = WebServer.state().addUser("邻居");
			// The other user's book is stored straight in the state with a fixed timestamp of 1
			// millisecond.
			WebServer.state().userBooks.add(new State.UserBook(other.id, bookId(HOLES), 1L));
		}
		addClass(other.id, "冒险", HOLES);
		signIn("访客");
		// The visitor opens the other user's page, built straight with its userId extra, and then
		// their bookcase through llBook.
		Activity person = Robolectric.buildActivity(OtherPersonActivity.class,
				new Intent().putExtra("userId", other.id)).setup().get();
		settle();
		person.findViewById(R.id.llBook).performClick();
		Activity theirs = next(person);
		assertTrue(texts(theirs).toString(), texts(theirs).contains("冒险(1)"));
		// rlVote leaves a like; title_right_tv3 opens the mark screen, where row 1 of lv_list is
		// chosen and row 1 of lv_listview is marked as wished.
		theirs.findViewById(R.id.rlVote).performClick();
		settle();
		theirs.findViewById(R.id.title_right_tv3).performClick();
		Activity mark = next(theirs);
		((ListView) mark.findViewById(R.id.lv_list)).getChildAt(1).findViewById(R.id.view_item).performClick();
		settle();
		((ListView) mark.findViewById(R.id.lv_listview)).getChildAt(1).findViewById(R.id.tvWishlist).performClick();
		settle();

		synchronized (WebServer.state()) {
			// The like is stored as a vote by the visitor on the other user, and a wish exists for
			// HOLES.
			assertTrue(WebServer.state().votesOn(16, other.id).stream().anyMatch(vote -> vote.userId == userId()));
			assertTrue(WebServer.state().wish(userId(), bookId(HOLES)) != null);
		}
	}

	@Test
	public void aBooksOwnClassesBecomeThoseTickedForIt() throws Exception {
		Activity store = openBookcase("贴标签的人", THREE_BODY);
		addClass(userId(), "科幻", THREE_BODY);
		((ListView) store.findViewById(R.id.lv_listview)).getChildAt(0).findViewById(R.id.v1).performLongClick();
		clickPopupItem("添加分类");
		Activity tags = next(store);
		ListView names = tags.findViewById(R.id.lvTags);
		// Row 0 of the class names is clicked, a new class 获奖 is typed and added, and saving must
		// leave the book under 获奖 with 科幻 still shown.
		clickRow(names, 0);
		((EditText) tags.findViewById(R.id.etTag)).setText("获奖");
		tags.findViewById(R.id.tvAdd).performClick();
		tags.findViewById(R.id.title_right_tv).performClick();
		settle();

		assertTrue(texts(store).toString(), texts(store).contains("获奖(1)") && texts(store).contains("科幻"));
	}

	/** Opens the bookcase's private or idle screen (mark) from its menu and clicks its entry item there. */
	private static Activity openMarkScreen(Activity store, String mark, int item) throws Exception {
		// The screen comes from the title menu item named mark; item picks what to do there, and
		// the screen itself is returned so callers take next from it.
		Activity screen = openFromMenu(store, mark);
		screen.findViewById(item).performClick();
		return screen;
	}

	/** Takes the private or idle mark off the first book that has it, through the mark's cancel screen. */
	private static void takeBackFirstMark(Activity store, String mark) throws Exception {
		// llItem3 opens the cancel chooser; ticking the first cover and confirming takes the mark
		// off.
		Activity cancel = next(openMarkScreen(store, mark, R.id.llItem3));
		((ListView) cancel.findViewById(R.id.lv_listview)).getChildAt(0).findViewById(R.id.v1).performClick();
		cancel.findViewById(R.id.title_right_tv).performClick();
		settle();
	}

	@Test
	public void booksPickedInTheDirectoryLeaveTheBookcase() throws Exception {
		Activity store = openBookcase("清理的人", THREE_BODY, CHARLOTTE, HOLES);
		Activity choose = openFromMenu(store, "批量删除");
		choose.findViewById(R.id.tvDirectory).performClick();
		Activity directory = next(choose);
		// Row 1 of the directory is picked; afterwards only HOLES and THREE_BODY remain, newest
		// first, so CHARLOTTE was the row picked.
		clickRow((ListView) directory.findViewById(R.id.country_lvcountry), 1);
		directory.findViewById(R.id.title_right_tv).performClick();
		settle();

		assertEquals(List.of("Holes", "三体"), myTitles());
		assertTrue(texts(store).toString(), texts(store).contains("书房 (2)"));
	}

	@Test
	public void aClassIsChosenRenamedEmptiedAndDeleted() throws Exception {
		Activity store = openBookcase("整理分类的人", THREE_BODY, CHARLOTTE, HOLES);
		addClass(userId(), "童书", CHARLOTTE, HOLES);
		addClass(userId(), "绘本", THREE_BODY);
		// rlSelectedTag chooses which class filters the grid; picking the first class leaves HOLES
		// then CHARLOTTE, the 童书 books, newest first.
		store.findViewById(R.id.rlSelectedTag).performClick();
		Activity choose = next(store);
		((ListView) choose.findViewById(R.id.lv_listview)).getChildAt(0).findViewById(R.id.tvClassify).performClick();
		settle();
		assertEquals(List.of(bookId(HOLES), bookId(CHARLOTTE)), shownBookIds(store));

		store.findViewById(R.id.flBookCaseCategory).performClick();
		Activity classes = next(store);
		((ListView) classes.findViewById(R.id.lv_listview)).getChildAt(0).performClick();
		Activity tagBooks = next(classes);
		nameClassThroughMenu(tagBooks, "编辑分类名", "绘本");
		List<String> rows = rowTexts(tagBooks.findViewById(R.id.lv_listview));
		// The class page heads its rows with the name, two non-breaking spaces and 分类.
		assertTrue(rows.toString(), rows.contains("绘本\u00a0\u00a0分类") && rows.contains("三体"));
		removeFirstThroughMenu(tagBooks, "移除图书");
		assertTrue(texts(classes).toString(), texts(classes).contains("绘本(2)"));

		removeFirstThroughMenu(classes, "批量删除分类");
		assertTrue(texts(classes).toString(), texts(classes).contains("暂无分类"));
		// Deleting the class must leave all three books in the bookcase.
		assertEquals(3, myTitles().size());
	}

	/** Opens the screen of that menu item, ticks its first row and confirms the removal it asks for. */
	private static void removeFirstThroughMenu(Activity screen, String menuItem) throws Exception {
		Activity remove = openFromMenu(screen, menuItem);
		((ListView) remove.findViewById(R.id.lv_listview)).getChildAt(0).findViewById(R.id.vCell).performClick();
		remove.findViewById(R.id.title_right_tv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		settle();
	}

	/** Opens the class name screen of that menu item and saves the name there. */
	private static void nameClassThroughMenu(Activity screen, String menuItem, String name) throws Exception {
		Activity naming = openFromMenu(screen, menuItem);
		((EditText) naming.findViewById(R.id.etEdit)).setText(name);
		naming.findViewById(R.id.title_right_tv).performClick();
		settle();
	}

	/** Opens the screen of that item of the screen's title menu. */
	private static Activity openFromMenu(Activity screen, String menuItem) throws Exception {
		// title_right opens this screen's title menu, unlike title_right3 on the list page.
		screen.findViewById(R.id.title_right).performClick();
		clickPopupItem(menuItem);
		return next(screen);
	}

	/** Gives the user a class of that name holding the books of those ISBNs. */
	private static void addClass(int userId, String name, String... isbns) {
		// Held across building and storing the tag, so it appears with all its books at once;
		// books go in the order given and the tag is keyed by its new id.
		synchronized (WebServer.state()) {
			State.BookTag tag = new State.BookTag(WebServer.state().newId(), userId, name);
			for (String isbn : isbns) {
				tag.bookIds.add(bookId(isbn));
			}
			WebServer.state().bookTags.put(tag.id, tag);
		}
	}
}
