/*
 * Drives the reading tab against the in-process WebServer state. Some tests build a record through
 * the UI publish flow, and others seed records and follows straight into WebServer.state() with
 * record() and a follows entry. They then check the feed, a record's page, another user's record
 * pages, the My tab's readings list and a book's page. Writes to the shared state are made inside
 * synchronized blocks on WebServer.state(). Finished screens are passed to closed(), so the app no
 * longer counts them as open before the next step.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reading tab: recording a reading, the feed, a record's page, another user's records. */
public class ReadingRecordTest extends ReadingTestBase {

	@Test
	public void aRecordedReadingShowsInTheFeedAndOnItsPageWithReplies() throws Exception {
		Activity main = signIn("记录的家长");
		ListView feed = readingTab(main);
		main.findViewById(R.id.tvRecentlyReaded).performClick();
		Activity add = next(main);
		// pickFound searches for "Holes" and takes the first hit; it returns the search screen so
		// that screen can be closed later.
		Activity search = pickFound(add, "Holes");
		Activity publish = next(search);
		publish.findViewById(R.id.book_ll).performClick();
		Activity again = next(publish);
		Activity searchAgain = pickFound(again, "Holes");
		settle();
		closed(again, searchAgain);
		// Holes is picked a second time through the book area, and the publish screen still reads
		// "读了 1 本", so the same book picked twice counts once.
		assertTrue(texts(publish).toString(), texts(publish).contains("读了 1 本"));
		((EditText) publish.findViewById(R.id.tvIntro)).setText("一口气读完");
		((GridView) publish.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.tvAddScore).performClick();
		clickPopupItem("★★★★ 4 星");
		// The count dialog overrides the amount: entering 3 turns "读了 1 本" into "读了 3 本", although
		// only one book was picked.
		publish.findViewById(R.id.tvModifyAmount).performClick();
		Dialog count = ShadowDialog.getLatestDialog();
		((EditText) count.findViewById(R.id.etInput)).setText("3");
		count.findViewById(R.id.btn_add).performClick();
		assertTrue(texts(publish).contains("读了 3 本"));
		publish.findViewById(R.id.title_right_tv).performClick();
		settle();
		assertTrue(publish.isFinishing());
		// The server stores the typed amount 3 as readingAmount, not the number of books picked;
		// get(0) is the user's only record.
		assertEquals(3, WebServer.state().readingRecordsOf(userId()).get(0).readingAmount);
		closed(add, search, publish);

		List<String> rows = rowTexts(feed);
		assertTrue(rows.toString(), rows.containsAll(List.of("记录的家长", "记录1本新读", "一口气读完", "Holes")));
		rowView(feed, 1).findViewById(R.id.tvContent).performClick();
		Activity page = next(main);
		assertTrue(texts(page).contains("一口气读完"));
		((EditText) page.findViewById(R.id.etContent)).setText("我们也在读");
		page.findViewById(R.id.btnComment).performClick();
		settle();
		assertTrue(rowTexts(page.findViewById(R.id.lv_listview)).contains("我们也在读"));
		// Publishing a record also marks the newbie task "addReadedBook" as done for this user.
		assertTrue(WebServer.state().newbieTasksDone.get(userId()).contains("addReadedBook"));
	}

	@Test
	public void anotherUsersReadBooksShowOnTheirRecordPage() throws Exception {
		State.User reader = otherUser("爱读书的书友");
		// otherUser gives the reader exactly one child, so get(0) is that child.
		int child = WebServer.state().childrenOf(reader.id).get(0).id;
		// The two records hold one book each, so the person page's read count is "2".
		record(reader.id, child, THREE_BODY);
		record(reader.id, child, CHARLOTTE);
		Activity main = signIn("找书友的家长");
		readingTab(main);
		assertEquals("爱读书的书友", ((TextView) main.findViewById(R.id.tvUserName1)).getText().toString());
		main.findViewById(R.id.rlFollowUser1).performClick();
		Activity person = next(main);
		assertEquals("2", ((TextView) person.findViewById(R.id.tvReadCount)).getText().toString());
		person.findViewById(R.id.llReaded).performClick();
		Activity records = next(person);
		assertTrue(texts(records).toString(), texts(records).contains("爱读书的书友的阅读记录"));
		assertTrue(rowTexts(records.findViewById(R.id.lv_listview)).containsAll(titles(THREE_BODY, CHARLOTTE)));
	}

	@Test
	public void theWriterOfAFollowedUsersRecordLeadsToAllTheirRecords() throws Exception {
		State.User reader = otherUser("关注的书友");
		// A child of 0 makes record() attach no child, so these count as the reader's own
		// readings.
		record(reader.id, 0, HOLES);
		// record() returns the record held in the state, so the content set here is what the feed
		// and the record's page show.
		record(reader.id, 0, THREE_BODY).content = "第二本";
		Activity main = signIn("关注别人的家长");
		synchronized (WebServer.state()) {
			// follows maps a user id to the set of ids that user follows; computeIfAbsent creates
			// the set on the first follow.
			WebServer.state().follows.computeIfAbsent(userId(), id -> new LinkedHashSet<>()).add(reader.id);
		}
		ListView feed = readingTab(main);
		assertTrue(rowTexts(feed).toString(), rowTexts(feed).containsAll(List.of("关注的书友", "第二本", "三体", "Holes")));
		// The record's content opens its page, and the writer's name on that page opens all of the
		// writer's records.
		rowView(feed, 1).findViewById(R.id.tvContent).performClick();
		Activity page = next(main);
		page.findViewById(R.id.tvName).performClick();
		Activity records = next(page);
		assertTrue(texts(records).contains("关注的书友的阅读记录"));
		assertTrue(rowTexts(records.findViewById(R.id.lv_listview)).containsAll(titles(THREE_BODY, HOLES)));
	}

