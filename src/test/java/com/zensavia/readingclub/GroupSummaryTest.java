/*
 * Tests reading summaries and notes written in a group, with Robolectric and the in-process
 * WebServer state. writeSummary and writeNote fill in and send the forms from a group screen and
 * return the list they land on, and modifyContent edits a summary or note through its modify
 * popup. Most tests create content through the screens, then open a list row and wait for its
 * text, because the screens fill in after requests return; one seeds another user's summary
 * straight into state.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from its own named user through joinGroup, openGroup or openGroups.
 */
public class GroupSummaryTest extends GroupTestBase {

	/** Writes a summary of the group's first level's first lesson from the group screen; returns the list it lands on. */
	private static Activity writeSummary(Activity group, String title, String content) throws Exception {
		// bottom_ll on the group screen opens the summary form.
		Activity add = open(group, R.id.bottom_ll);
		// Waits until the learning options are filled in, since the grade popup has nothing to
		// choose before that.
		waitFor(() -> ((ViewGroup) add.findViewById(R.id.llWhoLearningOptions)).getChildCount() > 0);
		add.findViewById(R.id.vLearningGrade).performClick();
		// Picks row 1 of the grade popup; the summary later shows "A1: The Cat in the Hat", the
		// first lesson.
		row((ListView) popup().findViewById(R.id.lv_listview), 1).findViewById(R.id.tvItem).performClick();
		add.findViewById(R.id.tvDifficulty2).performClick();
		((EditText) add.findViewById(R.id.etHowOftenNum)).setText("3");
		((EditText) add.findViewById(R.id.etHowOftenTime)).setText("1");
		((EditText) add.findViewById(R.id.etHowLongWeek)).setText("2");
		((EditText) add.findViewById(R.id.etHowLongUtil)).setText("4");
		((EditText) add.findViewById(R.id.etTitle)).setText(title);
		((EditText) add.findViewById(R.id.etContent)).setText(content);
		// Sends the form; next gives the summary list shown afterwards.
		tap(add, R.id.title_right_tv);
		return next(add);
	}

	/** Writes a note of the first lesson from the group screen; returns the list it lands on. */
	private static Activity writeNote(Activity group, String content) throws Exception {
		// tvAddNote on row 1 of vlist is the first lesson's note button.
		Activity write = openRow(group, R.id.vlist, 1, R.id.tvAddNote);
		// Waits for the lesson title so the form has loaded before typing.
		waitForText(write, "A1: The Cat in the Hat");
		((EditText) write.findViewById(R.id.etContent)).setText(content);
		tap(write, R.id.title_right_tv);
		return next(write);
	}

	/** Changes the content of the summary or note the screen shows through its modify screen. */
	private static void modifyContent(Activity screen, String content) throws Exception {
		screen.findViewById(R.id.tvModify).performClick();
		((ViewGroup) popup().findViewById(R.id.vItems)).getChildAt(1).performClick();
		Activity modify = next(screen);
		EditText input = (EditText) modify.findViewById(R.id.etContent);
		// Waits for the stored text to load; text set earlier would be replaced when it arrives.
		waitFor(() -> input.length() > 0);
		input.setText(content);
		tap(modify, R.id.title_right_tv);
	}

	@Test
	public void summaryWrittenInAGroupShowsInItsListAndOpensWithItsChild() throws Exception {
		Activity group = joinGroup("小结家长");
		synchronized (WebServer.state()) {
			// daughterOrSon 1 shows on the summary as "女孩" beside the child's age.
			WebServer.state().childrenOf(Integer.parseInt(MainActivity.userId)).get(0).daughterOrSon = 1;
		}

		Activity summaries = writeSummary(group, "读猫帽子", "孩子跟着押韵读得很开心");

		waitForText(summaries, "读猫帽子");
		// Row 1 of the summary list is the newly written summary.
		Activity summary = openRow(summaries, R.id.lv_listview, 1, R.id.view_item);
		waitForText(summary, "孩子跟着押韵读得很开心");
		waitForText(summary, "A1: The Cat in the Hat");
		waitForText(summary, "女孩, " + childAge());
	}

	@Test
	public void replyAndVoteOnASummaryShowInItsPageAndListRow() throws Exception {
		Activity summaries = writeSummary(joinGroup("回应家长"), "第二周", "读了四本");
		Activity summary = openRow(summaries, R.id.lv_listview, 1, R.id.view_item);
		waitForText(summary, "读了四本");
		View bar = summary.findViewById(R.id.view_comment);
		((EditText) bar.findViewById(R.id.etContent)).setText("读得真多");
		// Votes with tvZan, then sends the reply typed in the comment bar.
		tap(summary, R.id.tvZan);
		bar.findViewById(R.id.btnComment).performClick();
		settle();

		waitFor(() -> rowTexts((ListView) summary.findViewById(R.id.lv_listview)).contains("读得真多"));
		// llZanUser1 shows once the vote is counted.
		assertTrue(summary.findViewById(R.id.llZanUser1).isShown());
		tap(summary, R.id.title_left);
		View shown = row((ListView) summaries.findViewById(R.id.lv_listview), 1);
		// Back in the list, the row's tvComment reads "1" for the one reply.
		assertEquals("1", ((TextView) shown.findViewById(R.id.tvComment)).getText().toString());
	}

