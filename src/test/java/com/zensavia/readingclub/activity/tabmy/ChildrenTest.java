/*
 * Robolectric tests for the children list reached from the My tab. Each test signs in a new user
 * who starts with one child, then taps list rows to open the add or edit screen. It fills that
 * screen in, saves with the title bar's right-hand view, and polls the list text until the change
 * shows. Position 1 is the add row while there is one child, and becomes the second child once one
 * is added. Deleting a child goes through the edit screen's delete view and a confirm dialog.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.zensavia.readingclub.Steps.openFromMyTab;
import static com.zensavia.readingclub.Steps.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChildrenTest extends AppTestBase {

	@Test
	public void aChildAddedAndRenamedShowsInTheList() throws Exception {
		Activity list = children("两个孩子的家长");
		Activity add = open(list, 1);
		// A screen opened from the add row hides the delete view.
		assertEquals(View.GONE, add.findViewById(R.id.tvDelete).getVisibility());
		((EditText) add.findViewById(R.id.etNickname)).setText("小红");
		add.findViewById(R.id.rbGirl).performClick();
		add.findViewById(R.id.tvBirthday).performClick();
		// The list shows this as "2017年05月20日出生", so the month passed here appears as written,
		// padded to two digits.
		pickDate(2017, 5, 20);
		add.findViewById(R.id.title_right_tv).performClick();
		// Saving is not finished when the click returns, so the list text is polled instead of
		// asserted at once.
		waitFor(() -> texts(list).contains("小红"));
		assertTrue(texts(list).contains("2017年05月20日出生"));

		// The new child now sits at position 1, so this opens her edit screen and not the add row.
		Activity edit = open(list, 1);
		((EditText) edit.findViewById(R.id.etNickname)).setText("红红");
		edit.findViewById(R.id.title_right_tv).performClick();
		// Both checks are needed: the new name must appear and the old one must be gone, which
		// shows the row was replaced rather than a second row added.
		waitFor(() -> texts(list).contains("红红") && !texts(list).contains("小红"));
	}

	@Test
	public void onlyAChildWithABrotherOrSisterCanBeDeleted() throws Exception {
		Activity list = children("删孩子的家长");
		Activity only = open(list, 0);
		// With a single child, even an existing child's screen hides delete.
		assertEquals(View.GONE, only.findViewById(R.id.tvDelete).getVisibility());

		Activity add = open(list, 1);
		((EditText) add.findViewById(R.id.etNickname)).setText("老二");
		add.findViewById(R.id.tvBirthday).performClick();
		pickDate(2018, 1, 2);
		add.findViewById(R.id.title_right_tv).performClick();
		waitFor(() -> texts(list).contains("老二"));

		// After the add, position 1 is the second child, whose screen shows delete.
		Activity second = open(list, 1);
		second.findViewById(R.id.tvDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		// The child made at sign-in, named after the parent, must remain while the deleted one
		// leaves.
		waitFor(() -> texts(list).contains("删孩子的家长的孩子") && !texts(list).contains("老二"));
	}

	/** Signs in as a new user with one child and opens the children list from the My tab. */
	private static Activity children(String name) throws Exception {
		Activity children = openFromMyTab(signIn(name), R.id.vChild);
		// Waits for the sign-in child, whose name is the user's name plus "的孩子", so the list has
		// loaded before any row is tapped.
		waitFor(() -> texts(children).contains(name + "的孩子"));
		return children;
	}

	/** Taps the row at position (a child, or the add row after them) and returns the screen it opens. */
	private static Activity open(Activity children, int position) throws Exception {
		ListView listView = children.findViewById(R.id.lv_listview);
		// Passing a null convertView builds a fresh row. Clicking its inner view_item runs the
		// listener the adapter set on that view, not the ListView's item-click path.
		listView.getAdapter().getView(position, null, listView).findViewById(R.id.view_item).performClick();
		return next(children);
	}
}