	@Test
	public void aRecordChangedOrDeletedFromTheFeedChangesOrLeavesIt() throws Exception {
		Activity main = signIn("改记录的家长");
		// The record is seeded after signIn because userId() and myChild() both read the signed-in
		// user.
		record(userId(), myChild(), HOLES).content = "第一遍";
		ListView feed = readingTab(main);
		// The edit icon opens a popup offering 修改 and 删除.
		rowView(feed, 1).findViewById(R.id.ivModify).performClick();
		clickPopupItem("修改");
		Activity publish = next(main);
		((EditText) publish.findViewById(R.id.tvIntro)).setText("又读一遍");
		publish.findViewById(R.id.title_right_tv).performClick();
		settle();
		closed(publish);
		// Editing replaces the content: the new text must be present and the old text gone.
		assertTrue(rowTexts(feed).toString(), rowTexts(feed).contains("又读一遍") && !rowTexts(feed).contains("第一遍"));

		rowView(feed, 1).findViewById(R.id.ivModify).performClick();
		clickPopupItem("删除");
		// Deleting asks for confirmation; the positive button of the latest dialog confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		settle();
		assertTrue(!rowTexts(feed).contains("又读一遍"));
		assertTrue(WebServer.state().readingRecordsOf(userId()).isEmpty());
	}

	@Test
	public void aLikeFromTheFeedCountsOnTheRecordsPageAndTheBookPageShowsTheReading() throws Exception {
		Activity main = signIn("点赞的家长");
		record(userId(), myChild(), CHARLOTTE);
		ListView feed = readingTab(main);
		rowView(feed, 1).findViewById(R.id.tvGood).performClick();
		settle();
		rowView(feed, 1).findViewById(R.id.tvContent).performClick();
		Activity page = next(main);
		// The like given from the feed shows as "1" on the record's page.
		assertEquals("1", ((TextView) page.findViewById(R.id.tvZan)).getText().toString());

		BookInfoActivity.launch(main, bookId(CHARLOTTE));
		Activity book = next(main);
		book.findViewById(R.id.title_right_tv).performClick();
		Activity footprints = next(book);
		// The book's footprints list the signed-in user's child and the single mark of the one
		// record.
		assertTrue(texts(footprints).toString(), texts(footprints).containsAll(List.of("点赞的家长的孩子", "标记读过1次")));
	}

	@Test
	public void myAndFollowedReadingsOpenFromTheMyTabAndARecordDeletedOnItsPageLeavesThem() throws Exception {
		State.User reader = otherUser("被关注的读者");
		record(reader.id, 0, HOLES).content = "关注的人读的";
		Activity main = signIn("看新读的家长");
		record(userId(), myChild(), CHARLOTTE).content = "我自己读的";
		synchronized (WebServer.state()) {
			WebServer.state().follows.computeIfAbsent(userId(), id -> new LinkedHashSet<>()).add(reader.id);
		}
		// The My tab must be shown before its vNewRead entry can be clicked.
		main.findViewById(R.id.rbMy).performClick();
		settle();
		main.findViewById(R.id.vNewRead).performClick();
		Activity readings = next(main);
		ListView list = readings.findViewById(R.id.lv_listview);
		assertTrue(rowTexts(list).toString(), rowTexts(list).containsAll(List.of("被关注的读者", "关注的人读的", "我自己读的")));

		View mine = null;
		// The loop walks rows from 0 and stops at the first row that holds "我自己读的"; the
		// containsAll check above guarantees such a row exists.
		for (int i = 0; mine == null; i++) {
			mine = find(rowView(list, i), "我自己读的");
		}
		mine.performClick();
		Activity page = next(readings);
		assertTrue(texts(page).contains("我自己读的"));
		page.findViewById(R.id.tvModify).performClick();
		Activity publish = next(page);
		assertFalse(publish.isFinishing());
		assertEquals("我自己读的", ((EditText) publish.findViewById(R.id.tvIntro)).getText().toString());
		// The left title button leaves the edit screen without saving, so the record is still
		// there to delete.
		publish.findViewById(R.id.title_left_tv).performClick();
		closed(publish);
		page.findViewById(R.id.tvDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		settle();
		// Idling the main looper for 300 ms lets delayed work run, so the page can finish after
		// the delete; settle runs before and after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		settle();
		assertTrue(page.isFinishing());
		// The deleted record leaves the readings list while the followed user's record stays.
		assertTrue(rowTexts(list).toString(), !rowTexts(list).contains("我自己读的") && rowTexts(list).contains("关注的人读的"));
	}

	/** Searches the add screen's book search for the title and picks the first book found. */
	private static Activity pickFound(Activity add, String title) throws Exception {
		add.findViewById(R.id.search_layout).performClick();
		Activity search = next(add);
		((EditText) search.findViewById(R.id.et)).setText(title);
		// Settling lets the search results load before row 0 is clicked.
		settle();
		clickRow(search.findViewById(R.id.lv_listview), 0);
		// tvOK confirms the picked row and hands it back to the add screen.
		search.findViewById(R.id.tvOK).performClick();
		return search;
	}
}
