package com.zensavia.readingclub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the tests that add books and use the bookcase. */
public abstract class BookTestBase extends AppTestBase {

	/**
	 * Signs in as a new user whose bookcase holds the catalogue's books of those ISBNs, the last one
	 * added last, and opens the bookcase from the my tab.
	 */
	protected static Activity openBookcase(String name, String... isbns) throws Exception {
		Activity main = signIn(name);
		addToBookcase(isbns);
		main.findViewById(R.id.rbMy).performClick();
		settle();
		main.findViewById(R.id.vBookcase).performClick();
		return next(main);
	}

	/** Adds the catalogue's books of those ISBNs to the signed-in user's bookcase, the last one added last. */
	protected static void addToBookcase(String... isbns) {
		synchronized (WebServer.state()) {
			for (String isbn : isbns) {
				WebServer.state().userBooks.add(new State.UserBook(userId(), bookId(isbn), System.currentTimeMillis()));
			}
		}
	}

	/** The signed-in user's id. */
	protected static int userId() {
		return Integer.parseInt(MainActivity.userId);
	}

	/** The id of the catalogue's book of that ISBN. */
	protected static int bookId(String isbn) {
		synchronized (WebServer.state()) {
			State.Book book = WebServer.state().bookByIsbn(isbn);
			assertNotNull("no book " + isbn, book);
			return book.id;
		}
	}

	/** The titles of the signed-in user's books, newest first. */
	protected static List<String> myTitles() {
		List<String> titles = new ArrayList<>();
		synchronized (WebServer.state()) {
			for (State.UserBook own : WebServer.state().bookcase(userId())) {
				titles.add(WebServer.state().catalogue.get(own.bookId).title);
			}
		}
		return titles;
	}

	/** Clicks the entry of that text in the popup shown last, and waits for what it starts. */
	protected static void clickPopupItem(String text) throws InterruptedException {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View item = find(popup.getContentView(), text);
		assertNotNull("no popup item " + text, item);
		item.performClick();
		settle();
	}

	/** The shown view whose text is text, in the tree of root; null if none. */
	protected static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the row of the list at position, as a tap on it does. */
	protected static void clickRow(ListView list, int position) throws InterruptedException {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		settle();
	}

	/** The ids of the books whose covers the bookcase grid of that screen shows, in order. */
	@SuppressWarnings("unchecked")
	protected static List<Integer> shownBookIds(Activity store) {
		List<Integer> ids = new ArrayList<>();
		ListView list = store.findViewById(R.id.lv_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			for (int id : new int[] { R.id.v1, R.id.v2, R.id.v3 }) {
				View cover = list.getChildAt(i).findViewById(id);
				if (cover != null && cover.isShown() && cover.getTag() instanceof java.util.Map) {
					ids.add(((Number) ((java.util.Map<String, Object>) cover.getTag()).get("bookId")).intValue());
				}
			}
		}
		return ids;
	}
}
