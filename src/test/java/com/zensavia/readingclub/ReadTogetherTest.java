/*
 * Tests of the read-together check-in: each test signs in a new user, joins the check-in through
 * joinReadTogether and taps the punch-card image. It then checks the streak text, the toast and
 * the statistics screen opened from the week strip. A second tap on the same day is expected to
 * undo the first, taking the streak from 1 back to 0.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ReadTogetherTest extends GroupTestBase {

	/** Opens the read-together check-in from the home tab as a new user and joins it. */
	private static Activity joinReadTogether(String userName) throws Exception {
		Activity main = signIn(userName);
		Activity checkIn = open(main, R.id.tvReadTogether);
		tap(checkIn, R.id.tvFocus);
		return checkIn;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void checkInShowsInTheDaysStatistics() throws Exception {
		Activity checkIn = joinReadTogether("打卡家长");

		tap(checkIn, R.id.imgPunchCard);

		waitForText(checkIn, "已坚持1天");
		assertEquals("今日打卡成功", toast());
		Activity statistics = open(checkIn, R.id.llWeek);
		// The statistics screen fills its counts after it opens, so the test waits on the streak
		// field; only once that reads "1 天" is the total compared directly.
		waitFor(() -> text(statistics, R.id.tvJanchiDay).equals("1 天"));
		assertEquals("1 天", text(statistics, R.id.tvTotalJoinDay));
		checkIn.findViewById(R.id.tvItem3).performClick();
		View first = row((ListView) checkIn.findViewById(R.id.lv_listview), 1);
		assertEquals("打卡家长", ((TextView) first.findViewById(R.id.tvName)).getText().toString());
	}

	@Test
	public void secondTapTakesTheDaysCheckInBack() throws Exception {
		Activity checkIn = joinReadTogether("反悔家长");
		tap(checkIn, R.id.imgPunchCard);
		waitForText(checkIn, "已坚持1天");

		tap(checkIn, R.id.imgPunchCard);

		waitForText(checkIn, "已坚持0天");
		assertEquals("已取消今日打卡", toast());
		Activity statistics = open(checkIn, R.id.llWeek);
		waitFor(() -> text(statistics, R.id.tvJanchiDay).equals("0 天"));
	}
}
