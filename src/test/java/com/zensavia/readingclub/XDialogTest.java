/*
 * Checks XDialog on a plain Activity under Robolectric. The notice from DialogUtil.showAlertDialog
 * shows its message and closes on its one button. A two-button dialog closes on the button pressed
 * and tells its OnClickListener which one it was. The notice is found through
 * ShadowDialog.getLatestDialog, while the two-button dialog is the instance the test built itself.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.zensavia.readingclub.utils.DialogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class XDialogTest {
	/**
	 * A bare Activity is enough as the dialogs' context. JUnit makes a new instance for each test
	 * method, so each test gets a fresh one.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	@Test
	public void noticeShowsItsMessageAndItsButtonClosesIt() {
		DialogUtil.showAlertDialog(activity, "系统维护中", "知道了");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("系统维护中", ((TextView) dialog.findViewById(R.id.xdialog_message)).getText().toString());

		dialog.findViewById(R.id.xdialog_positive).performClick();

		assertFalse(dialog.isShowing());
	}

	@Test
	public void yesNoDialogTellsItsListenerWhichButtonClosedIt() {
		// A list lets the anonymous listener record the button it was told, since the local it
		// writes to must stay effectively final.
		final List<Integer> which = new ArrayList<Integer>();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int w) {
				which.add(w);
			}
		};
		// As BaseActivity.createYesNoDialog builds it.
		XDialog d = new XDialog(activity);
		d.setMessage("确定不再关注TA么？").setPositiveButton("确定", listener);
		d.setNegativeButton("取消", listener);
		d.show();

		d.findViewById(R.id.xdialog_negative).performClick();

		assertFalse(d.isShowing());
		assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) which.get(0));
	}
}
