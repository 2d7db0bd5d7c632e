package com.zensavia.readingclub;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GroupSummaryTest extends GroupTestBase {

	/** Writes a summary of the group's first level's first lesson from the group screen; returns the list it lands on. */
	private static Activity writeSummary(Activity group, String title, String content) throws Exception {
		Activity add = open(group, R.id.bottom_ll);
		add.findViewById(R.id.vLearningGrade).performClick();
		row((ListView) popup().findViewById(R.id.lv_listview), 1).findViewById(R.id.tvItem).performClick();
		add.findViewById(R.id.tvDifficulty2).performClick();
		((EditText) add.findViewById(R.id.etHowOftenNum)).setText("3");
		((EditText) add.findViewById(R.id.etHowOftenTime)).setText("1");
		((EditText) add.findViewById(R.id.etHowLongWeek)).setText("2");
		((EditText) add.findViewById(R.id.etHowLongUtil)).setText("4");
		((EditText) add.findViewById(R.id.etTitle)).setText(title);
		((EditText) add.findViewById(R.id.etContent)).setText(content);
		tap(add, R.id.title_right_tv);
		return next(add);
	}

	/** Writes a note of the first lesson from the group screen; returns the list it lands on. */
	private static Activity writeNote(Activity group, String content) throws Exception {
		Activity write = openRow(group, R.id.vlist, 1, R.id.tvAddNote);
		((EditText) write.findViewById(R.id.etContent)).setText(content);
		tap(write, R.id.title_right_tv);
		return next(write);
	}

	/** Changes the content of the summary or note the screen shows through its modify screen. */
	private static void modifyContent(Activity screen, String content) throws Exception {
		screen.findViewById(R.id.tvModify).performClick();
		((ViewGroup) popup().findViewById(R.id.vItems)).getChildAt(1).performClick();
		Activity modify = next(screen);
		((EditText) modify.findViewById(R.id.etContent)).setText(content);
		tap(modify, R.id.title_right_tv);
	}

	@Test
	public void summaryWrittenInAGroupShowsInItsListAndOpens() throws Exception {
		Activity group = joinGroup("小结家长");

		Activity summaries = writeSummary(group, "读猫帽子", "孩子跟着押韵读得很开心");

		assertTrue(texts(summaries).contains("读猫帽子"));
		Activity summary = openRow(summaries, R.id.lv_listview, 1, R.id.view_item);
		assertTrue(texts(summary).contains("孩子跟着押韵读得很开心"));
		assertTrue(texts(summary).contains("A1: The Cat in the Hat"));
	}

	@Test
	public void summaryNeedsItsLessonChosenBeforeItIsSent() throws Exception {
		Activity group = joinGroup("漏填家长");
		Activity add = open(group, R.id.bottom_ll);
		((EditText) add.findViewById(R.id.etTitle)).setText("没选内容");

		tap(add, R.id.title_right_tv);

		assertEquals("请选择学习内容", toast());
		assertFalse(add.isFinishing());
	}

	@Test
	public void modifiedSummaryShowsItsNewText() throws Exception {
		Activity summaries = writeSummary(joinGroup("改小结家长"), "第一周", "读了两本");
		Activity summary = openRow(summaries, R.id.lv_listview, 1, R.id.view_item);

		modifyContent(summary, "读了三本");

		assertTrue(texts(summary).contains("读了三本"));
	}

	@Test
	public void anotherUsersSummaryOpensWithoutModify() throws Exception {
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			State.User writer = state.addUser("别的家长");
			State.GroupPost post = new State.GroupPost(state.newId(), writer.id);
			post.levelId = state.groupLevels.values().stream().filter(level -> level.code.equals("A1")).findFirst().get().id;
			post.content = "别人的小结";
			post.fields.put("difficultyEvaluation", "1");
			state.experiences.put(post.id, post);
		}
		Activity group = openGroup("旁观家长");
		Activity summaries = open(group, R.id.rlExp);

		Activity summary = openRow(summaries, R.id.lv_listview, 1, R.id.view_item);

		assertTrue(texts(summary).contains("别人的小结"));
		assertFalse(summary.findViewById(R.id.tvModify).isShown());
	}

	@Test
	public void mySummariesAndNotesListWhatIWrote() throws Exception {
		Activity groups = openGroups("我的家长");
		Activity group = openRow(groups, R.id.lv_listview, 0, R.id.view_item);
		tap(group, R.id.tvJoin);
		writeSummary(group, "我的小结", "坚持了一周");
		writeNote(group, "我的笔记");

		Activity mine = open(groups, R.id.title_right_tv);

		assertTrue(texts(mine).contains("我的小结"));
		tap(mine, R.id.tvItem2);
		assertTrue(texts(mine).contains("我的笔记"));
	}

	@Test
	public void noteModifiedShowsItsNewText() throws Exception {
		Activity notes = writeNote(joinGroup("笔记家长"), "押韵的词：cat hat");
		Activity note = openRow(notes, R.id.lv_listview, 1, R.id.tvContent);

		modifyContent(note, "押韵的词：cat hat bat");

		assertTrue(texts(note).contains("押韵的词：cat hat bat"));
	}
}
