package com.zensavia.readingclub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.utils.ExitUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Helpers of the tests of reading records, reports, the wish and to-read lists and the calendar. */
public abstract class ReadingTestBase extends BookTestBase {
	protected static final String THREE_BODY = "9787536692930", CHARLOTTE = "9780060263850", HOLES = "9780374332655";

	/**
	 * A reading record of the user's, as the publish screen makes one: the child read the books of
	 * those ISBNs (the user did when child is 0), each given four stars.
	 */
	protected static State.ReadingRecord record(int userId, int child, String... isbns) {
		synchronized (WebServer.state()) {
			State.ReadingRecord record = WebServer.state().addReadingRecord(userId);
			for (String isbn : isbns) {
				record.bookIds.add(bookId(isbn));
				WebServer.state().readStars.computeIfAbsent(userId, id -> new HashMap<>()).put(bookId(isbn), 4);
			}
			if (child != 0) {
				record.childIds.add(child);
			}
			record.readingAmount = isbns.length;
			return record;
		}
	}

	/** The signed-in user's first child. */
	protected static int myChild() {
		synchronized (WebServer.state()) {
			return WebServer.state().childrenOf(userId()).get(0).id;
		}
	}

	/** A new user of that name with one child, who is not signed in. */
	protected static State.User otherUser(String name) {
		synchronized (WebServer.state()) {
			State.User user = WebServer.state().addUser(name);
			WebServer.state().addChild(user.id, name + "的孩子").birthday = "2015-03-01";
			return user;
		}
	}

	/** The list the screen shows (the shown tab's, in the main screen). */
	protected static ListView shownList(View view) {
		if (view instanceof ListView && view.isShown()) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = shownList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/** The reading tab, opened on the main screen; returns its feed. */
	protected static ListView readingTab(Activity main) throws InterruptedException {
		main.findViewById(R.id.rbReading).performClick();
		settle();
		return shownList(main.getWindow().getDecorView());
	}

	/** The screens that finished go, as Android destroys them: the app no longer counts them as open. */
	protected static void closed(Activity... screens) {
		for (Activity screen : screens) {
			if (screen.isFinishing()) {
				ExitUtil.getInstance().remove(screen);
			}
		}
	}

	/** The row of the list at position, laid out or not. */
	protected static View rowView(ListView list, int position) {
		View shown = list.getChildAt(position - list.getFirstVisiblePosition());
		return shown != null ? shown : list.getAdapter().getView(position, null, list);
	}

	/** The titles of the books. */
	protected static List<String> titles(String... isbns) {
		List<String> titles = new ArrayList<>();
		synchronized (WebServer.state()) {
			for (String isbn : isbns) {
				titles.add(WebServer.state().bookByIsbn(isbn).title);
			}
		}
		return titles;
	}
}
