/*
 * Checks BookUtils' text helpers. Summaries drop any part whose count is zero and join the rest
 * with " · ". The feature binder joins the names with "/" and hides the view when the array is
 * empty.
 */
package com.zensavia.readingclub.utils;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BookUtilsTest {

	@Test
	public void summariesLeaveOutZeroCounts() {
		// Only the non-zero counts, 3 and 2, appear in the book list summary.
		assertEquals("3本 · 2人收藏", BookUtils.getBooklistSummary(0, 0, 3, 2, 0));
		assertEquals("5人有 · 书评1", BookUtils.getBookSummary(5, 0, 1, 0));
		// When every count is zero the summary is an empty string.
		assertEquals("", BookUtils.getBookSummary(0, 0, 0, 0));
	}

	@Test
	public void bookFeaturesAreJoinedAndAnEmptyListHidesTheView() {
		TextView tv = new TextView(RuntimeEnvironment.getApplication());

		BookUtils.bindBookFeature(tv, "[{\"name\":\"画图为主\"},{\"name\":\"注音书\"}]");
		assertEquals("画图为主/注音书", tv.getText().toString());
		assertEquals(View.VISIBLE, tv.getVisibility());

		BookUtils.bindBookFeature(tv, "[]");
		// An empty array hides the view outright instead of showing empty text.
		assertEquals(View.GONE, tv.getVisibility());
	}
}
