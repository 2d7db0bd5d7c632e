/*
 * Robolectric tests of the points-based free-book exchange reached from the My tab's points
 * screen. A chain of helpers signs in and optionally credits the newbie tasks, then opens the
 * points screen, the free-book screen, a book, and its exchange form. Each step reaches the next
 * screen through next(). The tests check the points shown before and after an exchange, the
 * refusal of a second claim and of a claim with too few points, and that the delivery details are
 * kept for the next form.
 */
package com.zensavia.readingclub.activity.freebook;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FreeBookTest extends AppTestBase {

	/** Signs in (with the newbie tasks' points when tasksDone) and opens the points screen of the My tab. */
	private static Activity openScore(String name, boolean tasksDone) throws Exception {
		Activity main = signIn(name);
		if (tasksDone) {
			// Each entry of NEWBIE_TASKS is credited straight in the server state under its lock.
			// With all of them done, the first test's balance reads 50.
			synchronized (WebServer.state()) {
				State state = WebServer.state();
				for (String task : State.NEWBIE_TASKS) {
					state.doNewbieTask(state.findByName(name).id, task);
				}
			}
		}
		// Switches to the My tab and lets it load before tapping the points entry.
		main.findViewById(R.id.rbMy).performClick();
		settle();
		main.findViewById(R.id.vScore).performClick();
		return next(main);
	}

	/** Opens the free books from the points screen and checks the points they show. */
	private static Activity openBooks(Activity score, String points) throws Exception {
		score.findViewById(R.id.title_right_tv).performClick();
		Activity books = next(score);
		assertEquals(points, text(books, R.id.tvIntegration));
		return books;
	}

	/** Taps a book cell of the free books and opens its exchange. */
	private static Activity openExchange(Activity books, int cell) throws Exception {
		books.findViewById(cell).performClick();
		Activity single = next(books);
		single.findViewById(R.id.tvGet).performClick();
		return next(single);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void freeBookAppliedForShowsAsAppliedAndTheAddressIsKept() throws Exception {
		Activity score = openScore("领书爸爸", true);
		Activity exchange = openExchange(openBooks(score, "我的积分：50"), R.id.v1);
		((EditText) exchange.findViewById(R.id.etName)).setText("王先生");
		((EditText) exchange.findViewById(R.id.etPhone)).setText("13800000000");
		((EditText) exchange.findViewById(R.id.etAddress)).setText("北京市海淀区一号");
		exchange.findViewById(R.id.tvExchange).performClick();
		waitFor(exchange::isFinishing);

		// The exchange took 10 points, so the balance goes from 50 to 40.
		Activity books = openBooks(score, "我的积分：40");
		books.findViewById(R.id.v1).performClick();
		Activity applied = next(books);
		assertEquals("4", text(applied, R.id.tvNum1));
		// Asking again for the same book is refused by toast, and no exchange screen starts.
		applied.findViewById(R.id.tvGet).performClick();
		settle();
		assertEquals("您本月已领取过", toast());
		assertNull(shadowOf(applied).getNextStartedActivity());

		// A second book's form comes prefilled with the name and address entered for the first.
		Activity second = openExchange(books, R.id.v2);
		assertEquals("王先生", text(second, R.id.etName));
		assertEquals("北京市海淀区一号", text(second, R.id.etAddress));
	}

	@Test
	public void aBookTakesThePointsItAsksFor() throws Exception {
		// Without the tasks the balance is 0, so asking for the first book is refused before any
		// form opens.
		Activity books = openBooks(openScore("没积分的人", false), "我的积分：0");
		books.findViewById(R.id.v1).performClick();
		Activity single = next(books);
		single.findViewById(R.id.tvGet).performClick();
		settle();
		assertEquals("您的积分不够", toast());
		assertNull(shadowOf(single).getNextStartedActivity());
	}
}
