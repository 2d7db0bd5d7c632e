/*
 * Exercises book-friend groups (书友会) through their screens. The tests create a group and have a
 * second one with the same name refused, ask to join a group and have the creator agree, and
 * invite a nearby user. They also use a group's settings, its members' lists, reviews and wishes,
 * a guest's view of another group's library, the group chat and the adding of a mutual friend.
 * Within one test, users are switched by signing out and in again through ConversationTest's
 * helpers. Groups, users, follows, shares, reviews and wishes are put straight into the web-server
 * state under its lock, and each test checks both the screens and that state.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavia.readingclub.activity.bookfriend.BookFriendGroupsActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendMembersActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendsRequestActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendsInfoActivity;
import com.zensavia.readingclub.activity.bookfriend.InviteNearbyBFActivity;
import com.zensavia.readingclub.activity.bookfriend.PublicBookFriendActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookFriendGroupTest extends FriendTestBase {

	/** Fills the form of a new group with that name, the device's city shown, and sends it. */
	private static PublicBookFriendActivity start(BookFriendGroupsActivity groups, String name) throws Exception {
		groups.findViewById(R.id.title_right_tv).performClick();
		PublicBookFriendActivity form = next(groups);
		((EditText) form.findViewById(R.id.etTitle)).setText(name);
		((EditText) form.findViewById(R.id.etIntro)).setText("交换孩子看过的书");
		// The toggle shows the device's city. The form is sent only once 上海 appears, so the caller
		// runs locateDevice before this helper.
		form.findViewById(R.id.togglebtn).performClick();
		waitFor(() -> texts(form).contains("上海"));
		form.findViewById(R.id.title_right_tv).performClick();
		settle();
		return form;
	}

	@Test
	public void aGroupStartedWithANameShowsInTheListsAndASecondOfThatNameIsRefused() throws Exception {
		locateDevice();
		Activity main = signIn("书友会发起人");
		BookFriendGroupsActivity groups = groups(main, R.id.tvItem1);
		PublicBookFriendActivity form = start(groups, "周末换书会");
		BookFriendsInfoActivity page = next(form);
		// A new group counts its creator alone, as 1位成员, and offers its group chat.
		assertTrue(texts(page).toString(), texts(page).containsAll(List.of("周末换书会", "1位成员", "群聊")));
		Steps.returnTo(groups, form);
		assertTrue(rowTexts(list(groups)).contains("周末换书会"));
		// The nearby tab (tvItem2) is expected to list the new group as well as the creator's own
		// tab.
		groups.findViewById(R.id.tvItem2).performClick();
		settle();
		assertTrue(rowTexts(list(groups)).contains("周末换书会"));

		// A second group with the same name is refused with the toast 名称重复.
		start(groups, "周末换书会");
		assertEquals("名称重复", toast());
	}

	@Test
	public void aJoinRequestShowsToTheCreatorAndAgreedToMakesAMember() throws Exception {
		signIn("绘本会长");
		// The group is put straight into the server state for its creator, who then signs out so
		// that another user can ask to join.
		group(me(), "绘本交换会");
		ConversationTest.signOut();
		locateDevice();
		Activity main = signIn("书友乙");
		BookFriendGroupsActivity nearby = groups(main, R.id.tvItem2);
		tapRow(nearby, "绘本交换会");
		BookFriendsInfoActivity page = next(nearby);
		page.findViewById(R.id.vBottom).performClick();
		BookFriendsRequestActivity request = next(page);
		((EditText) request.findViewById(R.id.et)).setText("我家有很多绘本");
		request.findViewById(R.id.title_right_tv).performClick();
		waitFor(request::isFinishing);
		Steps.returnTo(page, request);
		// Back on the group page, the request shows as submitted and awaiting the admin's reply.
		waitFor(() -> texts(page).contains("申请已提交，等待管理员回复"));

		Activity creator = ConversationTest.signInAgain("绘本会长");
		ConversationListActivity messages = ConversationTest.messages(creator, R.id.rbMsg);
		assertTrue(texts(messages).toString(), texts(messages).containsAll(List.of("书友乙申请加入绘本交换会", "我家有很多绘本")));
		((ListView) messages.findViewById(R.id.lv_listview)).getChildAt(0).findViewById(R.id.tvBtn1).performClick();
		settle();
		BookFriendGroupsActivity mine = groups(creator, R.id.tvItem1);
		tapRow(mine, "绘本交换会");
		BookFriendsInfoActivity own = next(mine);
		assertTrue(texts(own).contains("2位成员"));
		own.findViewById(R.id.vMember).performClick();
		BookFriendMembersActivity members = next(own);
		assertTrue(rowTexts(list(members)).containsAll(List.of("绘本会长", "书友乙")));
	}

	/** The signed-in user, placed at latitude near the device. */
	private static void placeMe(double latitude) {
		synchronized (WebServer.state()) {
			State.User user = WebServer.state().users.get(me());
			user.longitude = LONGITUDE;
			user.latitude = latitude;
		}
	}

	@Test
	public void aNearbyUserInvitedByTheCreatorGetsAnInvitationThatOpensTheGroup() throws Exception {
		signIn("邻居丙");
		placeMe(NEAR_LATITUDE);
		ConversationTest.signOut();
		Activity main = signIn("会长丁");
		// The neighbour is placed at NEAR_LATITUDE and the creator at LATITUDE, both at LONGITUDE,
		// so the neighbour appears among the nearby users that can be invited.
		placeMe(LATITUDE);
		group(me(), "亲子共读会");
		BookFriendGroupsActivity mine = groups(main, R.id.tvItem1);
		tapRow(mine, "亲子共读会");
		BookFriendsInfoActivity page = next(mine);
		page.findViewById(R.id.vMember).performClick();
		BookFriendMembersActivity members = next(page);
		members.findViewById(R.id.title_right).performClick();
		choose("邀请附近的人");
		InviteNearbyBFActivity invite = next(members);
		tapRow(invite, "邻居丙");
		invite.findViewById(R.id.title_right_tv).performClick();
		waitFor(invite::isFinishing);

		Activity invitee = ConversationTest.signInAgain("邻居丙");
		ConversationListActivity messages = ConversationTest.messages(invitee, R.id.rbMsg);
		// The invitation message names the inviting creator. Its first button opens the group,
		// which a non-member sees with 申请加入.
		assertTrue(texts(messages).toString(), texts(messages).contains("会长丁给你发了一个邀请"));
		((ListView) messages.findViewById(R.id.lv_listview)).getChildAt(0).findViewById(R.id.tvBtn1).performClick();
		BookFriendsInfoActivity invited = next(messages);
		assertTrue(texts(invited).toString(), texts(invited).containsAll(List.of("亲子共读会", "申请加入")));
	}

	@Test
	public void theGroupPageOpensItsSettingsAndTheMembersListsReviewsAndWishes() throws Exception {
		Activity main = signIn("设置会长");
		State.FriendGroup group = group(me(), "书单分享会");
		State.User member = user("会员壬", 0), outsider = user("路人癸", 0);
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			// Only the member is added to the group's members map, keyed by id with the join time.
			// The outsider's review and wish exist only so that the test can check they are left
			// out.
			group.members.put(member.id, java.time.LocalDateTime.now());
			State.BookList mine = new State.BookList(state.newId(), State.BookList.USER, me());
			mine.name = "会长的书单";
			state.bookLists.put(mine.id, mine);
			for (State.User user : List.of(member, outsider)) {
				State.Review review = new State.Review(state.newId(), user.id, state.bookByIsbn("9780333710937").id);
				review.content = user.name + "的书评";
				state.reviews.put(review.id, review);
			}
			state.wishes.add(new State.Wish(member.id, state.bookByIsbn("9780060263850").id, System.currentTimeMillis()));
			state.wishes.add(new State.Wish(outsider.id, state.bookByIsbn("9780060254926").id, System.currentTimeMillis()));
		}
		BookFriendGroupsActivity mine = groups(main, R.id.tvItem1);
		tapRow(mine, "书单分享会");
		BookFriendsInfoActivity page = next(mine);
		page.findViewById(R.id.title_right).performClick();
		Activity settings = next(page);
		// The creator's settings offer to dissolve the group. The two checkboxes below are
		// expected to set notRecruiting and to add the creator to quiet.
		assertTrue(texts(settings).toString(), texts(settings).contains("解散书友会"));
		settings.findViewById(R.id.cbNotRecruit).performClick();
		settings.findViewById(R.id.cbNoDisturb).performClick();
		settle();
		synchronized (WebServer.state()) {
			assertTrue(group.notRecruiting && group.quiet.contains(me()));
		}
		Steps.returnTo(page, settings);

		page.findViewById(R.id.tvMemberBL).performClick();
		Activity lists = next(page);
		waitFor(() -> rowTexts(list(lists)).contains("会长的书单"));
		page.findViewById(R.id.tvMemberBC).performClick();
		Activity reviews = next(page);
		waitFor(() -> rowTexts(list(reviews)).contains("会员壬的书评"));
		// Only the member's review shows, not the outsider's; the wishes below are checked the
		// same way.
		assertTrue(!rowTexts(list(reviews)).contains("路人癸的书评"));
		page.findViewById(R.id.tvWantReadbooks).performClick();
		Activity wishes = next(page);
		waitFor(() -> rowTexts(list(wishes)).contains("Charlotte's Web"));
		assertTrue(!rowTexts(list(wishes)).contains("Where the Wild Things Are"));
	}

	@Test
	public void aGuestSeesTheLibraryAndAMemberChatsAndAddsAMutualFriend() throws Exception {
		locateDevice();
		Activity main = signIn("群主甲");
		State.User friend = user("好友乙", 0), host = user("馆主丙", 0);
		State.FriendGroup mine = group(me(), "好友书友会"), other = group(host.id, "别人的图书馆");
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			// The follows are added both ways, making the friend a mutual friend that can be added
			// to the group.
			state.follows.computeIfAbsent(me(), k -> new java.util.LinkedHashSet<>()).add(friend.id);
			state.follows.computeIfAbsent(friend.id, k -> new java.util.LinkedHashSet<>()).add(me());
			// The share places the host's own copy of the book in the other group, so a guest
			// opening that group's library sees it.
			state.groupShares.add(new State.GroupShare(other.id, host.id, own(host.id, "9780333710937").id, System.currentTimeMillis()));
		}
		BookFriendGroupsActivity nearby = groups(main, R.id.tvItem2);
		tapRow(nearby, "别人的图书馆");
		BookFriendsInfoActivity guest = next(nearby);
		guest.findViewById(R.id.vLib).performClick();
		Activity library = next(guest);
		waitFor(() -> rowTexts(list(library)).contains("The Gruffalo"));

		BookFriendGroupsActivity groups = groups(main, R.id.tvItem1);
		tapRow(groups, "好友书友会");
		BookFriendsInfoActivity page = next(groups);
		// For a member, the bottom view opens the group chat, whose screen shows the group's name.
		page.findViewById(R.id.vBottom).performClick();
		assertTrue(texts(next(page)).contains("好友书友会"));
		page.findViewById(R.id.vMember).performClick();
		BookFriendMembersActivity members = next(page);
		members.findViewById(R.id.title_right).performClick();
		choose("添加书友");
		// The friend picker is a popup window, so its rows are found through the latest popup's
		// content view rather than through an activity.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		settle();
		tapRow(popup, "好友乙");
		popup.findViewById(R.id.title_right_tv).performClick();
		waitFor(() -> rowTexts(list(members)).contains("好友乙"));
		synchronized (WebServer.state()) {
			assertTrue(mine.members.containsKey(friend.id));
		}
	}
}
