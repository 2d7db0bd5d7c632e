package com.zensavia.readingclub;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LearningGroupTest extends GroupTestBase {

	@Test
	public void userWhoJoinsAGroupShowsAmongItsMembersAndItsGroupsComeFirst() throws Exception {
		Activity groups = openGroups("入组家长");
		assertTrue(texts(groups).contains("全部学习小组"));
		row((ListView) groups.findViewById(R.id.lv_listview), 0).findViewById(R.id.view_item).performClick();
		Activity group = next(groups);

		group.findViewById(R.id.tvJoin).performClick();
		settle();

		assertTrue(texts(group).contains("已加入"));
		assertTrue(texts(groups).contains("我参加的"));
		group.findViewById(R.id.tvGroupMember).performClick();
		Activity members = next(group);
		assertTrue(texts(members).contains("入组家长"));
	}

	@Test
	public void leavingAGroupTakesTheUserFromItsMembers() throws Exception {
		Activity group = joinGroup("退组家长");

		group.findViewById(R.id.tvJoin).performClick();
		confirm();

		assertTrue(texts(group).contains("加入"));
		group.findViewById(R.id.tvGroupMember).performClick();
		assertFalse(texts(next(group)).contains("退组家长"));
	}

	@Test
	public void chatRoomJoinedFromItsSettingsOpensItsChatAndShowsAsJoined() throws Exception {
		Activity group = joinGroup("群聊家长");
		group.findViewById(R.id.rlTalk).performClick();
		Activity talks = next(group);
		row((ListView) talks.findViewById(R.id.lv_listview), 0).findViewById(R.id.view_item).performClick();
		Activity settings = next(talks);
		assertTrue(texts(settings).contains("加入群聊"));

		settings.findViewById(R.id.tvJoinOrExit).performClick();
		settle();

		assertTrue(next(settings) instanceof ConversationActivity);
		assertTrue(texts(talks).contains("已加入"));
	}

	@Test
	public void groupBooksAreTheChosenLevelsBooksFromTheCatalogue() throws Exception {
		Activity group = openGroup("用书家长");
		group.findViewById(R.id.tvGroupUseBooks).performClick();
		Activity books = next(group);
		assertTrue(texts(books).contains("The Cat in the Hat"));

		GridView levels = (GridView) books.findViewById(R.id.gridview);
		levels.performItemClick(levels.getChildAt(1), 1, 1);
		settle();

		assertTrue(texts(books).contains("Green Eggs and Ham"));
		assertFalse(texts(books).contains("The Cat in the Hat"));
	}

	@Test
	public void levelChosenInTheGradePopupShowsItsLessons() throws Exception {
		Activity group = openGroup("选级家长");
		group.findViewById(R.id.rlLevelSelect).performClick();

		row((ListView) popup().findViewById(R.id.lvCategorys), 0).findViewById(R.id.tvTag2).performClick();
		settle();

		assertTrue(texts(group).contains("Longer Stories"));
		assertTrue(texts(group).contains("B3：The Lorax"));
	}

	@Test
	public void gradeReadingsJoinTheGroupThenHandTheChosenBooksToPublishing() throws Exception {
		Activity group = openGroup("阅读家长");
		group.findViewById(R.id.rlReading).performClick();
		Activity readings = next(group);
		readings.findViewById(R.id.tvSelectedTag).performClick();
		row((ListView) popup().findViewById(R.id.lvCategorys), 0).findViewById(R.id.tvTag2).performClick();
		assertTrue(texts(readings).contains("A-A1阅读心得"));

		readings.findViewById(R.id.tvRight).performClick();
		confirm();
		readings.findViewById(R.id.tvRight).performClick();
		Activity pick = next(readings);
		row((ListView) pick.findViewById(R.id.lv_listview), 0).findViewById(R.id.vCell).performClick();
		pick.findViewById(R.id.title_right_tv).performClick();

		Intent publish = shadowOf(pick).getNextStartedActivity();
		assertEquals(PublishReadBookActivity.class.getName(), publish.getComponent().getClassName());
		assertTrue(publish.getStringExtra("bookInfoList").contains("The Cat in the Hat"));
		group.findViewById(R.id.tvGroupMember).performClick();
		assertTrue(texts(next(group)).contains("阅读家长"));
	}

	@Test
	public void checkInAndFinishedLessonShowInTheGroupsStatistics() throws Exception {
		Activity group = joinGroup("统计家长");
		row((ListView) group.findViewById(R.id.vlist), 1).findViewById(R.id.tvMarkFinish).performClick();
		settle();
		assertTrue(texts(group).contains("已完成1单元/本"));

		group.findViewById(R.id.title_right_tv).performClick();
		settle();
		assertTrue(texts(group).contains("打卡1天"));
		group.findViewById(R.id.title_right_tv).performClick();
		Activity statistics = next(group);

		assertTrue(texts(statistics).contains("学习：The Cat in the Hat"));
		assertTrue(texts(statistics).contains("1 天"));
		statistics.findViewById(R.id.tvItem2).performClick();
		settle();
		assertTrue(texts(statistics).contains("统计家长"));
	}

	@Test
	public void checkInNeedsTheGroupJoinedFirst() throws Exception {
		Activity group = openGroup("未入组家长");

		group.findViewById(R.id.title_right_tv).performClick();

		assertTrue(texts(group).contains("点击打卡"));
		confirm();
		assertTrue(texts(group).contains("已加入"));
		group.findViewById(R.id.title_right_tv).performClick();
		settle();
		assertTrue(texts(group).contains("打卡1天"));
	}
}
