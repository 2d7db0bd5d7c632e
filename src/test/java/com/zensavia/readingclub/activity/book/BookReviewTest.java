/*
 * Robolectric tests of writing, picturing, replying to, voting on, editing and deleting book
 * reviews, each driven through the real screens by clicks and typed text. Each test signs in a
 * named user, reaches the screen under test from another activity, then checks both what the views
 * show and what the in-process server state from WebServer.state() holds. Reviews by other users
 * are put straight into that state through BookTestBase.review before the screen opens, so the
 * client has to load them from the server. Submitting finishes the writing screen asynchronously,
 * so tests wait on isFinishing before reading the next screen or the state.
 */
package com.zensavia.readingclub.activity.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensavia.readingclub.NameObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentVoteUserActivity;
import com.zensavia.readingclub.activity.tabmy.MyBookCommentsActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.utils.JsonUtil;

import org.junit.Test;

import javax.imageio.ImageIO;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookReviewTest extends BookTestBase {
	/**
	 * Shared review body. It is long enough to pass the length check that rejects two characters
	 * in incompleteReviewsAreRefusedWithTheScreensMessages. Tests also find their own review in
	 * the server state by comparing content to it.
	 */
	static final String TEXT = "这本书讲了一个小巫师在魔法学校里的第一年，孩子每天晚上都要听一章。";

	/** Signs in and opens the review screen from the book's page, as a reader who has just read it. */
	private static ActivityController<MyBookCommentActivity> writeFromBookPage(String name, State.Book book) throws Exception {
		Activity main = signIn(name);
		BookInfoActivity.launch(main, book.id);
		BookInfoActivity page = next(main);
		// Tapping the read-stars row starts the review screen. open turns that started intent into
		// a live controller, which the draft test needs so it can back out of the screen.
		page.findViewById(R.id.rlReadedStar).performClick();
		return open(page);
	}

	@Test
	public void reviewWithScoreAndNewTagShowsOnTheBookPageAndInMyReviews() throws Exception {
		State.Book book = book("9780439064866");
		ActivityController<MyBookCommentActivity> screen = writeFromBookPage("书评作者", book);
		MyBookCommentActivity writer = screen.get();
		((RatingBar) writer.findViewById(R.id.rbar)).setRating(4);
		((EditText) writer.findViewById(R.id.etContent)).setText(TEXT);
		// Opens the tag picker. The first child of the first tag row is clicked as the add-a-tag
		// control, and the dialog it raises is read next.
		writer.findViewById(R.id.rlSelectTag).performClick();
		((ViewGroup) ((ViewGroup) writer.findViewById(R.id.llTags)).getChildAt(0)).getChildAt(0).performClick();
		Dialog newTag = ShadowDialog.getLatestDialog();
		((EditText) newTag.findViewById(R.id.etInput)).setText("魔法");
		// Adding the tag in the dialog attaches it to this review, so the book page later shows it
		// with a use count of 1 as 魔法(1).
		newTag.findViewById(R.id.btn_add).performClick();
		// The title bar's right button submits the review. The screen finishes only after the
		// submit goes through, and a points toast follows.
		writer.findViewById(R.id.title_right_tv).performClick();
		waitFor(writer::isFinishing);
		assertEquals("分享书评 +5分", toast());

		// After submitting, the writer has started the single-review screen, which must show the
		// posted text.
		SingleBookCommentActivity single = next(writer);
		assertTrue(texts(single).contains(TEXT));
		BookInfoActivity.launch(single, book.id);
		BookInfoActivity page = next(single);
		// One review in the count, the reader line built from the sign-in name, the text, and the
		// new tag with its count.
		assertTrue(texts(page).containsAll(List.of("1条评价", "书评作者的孩子读过", TEXT, "魔法(1)")));
		// The 4 stars set on the writer show as this reader's own rating on the book page.
		assertEquals(4f, ((RatingBar) page.findViewById(R.id.rmybar)).getRating(), 0f);
		// The last argument 0 opens the user's own reviews; ReviewListsTest passes 1 for
		// favourites. The title carries the count, here 1.
		MyBookCommentsActivity.launch(page, 0, "我", 0);
		assertTrue(texts(next(page)).containsAll(List.of("我的书评(1)", TEXT)));
	}

	@Test
	public void picturesChosenForAReviewAreSentAndShownWithIt() throws Exception {
		// A real 40x30 PNG on disk gives the upload path a file to read and a width to check on
		// the server.
		File picture = File.createTempFile("page", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		MyBookCommentActivity writer = writeFromBookPage("拍照的人", book("9780747532699")).get();
		GridView grid = writer.findViewById(R.id.gridview4);
		// Clicking the first grid cell shows a popup, and its album entry launches the gallery
		// picker.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvAlbum).performClick();
		Intent gallery = shadowOf(writer).getNextStartedActivity();
		ArrayList<NameObject> chosen = new ArrayList<>(List.of(new NameObject(picture.getPath(), picture.getName())));
		// Instead of running the gallery, the result it would return is fed back. This is
		// RESULT_OK with the chosen file as a list of NameObject under the "pics" extra.
		shadowOf(writer).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("pics", chosen));
		((RatingBar) writer.findViewById(R.id.rbar)).setRating(5);
		((EditText) writer.findViewById(R.id.etContent)).setText(TEXT);
		writer.findViewById(R.id.title_right_tv).performClick();
		waitFor(writer::isFinishing);

		SingleBookCommentActivity single = next(writer);
		assertEquals(1, ((GridView) single.findViewById(R.id.gridview)).getAdapter().getCount());
		// The stored review is found by its content and a non-empty picture list. Its first
		// picture must record width 40 from the PNG above, and the server must hold bytes under
		// its file name.
		State.Picture sent = WebServer.state().reviews.values().stream().filter(r -> r.content.equals(TEXT) && !r.pictures.isEmpty())
				.findFirst().get().pictures.get(0);
		assertEquals(40, sent.width);
		assertTrue(WebServer.state().files.get(sent.fileName).length > 0);
	}

	@Test
	public void incompleteReviewsAreRefusedWithTheScreensMessages() throws Exception {
		State.Book book = book("9780439136358");
		MyBookCommentActivity writer = writeFromBookPage("急躁的读者", book).get();
		// Submitting with no score and no text gets the scoring prompt, so the score is checked
		// before the text.
		writer.findViewById(R.id.title_right_tv).performClick();
		assertEquals("请评分", toast());
		((RatingBar) writer.findViewById(R.id.rbar)).setRating(3);
		((EditText) writer.findViewById(R.id.etContent)).setText("太短");
		writer.findViewById(R.id.title_right_tv).performClick();
		assertEquals("太短了哎 …", toast());
		// settle lets queued work run, so a late finish or post would show up. The screen must
		// stay open, and the server must hold no review for this book.
		settle();
		assertFalse(writer.isFinishing());
		assertTrue(WebServer.state().reviews.values().stream().noneMatch(review -> review.bookId == book.id));
	}

	@Test
	public void draftIsOfferedAgainWhenTheReviewScreenReopens() throws Exception {
		State.Book book = book("9780439139595");
		ActivityController<MyBookCommentActivity> first = writeFromBookPage("写草稿的人", book);
		((EditText) first.get().findViewById(R.id.etContent)).setText(TEXT);
		// Backing out with text typed is what leaves the draft. back() finishes and destroys the
		// screen the way the back key does.
		back(first);

		// Relaunched with null as the last argument, the same way the book page's flow reaches a
		// new review.
		MyBookCommentActivity.launch(first.get(), book.id, book.title, null);
		MyBookCommentActivity again = next(first.get());
		// The main looper is advanced 600 ms so that the delayed draft popup has appeared before
		// it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView().findViewById(R.id.vItems)).getChildAt(0).performClick();
		assertEquals(TEXT, ((EditText) again.findViewById(R.id.etContent)).getText().toString());
	}

	/** Signs in as a reader of another user's review and opens it. */
	private static SingleBookCommentActivity openOthersReview(String name, State.Review review) throws Exception {
		Activity main = signIn(name);
		SingleBookCommentActivity.launch(main, review.id, 0, "", 0);
		return next(main);
	}

	@Test
	public void replyShowsUnderTheReviewAndAnEmptyOneIsRefused() throws Exception {
		State.Review review = review("被回复的人", book("9780439358064"), 5, TEXT, 0);
		SingleBookCommentActivity single = openOthersReview("回复的人", review);
		// Posting with an empty box is refused by toast.
		single.findViewById(R.id.btnComment).performClick();
		assertEquals("评论内容为空", toast());

		((EditText) single.findViewById(R.id.etContent)).setText("我家也在读这本");
		single.findViewById(R.id.btnComment).performClick();
		settle();
		assertEquals("评论成功", toast());
		assertTrue(texts(single).contains("1条回应"));
		// The new reply is read at list position 1. List items are server rows as maps, read with
		// JsonUtil.
		Map<String, Object> reply = (Map<String, Object>) ((ListView) single.findViewById(R.id.lv_listview)).getItemAtPosition(1);
		assertEquals("我家也在读这本", JsonUtil.getItemString(reply, "content"));
		assertEquals("回复的人", JsonUtil.getItemString(reply, "userName"));
	}

	@Test
	public void voteCountsOnceAndListsItsVoter() throws Exception {
		State.Review review = review("被赞的人", book("9780439784542"), 4, TEXT, 0);
		SingleBookCommentActivity single = openOthersReview("点赞的人", review);
		TextView zan = single.findViewById(R.id.tvZan);
		zan.performClick();
		settle();
		assertEquals("1", zan.getText().toString());
		single.findViewById(R.id.llVoteCount).performClick();
		SingleBookCommentVoteUserActivity voters = next(single);
		// The voter list's adapter counts one row more than its voters, hence the minus one. One
		// vote gives one voter row.
		assertEquals(1, ((ListView) voters.findViewById(R.id.lv_listview)).getAdapter().getCount() - 1);
		// The voter row shows the voter's name and the age text that childAge() gives.
		assertTrue(texts(voters).containsAll(List.of("点赞的人", childAge())));

		// A second tap withdraws the vote. The count text goes empty rather than "0", and the
		// server keeps no vote for this review.
		zan.performClick();
		settle();
		assertEquals("", zan.getText().toString());
		assertTrue(WebServer.state().votes.stream().noneMatch(vote -> vote.objectId == review.id));
	}

	@Test
	public void ownReviewIsEditedAndDeletedFromItsPage() throws Exception {
		Activity main = signIn("改书评的人");
		// The review is stored under the signed-in user's id, so its page offers the modify
		// control that opens the editor.
		State.Review review = review(Integer.parseInt(MainActivity.userId), book("9780545010221"), 3, TEXT, 0);
		SingleBookCommentActivity.launch(main, review.id, 0, "", 0);
		SingleBookCommentActivity single = next(main);
		single.findViewById(R.id.tvBookCommentModify).performClick();
		MyBookCommentActivity editor = next(single);
		EditText content = editor.findViewById(R.id.etContent);
		assertEquals(TEXT, content.getText().toString());
		content.setText(TEXT + "后来又读了一遍。");
		editor.findViewById(R.id.title_right_tv).performClick();
		waitFor(editor::isFinishing);
		settle();
		assertTrue(texts(single).contains(TEXT + "后来又读了一遍。"));
		// Editing updates the same review rather than adding one, so the book still has exactly
		// one review.
		assertEquals(1, WebServer.state().reviews.values().stream().filter(r -> r.bookId == book("9780545010221").id).count());

		single.findViewById(R.id.tvBookCommentModify).performClick();
		MyBookCommentActivity deleter = next(single);
		deleter.findViewById(R.id.tvDel).performClick();
		// Delete asks for confirmation in a dialog. Its positive button carries out the delete,
		// after which the editor finishes.
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		waitFor(deleter::isFinishing);
		assertEquals("已删除", toast());
		assertFalse(WebServer.state().reviews.containsKey(review.id));
	}

	@Test
	public void ownReviewOpensForEditingFromAnotherUsersBookList() throws Exception {
		Activity main = signIn("书单里改书评的人");
		State.Book book = book("9780590353403");
		review(Integer.parseInt(MainActivity.userId), book, 3, TEXT, 0);
		State.BookList list;
		// The list and its entry are written under the state's lock, as the other direct writes
		// here are.
		synchronized (WebServer.state()) {
			// The list belongs to a different user, so only the book row ties it to the signed-in
			// reader.
			list = WebServer.state().addBookList(State.BookList.USER, WebServer.state().addUser("列书单的人").id, "别人的书单");
			list.books.add(new State.ListBook(WebServer.state().newId(), list.userId, book.id));
		}
		BookListInfoActivity.launch(main, list.id, 2);
		Activity page = next(main);
		ListView books = page.findViewById(R.id.lv_listview);
		// The first book row comes after the header views. The adapter builds it at
		// getHeaderViewsCount(), and its read control is tapped directly.
		books.getAdapter().getView(books.getHeaderViewsCount(), null, books).findViewById(R.id.llReaded).performClick();
		MyBookCommentActivity editor = next(page);
		// Because this reader has already reviewed the book, the editor opens on that review:
		// delete is visible and the stored 3 stars are loaded.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.tvDel).getVisibility());
		assertEquals(3f, ((RatingBar) editor.findViewById(R.id.rbar)).getRating(), 0f);
	}
}