	@Test
	public void summaryNeedsItsLessonChosenBeforeItIsSent() throws Exception {
		Activity group = joinGroup("漏填家长");
		Activity add = open(group, R.id.bottom_ll);
		((EditText) add.findViewById(R.id.etTitle)).setText("没选内容");

		// Sending with only a title must show the lesson toast and keep the form open.
		tap(add, R.id.title_right_tv);

		assertEquals("请选择学习内容", toast());
		assertFalse(add.isFinishing());
	}

	@Test
	public void modifiedSummaryShowsItsNewText() throws Exception {
		Activity summaries = writeSummary(joinGroup("改小结家长"), "第一周", "读了两本");
		Activity summary = openRow(summaries, R.id.lv_listview, 1, R.id.view_item);

		modifyContent(summary, "读了三本");

		waitForText(summary, "读了三本");
	}

	@Test
	public void anotherUsersSummaryOpensWithoutModify() throws Exception {
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			State.User writer = state.addUser("别的家长");
			State.GroupPost post = new State.GroupPost(state.newId(), writer.id);
			// The seeded post belongs to level A1 and carries a difficultyEvaluation, like a
			// summary sent from the form.
			post.levelId = state.groupLevels.values().stream().filter(level -> level.code.equals("A1")).findFirst().get().id;
			post.content = "别人的小结";
			post.fields.put("difficultyEvaluation", "1");
			state.experiences.put(post.id, post);
		}
		// openGroup, so this user views the group without writing anything.
		Activity group = openGroup("旁观家长");
		Activity summaries = open(group, R.id.rlExp);

		Activity summary = openRow(summaries, R.id.lv_listview, 1, R.id.view_item);

		waitForText(summary, "别人的小结");
		// tvModify stays hidden on a summary written by someone else.
		assertFalse(summary.findViewById(R.id.tvModify).isShown());
	}

	@Test
	public void mySummariesAndNotesListWhatIWrote() throws Exception {
		Activity groups = openGroups("我的家长");
		// Joins the first listed group so both helpers can write in it.
		Activity group = openRow(groups, R.id.lv_listview, 0, R.id.view_item);
		tap(group, R.id.tvJoin);
		writeSummary(group, "我的小结", "坚持了一周");
		writeNote(group, "我的笔记");

		// The groups screen's title button opens the user's own writings; tvItem2 switches them
		// from summaries to notes.
		Activity mine = open(groups, R.id.title_right_tv);

		waitForText(mine, "我的小结");
		tap(mine, R.id.tvItem2);
		waitForText(mine, "我的笔记");
	}

	@Test
	public void noteModifiedShowsItsNewText() throws Exception {
		Activity notes = writeNote(joinGroup("笔记家长"), "押韵的词：cat hat");
		// Note rows open through tvContent rather than view_item.
		Activity note = openRow(notes, R.id.lv_listview, 1, R.id.tvContent);

		modifyContent(note, "押韵的词：cat hat bat");

		waitForText(note, "押韵的词：cat hat bat");
	}

	@Test
	public void notesPictureFromTheCameraShowsWithTheNote() throws Exception {
		Activity write = openRow(joinGroup("拍照家长"), R.id.vlist, 1, R.id.tvAddNote);
		waitForText(write, "A1: The Cat in the Hat");
		GridView pictures = (GridView) write.findViewById(R.id.gridview);
		// Grid item 0 opens the picture popup, whose tvCamera starts the capture activity.
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		popup().findViewById(R.id.tvCamera).performClick();
		Intent camera = shadowOf(write).getNextStartedActivity();
		// The app passes a file Uri in EXTRA_OUTPUT; the test writes a 40×30 JPEG to it and
		// returns RESULT_OK with null data, so the app must read the picture from that file.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		shadowOf(write).receiveResult(camera, Activity.RESULT_OK, null);
		((EditText) write.findViewById(R.id.etContent)).setText("今天的书页");
		tap(write, R.id.title_right_tv);

		Activity note = openRow(next(write), R.id.lv_listview, 1, R.id.tvContent);

		GridView shown = (GridView) note.findViewById(R.id.gridview);
		assertTrue(shown.isShown());
		// The note shows exactly the one picture taken.
		assertEquals(1, shown.getAdapter().getCount());
	}
}
