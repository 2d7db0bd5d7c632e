package com.zensavia.readingclub;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zensavia.readingclub.activity.togetherread.MoreExperienceActivity;
import com.zensavia.readingclub.activity.togetherread.MoreNotesActivity;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Ways into the learning groups as a user goes, and the popups and dialogs their screens show. */
public abstract class GroupTestBase extends AppTestBase {

	/**
	 * Screens stay created between tests here; the lists a new summary or note goes to must not be
	 * one an earlier test left open (the writing screens refresh an open one instead of opening it).
	 */
	@After
	public void forgetOpenLists() {
		MoreExperienceActivity.moreExperienceActivity = null;
		MoreNotesActivity.moreNotesActivity = null;
	}

	/** Starts the screen that from started last, once it has started one (some start after a server answer). */
	protected static <T extends Activity> T next(Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return AppTestBase.next(from);
	}

	/** Signs in as a new user and opens the learning groups from the home tab. */
	protected static Activity openGroups(String userName) throws Exception {
		return open(signIn(userName), R.id.tvLearningGroup);
	}

	/** Opens the first learning group of the data file (Dr. Seuss Beginner Books) as a new user. */
	protected static Activity openGroup(String userName) throws Exception {
		Activity group = openRow(openGroups(userName), R.id.lv_listview, 0, R.id.view_item);
		waitForText(group, "Dr. Seuss Beginner Books");
		return group;
	}

	/** Opens the first group and joins it. */
	protected static Activity joinGroup(String userName) throws Exception {
		Activity group = openGroup(userName);
		tap(group, R.id.tvJoin);
		waitForText(group, "已加入");
		return group;
	}

	/** The row at position (header rows counted) once its item has come: the one shown, or the adapter's when it is off screen. */
	protected static View row(ListView list, int position) throws InterruptedException {
		waitFor(() -> list.getCount() > position && list.getItemAtPosition(position) != null);
		settle();
		View shown = list.getChildAt(position - list.getFirstVisiblePosition());
		return shown != null ? shown : list.getAdapter().getView(position, null, list);
	}

	/** Waits until the screen shows the text, as the server's answers come in. */
	protected static void waitForText(Activity screen, String text) throws InterruptedException {
		waitFor(() -> texts(screen).contains(text));
	}

	/** Taps the screen's view viewId and lets the server's answers come in. */
	protected static void tap(Activity screen, int viewId) throws InterruptedException {
		screen.findViewById(viewId).performClick();
		settle();
	}

	/** Taps the screen's view viewId; returns the screen that opens. */
	protected static Activity open(Activity screen, int viewId) throws Exception {
		screen.findViewById(viewId).performClick();
		return next(screen);
	}

	/** Taps the view viewId of the row at position of the screen's list listId; returns the screen that opens. */
	protected static Activity openRow(Activity screen, int listId, int position, int viewId) throws Exception {
		row((ListView) screen.findViewById(listId), position).findViewById(viewId).performClick();
		return next(screen);
	}

	/** The content of the popup shown last, laid out. */
	protected static View popup() throws InterruptedException {
		settle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView();
	}

	/** Taps the tag tagId of the first row in the grade popup shown last. */
	protected static void chooseGrade(int tagId) throws InterruptedException {
		row((ListView) popup().findViewById(R.id.lvCategorys), 0).findViewById(tagId).performClick();
		settle();
	}

	/** Answers the yes/no dialog shown last with its yes button. */
	protected static void confirm() throws InterruptedException {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.xdialog_positive).performClick();
		settle();
	}
}
