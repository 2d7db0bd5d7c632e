/*
 * Tests personal columns and public special topics through the note steps of NoteTestBase. It
 * covers creating, filling, emptying, editing, following and deleting a column, and making a
 * column while publishing. It also covers submitting a note to a topic, which lists the note only
 * after the test sets its entry in the topic's notes map, and adding and submitting from a note's
 * page. Public topics get names suffixed with System.nanoTime so they never clash with topics
 * other tests leave in the shared server state. create is the shared step that adds a column from
 * my columns and opens it from the list's first row.
 */
package com.zensavia.readingclub.activity.specialtopics;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.note.NoteTestBase;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.activity.note.WebWriteArticleFinishActivity;
import com.zensavia.readingclub.activity.tabmy.MyNoteActivity;
import com.zensavia.readingclub.activity.tabmy.MySpecialTopicsActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ColumnTest extends NoteTestBase {

	@Test
	public void aColumnCreatedListsTheNotesPutInItAndLosesOneTakenOut() throws Exception {
		MySpecialTopicsActivity mine = openFromMyTab("专栏作者", R.id.vSpecialTopic);
		// The notes exist before the column is made, so the pick list shows both.
		note(me(), "第一篇", "一");
		note(me(), "第二篇", "二");
		SinglePersonalColumnActivity column = create(mine, "我家的书");

		column.findViewById(R.id.tvPostNote).performClick();
		settle();
		choose("从我的日志中选择");
		Activity pick = next(column);
		ListView picks = pick.findViewById(R.id.lv_listview);
		// Taps 添加 on both rows, adding both notes to the column.
		tap(row(picks, 0), "添加");
		tap(row(picks, 1), "添加");
		// Going back from the pick screen shows the column again with both notes.
		pick.findViewById(R.id.title_left).performClick();
		settle();
		close(pick);
		assertTrue(texts(column).containsAll(List.of("第一篇", "第二篇")));

		column.findViewById(R.id.title_right).performClick();
		choose("移除日志");
		Activity remove = next(column);
		row((ListView) remove.findViewById(R.id.lv_listview), 0).performClick();
		// After one row is ticked, the right title button asks to remove it, and confirm accepts
		// the dialog.
		remove.findViewById(R.id.title_right_tv).performClick();
		confirm();
		close(remove);

		assertTrue(texts(column).contains("第一篇"));
		assertFalse(texts(column).contains("第二篇"));
	}

	@Test
	public void aColumnMadeWhilePublishingGetsTheNote() throws Exception {
		MyNoteActivity notes = openFromMyTab("边写边建", R.id.vNote);
		WebWriteArticleFinishActivity finish = writeNew(notes, "进专题的日志", "写进新专题", false);
		// The column is created from the finish screen before publishing, and it appears there as
		// row 1.
		finish.findViewById(R.id.tvCreateColumn).performClick();
		Activity add = next(finish);
		((EditText) add.findViewById(R.id.etName)).setText("新专题");
		add.findViewById(R.id.title_right_tv).performClick();
		settle();
		close(add);
		// The new column is ticked.
		assertTrue(((android.widget.CheckBox) row((ListView) finish.findViewById(R.id.lv_listview), 1)
				.findViewById(R.id.cbx)).isChecked());

		finish.findViewById(R.id.tvPublish).performClick();
		waitFor(() -> texts(notes).contains("发布(1)"));

		// The user's one column on the server holds exactly the published note.
		State.Column column = WebServer.state().columns.values().stream().filter(c -> c.userId == me().id).findFirst().get();
		assertEquals(1, column.notes.size());
	}

	@Test
	public void aNoteSubmittedToASpecialTopicShowsThereOnceApproved() throws Exception {
		State.Column topic;
		synchronized (WebServer.state()) {
			topic = WebServer.state().addPublicColumn("亲子共读" + System.nanoTime(), "和孩子一起读");
		}
		Activity main = signIn("投稿人");
		State.Note note = note(me(), "投稿的日志", "请收录");
		main.findViewById(R.id.tvSpecialTopics).performClick();
		Activity all = next(main);
		ListView topics = all.findViewById(R.id.lv_listview);
		// The new topic is expected at row 0 of all topics.
		tap(row(topics, 0), topic.name);
		SingleSpecialTopicActivity page = next(all);

		page.findViewById(R.id.tvPostNote).performClick();
		settle();
		choose("从我的日志中选择");
		Activity pick = next(page);
		tap(row((ListView) pick.findViewById(R.id.lv_listview), 0), "投稿");
		// Submitting marks the note as waiting for review, and the topic page does not list it
		// yet.
		assertTrue(texts(pick).contains("已投稿，待审核"));
		assertFalse(texts(page).contains("投稿的日志"));

		synchronized (WebServer.state()) {
			// The note's entry in the topic is set to 2 on the server, and after a refresh the
			// page lists the note.
			topic.notes.put(note.id, 2);
		}
		page.onRefresh();
		settle();
		assertTrue(texts(page).contains("投稿的日志"));
		page.findViewById(R.id.tvNoteCount).performClick();
		Activity topicNotes = next(page);
		assertTrue(texts(topicNotes).contains("投稿的日志"));
		// Its 投稿 offers my notes for this topic too.
		topicNotes.findViewById(R.id.addArticleInSpetial).performClick();
		settle();
		choose("从我的日志中选择");
		// This pick list marks the note 审核已通过.
		assertTrue(texts(next(topicNotes)).contains("审核已通过"));
	}

	@Test
	public void theNotePagePutsTheNoteInMyColumnAndSubmitsIt() throws Exception {
		State.Column topic;
		synchronized (WebServer.state()) {
			topic = WebServer.state().addPublicColumn("绘本" + System.nanoTime(), "");
		}
		MySpecialTopicsActivity mine = openFromMyTab("页面投稿", R.id.vSpecialTopic);
		State.Note note = note(me(), "页面上的日志", "内容");
		create(mine, "收藏夹");
		// The int overload taps the entry on the main screen still open from the first call.
		WebNoteActivity read = open(openFromMyTab(R.id.vNote), 0);

		read.findViewById(R.id.flAddColumn).performClick();
		Activity columns = next(read);
		// Adds the note to the first of my columns, the one just created.
		tap(row((ListView) columns.findViewById(R.id.lv_listview), 0), "添加");
		assertTrue(texts(columns).contains("已添加"));

		read.findViewById(R.id.flSubmission).performClick();
		Activity submit = next(read);
		ListView list = submit.findViewById(R.id.lv_listview);
		int i = 0;
		// Steps down the rows until one shows the topic's name.
		while (find(row(list, i), topic.name) == null) {
			i++;
		}
		tap(row(list, i), topic.name);
		assertEquals("感谢投稿，会尽快审核！", toast());
		assertTrue(submit.isFinishing());
		// Submitting from the page records 3 as the note's value in the topic.
		assertEquals(Integer.valueOf(3), topic.notes.get(note.id));
	}

	@Test
	public void theOwnerEditsFollowsAndDeletesAColumn() throws Exception {
		MySpecialTopicsActivity mine = openFromMyTab("栏主", R.id.vSpecialTopic);
		SinglePersonalColumnActivity column = create(mine, "旧名字");

		column.findViewById(R.id.title_right).performClick();
		choose("编辑专题");
		Activity edit = next(column);
		((EditText) edit.findViewById(R.id.etName)).setText("新名字");
		edit.findViewById(R.id.title_right_tv).performClick();
		settle();
		close(edit);
		// The new name shows on the column and on my columns.
		assertTrue(texts(column).contains("新名字"));
		assertTrue(texts(mine).contains("新名字"));

		column.findViewById(R.id.tvFollow).performClick();
		settle();
		assertTrue(texts(column).contains("已关注"));

		column.findViewById(R.id.title_right).performClick();
		choose("删除专题");
		confirm();
		// Deleting finishes the column screen, and my columns, now empty, shows 暂无内容.
		assertTrue(column.isFinishing());
		assertTrue(texts(mine).contains("暂无内容"));
	}

	/** Creates a column from my columns and opens it. */
	private static SinglePersonalColumnActivity create(MySpecialTopicsActivity mine, String name) throws Exception {
		// tvRight opens the add screen, and the new column is then read from row 0 of my columns
		// by its name.
		mine.findViewById(R.id.tvRight).performClick();
		Activity add = next(mine);
		((EditText) add.findViewById(R.id.etName)).setText(name);
		add.findViewById(R.id.title_right_tv).performClick();
		settle();
		// The finished add screen is destroyed before my columns' list is read.
		close(add);
		tap(row((ListView) mine.findViewById(R.id.lv_listview), 0), name);
		return next(mine);
	}
}
