/*
 * Robolectric tests that check the app's list, index-bar and price widgets by driving them with
 * synthetic touch events and direct scroll-state calls, then asserting on what listeners record or
 * what the adapter or text holds. Each test builds a bare Activity, installs one widget with show,
 * and feeds it events built by touch or pull. Listener counts live in one-element arrays so the
 * lambdas can change them.
 */
package com.zensavia.readingclub.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.adapter.DragListAdapter;
import com.zensavia.readingclub.model.UserIdNamePicture;
import com.zensavia.readingclub.utils.EditTextUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the app's lists, index bar and inputs keep, on a plain screen of their own. */
@RunWith(RobolectricTestRunner.class)
public class ListWidgetsTest {

	/** A screen showing view alone, laid out. */
	private static Activity show(View view) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(view);
		// Running the main looper's pending work lets layout finish, so child views and sizes are
		// in place before a test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static MotionEvent touch(int action, float x, float y) {
		// Down time and event time are both now, with no meta state.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	private static List<String> rows(int count) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// For example, rows(3) gives three distinct labels numbered 0 to 2.
			rows.add("第" + i + "行");
		}
		return rows;
	}

	@Test
	public void bottomOfTheListLoadsTheNextPageOnceUntilTheLastPage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BottomLoadListView list = new BottomLoadListView(activity);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows(30)));
		int[] loads = new int[1];
		list.setOnScrollBottomListener(view -> loads[0]++);
		list.setIsAutoLoad(true);
		list.hasMoreLoad(true);
		show(list);

		// The list still shows its first rows, so an idle report here must not load.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("not at the bottom yet", 0, loads[0]);
		list.setSelection(list.getCount() - 1);
		// Idling after setSelection lets the list lay out at its last row before the idle state is
		// reported.
		shadowOf(Looper.getMainLooper()).idle();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// A second idle report while the first load is unfinished must not count.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("one load at a time", 1, loads[0]);
		// endLoad closes the pending load, so the next idle report at the bottom loads again,
		// giving 2.
		list.endLoad();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(2, loads[0]);
		list.endLoad();
		// With no more pages, idle reports at the bottom stop loading and the count stays at 2.
		list.hasMoreLoad(false);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(2, loads[0]);
	}

	@Test
	public void pullingTheListDownFarEnoughRefreshesItOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwipeRefreshLayout swipe = new SwipeRefreshLayout(activity, null);
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows(3)));
		swipe.addView(list);
		int[] refreshes = new int[1];
		swipe.setOnRefreshListener(() -> refreshes[0]++);
		show(swipe);
		// This is 64 dp in pixels. At density 1.0 that is 64, so the short pull travels 32 px and
		// the long pull 192 px.
		float trigger = 64 * activity.getResources().getDisplayMetrics().density;

		pull(swipe, trigger / 2);
		assertEquals("a short pull springs back", 0, refreshes[0]);
		pull(swipe, trigger * 3);
		assertEquals(1, refreshes[0]);
		// This pull happens while the first refresh is still showing, so the count stays at 1
		// until setRefreshing(false).
		pull(swipe, trigger * 3);
		assertEquals("no second refresh while one runs", 1, refreshes[0]);
		swipe.setRefreshing(false);
		pull(swipe, trigger * 3);
		assertEquals(2, refreshes[0]);
	}

	/**
	 * Presses at y=20, moves in four equal steps, then lifts at the full distance. For a distance
	 * of 192 px the moves land at 68, 116, 164 and 212.
	 */
	public static void pull(View view, float distance) {
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 20));
		for (int step = 1; step <= 4; step++) {
			view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 20 + distance * step / 4));
		}
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 20 + distance));
	}

	@Test
	public void draggingARowByItsHandleMovesItAndCancellingPutsItBack() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DragListView list = new DragListView(activity, null);
		DragListAdapter adapter = new DragListAdapter();
		List<Map<String, Object>> books = new ArrayList<>();
		for (String name : new String[] { "A", "B", "C", "D" }) {
			Map<String, Object> book = new HashMap<>();
			book.put("name", name);
			books.add(book);
		}
		adapter.setData(books);
		list.setAdapter(adapter);
		show(list);
		View first = list.getChildAt(0);
		// handleX sits 10 px inside the row's right edge, where the drag handle is expected. The
		// later x of 10 is off the handle.
		float handleX = first.getWidth() - 10;
		int row = first.getHeight();

		// Row A is pressed at its middle and dropped at the middle of the third row, so it moves
		// from index 0 to index 2, giving BCAD.
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, handleX, row / 2f));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, handleX, row * 2.5f));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, handleX, row * 2.5f));
		assertEquals("BCAD", names(adapter));

		// Row D is dragged to the top, but the gesture ends with CANCEL, so the order must not
		// change.
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, handleX, row * 3.5f));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, handleX, row * 0.5f));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, handleX, row * 0.5f));
		assertEquals("BCAD", names(adapter));

		list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, row * 3.5f));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, row * 0.5f));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, row * 0.5f));
		assertEquals("a row held off its handle stays", "BCAD", names(adapter));
	}

	private static String names(DragListAdapter adapter) {
		StringBuilder names = new StringBuilder();
		for (Map<String, Object> book : adapter.getData()) {
			// Joins the names in adapter order, for example "BCAD".
			names.append(JsonUtil.getItemString(book, "name"));
		}
		return names.toString();
	}

	@Test
	public void directoryIsFiledByPinyinAndTheSideBarNamesTheTouchedLetter() {
		List<UserIdNamePicture> books = UserIdNamePicture.jsonToArray(
				"[{\"userId\":1,\"userName\":\"小王子\"},{\"userId\":2,\"userName\":\"1984\"},"
						+ "{\"userId\":3,\"userName\":\"Alice\"},{\"userId\":4,\"userName\":\"安徒生童话\"}]");
		List<Integer> order = new ArrayList<>();
		for (UserIdNamePicture book : UserIdNamePicture.returnSortChineseArrar(books)) {
			order.add(book.userId);
		}
		// The test expects both A entries first, the Latin name ahead of the Chinese one, then the
		// X entry, and last the name starting with a digit.
		assertEquals(List.of(3, 4, 1, 2), order);
		ArrayList<String> letters = UserIdNamePicture.indexArray(books);
		// Four books yield three letters, because the two A entries share one index entry.
		assertEquals(List.of("A", "X", "#"), letters);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SideBar bar = new SideBar(activity);
		bar.setIndexLetter(letters);
		List<String> touched = new ArrayList<>();
		bar.setOnTouchingLetterChangedListener(touched::add);
		show(bar);
		// The bar's height is split into one cell per letter. y = 1.2 and 1.8 cells both fall in
		// cell 1 (X), which is reported once. y = 2.5 falls in cell 2 (#). A new DOWN on # after
		// UP reports it again.
		float cell = bar.getHeight() / 3f;
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, cell * 1.2f));
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, cell * 1.8f));
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, cell * 2.5f));
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, cell * 2.5f));
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, cell * 2.5f));
		assertEquals(List.of("X", "#", "#"), touched);
	}

	@Test
	public void priceInputKeepsTwoDecimalsAndNoLeadingZero() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText price = new EditText(activity);
		EditTextUtil.setPricePoint(price);
		price.setText("12.345");
		// The extra third decimal is cut off, not rounded: 12.345 becomes 12.34, not 12.35.
		assertEquals("12.34", price.getText().toString());
		price.setText(".5");
		assertEquals("0.5", price.getText().toString());
		price.setText("05");
		assertEquals("5", price.getText().toString());
		price.setText("0.50");
		// A single zero before the point is kept, and a trailing zero after it stays.
		assertEquals("0.50", price.getText().toString());
	}
}
