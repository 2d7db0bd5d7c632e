/*
 * Covers the wish list, a child's to-read list and the reading calendar. To-read entries and
 * reading records are seeded into WebServer.state(), and the screens are opened from the My tab.
 * Actions go through the title buttons, popup items and confirm dialogs, and then both the screens
 * and the server state are checked. shownTitles reads the to-read rows through the adapter, so it
 * covers rows that are not laid out.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.readedbook.AddSearchToReadActivity;
import com.zensavia.readingclub.activity.tabmy.SearchBookWithToReadActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.widget.DragListView;

import com.google.zxing.BarcodeFormat;
import com.wsh.base.lib.zxing.camera.CameraManager;
import com.zensavia.readingclub.activity.base.ScanTest;

import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The wish list, a child's to-read list and the reading calendar. */
public class WishAndToReadTest extends ReadingTestBase {

	@Test
	public void aBookWishedShowsInTheWishListAndCanBeRemoved() throws Exception {
		Activity main = signIn("许愿的家长");
		BookInfoActivity.launch(main, bookId(HOLES));
		// The wish button on the book's info page adds the book to the wish list.
		next(main).findViewById(R.id.llWishlist).performClick();
		settle();

		Activity wishes = Steps.openFromMyTab(main, R.id.vWantRead);
		assertTrue(texts(wishes).toString(), texts(wishes).contains("心愿单(1)"));
		// The first row's text must be the Holes title.
		assertEquals(titles(HOLES), rowTexts(wishes.findViewById(R.id.lv_listview)).subList(0, 1));
		assertTrue(WebServer.state().newbieTasksDone.get(userId()).contains("addBookToWishlist"));

		wishes.findViewById(R.id.title_search).performClick();
		Activity search = next(wishes);
		((EditText) search.findViewById(R.id.et)).setText("holes");
		settle();
		assertTrue(rowTexts(search.findViewById(R.id.lv_listview)).containsAll(titles(HOLES)));

		wishes.findViewById(R.id.title_right2).performClick();
		clickPopupItem("批量删除");
		Activity delete = next(wishes);
		// Clicking v1 marks the first row; confirming deletes it and leaves the empty-list
		// message.
		rowView(delete.findViewById(R.id.lv_listview), 0).findViewById(R.id.v1).performClick();
		delete.findViewById(R.id.title_right_tv).performClick();
		settle();
		assertTrue(delete.isFinishing());
		assertTrue(texts(wishes).contains("心愿单里还没有书，去添加一些吧"));
	}

	@Test
	public void threeBooksToReadKeepTheOrderSetByDraggingAfterReopening() throws Exception {
		Activity main = signIn("排要读的家长");
		synchronized (WebServer.state()) {
			// The three entries are added in this order, and the list is expected to show them in
			// the same order.
			for (String isbn : new String[] { THREE_BODY, CHARLOTTE, HOLES }) {
				WebServer.state().toReads.add(new State.ToRead(userId(), myChild(), bookId(isbn), System.currentTimeMillis()));
			}
		}
		Activity toRead = Steps.openFromMyTab(main, R.id.vToRead);
		assertEquals(titles(THREE_BODY, CHARLOTTE, HOLES), shownTitles(toRead));
		toRead.findViewById(R.id.title_right).performClick();
		clickPopupItem("排序");
		Activity sort = next(toRead);
		DragListView list = sort.findViewById(R.id.other_drag_list);
		View first = list.getChildAt(0);
		View handle = first.findViewById(R.id.drag_list_item_image);
		// The touch x is the centre of the first row's drag handle, so the list treats the gesture
		// as a drag.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		long time = SystemClock.uptimeMillis();
		// Pressing 2 px below the first row's top and releasing 2 px below the third row's top
		// moves THREE_BODY from position 0 to position 2.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, first.getTop() + 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, list.getChildAt(2).getTop() + 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, list.getChildAt(2).getTop() + 2, 0));
		sort.findViewById(R.id.title_right_tv).performClick();
		settle();
		assertTrue(sort.isFinishing());

		// Finishing and closing the old screen makes openFromMyTab start a new one, which reads
		// the saved order: CHARLOTTE, HOLES, THREE_BODY.
		toRead.finish();
		closed(toRead, sort);
		assertEquals(titles(CHARLOTTE, HOLES, THREE_BODY), shownTitles(Steps.openFromMyTab(main, R.id.vToRead)));
	}

	@Test
	public void aBookTakenOffTheToReadListLeavesIt() throws Exception {
		Activity main = signIn("不读了的家长");
		synchronized (WebServer.state()) {
			for (String isbn : new String[] { THREE_BODY, HOLES }) {
				WebServer.state().toReads.add(new State.ToRead(userId(), myChild(), bookId(isbn), System.currentTimeMillis()));
			}
		}
		Activity toRead = Steps.openFromMyTab(main, R.id.vToRead);
		toRead.findViewById(R.id.title_right).performClick();
		clickPopupItem("删除");
		Activity delete = next(toRead);
		// The first row, THREE_BODY, is selected, so only HOLES should remain.
		rowView(delete.findViewById(R.id.lv_listview), 0).findViewById(R.id.vCell).performClick();
		delete.findViewById(R.id.title_right_tv).performClick();
		settle();
		assertTrue(delete.isFinishing());
		assertEquals(titles(HOLES), shownTitles(toRead));
	}

