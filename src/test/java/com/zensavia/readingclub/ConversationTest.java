/*
 * Tests private messages and notices between users by switching accounts within one app run.
 * signOut clears the app's preferences, signInAgain logs back in through the login screen, and
 * messages opens the My tab's message list on a chosen tab. Each test seeds messages, notes or
 * reviews under the server state's lock, acts as one user, then switches users and checks what the
 * other sees.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.note.NoteReplyActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationTest extends AppTestBase {
	private static final String LIBRARY_APPROVED = "你的图书室申请已经通过，已在“附近”展示";

	/** Signs the device's user out: the app keeps the signed-in user in its preferences. */
	static void signOut() {
		// commit writes synchronously, so the cleared sign-in is already stored when launchApp
		// starts again.
		MyApplication.getApplication().sp.edit().clear().commit();
	}

	/** Signs in again as the user signIn(name) made. */
	static Activity signInAgain(String name) throws Exception {
		signOut();
		Activity login = launchApp();
		((EditText) login.findViewById(R.id.etAccount)).setText(name + "@example.com");
		((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
		login.findViewById(R.id.tvLogin).performClick();
		// Login finishes asynchronously. peekNextStartedActivity looks without consuming the
		// intent, so next can still take it once it appears.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login);
	}

	/** The My tab's messages, on that tab of them. */
	static ConversationListActivity messages(Activity main, int tab) throws Exception {
		main.findViewById(R.id.rbMy).performClick();
		settle();
		main.findViewById(R.id.vMessage).performClick();
		// The message list opens as a new activity from the My tab entry.
		ConversationListActivity list = next(main);
		list.findViewById(tab).performClick();
		settle();
		return list;
	}

	@Test
	public void aMessageSentToAnotherUserShowsInBothConversationLists() throws Exception {
		signIn("乙");
		// The id is kept before signing in as someone else, because MainActivity.userId then holds
		// the new user's id.
		String friendId = MainActivity.userId;
		signOut();
		Activity main = signIn("甲");
		OtherPersonActivity.launch(main, Integer.parseInt(friendId));
		OtherPersonActivity home = next(main);
		home.findViewById(R.id.tvTalk).performClick();
		ConversationActivity chat = next(home);
		((EditText) chat.findViewById(R.id.etMessage)).setText("周末换书吗？");
		chat.findViewById(R.id.tvSend).performClick();
		settle();
		// The sender's own lines are shown with the 我： prefix, while the other side sees the
		// sender's name as prefix, as checked below.
		assertTrue(texts(chat).toString(), texts(chat).contains("我：周末换书吗？"));
		assertTrue(texts(messages(main, R.id.rbChat)).containsAll(List.of("乙", "周末换书吗？")));

		ConversationListActivity theirs = messages(signInAgain("乙"), R.id.rbChat);
		assertTrue(texts(theirs).toString(), texts(theirs).containsAll(List.of("甲", "周末换书吗？")));
		ListView list = (ListView) theirs.findViewById(R.id.lv_listview);
		// getChildAt needs the list to have laid out its rows; position 0 is the only conversation
		// here.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(texts(next(theirs)).contains("甲：周末换书吗？"));
	}

	@Test
	public void aRequestIsAnsweredFromItsMessageAndNoticesListApart() throws Exception {
		Activity main = signIn("会长");
		State.Message request;
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			int me = Integer.parseInt(MainActivity.userId);
			// These message type numbers and pk values are passed to addMessage as they stand. The
			// request's name is the group name the join text shows.
			request = state.addMessage(me, 13, state.addUser("申请人").id, 501);
			request.name = "周末换书会";
			// A second message with approveResult 1 is seeded; it must not show on the messages
			// tab but on the system tab.
			state.addMessage(me, 24, 0, 502).approveResult = 1;
		}
		ConversationListActivity list = messages(main, R.id.rbMsg);
		assertTrue(texts(list).toString(), texts(list).contains("申请人申请加入周末换书会"));
		assertFalse(texts(list).contains(LIBRARY_APPROVED));

		((ListView) list.findViewById(R.id.lv_listview)).getChildAt(0).findViewById(R.id.tvBtn1).performClick();
		settle();
		assertFalse(texts(list).contains("申请人申请加入周末换书会"));
		synchronized (WebServer.state()) {
			// The same request object is read under the lock, since the server updated it in
			// place.
			assertEquals(Integer.valueOf(1), request.approveResult);
		}
		list.findViewById(R.id.rbSysMsg).performClick();
		settle();
		assertTrue(texts(list).contains(LIBRARY_APPROVED));
	}

	@Test
	public void whatOthersDoToMyNoteAndReviewComesAsMessagesThatOpenThem() throws Exception {
		signIn("作者");
		int author = Integer.parseInt(MainActivity.userId);
		State.Note note;
		State.Review review;
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			note = new State.Note(state.newId(), author);
			note.title = "春游日志";
			note.published = 1;
			state.notes.put(note.id, note);
			// The review is of the catalogue's first book; which book it is doesn't matter to the
			// test.
			review = new State.Review(state.newId(), author, state.catalogue.keySet().iterator().next());
			state.reviews.put(review.id, review);
		}
		signOut();
		Activity main = signIn("读者");
		WebNoteActivity.launch(main, note.id);
		WebNoteActivity read = next(main);
		// settle lets the note page finish loading before its title buttons are tapped.
		settle();
		read.findViewById(R.id.title_zan).performClick();
		read.findViewById(R.id.title_reply).performClick();
		Activity replies = next(read);
		((EditText) replies.findViewById(R.id.etContent)).setText("写得真好");
		replies.findViewById(R.id.btnComment).performClick();
		SingleBookCommentActivity.launch(main, review.id, 0, "", 0);
		Activity single = next(main);
		((EditText) single.findViewById(R.id.etContent)).setText("我也读过");
		single.findViewById(R.id.btnComment).performClick();
		settle();

		ConversationListActivity list = messages(signInAgain("作者"), R.id.rbMsg);
		ListView rows = list.findViewById(R.id.lv_listview);
		// Three messages are expected for the author: a reply to the review, a reply to the note
		// and a like on the note.
		assertTrue(rowTexts(rows).toString(), rowTexts(rows).containsAll(List.of("读者回应了你的书评", "读者回应了你的日志", "读者赞了你的日志")));
		// Rows are checked by position in the reverse of the order the reader acted in: the review
		// reply is at 0, the note reply at 1 and the like at 2.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvIntro2).performClick();
		assertEquals(review.id, shadowOf(list).getNextStartedActivity().getIntExtra("commentId", 0));
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.tvReply).performClick();
		Intent reply = shadowOf(list).getNextStartedActivity();
		assertEquals(NoteReplyActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals(note.id, reply.getIntExtra("experienceId", 0));
		rows.getAdapter().getView(2, null, rows).findViewById(R.id.tvIntro2).performClick();
		assertEquals(note.id, shadowOf(list).getNextStartedActivity().getIntExtra("experienceId", 0));
	}
}
