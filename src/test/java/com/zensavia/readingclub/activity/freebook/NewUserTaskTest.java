/*
 * Drives the home tab's new-user task entry through AppTestBase. The first case signs in a fresh
 * user and follows the entry to the task screen, where an undone task's row starts the book store.
 * The second case marks tasks done straight in the server's State, under its lock, and checks the
 * labels and that a done task's row starts nothing. It then marks every task done, and after a
 * pull on the home list the entry is hidden.
 */
package com.zensavia.readingclub.activity.freebook;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.widget.SwipeRefreshLayout;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NewUserTaskTest extends AppTestBase {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void newUserOpensTheTaskPackageFromTheHomeTab() throws Exception {
		Activity main = signIn("新手小明");
		View bar = main.findViewById(R.id.tvNewUserTask);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.performClick();
		// The task screen that the bar's tap started.
		Activity tasks = next(main);
		assertEquals("前往", text(tasks, R.id.tv1));
		assertEquals("待完成", text(tasks, R.id.tv6));
		tasks.findViewById(R.id.rlScan).performClick();
		assertEquals(BookStoreActivity.class.getName(), shadowOf(tasks).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void doneTasksShowDoneAndTheHomeBarGoesWhenAllAreDone() throws Exception {
		Activity main = signIn("老手小红");
		State state = WebServer.state();
		int userId;
		// As elsewhere in these tests, the server state is changed only while its lock is held.
		synchronized (state) {
			userId = state.findByName("老手小红").id;
			// Two task keys are marked done before the task screen opens, so the screen reads them
			// when it loads.
			state.newbieTasksDone.put(userId, new HashSet<>(Arrays.asList("addMyBook", "followBookFriend")));
		}
		main.findViewById(R.id.tvNewUserTask).performClick();
		Activity tasks = next(main);
		assertEquals("已完成", text(tasks, R.id.tv1));
		assertEquals("待完成", text(tasks, R.id.tv2));
		assertEquals("已完成", text(tasks, R.id.tv6));
		tasks.findViewById(R.id.rlScan).performClick();
		// This is the same row that opened the book store in the first case, but once its task is
		// done it starts no screen.
		assertNull(shadowOf(tasks).getNextStartedActivity());

		synchronized (state) {
			// The set put above is filled with every key in NEWBIE_TASKS, so all tasks count as
			// done.
			state.newbieTasksDone.get(userId).addAll(State.NEWBIE_TASKS);
		}
		// Lets a second of posted main-looper work run before the pull.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SwipeRefreshLayout home = (SwipeRefreshLayout) main.findViewById(R.id.lv_pulltorefreshview);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// A down at y 0, then a move and an up at y 2000, make a long downward drag on the
			// refresh layout. The test relies on this drag to make the home screen fetch the task
			// state again.
			home.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == MotionEvent.ACTION_DOWN ? 0 : 2000, 0));
		}
		settle();
		assertEquals(View.GONE, main.findViewById(R.id.tvNewUserTask).getVisibility());
	}
}
