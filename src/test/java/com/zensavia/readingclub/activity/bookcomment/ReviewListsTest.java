/*
 * Robolectric tests of screens that list reviews and replies: chosen-review lists, a book's full
 * review list and its tabs, reply lists, replies and recommendations on book lists, and
 * favourites. Data is seeded straight into WebServer.state() under its lock before the user signs
 * in and the screen launches. Seeding goes through BookTestBase.review and the local reply helper.
 * Assertions read row ids through rows(), which takes each item's "pk", and compare them with the
 * ids that state.newId() gave the seeded objects.
 */
package com.zensavia.readingclub.activity.bookcomment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.BookCommentActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.book.BookTestBase;
import com.zensavia.readingclub.activity.book.CommonReplyActivity;
import com.zensavia.readingclub.activity.book.MoreBookcommentActivity;
import com.zensavia.readingclub.activity.tabmy.MyBookCommentsActivity;
import com.zensavia.readingclub.activity.tabmy.RecommendAndCommentsActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReviewListsTest extends BookTestBase {
	static final String TEXT = "故事很温暖，孩子读完以后说也想要一个这样的好朋友。";

	/** A reply by that user to an object (2 a review, 5 a book list). */
	private static State.Comment reply(int userId, int objectType, int objectId, String content) {
		State state = WebServer.state();
		synchronized (state) {
			// The comment points at its target by type and id. The helper does not look the target
			// up, so tests pass list ids such as 9001 and 9002 that they never create.
			State.Comment comment = new State.Comment(state.newId(), objectType, objectId, userId);
			comment.content = content;
			state.comments.put(comment.id, comment);
			return comment;
		}
	}

	@Test
	public void chosenReviewListsHoldOnlyReviewsWithMuchTextAndPictures() throws Exception {
		// The chosen text is a 16-character phrase repeated 7 times, 112 characters, and the plain
		// one is 25. Both have 5 stars, 3 pictures and the same book, so only text length
		// separates them.
		State.Review chosen = review("精选作者", book("9780374386139"), 5, "这本书带着孩子穿越时空去找爸爸，".repeat(7), 3);
		State.Review plain = review("普通作者", book("9780374386139"), 5, TEXT, 3);
		Activity main = signIn("看精选的人");
		// Three screens are launched back to back from main. The loop then reads one started
		// screen per pass with next(main) and checks each the same way.
		HomeChosenBookCommentsActivity.launch(main, HomeChosenBookCommentsActivity.class);
		ChosenBookCommentsActivity.launch(main, 0, "精选书评");
		recBookReviewsActivity.launch(main, recBookReviewsActivity.class);
		for (int i = 0; i < 3; i++) {
			List<Integer> shown = rows(next(main));
			assertTrue(shown.contains(chosen.id));
			assertFalse(shown.contains(plain.id));
		}
	}

	@Test
	public void allReviewsOpenFromTheBookPageAndFilterByTab() throws Exception {
		State.Book book = book("9780690013597");
		for (int i = 0; i < 10; i++) {
			review("好评" + i, book, 5, TEXT, 0);
		}
		State.Review poor = review("差评的人", book, 1, TEXT, 0);
		Activity main = signIn("翻书评的人");
		BookInfoActivity.launch(main, book.id);
		BookInfoActivity page = next(main);
		ListView list = page.findViewById(R.id.lv_listview);
		// The last list position is the footer, built through the adapter to read its total: ten
		// good reviews plus the poor one make 11.
		View foot = list.getAdapter().getView(list.getCount() - 1, null, list);
		assertEquals("全部书评11条", ((TextView) foot.findViewById(R.id.tv)).getText().toString());
		foot.findViewById(R.id.view_foot).performClick();
		MoreBookcommentActivity more = next(page);
		// Only 10 of the 11 reviews are rows when the full list first opens.
		assertEquals(10, rows(more).size());
		ViewGroup tabs = (ViewGroup) ((ViewGroup) more.findViewById(R.id.llTag)).getChildAt(0);
		assertEquals("差评", ((TextView) tabs.getChildAt(3)).getText().toString());
		// The fourth tab is the poor-review filter. After it loads, the one-star review is the
		// only row left.
		tabs.getChildAt(3).performClick();
		settle();
		assertEquals(List.of(poor.id), rows(more));
	}

	@Test
	public void repliesOfAReviewOpenFromItsReplyCount() throws Exception {
		State.Review review = review("写书评的人", book("9780395389492"), 4, TEXT, 0);
		// Object type 2 targets the review, and this reply is written by the review's own author.
		State.Comment first = reply(review.userId, 2, review.id, "谢谢大家");
		Activity main = signIn("看回应的人");
		SingleBookCommentActivity.launch(main, review.id, 0, "", 0);
		SingleBookCommentActivity single = next(main);
		single.findViewById(R.id.tvBookCommentReplyCount).performClick();
		BookCommentActivity replies = next(single);
		assertEquals(List.of(first.id), rows(replies));
		((EditText) replies.findViewById(R.id.etContent)).setText("我们也很喜欢");
		replies.findViewById(R.id.btnComment).performClick();
		settle();
		assertEquals("评论成功", toast());
		// The seeded reply plus the new one make two rows, and the count text shows 2.
		assertEquals(2, rows(replies).size());
		assertTrue(texts(replies).contains("2"));
	}

	@Test
	public void commonRepliesArePostedAndTheirWriterDeletesThem() throws Exception {
		Activity main = signIn("评论书单的人");
		// Object type 5 targets a book list. Id 9001 is passed through as it stands, with no list
		// seeded for it.
		CommonReplyActivity.launch(main, 5, 0, 9001, 0, "睡前书单", 0, "");
		CommonReplyActivity replies = next(main);
		((EditText) replies.findViewById(R.id.etContent)).setText("这个书单真好");
		replies.findViewById(R.id.btnComment).performClick();
		settle();
		assertEquals("评论成功", toast());
		assertTrue(texts(replies).contains("这个书单真好"));

		ListView list = replies.findViewById(R.id.lv_listview);
		// Tapping the user's own reply opens a popup whose first item deletes it, which empties
		// the list.
		list.performItemClick(list.getChildAt(1), 1, 0);
		((ViewGroup) popup().findViewById(R.id.vItems)).getChildAt(0).performClick();
		settle();
		assertEquals("已删除", toast());
		assertTrue(rows(replies).isEmpty());
	}

	/** The popup menu shown last. */
	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void bookListRecommendationsShowAndTheirWriterDeletesThem() throws Exception {
		Activity main = signIn("推荐书的人");
		// A recommendation is a type-5 reply on list 9002 that also carries a book id. The screen
		// lists it and shows that book's title.
		State.Comment mine = reply(Integer.parseInt(MainActivity.userId), 5, 9002, "推荐给大家");
		mine.bookIds.add(book("9780027701302").id);
		RecommendAndCommentsActivity.launch(main, 9002, "冒险书单", 1);
		RecommendAndCommentsActivity screen = next(main);
		assertEquals(List.of(mine.id), rows(screen));
		assertTrue(texts(screen).containsAll(List.of("推荐给大家", "Hatchet")));
		screen.findViewById(R.id.tvDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		settle();
		// Deleting the only recommendation after confirming leaves the empty-state text.
		assertTrue(texts(screen).contains("暂无推荐和评论"));
	}

	@Test
	public void favouriteReviewsShowInMyFavourites() throws Exception {
		State.Review review = review("被收藏的人", book("9780395645666"), 5, TEXT, 0);
		Activity main = signIn("收藏书评的人");
		SingleBookCommentActivity.launch(main, review.id, 0, "", 0);
		SingleBookCommentActivity single = next(main);
		single.findViewById(R.id.tvCollect).performClick();
		settle();
		assertEquals("已收藏", toast());
		// Last argument 1 opens the collected-review list rather than the own-review list opened
		// with 0.
		MyBookCommentsActivity.launch(single, 0, "我", 1);
		MyBookCommentsActivity favourites = next(single);
		assertTrue(texts(favourites).contains("收藏的书评"));
		assertEquals(List.of(review.id), rows(favourites));
	}
}
