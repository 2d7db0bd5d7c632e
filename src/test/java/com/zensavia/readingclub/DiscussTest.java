/*
 * Exercises the discussion tab and its topic screens against the in-process server state. openTab
 * signs in, seeds the bookcase and shows the tab. topic adds a topic to a named board, and
 * openLatest refreshes the tab's list and opens the topic at its head. Tests then move between
 * screens with open, openRow, tap and choose. Lists fill after server replies, so checks use
 * waitFor or waitForText instead of asserting at once.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.tabdiscuss.AllDiscussActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.activity.tabdiscuss.MoreDiscusssActivity;
import com.zensavia.readingclub.activity.tabdiscuss.TopicDetailsActivity;
import com.zensavia.readingclub.fragment.DiscussFragment;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The discussion tab: boards, award events, publishing, editing, replying and the lists of topics. */
public class DiscussTest extends GroupTestBase {

	/** Signs in as a new user with the catalogue's books of those ISBNs in the bookcase, and opens the discussion tab. */
	private static Activity openTab(String name, String... isbns) throws Exception {
		Activity main = signIn(name);
		synchronized (WebServer.state()) {
			for (String isbn : isbns) {
				// bookByIsbn resolves each ISBN in the catalogue, so an unknown ISBN fails here.
				WebServer.state().userBooks.add(new State.UserBook(userId(), WebServer.state().bookByIsbn(isbn).id, 0));
			}
		}
		tap(main, R.id.rbDiscuss);
		return main;
	}

	private static int userId() {
		// MainActivity.userId holds the signed-in user as a string; the server state uses ints.
		return Integer.parseInt(MainActivity.userId);
	}

	/** A view of the discussion tab. */
	private static View tab(int viewId) {
		// Goes through the fragment's static instance, so it only works after openTab has shown
		// the tab and the fragment has its view.
		return DiscussFragment.discussFragment.getView().findViewById(viewId);
	}

