package com.zensavia.readingclub.activity.book;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.utils.JsonUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Book pages and reviews under test: the server's reviews as other users left them, and going back from a screen. */
public abstract class BookTestBase extends AppTestBase {

	/** A review of the book by a new user of that name, with pictures of 300x400 and the tags named. */
	protected static State.Review review(String userName, State.Book book, int star, String content, int pictures, String... tags) {
		State state = WebServer.state();
		synchronized (state) {
			return review(state.addUser(userName).id, book, star, content, pictures, tags);
		}
	}

	/** A review of the book by that user. */
	protected static State.Review review(int userId, State.Book book, int star, String content, int pictures, String... tags) {
		State state = WebServer.state();
		synchronized (state) {
			State.Review review = new State.Review(state.newId(), userId, book.id);
			review.star = star;
			review.content = content;
			for (int i = 0; i < pictures; i++) {
				review.pictures.add(new State.Picture(userId + "/p" + i + ".jpg", 300, 400));
			}
			for (String tag : tags) {
				int id = state.newId();
				state.features.put(id, tag);
				review.featureIds.add(id);
			}
			state.reviews.put(review.id, review);
			return review;
		}
	}

	/** The "pk" of each row the screen's list shows. */
	protected static List<Integer> rows(Activity screen) {
		List<Integer> ids = new ArrayList<>();
		for (String pk : listed(screen, "pk")) {
			ids.add(JsonUtil.parseInt(pk));
		}
		return ids;
	}

	/** The value of that key in each row the screen's list shows. */
	protected static List<String> listed(Activity screen, String key) {
		ListView list = screen.findViewById(R.id.lv_listview);
		List<String> values = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			values.add(JsonUtil.getItemString((Map<String, Object>) list.getItemAtPosition(i), key));
		}
		return values;
	}

	protected static State.Book book(String isbn) {
		return WebServer.state().bookByIsbn(isbn);
	}

	/** Opens the screen that from started last and returns its controller, to close it again with {@link #back}. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> open(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		settle();
		return controller;
	}

	/** Leaves the screen as the back key does. */
	protected static void back(ActivityController<? extends Activity> screen) throws InterruptedException {
		screen.get().finish();
		screen.pause().stop().destroy();
		settle();
	}
}
