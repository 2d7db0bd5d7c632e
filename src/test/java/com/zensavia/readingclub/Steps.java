package com.zensavia.readingclub;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on several screens, for the tests of the start, the account and the children. */
public final class Steps {
	private Steps() {
	}

	/** Chooses that day in the date dialog shown last and confirms it. */
	public static void pickDate(int year, int month, int day) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the entry of the My tab on the main screen and returns the screen it opens. */
	public static <T extends Activity> T openFromMyTab(Activity main, int entry) throws Exception {
		main.findViewById(R.id.rbMy).performClick();
		AppTestBase.settle();
		main.findViewById(entry).performClick();
		return AppTestBase.next(main);
	}

	/** Hands the result that child, started by parent for a result, finished with back to parent. */
	public static void returnTo(Activity parent, Activity child) throws InterruptedException {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		AppTestBase.settle();
	}
}
