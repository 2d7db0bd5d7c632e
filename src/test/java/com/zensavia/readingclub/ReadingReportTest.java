/*
 * Checks the screens that sum up reading records: the cover wall, the month and year reports, the
 * review-tag pages and the reading-type statistics. Each test seeds records, bookcase entries,
 * reviews with feature tags or book tags directly into WebServer.state(). It then opens the screen
 * from the My tab with Steps.openFromMyTab and compares the shown text. monthReport walks through
 * the notice and child-choice screens that come before the month report.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the reading records add up to: the cover wall, the reports, the review tags, the reading types. */
public class ReadingReportTest extends ReadingTestBase {

	@Test
	public void theMonthsRecordsShowOnTheCoverWallAndCountInTheMonthReport() throws Exception {
		Activity main = signIn("看报告的家长");
		record(userId(), myChild(), THREE_BODY);
		record(userId(), myChild(), HOLES, CHARLOTTE);

		Activity wall = Steps.openFromMyTab(main, R.id.vCoverWall);
		View covers = rowView(wall.findViewById(R.id.lv_listview), 0);
		List<Integer> shown = new ArrayList<>();
		// The wall's first row has four cover slots; a slot's tag is a map whose "pk" is the book
		// id, and a slot without a tag counts as 0.
		for (int id : new int[] { R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4 }) {
			Object book = covers.findViewById(id).getTag();
			shown.add(book == null ? 0 : ((Number) ((Map<?, ?>) book).get("pk")).intValue());
		}
		// The three books appear in the reverse of the order they were recorded, with 0 for the
		// unused fourth slot.
		assertEquals(List.of(bookId(CHARLOTTE), bookId(HOLES), bookId(THREE_BODY), 0), shown);

		Activity report = monthReport(main, "看报告的家长的孩子");
		// Three books across two records make "3 本", so the month report counts books, not
		// records.
		assertTrue(texts(report).toString(), texts(report).contains("本月，看报告的家长的孩子读了 3 本书。"));
		assertEquals("3本", ((TextView) report.findViewById(R.id.tvThisMonthMy)).getText().toString());
	}

	@Test
	public void theYearReportCountsTheYearsRecordsAndRanksTheBooksOfTheChildsAge() throws Exception {
		Activity main = signIn("年报的家长");
		record(userId(), myChild(), THREE_BODY);
		// Two records of the same book give "2次阅读记录" on the year report.
		record(userId(), myChild(), THREE_BODY);
		// The book is also put in the bookcase and given a review before the year report's ranking
		// list is checked for 三体.
		addToBookcase(THREE_BODY);
		synchronized (WebServer.state()) {
			State.Review review = new State.Review(WebServer.state().newId(), userId(), bookId(THREE_BODY));
			review.content = "孩子很喜欢";
			WebServer.state().reviews.put(review.id, review);
		}
		Activity year = Steps.openFromMyTab(main, R.id.vYearReport);
		assertTrue(texts(year).toString(), texts(year).contains("2017年，年报的家长的孩子在阅读乐园共做了2次阅读记录。"));
		assertTrue(rowTexts((ListView) year.findViewById(R.id.vlist)).contains("三体"));
	}

	@Test
	public void theReportsOfAUserWithBooksButNoRecordsShowTheBookcase() throws Exception {
		Activity main = signIn("只藏书的家长");
		addToBookcase(THREE_BODY, HOLES);
		Activity year = Steps.openFromMyTab(main, R.id.vYearReport);
		// With no records, both reports still show the bookcase count, 2 here.
		assertTrue(texts(year).toString(), texts(year).contains("书房藏书: 2本"));
		assertTrue(texts(monthReport(main, "只藏书的家长的孩子")).contains("书房藏书: 2本"));
	}

	/** The month report of that child, opened from the My tab's report entry. */
	private static Activity monthReport(Activity main, String child) throws Exception {
		main.findViewById(R.id.vReadReport).performClick();
		// The report entry opens a notice screen, which itself opens a transit screen; the
		// finished notice is then closed.
		Activity notice = next(main);
		Activity transit = next(notice);
		closed(notice);
		// The child's name on the transit screen chooses whose month report opens.
		find(transit.getWindow().getDecorView(), child).performClick();
		return next(transit);
	}

	@Test
	public void aTagGivenInReviewsListsItsBooks() throws Exception {
		Activity main = signIn("打标签的家长");
		synchronized (WebServer.state()) {
			int tag = WebServer.state().newId();
			WebServer.state().features.put(tag, "太空冒险");
			for (String isbn : new String[] { THREE_BODY, HOLES }) {
				State.Review review = new State.Review(WebServer.state().newId(), userId(), bookId(isbn));
				// Both reviews carry the same feature id, so the tag page shows 2 under both 我的
				// and 大家的.
				review.featureIds.add(tag);
				WebServer.state().reviews.put(review.id, review);
			}
		}
		Activity tags = Steps.openFromMyTab(main, R.id.vCommentTags);
		find(tags.getWindow().getDecorView(), "太空冒险").performClick();
		Activity books = next(tags);
		assertTrue(texts(books).toString(), texts(books).containsAll(List.of("太空冒险", "我的 (2)", "大家的 (2)")));
		assertTrue(rowTexts(books.findViewById(R.id.lv_listview)).containsAll(titles(THREE_BODY, HOLES)));
	}

	@Test
	public void readingStatisticsCountTheClassesOfTheBooksAChildReadAndTheBooksReadAgain() throws Exception {
		Activity main = signIn("统计的家长");
		synchronized (WebServer.state()) {
			State.BookTag novels = new State.BookTag(WebServer.state().newId(), userId(), "小说");
			// 小说 holds THREE_BODY and HOLES, but only THREE_BODY is recorded, twice; so 小说 shows
			// "1", and the read-again list shows 三体 with "2次".
			novels.bookIds.add(bookId(THREE_BODY));
			novels.bookIds.add(bookId(HOLES));
			WebServer.state().bookTags.put(novels.id, novels);
		}
		record(userId(), myChild(), THREE_BODY, CHARLOTTE);
		record(userId(), myChild(), THREE_BODY);

		Activity statistics = Steps.openFromMyTab(main, R.id.vReadingType);
		ListView types = statistics.findViewById(R.id.lv_listview);
		assertTrue(rowTexts(types).toString(), rowTexts(types).containsAll(List.of("统计的家长的孩子", "小说", "1")));
		clickRow(types, 1);
		Activity novels = next(statistics);
		// textsOf keeps only the row texts that are one of the three titles, so only 三体 may
		// remain.
		assertEquals(titles(THREE_BODY), textsOf(rowTexts(novels.findViewById(R.id.lv_listview)), titles(THREE_BODY, CHARLOTTE, HOLES)));

		statistics.findViewById(R.id.rlReadMoreAction).performClick();
		Activity again = next(statistics);
		assertTrue(rowTexts(again.findViewById(R.id.lv_listview)).containsAll(List.of("三体", "2次")));
	}

	/** Those of the texts that are among the names. */
	private static List<String> textsOf(List<String> texts, List<String> names) {
		// retainAll works on a copy, so the caller's list is unchanged; the order and duplicates
		// of texts are kept.
		List<String> found = new ArrayList<>(texts);
		found.retainAll(names);
		return found;
	}
}
