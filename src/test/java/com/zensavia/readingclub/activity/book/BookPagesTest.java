/*
 * Checks the book page, BookInfoActivity, and the screens it opens against books and reviews set
 * up in the WebServer through book and review. Each test writes the state it needs, inside
 * synchronized blocks on WebServer.state() where it changes shared objects. It then signs in as a
 * new user and opens the page by id. Checks read the texts on screen, textsIn for the ordered
 * texts of one group, and listed for a list screen's rows. Sub-screens are opened with open and
 * closed with back.
 */
package com.zensavia.readingclub.activity.book;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.bookcomment.RecommendBookCommentActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.adapter.InsidePageAdapter;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookPagesTest extends BookTestBase {
	/**
	 * One review text shared by the tests that need a non-empty review.
	 */
	static final String TEXT = "图画很有意思，孩子一边看一边笑，读了好几遍还想再读。";

	/** Signs in as a new user and opens the book's page as the screens that list books do. */
	private static BookInfoActivity openBook(String name, State.Book book) throws Exception {
		Activity main = signIn(name);
		// The page is opened straight by book id after sign-in.
		BookInfoActivity.launch(main, book.id);
		return next(main);
	}

	/** The texts of the views inside that group, in layout order. */
	private static String textsIn(View view) {
		// Recurses depth first, each TextView giving its text plus a space. Two tags read 押韵(2)
		// 图多(1) with a trailing space, and a view that is neither a TextView nor a group gives
		// nothing.
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder texts = new StringBuilder();
		// Putting the instanceof check in the loop condition ends the loop at once for views that
		// are not groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(textsIn(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	@Test
	public void bookFromTheCatalogueOpensWithItsDataAndScore() throws Exception {
		State.Book book = book("9780394800011");
		State.Review review = review("打分的人", book, 4, TEXT, 0);
		synchronized (WebServer.state()) {
			State.Child child = WebServer.state().addChild(review.userId, "读书的孩子");
			// A four-year-old child tied to the only review puts that reviewer in the 3-6 band,
			// which is why 100.0% shows.
			child.birthday = LocalDate.now().minusYears(4).toString();
			review.childIds.add(child.id);
		}
		BookInfoActivity page = openBook("翻书的人", book);
		List<String> texts = texts(page);
		assertTrue(texts.toString(), texts.containsAll(List.of("阅读年龄(1)", "3-6岁", "100.0%")));
		assertTrue(texts.contains("The Cat in the Hat"));
		assertTrue(texts.contains("作者：Dr. Seuss\n出版社：Random House\n出版时间：1957"));
		assertTrue(texts.contains("1条评价"));
		assertEquals(4f, ((RatingBar) page.findViewById(R.id.rbar)).getRating(), 0f);
	}

	@Test
	public void tagsAndScoresShowWhatReviewersGave() throws Exception {
		State.Book book = book("9780394800165");
		State.Review liked = review("喜欢的人", book, 5, TEXT, 0, "押韵");
		State.Review poor = review("不喜欢的人", book, 2, TEXT, 0, "图多");
		// Adding liked's tag to poor's review makes 押韵 count twice and 图多 once, the order textsIn
		// then reads.
		poor.featureIds.add(0, liked.featureIds.get(0));
		BookInfoActivity page = openBook("看标签的人", book);
		assertEquals("押韵(2) 图多(1) ", textsIn(page.findViewById(R.id.llFeatureTag)));

		page.findViewById(R.id.llBookFeatures).performClick();
		ActivityController<Activity> tags = open(page);
		assertEquals("押韵 图多 ", textsIn(tags.get().findViewById(R.id.llTags)));
		back(tags);
		page.findViewById(R.id.llScore).performClick();
		ActivityController<Activity> scores = open(page);
		// With one 5-star and one 2-star review, 5星 shows 50.0% and 1星 shows 0.0%.
		assertTrue(texts(scores.get()).containsAll(List.of("2人评价", "5星", "50.0%", "1星", "0.0%")));
		back(scores);

		((ViewGroup) ((ViewGroup) page.findViewById(R.id.llFeatureTag)).getChildAt(0)).getChildAt(0).performClick();
		RecommendBookCommentActivity reviews = next(page);
		assertEquals(List.of("喜欢的人"), listed(reviews, "userName"));
		// The age choice keeps the reviews of those with a child of that age: 喜欢的人's is two.
		synchronized (WebServer.state()) {
			WebServer.state().addChild(liked.userId, "小宝").birthday = LocalDate.now().minusYears(2).toString();
		}
		// rb4 leaves no review listed, and rb2 leaves the one whose reviewer now has a
		// two-year-old. Each choice is made in the popup behind vRight and settled before
		// counting.
		for (int[] choice : new int[][] { { R.id.rb4, 0 }, { R.id.rb2, 1 } }) {
			reviews.findViewById(R.id.vRight).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice[0]).performClick();
			settle();
			assertEquals(choice[1], listed(reviews, "userName").size());
		}
	}

	@Test
	public void footprintsShowMyReviewsAndReadingRecordsOfTheBook() throws Exception {
		State.Book book = book("9780394800295");
		Activity main = signIn("留足迹的人");
		// The review and reading record belong to the signed-in user, whose id MainActivity.userId
		// holds as a string.
		review(Integer.parseInt(MainActivity.userId), book, 3, "", 0);
		synchronized (WebServer.state()) {
			WebServer.state().addReadingRecord(Integer.parseInt(MainActivity.userId)).bookIds.add(book.id);
		}
		BookInfoActivity.launch(main, book.id);
		BookInfoActivity page = next(main);
		page.findViewById(R.id.title_right_tv).performClick();
		BookInfoFootmarkActivity footprints = next(page);
		// The first footmark is the user's own, with its comment row shown and the score of 3.
		// llNoData is hidden because a footmark exists.
		View mark = ((ViewGroup) footprints.findViewById(R.id.llFootmarks)).getChildAt(0);
		assertEquals(View.VISIBLE, mark.findViewById(R.id.llFootmarkComment).getVisibility());
		assertEquals(3f, ((RatingBar) mark.findViewById(R.id.rbar1)).getRating(), 0f);
		assertEquals(View.GONE, footprints.findViewById(R.id.llNoData).getVisibility());
		assertTrue(texts(footprints).containsAll(List.of("我", "标记读过1次", "我读过")));
	}

	@Test
	public void authorsOtherBooksOpenTheirCollection() throws Exception {
		BookInfoActivity page = openBook("找作者的人", book("9780394800387"));
		assertTrue(texts(page).contains("作者其它作品(6本)"));
		page.findViewById(R.id.tvAuthorOtherBooks).performClick();
		AuthorOtherBooksActivity author = next(page);
		TextView collection = (TextView) ((ViewGroup) ((ViewGroup) author.findViewById(R.id.llTags)).getChildAt(0)).getChildAt(0);
		// The collection tag reads the author and a count of 6, matching the six works listed; Fox
		// in Socks is not among them.
		assertEquals("Dr. Seuss 6", collection.getText().toString());
		collection.performClick();
		List<String> works = listed(next(author), "name");
		assertEquals(6, works.size());
		assertTrue(works.contains("The Cat in the Hat"));
		assertFalse(works.contains("Fox in Socks"));
	}

	@Test
	public void guessYouLikeListsWhatTheBooksFansAlsoLiked() throws Exception {
		State.Book moon = book("9780060207052");
		State.Review fan = review("月亮迷", moon, 5, TEXT, 0);
		// The fan gave two other books 5 and 2. Only the one rated 5 is suggested, so the page
		// counts 猜你喜欢(1本).
		review(fan.userId, book("9780670654000"), 5, TEXT, 0);
		review(fan.userId, book("9780399226908"), 2, TEXT, 0);
		BookInfoActivity page = openBook("猜猜看的人", moon);
		assertTrue(texts(page).contains("猜你喜欢(1本)"));
		page.findViewById(R.id.tvGuessYouLike).performClick();
		assertEquals(List.of("The Snowy Day"), listed(next(page), "name"));
	}

	@Test
	public void publishingDataAndInsidePagesOpenFromThePage() throws Exception {
		State.Book book = book("9780060263850");
		// The review brings 11 inside-page photos, the count shown on the page and by the
		// inside-page list.
		review("拍内页的人", book, 5, TEXT, 11);
		synchronized (WebServer.state()) {
			book.details.put("tableOfContents", "第一章 野兽国");
		}
		BookInfoActivity page = openBook("看内页的人", book);
		assertTrue(texts(page).contains("大家分享的内页照片(11张)"));
		page.findViewById(R.id.llInsidePage).performClick();
		ActivityController<Activity> inside = open(page);
		assertTrue(texts(inside.get()).contains("内页(11)"));
		ListView pictures = inside.get().findViewById(R.id.lv_listview);
		// The count is read from the adapter that the ListView's HeaderViewListAdapter wraps.
		assertEquals(11, ((InsidePageAdapter) ((HeaderViewListAdapter) pictures.getAdapter()).getWrappedAdapter()).getToalCount());
		back(inside);
		page.findViewById(R.id.tvList).performClick();
		ActivityController<Activity> contents = open(page);
		assertTrue(texts(contents.get()).contains("第一章 野兽国"));
		back(contents);
		page.findViewById(R.id.tvPublish).performClick();
		// Texts are joined and non-breaking spaces turned into plain ones, so padding written with
		// them still matches the ISBN line.
		assertTrue(String.join("", texts(next(page))).replace('\u00a0', ' ').contains("ISBN:        9780060263850"));
	}

	@Test
	public void editedIntroductionShowsWhenThePageReloads() throws Exception {
		BookInfoActivity page = openBook("改简介的人", book("9780394800165"));
		// flChangeError opens a popup; the second child of vItems leads to the screen for
		// completing the book's data.
		page.findViewById(R.id.flChangeError).performClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.vItems)).getChildAt(1).performClick();
		Activity perfect = next(page);
		perfect.findViewById(R.id.rlBooks).performClick();
		// The request intent is kept before the edit screen opens, so its result can be handed
		// back to the perfect screen by hand.
		Intent editing = shadowOf(perfect).peekNextStartedActivity();
		ActivityController<Activity> edit = open(perfect);
		((EditText) edit.get().findViewById(R.id.tvIntro)).setText("一只猫和两个孩子的雨天。");
		edit.get().findViewById(R.id.title_right_tv).performClick();
		shadowOf(perfect).receiveResult(editing, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
		back(edit);
		// Submitting on the perfect screen sends the change, and the book page shows the new
		// introduction once it reloads.
		perfect.findViewById(R.id.title_right_tv).performClick();
		waitFor(() -> texts(page).contains("一只猫和两个孩子的雨天。"));
	}

	@Test
	public void shareCardShowsTheReviewOverItsBook() throws Exception {
		State.Book book = book("9780060254926");
		Activity main = signIn("做画报的人");
		review(Integer.parseInt(MainActivity.userId), book, 5, TEXT, 0);
		BookInfoActivity.launch(main, book.id);
		BookInfoActivity page = next(main);
		// llReadedAppraise opens the user's own review, and its share button opens a card with the
		// book's title and author, the review text and the reviewer's name.
		page.findViewById(R.id.llReadedAppraise).performClick();
		SingleBookCommentActivity single = next(page);
		single.findViewById(R.id.tvShareBookComment).performClick();
		assertTrue(texts(next(single)).containsAll(List.of("Where the Wild Things Are", "Maurice Sendak", TEXT, "做画报的人")));
	}
}
