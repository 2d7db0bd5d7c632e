/*
 * Drives the "my" tab of the signed-in main screen and checks two things: that each tappable entry
 * starts the screen it should, and that the counts on the tab follow the server's data. The first
 * test taps every entry in turn and reads the started intent from Robolectric's shadow of the main
 * activity. The second changes data through the ReadingTestBase helpers and pauses and resumes the
 * main activity, as a user coming back would. It then opens the read calendar and checks both the
 * tab's count and the calendar's rows.
 */
package com.zensavia.readingclub.fragment;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.TextView;

import com.zensavia.readingclub.ConversationListActivity;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.ReadingTestBase;
import com.zensavia.readingclub.Steps;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendRelationActivity;
import com.zensavia.readingclub.activity.tabmy.AccountSettingsActivity;
import com.zensavia.readingclub.activity.tabmy.MyBookListActivity;
import com.zensavia.readingclub.activity.tabmy.MyChildListActivity;
import com.zensavia.readingclub.activity.tabmy.MyExchangeBookActivity;
import com.zensavia.readingclub.activity.tabmy.MyFavoriteActivity;
import com.zensavia.readingclub.activity.tabmy.MyNoteActivity;
import com.zensavia.readingclub.activity.tabmy.MyReadBooksActivity;
import com.zensavia.readingclub.activity.tabmy.MySpecialTopicsActivity;
import com.zensavia.readingclub.activity.tabmy.ScoreActivity;
import com.zensavia.readingclub.activity.tabmy.WantReadActivity;
import com.zensavia.readingclub.activity.tabreading.ReadRecordActivity;

import org.junit.Test;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyFragmentTest extends ReadingTestBase {

	@Test
	public void theMyTabShowsTheUserAndEachEntryOpensItsScreen() throws Exception {
		Activity main = signIn("我的页");
		main.findViewById(R.id.rbMy).performClick();
		waitFor(() -> texts(main).contains("我的页"));

		// A LinkedHashMap keeps the entries in the order they are put, so they are clicked in that
		// order and a failure names the first wrong entry. Keys are view ids, so two views may map
		// to the same screen class, as the follow and fan entries do.
		Map<Integer, Class<?>> entries = new LinkedHashMap<>();
		entries.put(R.id.vHead, AccountSettingsActivity.class);
		entries.put(R.id.llAttion, BookFriendRelationActivity.class);
		entries.put(R.id.llFan, BookFriendRelationActivity.class);
		entries.put(R.id.llBook, BookStoreActivity.class);
		entries.put(R.id.llReaded, ReadRecordActivity.class);
		entries.put(R.id.vBookcase, BookStoreActivity.class);
		entries.put(R.id.vWantRead, WantReadActivity.class);
		entries.put(R.id.vReadCalendar, MyReadBooksActivity.class);
		entries.put(R.id.vNote, MyNoteActivity.class);
		entries.put(R.id.vFavorite, MyFavoriteActivity.class);
		entries.put(R.id.vBookList, MyBookListActivity.class);
		entries.put(R.id.vExchange, MyExchangeBookActivity.class);
		entries.put(R.id.vSpecialTopic, MySpecialTopicsActivity.class);
		entries.put(R.id.vChild, MyChildListActivity.class);
		entries.put(R.id.vMessage, ConversationListActivity.class);
		entries.put(R.id.vScore, ScoreActivity.class);
		entries.put(R.id.vSettings, AccountSettingsActivity.class);
		for (Map.Entry<Integer, Class<?>> entry : entries.entrySet()) {
			// Each click is followed at once by reading its intent, so one entry's intent is never
			// mistaken for the next one's.
			main.findViewById(entry.getKey()).performClick();
			// getNextStartedActivity removes the intent it returns from the queue; if a click
			// started nothing, it returns null and the next line fails with a NullPointerException
			// rather than an assertion message.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(entry.getValue().getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void theMyTabShowsTheCurrentCountsWhenTheUserComesBackAndHandsThemToTheCalendar() throws Exception {
		Activity main = signIn("回到我的页");
		Steps.openFromMyTab(main, R.id.vBookcase);
		addToBookcase(THREE_BODY, HOLES);
		// Pausing and resuming the main activity stands in for the user leaving the bookcase and
		// returning to the tab; the count is only checked after this.
		new Instrumentation().callActivityOnPause(main);
		new Instrumentation().callActivityOnResume(main);
		settle();
		// The two books just added give a bookcase count of "2".
		assertEquals("2", ((TextView) main.findViewById(R.id.tvBookCount)).getText().toString());

		readingTab(main);
		// Two reading records for today, one per book, against the signed-in user's child.
		record(userId(), myChild(), THREE_BODY);
		record(userId(), myChild(), HOLES);
		Activity calendar = Steps.openFromMyTab(main, R.id.vReadCalendar);
		// After the calendar opens, the tab behind it shows the read count "2" from the two
		// records.
		assertEquals("2", ((TextView) main.findViewById(R.id.tvReadCount)).getText().toString());
		// LocalDate.toString gives the ISO form yyyy-MM-dd, so the calendar must show today's date
		// in that form in one of its rows.
		assertTrue(rowTexts(calendar.findViewById(R.id.lv_listview)).contains(LocalDate.now().toString()));
	}
}
