/*
 * Drives the learning-group screens the way a user would, using the group test base's helpers:
 * each test signs in a new user under its own name, opens or joins the first group, taps views and
 * then waits for the text the server's answers bring. The checks read only what the screens
 * render, such as member rows, counts, statistics and chat state, and never read server state
 * directly. newestMemberRow opens the member list from a group screen; one test uses it to check
 * who joined, and another to check who published a reading.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LearningGroupTest extends GroupTestBase {

	/** The first row of the group's member list, where the last to join stands. */
	private static View newestMemberRow(Activity group) throws Exception {
		// Each call taps the member count and opens a fresh member screen from the group. row
		// waits until position 0 holds an item, so this blocks until the member list has loaded.
		return row((ListView) open(group, R.id.tvGroupMember).findViewById(R.id.lv_listview), 0);
	}

	/** The name first on the group's member list. */
	private static String newestMember(Activity group) throws Exception {
		return ((TextView) newestMemberRow(group).findViewById(R.id.tvName)).getText().toString();
	}

	@Test
	public void userWhoJoinsAGroupShowsAmongItsMembersWithTheirChildsAgeAndItsGroupsComeFirst() throws Exception {
		Activity groups = openGroups("入组家长");
		waitForText(groups, "全部学习小组");
		Activity group = openRow(groups, R.id.lv_listview, 0, R.id.view_item);

		tap(group, R.id.tvJoin);

		waitForText(group, "已加入");
		// The groups list left open behind the group screen is polled too, because joining also
		// changes the section headings that list shows.
		waitForText(groups, "我参加的");
		View member = newestMemberRow(group);
		assertEquals("入组家长", ((TextView) member.findViewById(R.id.tvName)).getText().toString());
		// The first child of the child strip must read the male sign followed by whatever
		// childAge() returns for the signed-in user's child.
		assertEquals("♂" + childAge(), ((TextView) ((ViewGroup) member.findViewById(R.id.llchild)).getChildAt(0)).getText().toString());
	}

	@Test
	public void leavingAGroupTakesTheUserFromItsMembers() throws Exception {
		Activity group = joinGroup("退组家长");
		// The label is "成员" followed by the count, so substring(2) drops those two characters. For
		// example, "成员12" gives 12, and after leaving the test waits for "成员11".
		int members = Integer.parseInt(((TextView) group.findViewById(R.id.tvGroupMember)).getText().toString().substring(2));

		// On a group already joined, this tap raises a yes/no dialog instead of leaving at once,
		// so confirm() has to answer it before any waiting.
		group.findViewById(R.id.tvJoin).performClick();
		confirm();

		waitForText(group, "加入");
		waitForText(group, "成员" + (members - 1));
		assertFalse(texts(open(group, R.id.tvGroupMember)).contains("退组家长"));
	}

	@Test
	public void chatRoomJoinedFromItsSettingsOpensItsChatAndShowsAsJoined() throws Exception {
		Activity group = joinGroup("群聊家长");
		Activity talks = open(group, R.id.rlTalk);
		Activity settings = openRow(talks, R.id.lv_listview, 0, R.id.view_item);
		waitForText(settings, "加入群聊");

		tap(settings, R.id.tvJoinOrExit);

		// Joining from the settings screen starts the chat screen straight away, and the talks
		// list left behind marks its row as joined.
		assertTrue(next(settings) instanceof ConversationActivity);
		waitForText(talks, "已加入");
	}

	@Test
	public void groupBooksAreTheChosenLevelsBooksFromTheCatalogue() throws Exception {
		Activity group = openGroup("用书家长");
		Activity books = open(group, R.id.tvGroupUseBooks);
		waitForText(books, "The Cat in the Hat");

		GridView levels = (GridView) books.findViewById(R.id.gridview);
		// Clicks the second level cell (position 1, id 1). The explicit settle lets the server
		// answer, because performItemClick does not go through tap.
		levels.performItemClick(levels.getChildAt(1), 1, 1);
		settle();

		waitForText(books, "Green Eggs and Ham");
		// The first level's book must be gone, which shows the list was replaced rather than added
		// to.
		assertFalse(texts(books).contains("The Cat in the Hat"));
	}

	@Test
	public void groupShowsItsIntroductionAndTheLevelChosenInItsGradePopup() throws Exception {
		Activity group = openGroup("选级家长");
		group.findViewById(R.id.tvGroupBrief).performClick();
		// The introduction is a dialog, not a new screen, so it is read from the latest dialog.
		Dialog introduction = ShadowDialog.getLatestDialog();
		assertTrue(introduction instanceof XDialogLearning);
		assertTrue(((TextView) introduction.findViewById(R.id.xdialog_message)).getText().toString().startsWith("用押韵的短句"));
		// Closes the introduction so that the popup opened next is the latest one, which
		// chooseGrade reads.
		introduction.findViewById(R.id.xdialog_positive).performClick();

		group.findViewById(R.id.rlLevelSelect).performClick();

		chooseGrade(R.id.tvTag2);

		waitForText(group, "Longer Stories");
		// Both the chosen level's heading and its book label have to appear before the test
		// passes.
		waitForText(group, "B3：The Lorax");
	}

	@Test
	public void gradeReadingsJoinTheGroupAndShowTheReadingPublishedFromThem() throws Exception {
		Activity group = openGroup("阅读家长");
		Activity readings = open(group, R.id.rlReading);
		readings.findViewById(R.id.tvSelectedTag).performClick();
		chooseGrade(R.id.tvTag2);
		waitForText(readings, "A-A1阅读心得");

		readings.findViewById(R.id.tvRight).performClick();
		// After this yes answer, a second tap on the same title view opens the book-picking
		// screen.
		confirm();
		Activity pick = open(readings, R.id.tvRight);
		row((ListView) pick.findViewById(R.id.lv_listview), 0).findViewById(R.id.vCell).performClick();
		// Choosing a book cell and tapping the title's right text leads on to the publishing
		// screen.
		pick.findViewById(R.id.title_right_tv).performClick();

		Activity publish = next(pick);
		assertTrue(publish instanceof PublishReadBookActivity);
		((EditText) publish.findViewById(R.id.tvIntro)).setText("押韵读得很顺");
		((GridView) publish.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.tvAddScore).performClick();
		BookTestBase.clickPopupItem("★★★★ 4 星");
		tap(publish, R.id.title_right_tv);

		ListView list = (ListView) readings.findViewById(R.id.lv_listview);
		// Polls the readings list, which was captured earlier, until the published text arrives.
		// The publisher must then be first on the member list.
		waitFor(() -> rowTexts(list).contains("押韵读得很顺"));
		assertEquals("阅读家长", newestMember(group));
	}

	@Test
	public void checkInAndFinishedLessonShowInTheGroupsStatistics() throws Exception {
		Activity group = joinGroup("统计家长");
		// Row 1, counting header rows, carries the mark-finished view. settle follows because
		// performClick is called directly here rather than through tap.
		row((ListView) group.findViewById(R.id.vlist), 1).findViewById(R.id.tvMarkFinish).performClick();
		settle();
		waitForText(group, "已完成1单元/本");

		tap(group, R.id.title_right_tv);
		waitForText(group, "打卡1天");
		// Once the user has checked in, the same title view opens the statistics screen.
		Activity statistics = open(group, R.id.title_right_tv);

		waitForText(statistics, "学习：The Cat in the Hat");
		waitForText(statistics, "1 天");
		// The second tab of the statistics screen lists the members, so the user's name shows
		// there.
		tap(statistics, R.id.tvItem2);
		waitForText(statistics, "统计家长");
	}

	@Test
	public void checkInNeedsTheGroupJoinedFirst() throws Exception {
		Activity group = openGroup("未入组家长");

		group.findViewById(R.id.title_right_tv).performClick();

		// A check-in tap on a group not yet joined only brings up a prompt. Answering yes joins
		// the group, and only the next tap records the day.
		waitForText(group, "点击打卡");
		confirm();
		waitForText(group, "已加入");
		tap(group, R.id.title_right_tv);
		waitForText(group, "打卡1天");
	}
}
