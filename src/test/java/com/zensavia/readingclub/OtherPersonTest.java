/*
 * Tests another user's home page and the follow, fan, notes, remark-name and block features. The
 * home is reached either through the nearby-people list after locateDevice, or directly with
 * OtherPersonActivity.launch. Other users' books, reviews, notes, columns and follows are written
 * straight into server State while holding its lock. The screens are then checked through their
 * rendered texts and, for follows, through State as well.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import com.zensavia.readingclub.activity.bookfriend.BookFriendGroupsActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendRelationActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OtherPersonTest extends FriendTestBase {
	private static final String GRUFFALO = "9780333710937", CHARLOTTE = "9780060263850";

	/** The home of the user of that name, from the My tab's nearby people. */
	private static OtherPersonActivity home(Activity main, String name) throws Exception {
		// tvItem3 opens the nearby-people list.
		BookFriendGroupsActivity nearby = groups(main, R.id.tvItem3);
		ListView list = list(nearby);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built through the adapter so its user name can be compared. A row that
			// matches has its name view clicked.
			TextView user = list.getAdapter().getView(i, null, list).findViewById(R.id.tvUserName);
			if (name.equals(user.getText().toString())) {
				user.performClick();
				return next(nearby);
			}
		}
		// Fails with the missing name when no nearby row shows it.
		throw new AssertionError(name + " is not nearby");
	}

	@Test
	public void aNearbyUsersHomeShowsTheirBooksReviewsNotesAndColumnsAndTheRelationThatFollowingChanges() throws Exception {
		// The device is located before sign-in, and the other user is placed at NEAR_LATITUDE so
		// that they are listed as nearby.
		locateDevice();
		Activity main = signIn("看主页的人");
		State.User other = user("书友丙", NEAR_LATITUDE);
		own(other.id, GRUFFALO);
		own(other.id, CHARLOTTE);
		own(me(), GRUFFALO);
		synchronized (WebServer.state()) {
			// The review is on Charlotte's Web, which only the other user owns.
			State.Review review = new State.Review(WebServer.state().newId(), other.id, WebServer.state().bookByIsbn(CHARLOTTE).id);
			review.content = "书友丙的书评";
			WebServer.state().reviews.put(review.id, review);
			State.Note note = new State.Note(WebServer.state().newId(), other.id);
			note.published = 1;
			WebServer.state().notes.put(note.id, note);
			State.Column column = new State.Column(WebServer.state().newId(), other.id);
			WebServer.state().columns.put(column.id, column);
		}
		OtherPersonActivity home = home(main, "书友丙");
		// "2" matches the two books seeded for the other user. The full text list is the failure
		// message.
		assertTrue(texts(home).toString(), texts(home).containsAll(List.of("书友丙的主页", "书友丙", "2", "+ 关注")));
		// These three counts each expect 1, matching the one review, one published note and one
		// column seeded above.
		for (int count : new int[] {R.id.op_tv6, R.id.op_tv7, R.id.op_tv9}) {
			assertEquals("1", ((TextView) home.findViewById(count)).getText().toString());
		}

		home.findViewById(R.id.tvAction).performClick();
		waitFor(() -> texts(home).contains("已关注"));
		synchronized (WebServer.state()) {
			// Following must also be recorded on the server, not only shown on the screen.
			assertTrue(WebServer.state().isFollowing(me(), other.id));
		}
		home.findViewById(R.id.op_v2).performClick();
		Activity both = next(home);
		// op_v2 lists the books both users own. The Gruffalo is owned by both, and Charlotte's Web
		// only by the other user.
		assertTrue(rowTexts(list(both)).contains("The Gruffalo"));
		assertTrue(!rowTexts(list(both)).contains("Charlotte's Web"));
	}

	/** userId follows whom. */
	private static void follows(int userId, int whom) {
		synchronized (WebServer.state()) {
			// The first follow creates an insertion-ordered set. Adding the same follow twice
			// leaves that set unchanged.
			WebServer.state().follows.computeIfAbsent(userId, k -> new java.util.LinkedHashSet<>()).add(whom);
		}
	}

	@Test
	public void aFanFollowedBackShowsAsAMutualFollowAmongThoseIFollow() throws Exception {
		Activity main = signIn("被关注的人");
		State.User fan = user("书友丁", 0);
		// Only the fan follows here. Tapping + 关注 on the fan's row then makes the follow mutual.
		follows(fan.id, me());
		BookFriendRelationActivity fans = Steps.openFromMyTab(main, R.id.llFan);
		assertTrue(rowTexts(list(fans)).containsAll(List.of("书友丁", "+ 关注")));
		ListView list = list(fans);
		list.getAdapter().getView(0, null, list).findViewById(R.id.tvAction).performClick();
		waitFor(() -> rowTexts(list(fans)).contains("已关注"));
		BookFriendRelationActivity followed = Steps.openFromMyTab(main, R.id.llAttion);
		assertTrue(rowTexts(list(followed)).containsAll(List.of("书友丁", "互相关注")));
	}

	@Test
	public void theirNotesListTheirPublishedNotesOnly() throws Exception {
		Activity main = signIn("读日志的人");
		State.User writer = user("书友戊", 0);
		synchronized (WebServer.state()) {
			for (String title : List.of("秋天的绘本", "草稿")) {
				State.Note note = new State.Note(WebServer.state().newId(), writer.id);
				note.title = title;
				// Only the note titled 草稿 gets published = 0. It must not appear on the list, and
				// it must not be counted in the title.
				note.published = title.equals("草稿") ? 0 : 1;
				WebServer.state().notes.put(note.id, note);
			}
		}
		// Opens the home straight from the main screen without the nearby list, so the home is
		// taken from main's started screens.
		OtherPersonActivity.launch(main, writer.id);
		OtherPersonActivity home = next(main);
		home.findViewById(R.id.op_v7).performClick();
		Activity notes = next(home);
		assertTrue(texts(notes).contains("书友戊的日志(1)"));
		assertTrue(rowTexts(list(notes)).contains("秋天的绘本"));
		assertTrue(!rowTexts(list(notes)).contains("草稿"));
	}

	@Test
	public void aRemarkNameShowsForOneIFollowAndABlackEndsTheFollow() throws Exception {
		Activity main = signIn("拉黑的人");
		State.User other = user("书友己", 0);
		follows(me(), other.id);
		OtherPersonActivity.launch(main, other.id);
		OtherPersonActivity home = next(main);
		home.findViewById(R.id.title_right).performClick();
		choose("添加备注名");
		((EditText) home.findViewById(R.id.etEdit)).setText("己妈");
		home.findViewById(R.id.title_right_tv).performClick();
		// Once saved, the remark name shows in parentheses on the home page.
		waitFor(() -> texts(home).contains("(己妈)"));

		home.findViewById(R.id.title_right).performClick();
		choose("拉黑举报");
		choose("拉黑");
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		waitFor(() -> texts(home).contains("移除拉黑"));
		// Blocking hides the follow action on the home and also removes the follow in server
		// state.
		assertTrue(home.findViewById(R.id.tvAction).getVisibility() == View.GONE);
		synchronized (WebServer.state()) {
			assertTrue(!WebServer.state().isFollowing(me(), other.id));
		}
	}
}