	/** A topic by userId (a new user of that name when 0) in the board of that name, made on the server. */
	private static State.Topic topic(int userId, String author, String board, String title) {
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			// With userId 0 a new user named author writes the topic; otherwise author is ignored.
			// So topic(0, "X", …) posts as a new user X, while topic(userId(), "", …) posts as the
			// signed-in user.
			State.Topic topic = state.addTopic(userId != 0 ? userId : state.addUser(author).id, title, "说说你的看法");
			// The board is found by its exact name, and get() throws NoSuchElementException when
			// no board has that name.
			topic.categoryId = state.boards.values().stream().filter(b -> b.name.equals(board)).findFirst().get().id;
			return topic;
		}
	}

	/** Opens the topic that heads the tab's list of every discussion (the one written to last). */
	private static DiscussDetailsActivity openLatest(Activity main, String title) throws Exception {
		ListView all = (ListView) tab(R.id.lv_listview);
		// The refresh makes the list reload so a topic seeded after the tab opened can appear.
		DiscussFragment.discussFragment.onRefresh();
		waitFor(() -> rowTexts(all).contains(title));
		// Position 2 is taken as the topic heading the list, so the seeded topic must be the one
		// written to last.
		row(all, 2).performClick();
		return next(main);
	}

	/** Taps the row at position of the screen's list; returns the screen that opens. */
	private static Activity openRow(Activity screen, int position) throws Exception {
		row(list(screen), position).performClick();
		return next(screen);
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.lv_listview);
	}

	/** Taps the entry of that text in the popup shown last. */
	private static void choose(String text) throws InterruptedException {
		// BookTestBase.find looks up the view carrying that text inside the popup shown last.
		BookTestBase.find(popup(), text).performClick();
		settle();
	}

	private static void write(Activity screen, String title, String content) {
		((EditText) screen.findViewById(R.id.tvTitle)).setText(title);
		((EditText) screen.findViewById(R.id.tvIntro)).setText(content);
	}

	@Test
	public void discussionTabShowsTheAwardEventsAndTheBoardsFollowedInMoreBoards() throws Exception {
		Activity main = openTab("看板块的家长");
		ListView awards = (ListView) tab(R.id.lvAward);
		// Both award events must arrive from the server before their rows are read.
		waitFor(() -> awards.getCount() == 2);
		assertTrue(rowTexts(awards).get(1).equals("六一晒书单活动获奖公告"));
		row(awards, 0).findViewById(R.id.llEvent).performClick();
		assertTrue(texts(next(main)).contains("六一晒书单活动获奖公告"));

		ListView boards = (ListView) tab(R.id.lvArea);
		row(boards, 0).performClick();
		Activity more = next(main);
		waitFor(() -> rowTexts(list(more)).contains("绘本共读"));
		// Following the first board in the more-boards list must mark it as followed and add it to
		// the tab's own board list.
		row(list(more), 0).findViewById(R.id.added).performClick();
		settle();

		assertTrue(rowTexts(list(more)).contains("已关注"));
		waitFor(() -> rowTexts(boards).contains("绘本共读"));
	}

	@Test
	public void topicPublishedInABoardWithABookShowsInThatBoardAndInMyDiscussions() throws Exception {
		Activity main = openTab("发帖的读书家长", "9780590353403");
		tab(R.id.title_right_tv).performClick();
		Activity publish = openRow(next(main), 0);
		write(publish, "孩子最爱的一本绘本是哪本", "我家最爱哈利波特");
		// open goes to the book chooser, then its first entry opens the bookcase holding the book
		// openTab seeded.
		Activity bookcase = open(open(publish, R.id.book_ll), R.id.llItem1);
		row(list(bookcase), 0).findViewById(R.id.v1).performClick();
		tap(bookcase, R.id.title_right_tv);
		publish.findViewById(R.id.title_right_tv).performClick();

		Activity board = next(publish);
		assertTrue(board instanceof TopicDetailsActivity);
		// Publishing lands on the board's topic screen and shows a toast with the points earned.
		assertEquals("发帖 +5分", toast());
		waitFor(() -> rowTexts(list(board)).contains("孩子最爱的一本绘本是哪本"));
		row(list(board), 1).findViewById(R.id.name).performClick();
		// Tapping the author name in row 1 opens the user's page, and op_v8 opens their
		// discussions there.
		Activity mine = open(next(board), R.id.op_v8);
		waitFor(() -> rowTexts(list(mine)).contains("孩子最爱的一本绘本是哪本"));
		assertTrue(texts(openRow(mine, 0)).contains("Harry Potter and the Sorcerer's Stone"));

		// After switching the board's list with tvItem2, the seeded topic shows and the new one
		// doesn't.
		board.findViewById(R.id.tvItem2).performClick();
		waitFor(() -> rowTexts(list(board)).contains("睡前绘本怎么读才不催眠"));
		assertFalse(rowTexts(list(board)).contains("孩子最爱的一本绘本是哪本"));
	}

	@Test
	public void publishingRefusesAnUntitledTopicAndOneTheUserHasPostedBefore() throws Exception {
		Activity main = openTab("重复发帖的家长");
		topic(userId(), "", "阅读习惯", "每天睡前读半小时的坚持办法");
		tab(R.id.title_right_tv).performClick();
		Activity publish = openRow(next(main), 0);
		write(publish, "", "没有标题的帖子");
		tap(publish, R.id.title_right_tv);
		// An empty title is refused with the minimum-length toast before anything reaches the
		// server.
		assertEquals("标题不能少于8个字", toast());

		write(publish, "每天睡前读半小时的坚持办法", "说说你的看法");
		tap(publish, R.id.title_right_tv);
		// The same title as the user's existing topic is refused, and the check below shows no
		// second topic was stored.
		assertEquals("你要发的帖子已经存在，不可以重复发帖哦", toast());
		synchronized (WebServer.state()) {
			assertEquals(1, WebServer.state().topics.values().stream().filter(t -> t.userId == userId()).count());
		}
	}

	@Test
	public void editedTopicShowsItsNewTitleAndThePostFoundForIt() throws Exception {
		Activity main = openTab("改帖的家长");
		topic(0, "被引用的家长", "英语启蒙", "英文分级读物从哪一级开始读");
		topic(userId(), "", "英语启蒙", "英语儿歌和绘本怎么搭配着用");
		DiscussDetailsActivity details = openLatest(main, "英语儿歌和绘本怎么搭配着用");
		details.findViewById(R.id.title_right).performClick();
		choose("编辑");
		Activity modify = next(details);
		((EditText) modify.findViewById(R.id.tvTitle)).setText("英语儿歌和英文绘本怎么搭配");
		// The post picker opens a search screen. Its result row is tapped, and Steps.returnTo
		// backs out through the picker to the edit screen.
		Activity posts = open(modify, R.id.post_ll);
		Activity search = open(posts, R.id.searchET);
		EditText word = (EditText) search.findViewById(R.id.et);
		word.setText("分级读物");
		// setText alone doesn't start this search; the editor action fires it as the keyboard's
		// search key would.
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		row(list(search), 0).findViewById(R.id.view_item).performClick();
		Steps.returnTo(modify, posts);
		tap(modify, R.id.title_right_tv);

		assertEquals("修改成功", toast());
		waitForText(details, "英语儿歌和英文绘本怎么搭配");
		ListView attached = (ListView) details.findViewById(R.id.vlist);
		// The first attached post must be the other parent's topic found by the search.
		assertEquals("英文分级读物从哪一级开始读", rowTexts(attached).get(0));
	}

	@Test
	public void replyWithANoteShowsInTheTopicsDetailsAndReachesItsAuthor() throws Exception {
		Activity main = openTab("回帖的家长");
		State.Topic topic = topic(0, "等回复的家长", "阅读习惯", "孩子看书坐不住怎么办");
		synchronized (WebServer.state()) {
			State.Note note = new State.Note(WebServer.state().newId(), userId());
			note.title = "专注力的三个小游戏";
			note.published = 1;
			WebServer.state().notes.put(note.id, note);
		}
		DiscussDetailsActivity details = openLatest(main, "孩子看书坐不住怎么办");
		// The attach button opens a popup; choosing 日志 opens the user's notes to attach from.
		details.findViewById(R.id.ivAttach).performClick();
		choose("日志");
		Activity notes = next(details);
		row(list(notes), 0).findViewById(R.id.view_item).performClick();
		Steps.returnTo(details, notes);
		// Once attached, the details screen labels the attachment count, and tvAttachment lists
		// the chosen note.
		assertTrue(texts(details).contains("附件：日志 1"));
		assertTrue(rowTexts(list(open(details, R.id.tvAttachment))).contains("专注力的三个小游戏"));
		((EditText) details.findViewById(R.id.etReply)).setText("试试每次只读十分钟");
		tap(details, R.id.tvSend);

		assertEquals("回复成功", toast());
		waitFor(() -> rowTexts(list(details)).contains("试试每次只读十分钟"));
		// The new reply is row 1 of the details list, and its own vlist shows the attached note.
		ListView attached = (ListView) row(list(details), 1).findViewById(R.id.vlist);
		assertEquals("专注力的三个小游戏", rowTexts(attached).get(0));
		synchronized (WebServer.state()) {
			// The reply must also be sent to the topic's author as a message of type 16 pointing
			// at the topic, with the reply text as content.
			assertTrue(WebServer.state().messages.values().stream().anyMatch(m -> m.toUserId == topic.userId
					&& m.type == 16 && m.pk == topic.id && m.content.equals("试试每次只读十分钟")));
		}
	}

	@Test
	public void authorDeletesTheirReplyAndThenTheTopic() throws Exception {
		Activity main = openTab("删帖的家长");
		State.Topic topic = topic(userId(), "", "好书推荐", "推荐几本适合五岁孩子的桥梁书");
		DiscussDetailsActivity details = openLatest(main, "推荐几本适合五岁孩子的桥梁书");
		((EditText) details.findViewById(R.id.etReply)).setText("补充一本青蛙和蟾蜍");
		tap(details, R.id.tvSend);
		waitFor(() -> rowTexts(list(details)).contains("补充一本青蛙和蟾蜍"));
		// Tapping the reply's row offers 删除, which removes the reply without a confirm dialog.
		row(list(details), 1).findViewById(R.id.view_item).performClick();
		choose("删除");
		assertFalse(rowTexts(list(details)).contains("补充一本青蛙和蟾蜍"));

		details.findViewById(R.id.title_right).performClick();
		choose("删除");
		// Deleting the topic, unlike the reply, asks for confirmation first.
		confirm();
		assertEquals("删除成功", toast());
		synchronized (WebServer.state()) {
			assertFalse(WebServer.state().topics.containsKey(topic.id));
		}
	}

	@Test
	public void aTitleWordFindsTheTopic() throws Exception {
		Activity main = openTab("搜帖的家长");
		topic(0, "写恐龙帖的家长", "好书推荐", "恐龙百科类的书哪套最好看");
		tab(R.id.searchET).performClick();
		Activity search = next(main);
		((EditText) search.findViewById(R.id.et)).setText("恐龙百科");
		// Results here appear from the typed text alone, with no editor action.
		waitFor(() -> rowTexts(list(search)).contains("恐龙百科类的书哪套最好看"));
	}

	@Test
	public void aUsersPageListsTheirDiscussions() throws Exception {
		Activity main = openTab("看别人帖的家长");
		topic(0, "常发帖的家长", "绘本共读", "大家都怎么给孩子读无字绘本");
		DiscussDetailsActivity details = openLatest(main, "大家都怎么给孩子读无字绘本");
		// The author's name on the details screen opens their page, and op_v8 opens their
		// discussions.
		Activity theirs = open(open(details, R.id.tvName), R.id.op_v8);
		waitFor(() -> rowTexts(list(theirs)).contains("大家都怎么给孩子读无字绘本"));
	}

	@Test
	public void aTopicKeptAsFavouriteShowsInMyFavouriteDiscussions() throws Exception {
		Activity main = openTab("收藏帖子的家长");
		topic(0, "被收藏的家长", "桥梁书与章节书", "从绘本过渡到桥梁书的好办法");
		DiscussDetailsActivity details = openLatest(main, "从绘本过渡到桥梁书的好办法");
		details.findViewById(R.id.title_right).performClick();
		choose("收藏");
		assertEquals("已收藏", toast());

		// My tab > 收藏 > 讨论 opens this list once the favourites' counts (getFavoriteCount, the book lists' area) answer.
		AllDiscussActivity.launch(details, 1);
		Activity favourites = next(details);
		waitFor(() -> rowTexts(list(favourites)).contains("从绘本过渡到桥梁书的好办法"));
	}

	@Test
	public void gradeTopicsJoinTheGroupAndShowATopicPostedAtTheLevel() throws Exception {
		Activity group = openGroup("年级讨论家长");
		Activity topics = open(group, R.id.rlTopic);
		// The first tap on tvRight asks for confirmation. After confirming, the same button opens
		// the publish screen.
		topics.findViewById(R.id.tvRight).performClick();
		confirm();
		Activity publish = open(topics, R.id.tvRight);
		write(publish, "小组A级的孩子读得怎么样了", "我家已经读完三本");
		tap(publish, R.id.title_right_tv);

		waitFor(() -> rowTexts(list(topics)).contains("小组A级的孩子读得怎么样了"));
		Activity board = open(group, R.id.llTopic);
		// The topic posted in the group must also show on the group's board reached through
		// llTopic.
		waitFor(() -> rowTexts(list(board)).contains("小组A级的孩子读得怎么样了"));
	}

	@Test
	public void aBooksPageCountsItsDiscussionsAndListsThem() throws Exception {
		Activity main = openTab("看书页讨论的家长");
		State.Topic topic = topic(0, "带书发帖的家长", "好书推荐", "哈利波特第二部适合几岁读");
		synchronized (WebServer.state()) {
			// The topic is attached to the second Harry Potter book so that book's page can count
			// it.
			topic.attachmentType = 1;
			topic.attached.put(WebServer.state().bookByIsbn("9780439064866").id, 0);
		}
		DiscussDetailsActivity details = openLatest(main, "哈利波特第二部适合几岁读");
		com.zensavia.readingclub.widget.HorizontialListView books = (com.zensavia.readingclub.widget.HorizontialListView) details
				.findViewById(R.id.hlist);
		// The item click is made with a view built fresh from the adapter, so it doesn't depend on
		// the horizontal list having been laid out.
		books.performItemClick(books.getAdapter().getView(0, null, books), 0, 0);
		Activity book = next(details);
		// The book page must count exactly this one topic before its entry opens the topic list.
		waitForText(book, "相关讨论(1条)");
		Activity more = open(book, R.id.tvTopicEntry);
		assertTrue(more instanceof MoreDiscusssActivity);
		waitFor(() -> rowTexts(list(more)).contains("哈利波特第二部适合几岁读"));
	}
}
