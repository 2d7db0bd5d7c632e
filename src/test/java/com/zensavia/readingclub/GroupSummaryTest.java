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
		group.findViewById(R.id.bottom_ll).performClick();
		Activity add = next(group);
		add.findViewById(R.id.vLearningGrade).performClick();
		row((ListView) popup().findViewById(R.id.lv_listview), 1).findViewById(R.id.tvItem).performClick();
		add.findViewById(R.id.tvDifficulty2).performClick();
		((EditText) add.findViewById(R.id.etHowOftenNum)).setText("3");
		((EditText) add.findViewById(R.id.etHowOftenTime)).setText("1");
		((EditText) add.findViewById(R.id.etHowLongWeek)).setText("2");
		((EditText) add.findViewById(R.id.etHowLongUtil)).setText("4");
		((EditText) add.findViewById(R.id.etTitle)).setText(title);
		((EditText) add.findViewById(R.id.etContent)).setText(content);
		add.findViewById(R.id.title_right_tv).performClick();
		settle();
		return next(add);
	}

	/** Writes a note of the first lesson from the group screen; returns the list it lands on. */
	private static Activity writeNote(Activity group, String content) throws Exception {
		row((ListView) group.findViewById(R.id.vlist), 1).findViewById(R.id.tvAddNote).performClick();
		Activity write = next(group);
		((EditText) write.findViewById(R.id.etContent)).setText(content);
		write.findViewById(R.id.title_right_tv).performClick();
		settle();
		return next(write);
	}

	@Test
	public void summaryWrittenInAGroupShowsInItsListAndOpens() throws Exception {
		Activity group = joinGroup("小结家长");

		Activity summaries = writeSummary(group, "读猫帽子", "孩子跟着押韵读得很开心");

		assertTrue(texts(summaries).contains("读猫帽子"));
		row((ListView) summaries.findViewById(R.id.lv_listview), 1).findViewById(R.id.view_item).performClick();
		Activity summary = next(summaries);
		assertTrue(texts(summary).contains("孩子跟着押韵读得很开心"));
		assertTrue(texts(summary).contains("A1: The Cat in the Hat"));
	}

	@Test
	public void summaryNeedsItsLessonChosenBeforeItIsSent() throws Exception {
		Activity group = joinGroup("漏填家长");
		group.findViewById(R.id.bottom_ll).performClick();
		Activity add = next(group);
		((EditText) add.findViewById(R.id.etTitle)).setText("没选内容");

		add.findViewById(R.id.title_right_tv).performClick();
		settle();

		assertEquals("请选择学习内容", toast());
		assertFalse(add.isFinishing());
	}

	@Test
	public void modifiedSummaryShowsItsNewText() throws Exception {
		Activity summaries = writeSummary(joinGroup("改小结家长"), "第一周", "读了两本");
		row((ListView) summaries.findViewById(R.id.lv_listview), 1).findViewById(R.id.view_item).performClick();
		Activity summary = next(summaries);

		summary.findViewById(R.id.tvModify).performClick();
		((ViewGroup) popup().findViewById(R.id.vItems)).getChildAt(1).performClick();
		Activity modify = next(summary);
		((EditText) modify.findViewById(R.id.etContent)).setText("读了三本");
		modify.findViewById(R.id.title_right_tv).performClick();
		settle();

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
		group.findViewById(R.id.rlExp).performClick();
		Activity summaries = next(group);

		row((ListView) summaries.findViewById(R.id.lv_listview), 1).findViewById(R.id.view_item).performClick();
		Activity summary = next(summaries);

		assertTrue(texts(summary).contains("别人的小结"));
		assertFalse(summary.findViewById(R.id.tvModify).isShown());
	}

	@Test
	public void mySummariesAndNotesListWhatIWrote() throws Exception {
		Activity groups = openGroups("我的家长");
		row((ListView) groups.findViewById(R.id.lv_listview), 0).findViewById(R.id.view_item).performClick();
		Activity group = next(groups);
		group.findViewById(R.id.tvJoin).performClick();
		settle();
		writeSummary(group, "我的小结", "坚持了一周");
		writeNote(group, "我的笔记");

		groups.findViewById(R.id.title_right_tv).performClick();
		Activity mine = next(groups);

		assertTrue(texts(mine).contains("我的小结"));
		mine.findViewById(R.id.tvItem2).performClick();
		settle();
		assertTrue(texts(mine).contains("我的笔记"));
	}

	@Test
	public void noteModifiedShowsItsNewText() throws Exception {
		Activity notes = writeNote(joinGroup("笔记家长"), "押韵的词：cat hat");
		row((ListView) notes.findViewById(R.id.lv_listview), 1).findViewById(R.id.tvContent).performClick();
		Activity note = next(notes);

		note.findViewById(R.id.tvModify).performClick();
		((ViewGroup) popup().findViewById(R.id.vItems)).getChildAt(1).performClick();
		Activity modify = next(note);
		((EditText) modify.findViewById(R.id.etContent)).setText("押韵的词：cat hat bat");
		modify.findViewById(R.id.title_right_tv).performClick();
		settle();

		assertTrue(texts(note).contains("押韵的词：cat hat bat"));
	}
}