	@Test
	public void aBookScannedForAChildJoinsTheirToReadList() throws Exception {
		Activity toRead = Steps.openFromMyTab(signIn("扫书要读的家长"), R.id.vToRead);
		toRead.findViewById(R.id.title_right).performClick();
		clickPopupItem("加书");
		Activity add = next(toRead);
		add.findViewById(R.id.tvItem1).performClick();
		Activity scan = next(add);
		CameraManager.get().showPicture(ScanTest.codePicture(HOLES, BarcodeFormat.EAN_13));
		// The scan screen names the added book in 《》 once the scan is handled.
		waitFor(() -> texts(scan).contains("《Holes》"));
		synchronized (WebServer.state()) {
			// The server must hold a to-read entry for this user, their first child and Holes.
			assertTrue(WebServer.state().toReads.stream().anyMatch(r -> r.userId == userId() && r.childId == myChild() && r.bookId == bookId(HOLES)));
		}
		// Launching with the mark code opens SearchBookWithToReadActivity from the add screen.
		SearchBookWithToReadActivity.launch(add, AddSearchToReadActivity.CODE_MARK_TO_READ);
		assertEquals(SearchBookWithToReadActivity.class, next(add).getClass());
	}

	/** The titles of the to-read list's rows, in order. */
	private static List<String> shownTitles(Activity toRead) {
		ListView list = toRead.findViewById(R.id.lv_listview);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built with getView, so rows off the screen count too; rows without
			// tvName are skipped.
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.tvName) != null) {
				titles.add(((TextView) row.findViewById(R.id.tvName)).getText().toString());
			}
		}
		return titles;
	}

	@Test
	public void aDayWithAReadingRecordShowsItsBooksAndTheReadBooksAreExported() throws Exception {
		Activity main = signIn("看日历的家长");
		record(userId(), myChild(), THREE_BODY, HOLES);
		Activity calendar = Steps.openFromMyTab(main, R.id.vReadCalendar);
		ListView days = calendar.findViewById(R.id.lv_listview);
		String today = LocalDate.now().toString();
		// The record is dated today, and its day row is expected to read "2本", split one and one
		// between the two language classes.
		assertTrue(rowTexts(days).toString(), rowTexts(days).containsAll(List.of(today, "2本,英文原版(1),中文(1)")));
		rowView(days, 0).findViewById(R.id.tvHead).performClick();
		Activity day = next(calendar);
		List<String> shown = rowTexts(day.findViewById(R.id.lv_listview));
		assertTrue(shown.toString(), shown.containsAll(titles(THREE_BODY, HOLES)));

		calendar.findViewById(R.id.title_right_tv).performClick();
		Activity export = next(calendar);
		((EditText) export.findViewById(R.id.etEdit)).setText("calendar@example.com");
		export.findViewById(R.id.title_right_tv).performClick();
		settle();
		// The last entry of mails is the one the export sent: [0] is the address and [1] is the
		// body naming both books.
		String[] mail = WebServer.state().mails.get(WebServer.state().mails.size() - 1);
		assertEquals("calendar@example.com", mail[0]);
		assertTrue(mail[1], mail[1].contains("三体") && mail[1].contains("Holes"));
	}

	@Test
	public void myReadBooksTellHowOftenAndWhenEachWasRead() throws Exception {
		Activity main = signIn("签到的家长");
		record(userId(), myChild(), THREE_BODY);
		record(userId(), myChild(), HOLES);
		// THREE_BODY is recorded twice and HOLES once, which gives "读过2次" and "读过1次" on the
		// read-books screen.
		record(userId(), myChild(), THREE_BODY);
		rowView(readingTab(main), 1).findViewById(R.id.ivHead).performClick();
		Activity me = next(main);
		me.findViewById(R.id.op_v3).performClick();
		Activity read = next(me);
		ListView books = read.findViewById(R.id.lv_listview);
		assertTrue(rowTexts(books).toString(), rowTexts(books).containsAll(List.of("Holes", "读过1次", "三体", "读过2次")));
		// Row 1 of the read-books list is expected to be 三体.
		View threeBody = rowView(books, 1);
		assertEquals("三体", ((TextView) threeBody.findViewById(R.id.tvName)).getText().toString());
		threeBody.findViewById(R.id.tvCount).performClick();
		Activity signs = next(read);
		assertTrue(texts(signs).containsAll(List.of("读过(2)", "三体")));
		// Each of the two readings of 三体 gives a row with today's date, the child and "2015",
		// followed by the "没有更多了" end row.
		assertEquals(List.of(LocalDate.now().toString(), "签到的家长的孩子", "2015", LocalDate.now().toString(), "签到的家长的孩子", "2015", "没有更多了"),
				rowTexts(signs.findViewById(R.id.lv_listview)));
	}
}
