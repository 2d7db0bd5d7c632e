/*
 * Exercises the note screens end to end against the in-process web server. It covers writing with
 * a camera picture, replies and quoted replies, votes and favourites, editing, drafts, a failing
 * save, deleting drafts, the public latest and hot lists, column labels and a guide page. Most
 * cases seed notes straight into the server state through NoteTestBase's note and then open them
 * from my notes. note stores a published note with paragraph-wrapped text and an update time that
 * grows by one second per id. Calls that the web page would make into the screens are made
 * directly, with arguments read from the served page where the page holds them.
 */
package com.zensavia.readingclub.activity.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseShareActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendsInfoActivity;
import com.zensavia.readingclub.activity.tabmy.MyNoteActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.utils.JsonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NoteTest extends NoteTestBase {

	@Test
	public void aNoteWrittenWithAPictureShowsInMyNotesAndOpensWithItsText() throws Exception {
		MyNoteActivity notes = openFromMyTab("写手", R.id.vNote);
		WebWriteArticleFinishActivity finish = writeNew(notes, "春天的书", "我们读了一本书。", true);

		finish.findViewById(R.id.tvPublish).performClick();
		ListView list = notes.findViewById(R.id.lv_listview);
		// Waits until the adapter reports more than one row after publishing, then reads row 0 as
		// the new note.
		waitFor(() -> list.getAdapter().getCount() > 1);

		View row = row(list, 0);
		assertTrue(texts(notes).contains("发布(1)"));
		assertEquals("春天的书", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("我们读了一本书。", ((TextView) row.findViewById(R.id.content)).getText().toString());
		// The picture went to the server, and the note shows it from there.
		State.Note note = WebServer.state().notes.values().stream().filter(n -> n.userId == me().id).findFirst().get();
		// The stored content refers to the picture by an http URL, and some key of the server's
		// files map appears in it, which ties the note to the uploaded file.
		assertTrue(note.content.contains("<img src=\"http://"));
		assertTrue(WebServer.state().files.keySet().stream().anyMatch(note.content::contains));
		assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());

		// The editor is reached through its static field, and both it and the finish screen are
		// destroyed if they have finished, before the row is tapped.
		close(WebWriteArticleActivity.webWriteArticleActivity, finish);
		row.performClick();
		WebNoteActivity read = next(notes);
		// The note page loads a URL whose mblog_ segment carries the note's id.
		assertTrue(shadowOf((WebView) read.findViewById(R.id.webView)).getLastLoadedUrl().contains("/mblog_" + note.id + "/"));
		read.findViewById(R.id.title_share).performClick();
		Intent share = shadowOf(read).getNextStartedActivity();
		assertEquals(BaseShareActivity.class.getName(), share.getComponent().getClassName());
		// The share extra carries the note's own text.
		assertTrue(share.getStringExtra("shareinfo").contains("我们读了一本书。"));
	}

	@Test
	public void aReplyShowsUnderTheNote() throws Exception {
		MyNoteActivity notes = openFromMyTab("读者", R.id.vNote);
		note(me(), "我的日志", "今天读书");
		WebNoteActivity read = open(notes, 0);
		read.findViewById(R.id.title_reply).performClick();
		Activity replies = next(read);

		((EditText) replies.findViewById(R.id.etContent)).setText("写得真好");
		replies.findViewById(R.id.btnComment).performClick();
		settle();

		assertTrue(texts(replies).contains("写得真好"));
		assertTrue(texts(replies).contains("读者"));
		// After one reply, the reply counter in the note page's title bar reads 1.
		assertEquals("1", ((TextView) read.findViewById(R.id.title_reply)).getText().toString());
		// The note's page, as the server serves it to the note screen, shows the text and the reply under it.
		String page = page((WebView) read.findViewById(R.id.webView));
		// With (?s) the dot also crosses line breaks, so the check only needs the note text to
		// come somewhere before the reply in the page.
		assertTrue(page.matches("(?s).*今天读书.*写得真好.*"));

		// A reply to that reply quotes it.
		ListView list = replies.findViewById(R.id.lv_listview);
		// Tapping tvReply on the first reply row makes the next comment a reply to it.
		row(list, 0).findViewById(R.id.tvReply).performClick();
		((EditText) replies.findViewById(R.id.etContent)).setText("谢谢");
		replies.findViewById(R.id.btnComment).performClick();
		settle();
		// Row 0 now holds the newest reply. Its quote joins the quoted reply's author and text
		// with a space.
		assertEquals("读者 写得真好", ((TextView) row(list, 0).findViewById(R.id.quoteContent)).getText().toString());
	}

	@Test
	public void votesAndFavouritesOfANoteAndItsVoters() throws Exception {
		MyNoteActivity notes = openFromMyTab("点赞者", R.id.vNote);
		note(me(), "好书", "推荐给大家");
		WebNoteActivity read = open(notes, 0);

		read.findViewById(R.id.title_zan).performClick();
		read.findViewById(R.id.title_favorite).performClick();
		settle();
		// One tap each on vote and favourite raises both counters from zero to one.
		assertEquals("1", ((TextView) read.findViewById(R.id.title_zan)).getText().toString());
		assertEquals("1", ((TextView) read.findViewById(R.id.title_favorite)).getText().toString());

		// The page's link to everyone who voted, as the web view runs it.
		Matcher link = Pattern.compile("note\\.enterExperienceVoteMore\\((\\d+)\\)").matcher(page((WebView) read.findViewById(R.id.webView)));
		assertTrue(link.find());
		// The method the link would run is called with that argument. The list it opens names the
		// voter.
		read.enterExperienceVoteMore(Integer.parseInt(link.group(1)));
		assertTrue(texts(next(read)).contains("点赞者"));
	}

	@Test
	public void editingAPublishedNoteChangesIt() throws Exception {
		MyNoteActivity notes = openFromMyTab("改写者", R.id.vNote);
		State.Note note = note(me(), "旧标题", "旧的内容");
		WebWriteArticleActivity editor = edit(notes);
		WebView page = editor.findViewById(R.id.webView);
		// The page-finished callback is fired by hand so the editor puts the note's content into
		// its page, which the last loaded URL then carries.
		loaded(page);
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("旧的内容"));
		// When the editor opens on a published note, the right title button reads 发布.
		assertEquals("发布", ((TextView) editor.findViewById(R.id.title_right_tv)).getText().toString());

		editor.findViewById(R.id.title_right_tv).performClick();
		// The page's answer is delivered directly, with 2 as the last argument, as write also
		// passes after 继续.
		editor.setHTMLToTitleContent("新标题", "<div>新的内容</div>", 2);
		settle();

		assertEquals("保存成功", toast());
		assertTrue(editor.isFinishing());
		// The div that the page sent is stored on the server as a p element.
		assertEquals("<p>新的内容</p>", note.content);
		assertTrue(texts(notes).contains("新标题"));
	}

	@Test
	public void aDraftIsKeptAndPublishedLater() throws Exception {
		MyNoteActivity notes = openFromMyTab("草稿作者", R.id.vNote);
		notes.findViewById(R.id.tvRight).performClick();
		WebWriteArticleActivity editor = next(notes);
		// The page keeps each change as the draft; back leaves with it kept.
		editor.setHTMLToTitleContent("未完", "<div>写了一半</div>", 3);
		editor.onBackPressed();
		// The finished editor is destroyed before a second one is opened from my notes.
		close(editor);

		notes.findViewById(R.id.tvRight).performClick();
		editor = next(notes);
		WebView page = editor.findViewById(R.id.webView);
		loaded(page);
		// The new editor's page is loaded with the kept text.
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("写了一半"));
		WebWriteArticleFinishActivity finish = write(editor, "未完", "写了一半", false);
		// Saving as a draft makes my notes show a draft count of one along with the title.
		finish.findViewById(R.id.tvDraft).performClick();
		waitFor(() -> texts(notes).contains("草稿(1)") && texts(notes).contains("未完"));
		close(editor, finish);

		// The draft opens in the editor from the server's copy and goes out from there.
		row((ListView) notes.findViewById(R.id.lv_listview), 0).performClick();
		// The row tap starts the editor only once the draft is fetched, so the test waits for a
		// started screen first.
		waitFor(() -> shadowOf(notes).peekNextStartedActivity() != null);
		editor = next(notes);
		finish = write(editor, "写完了", "全部写完", false);
		finish.findViewById(R.id.tvPublish).performClick();
		waitFor(() -> texts(notes).contains("发布(1)") && texts(notes).contains("写完了"));
		// The draft tab label still shows, yet the user has one note on the server, so publishing
		// did not add a second note.
		assertTrue(texts(notes).contains("草稿"));
		assertEquals(1, WebServer.state().notes.values().stream().filter(n -> n.userId == me().id).count());
	}

	@Test
	public void aSaveThatFailsIsNotReportedAsSavedAndWaitsInMyNotes() throws Exception {
		MyNoteActivity notes = openFromMyTab("失败者", R.id.vNote);
		State.Note note = note(me(), "会失败", "内容");
		WebWriteArticleActivity editor = edit(notes);
		// Meanwhile the note is deleted on another device.
		synchronized (WebServer.state()) {
			// With the note gone from the server, the next save of the edit fails.
			WebServer.state().notes.remove(note.id);
		}

		editor.setHTMLToTitleContent("会失败", "<div>改过的内容</div>", 2);
		settle();

		// The editor stays open instead of finishing, and my notes shows 上传失败.
		assertFalse(editor.isFinishing());
		assertTrue(texts(notes).contains("上传失败"));
		// While it waits no other note is begun.
		notes.findViewById(R.id.tvRight).performClick();
		// Tapping tvRight starts no editor while the failed note waits.
		assertNull(shadowOf(notes).getNextStartedActivity());
	}

	@Test
	public void deletingADraftLeavesTheOtherDrafts() throws Exception {
		MyNoteActivity notes = openFromMyTab("删草稿", R.id.vNote);
		// Both notes become drafts by setting published to 0 after note stores them. 草稿二 gets the
		// larger id and so the later update time.
		note(me(), "草稿一", "一").published = 0;
		note(me(), "草稿二", "二").published = 0;
		notes.findViewById(R.id.tv3).performClick();
		settle();
		// Row 0 is 草稿二, the later of the two, as the checks after the delete show.
		View row = row((ListView) notes.findViewById(R.id.lv_listview), 0);

		row.findViewById(R.id.ivDel).performClick();
		confirm();
		// The list waits a moment after the confirmation.
		waitFor(() -> {
			// Each poll advances the main looper by 100 ms, so a delayed refresh gets to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return texts(notes).contains("草稿(1)");
		});

		assertEquals(1, WebServer.state().notes.values().stream().filter(n -> n.userId == me().id).count());
		assertTrue(texts(notes).contains("草稿一"));
		assertFalse(texts(notes).contains("草稿二"));
	}

	@Test
	public void peanutNotesListEveryonesLatestAndHotNotes() throws Exception {
		signIn("花生");
		State.User other;
		synchronized (WebServer.state()) {
			other = WebServer.state().addUser("别人");
		}
		// The older note gets a vote, so it should lead under 最热, while the newer one, with the
		// later update time, leads the default list.
		note(other, "旧而热门", "很多人赞").votes.add(me().id);
		note(other, "最新的", "刚写的");
		// The screen is built straight through Robolectric instead of being reached by taps.
		PeanutNoteActivity peanut = Robolectric.buildActivity(PeanutNoteActivity.class).setup().get();
		settle();
		ListView list = peanut.findViewById(R.id.lv_listview);
		assertTrue(before(list, "最新的", "旧而热门"));

		tap(peanut.findViewById(R.id.tabbar), "最热");
		assertTrue(before(list, "旧而热门", "最新的"));
	}

	@Test
	public void aNoteTakenIntoASpecialTopicLinksItsLabelToTheNotesOfThatLabel() throws Exception {
		MyNoteActivity notes = openFromMyTab("贴标签的人", R.id.vNote);
		State.Note note = note(me(), "有标签的日志", "内容");
		note(me(), "没标签的日志", "内容");
		synchronized (WebServer.state()) {
			// The column's name is made unique with nanoTime, and the first note is put in it with
			// the value 1.
			WebServer.state().addPublicColumn("标签" + System.nanoTime(), "").notes.put(note.id, 1);
		}
		// The labelled note was stored first, so with the later note on top it sits at row 1.
		WebNoteActivity read = open(notes, 1);
		String page = page((WebView) read.findViewById(R.id.webView));
		// Captures the numeric argument and the quoted label of the enterNoteTag call in the page.
		Matcher link = Pattern.compile("note\\.enterNoteTag\\((\\d+), '([^']*)'\\)").matcher(page);
		// The page is the failure message, so a missing link shows what was served.
		assertTrue(page, link.find());
		// The page's label link, as the web view runs it.
		read.enterNoteTag(Integer.parseInt(link.group(1)), link.group(2));
		Activity label = next(read);
		assertTrue(texts(label).containsAll(List.of(link.group(2), "有标签的日志")));
		assertFalse(texts(label).contains("没标签的日志"));
	}

	@Test
	public void theBookFriendGroupsHelpOpensItsGuidePage() throws Exception {
		signIn("书友");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookFriendsInfoActivity.class);
		// The group screen is built straight from an intent with pkId set to 1.
		intent.putExtra("pkId", 1);
		Activity group = Robolectric.buildActivity(BookFriendsInfoActivity.class, intent).setup().get();
		group.findViewById(R.id.imgfriendhelp).performClick();
		Activity guide = next(group);

		assertTrue(texts(guide).contains("怎样玩转小花生本地书友会"));
		assertTrue(shadowOf((WebView) guide.findViewById(R.id.webView)).getLastLoadedUrl().startsWith("http://mp.weixin.qq.com/"));
	}

	/** Opens the top note of my notes for editing from its page's menu. */
	private static WebWriteArticleActivity edit(MyNoteActivity notes) throws Exception {
		WebNoteActivity read = open(notes, 0);
		read.findViewById(R.id.title_more).performClick();
		choose("编辑");
		return next(read);
	}

	/** Whether the list shows the note titled first above the one titled second. */
	private static boolean before(ListView list, String first, String second) {
		// Titles are read from the adapter's map items, not from views, so every item counts,
		// shown or not.
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(JsonUtil.getItemString((Map<String, Object>) list.getAdapter().getItem(i), "title"));
		}
		// contains(second) rules out the -1 that indexOf returns for a missing title, so the check
		// is true only when both titles exist and first comes earlier. For example, [最新的, 旧而热门]
		// gives 0 < 1, which is true.
		return titles.contains(second) && titles.indexOf(first) >= 0 && titles.indexOf(first) < titles.indexOf(second);
	}
}
