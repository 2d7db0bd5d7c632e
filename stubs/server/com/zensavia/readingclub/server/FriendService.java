// Stands in for the app's web server: the book-friend methods of Reading.svc.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.Book;
import com.zensavia.readingclub.server.State.Borrow;
import com.zensavia.readingclub.server.State.City;
import com.zensavia.readingclub.server.State.FriendGroup;
import com.zensavia.readingclub.server.State.GroupShare;
import com.zensavia.readingclub.server.State.Message;
import com.zensavia.readingclub.server.State.Note;
import com.zensavia.readingclub.server.State.User;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Reading.svc, people: follows (关注; mutual follows are 书友), blacklists and remark names, a user's
 * home counts; book-friend groups (书友会) with their members, join requests (messages of type 13)
 * and invitations (17); their libraries (the books members share to a group, State.groupShares) and
 * lending; nearby users and groups. Lists come as gzip; paths end in offset/limit.
 */
final class FriendService {
	/** How far "nearby" reaches, in metres. */
	static final int NEARBY = 50_000;
	/** The most members a group takes. */
	static final int MAX_MEMBERS = 50;
	/** The message types of a request to join a group, an invitation to one, a follow and a lending. */
	static final int JOIN_REQUEST = 13, INVITATION = 17, FOLLOWED = 43, LENT = 5;
	/** When users began to talk about borrowing books: user, owner, book ids. */
	static final List<String[]> BOOK_CHATS = new ArrayList<>();

	private FriendService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// The scan screens
		methods.put("Reading.svc/judgeShareBookToGroup", FriendService::judgeShareBookToGroup);
		methods.put("Reading.svc/follow", (s, r) -> follow(s, r, false));
		methods.put("Reading.svc/followV2", (s, r) -> follow(s, r, true));
		methods.put("Reading.svc/queryBookFriendV2", FriendService::queryBookFriendV2);
		methods.put("Reading.svc/queryBookFriend2", FriendService::queryBookFriend2);
		methods.put("Reading.svc/setBlack", FriendService::setBlack);
		methods.put("Reading.svc/blackReport", FriendService::blackReport);
		methods.put("Reading.svc/setRemarkName", FriendService::setRemarkName);
		methods.put("Reading.svc/meAndTaHaveBook", (s, r) -> bothBooks(s, r, (u, b) -> s.userBook(u, b) != null));
		methods.put("Reading.svc/meAndTaWantToReadBook", (s, r) -> bothBooks(s, r, (u, b) -> s.wish(u, b) != null));
		methods.put("Reading.svc/getExperienceUserInfo", FriendService::getExperienceUserInfo);
		methods.put("Reading.svc/queryUserExperience", FriendService::queryUserExperience);
		methods.put("Reading.svc/queryNearbyUser4", FriendService::queryNearbyUser);
		methods.put("Reading.svc/queryNearbyUserForInviteJoinGroup", FriendService::queryNearbyUser);
		methods.put("Reading.svc/getCityByGeo", FriendService::getCityByGeo);
		methods.put("Reading.svc/createBookFriendGroup3", FriendService::saveGroup);
		methods.put("Reading.svc/modifyBookFriendGroup", FriendService::saveGroup);
		methods.put("Reading.svc/getBookFriendGroupInfo", FriendService::getBookFriendGroupInfo);
		methods.put("Reading.svc/getJoinedBookFriendGroupVersionTwo", (s, r) -> groups(s, r, g -> g.members.containsKey(r.argInt(0)), 1));
		methods.put("Reading.svc/queryNearbyGroup3", (s, r) -> groups(s, r, g -> !g.notRecruiting && isNear(s, r.argInt(0), g), 1));
		methods.put("Reading.svc/getBookFriendGroupSetting", FriendService::getBookFriendGroupSetting);
		methods.put("Reading.svc/setBookFriendGroupNotRecruitmentFlag", (s, r) -> setFlag(s, r.argInt(0), g -> g.notRecruiting = r.argInt(1) == 1));
		methods.put("Reading.svc/setBookFriendGroupMessageDoNotDisturbFlag", (s, r) -> setFlag(s, r.argInt(1), g -> {
			if (r.argInt(2) == 1) {
				g.quiet.add(r.argInt(0));
			} else {
				g.quiet.remove(r.argInt(0));
			}
		}));
		methods.put("Reading.svc/dismissBookFriendGroup", FriendService::dismissBookFriendGroup);
		methods.put("Reading.svc/exitBookFriendGroup", FriendService::exitBookFriendGroup);
		methods.put("Reading.svc/queryBookFriendGroupMemberVersionTwo", FriendService::queryMembers);
		methods.put("Reading.svc/addBookFriendGroupMember2", FriendService::addMembers);
		methods.put("Reading.svc/deleteBookFriendGroupMember", FriendService::deleteMembers);
		methods.put("Reading.svc/addBookFriendGroupRequest", FriendService::addBookFriendGroupRequest);
		methods.put("Reading.svc/inviteJoinGroup", FriendService::inviteJoinGroup);
		methods.put("Reading.svc/queryBookFriendGroupBookComment", FriendService::memberReviews);
		methods.put("Reading.svc/queryBookFriendGroupWantToReadBook2", FriendService::memberWishes);
		methods.put("Reading.svc/queryBookFriendGroupBookVersionTwo", (s, r) -> library(s, r, sh -> true, 3));
		methods.put("Reading.svc/queryBookFriendGroupBookGuest", (s, r) -> library(s, r, sh -> true, 2));
		methods.put("Reading.svc/queryGroupBookBySharer2", (s, r) -> library(s, r, sh -> sh.userId == r.argInt(0), 2));
		methods.put("Reading.svc/queryTaShareToGroupBook2", FriendService::queryTaShareToGroupBook2);
		methods.put("Reading.svc/getTaShareBookCanBorrowAndBorrowOutCount", FriendService::shareCounts);
		methods.put("Reading.svc/getShareToGroupCanBorrowBookName", FriendService::getShareToGroupCanBorrowBookName);
		methods.put("Reading.svc/searchBookFriendGroupBook", FriendService::searchBookFriendGroupBook);
		methods.put("Reading.svc/queryMyBookForGroupShare", (s, r) -> myBooks(s, r, false));
		methods.put("Reading.svc/queryMyShareBookForDelete", (s, r) -> myBooks(s, r, true));
		methods.put("Reading.svc/deleteMyShareBookFromGroup", FriendService::deleteMyShareBookFromGroup);
		methods.put("Reading.svc/updateBookChatTime", (s, r) -> {
			BOOK_CHATS.add(new String[] { r.args.get(0), r.args.get(1), r.args.get(2) });
			return Reply.value(1);
		});
	}

	// The scan screen asks whether a scanned book is already in the book club's library.

	/** judgeShareBookToGroup/{userId}/{clubId}/{bookId}: J 1 when the user has shared the book to the club's library, else 0. */
	static Reply judgeShareBookToGroup(State state, Request request) {
		for (State.GroupShare shared : state.groupShares) {
			if (shared.userId == request.argInt(0) && shared.groupId == request.argInt(1) && shared.bookId == request.argInt(2)) {
				return Reply.value(1);
			}
		}
		return Reply.value(0);
	}

	// ---- People

	/** How user a stands to user b: 1 each follows the other, 2 a follows b, 3 b follows a, 0 neither. */
	static int relation(State state, int a, int b) {
		boolean follows = state.isFollowing(a, b);
		boolean followed = state.isFollowing(b, a);
		return follows ? (followed ? 1 : 2) : (followed ? 3 : 0);
	}

	/** Metres between two users' devices; 0 when either has not told where it is. */
	static int distance(User a, User b) {
		return distance(a, b.longitude, b.latitude);
	}

	private static int distance(User a, double longitude, double latitude) {
		if (a == null || a.longitude == 0 && a.latitude == 0 || longitude == 0 && latitude == 0) {
			return 0;
		}
		double dLat = Math.toRadians(latitude - a.latitude);
		double dLon = Math.toRadians(longitude - a.longitude);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(latitude)) * Math.pow(Math.sin(dLon / 2), 2);
		return Math.max(1, (int) Math.round(2 * 6_371_000 * Math.asin(Math.sqrt(h))));
	}

	/** A user as the people lists show them to viewer: name, picture, children, books and the follow between them. */
	static Map<String, Object> userRow(State state, int viewer, int userId) {
		User user = state.users.get(userId);
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("userId", userId);
		row.put("userName", user.name);
		row.put("picture", user.picture);
		row.put("userPicture", user.picture);
		row.put("childDataArrayJson", Reply.GSON.toJson(ChildInfoService.childInfos(state, userId)));
		row.put("bookCount", state.bookcase(userId).size());
		row.put("readingAmount", state.readBooks(userId).size());
		row.put("fansCount", state.followersOf(userId).size());
		row.put("followCount", state.follows.getOrDefault(userId, Set.of()).size());
		row.put("relation", relation(state, viewer, userId));
		row.put("followFlag", state.isFollowing(viewer, userId) ? 1 : 0);
		row.put("distance", distance(state.users.get(viewer), user));
		return row;
	}

	/**
	 * What a user's home (getUserHomeInfo) shows of the people area to viewer: followCount,
	 * fansCount, bookCount, relation and followFlag, distance, blackStatus (2 viewer blacked the
	 * user, 1 the user blacked viewer), viewer's remarkName for the user and bothHaveBookCount.
	 */
	static void putHomeInfo(State state, Map<String, Object> info, int viewer, User user) {
		Map<String, Object> row = userRow(state, viewer, user.id);
		for (String key : List.of("followCount", "fansCount", "bookCount", "relation", "followFlag", "distance")) {
			info.put(key, row.get(key));
		}
		info.put("blackStatus", state.hasBlacked(viewer, user.id) ? 2 : state.hasBlacked(user.id, viewer) ? 1 : 0);
		info.put("remarkName", state.remarkNames.getOrDefault(viewer, Map.of()).getOrDefault(user.id, ""));
		info.put("bothHaveBookCount", both(state, viewer, user.id, (u, b) -> state.userBook(u, b) != null).size());
	}

	/**
	 * follow and followV2 /{me}/{userId}/{flag}: 1 follows the user (a message of type 43 tells them,
	 * and does the newbie task followBookFriend), 0 stops. J is 1 (follow) or the relation now
	 * (followV2); -1 for oneself, no such user or a blacklist between them.
	 */
	static Reply follow(State state, Request request, boolean relation) {
		int me = request.argInt(0);
		int userId = request.argInt(1);
		if (me == userId || !state.users.containsKey(me) || !state.users.containsKey(userId)
				|| state.hasBlacked(me, userId) || state.hasBlacked(userId, me)) {
			return Reply.value(-1);
		}
		Set<Integer> followed = state.follows.computeIfAbsent(me, k -> new LinkedHashSet<>());
		if (request.argInt(2) != 1) {
			followed.remove(userId);
		} else if (followed.add(userId)) {
			state.addMessage(userId, FOLLOWED, me, me);
			state.doNewbieTask(me, "followBookFriend");
		}
		return Reply.value(relation ? relation(state, me, userId) : 1);
	}

	/** queryBookFriendV2/{viewer}/{userId}/{type}/{offset}/{limit}: whom the user follows (type 1) or their fans (2). */
	static Reply queryBookFriendV2(State state, Request request) {
		int userId = request.argInt(1);
		List<Integer> ids = request.argInt(2) == 1 ? new ArrayList<>(state.follows.getOrDefault(userId, Set.of()))
				: state.followersOf(userId);
		return userRows(state, request.argInt(0), ids, request.argInt(3), request.argInt(4));
	}

	/** queryBookFriend2/{me}/{type}/{offset}/{limit}: my book friends, those who follow me and whom I follow. */
	static Reply queryBookFriend2(State state, Request request) {
		int me = request.argInt(0);
		List<Integer> ids = new ArrayList<>();
		for (int userId : state.follows.getOrDefault(me, Set.of())) {
			if (state.isFollowing(userId, me)) {
				ids.add(userId);
			}
		}
		return userRows(state, me, ids, request.argInt(2), request.argInt(3));
	}

	private static Reply userRows(State state, int viewer, List<Integer> ids, int offset, int limit) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int userId : BookService.page(ids, offset, limit)) {
			rows.add(userRow(state, viewer, userId));
		}
		return Reply.gzip(rows);
	}

	/**
	 * queryNearbyUser4/{me}/{offset}/{limit} and queryNearbyUserForInviteJoinGroup/{me}/{groupId}/{offset}/{limit}:
	 * the users within {@link #NEARBY} of me, nearest first, with "type" 2 (nearby) and a few of their
	 * books (bookArrayJson); for an invitation, those not yet in the group.
	 */
	static Reply queryNearbyUser(State state, Request request) {
		int me = request.argInt(0);
		boolean invite = request.args.size() > 3;
		FriendGroup group = state.friendGroups.get(request.argInt(1));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (User user : state.users.values()) {
			int distance = distance(state.users.get(me), user);
			if (user.id != me && distance > 0 && distance <= NEARBY && !(invite && group != null && group.members.containsKey(user.id))) {
				Map<String, Object> row = userRow(state, me, user.id);
				row.put("type", 2);
				List<Map<String, Object>> books = new ArrayList<>();
				for (State.UserBook own : BookService.page(state.bookcase(user.id), 0, 6)) {
					books.add(BookService.bookMap(state.bookById(own.bookId)));
				}
				row.put("bookArrayJson", Reply.GSON.toJson(books));
				rows.add(row);
			}
		}
		rows.sort(Comparator.comparingInt(row -> (Integer) row.get("distance")));
		int at = invite ? 2 : 1;
		return Reply.gzip(BookService.page(rows, request.argInt(at), request.argInt(at + 1)));
	}

	/** setBlack/{me}/{userId}/{1 black, 0 take back}: a black ends the follows both ways. J 1, 0 for oneself or no such user. */
	static Reply setBlack(State state, Request request) {
		int me = request.argInt(0);
		int userId = request.argInt(1);
		if (me == userId || !state.users.containsKey(me) || !state.users.containsKey(userId)) {
			return Reply.value(0);
		}
		Set<Integer> blacked = state.blacks.computeIfAbsent(me, k -> new LinkedHashSet<>());
		if (request.argInt(2) == 1) {
			blacked.add(userId);
			state.follows.getOrDefault(me, new LinkedHashSet<>()).remove(userId);
			state.follows.getOrDefault(userId, new LinkedHashSet<>()).remove(me);
		} else {
			blacked.remove(userId);
		}
		return Reply.value(1);
	}

	/** blackReport/{me}/{userId}/{reason}: reports the user. J 1, 0 for oneself or no such user. */
	static Reply blackReport(State state, Request request) {
		int me = request.argInt(0);
		int userId = request.argInt(1);
		if (me == userId || !state.users.containsKey(userId)) {
			return Reply.value(0);
		}
		state.blackReports.add(new int[] { me, userId, request.argInt(2) });
		return Reply.value(1);
	}

	/** setRemarkName {user_id, friend_id, remark_name}: the name user_id gives the friend ("" none). J 1, 0 for no such user. */
	static Reply setRemarkName(State state, Request request) {
		int me = request.integer("user_id");
		int userId = request.integer("friend_id");
		if (me == userId || !state.users.containsKey(me) || !state.users.containsKey(userId)) {
			return Reply.value(0);
		}
		state.remarkNames.computeIfAbsent(me, k -> new LinkedHashMap<>()).put(userId, request.text("remark_name").trim());
		return Reply.value(1);
	}

	/** The catalogue's books that both users have (by the test), newest of mine first. */
	private static List<Book> both(State state, int me, int userId, BiPredicate<Integer, Integer> has) {
		Set<Integer> ids = new LinkedHashSet<>();
		for (State.UserBook own : state.bookcase(me)) {
			ids.add(own.bookId);
		}
		for (State.Wish wish : state.wishes) {
			if (wish.userId == me) {
				ids.add(wish.bookId);
			}
		}
		List<Book> books = new ArrayList<>();
		for (int bookId : ids) {
			if (has.test(me, bookId) && has.test(userId, bookId) && state.bookById(bookId) != null) {
				books.add(state.bookById(bookId));
			}
		}
		return books;
	}

	/** meAndTaHaveBook and meAndTaWantToReadBook /{me}/{userId}/{offset}/{limit}: the books both have, or both wish for. */
	static Reply bothBooks(State state, Request request, BiPredicate<Integer, Integer> has) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Book book : BookService.page(both(state, request.argInt(0), request.argInt(1), has), request.argInt(2), request.argInt(3))) {
			rows.add(BookService.bookMap(book));
		}
		return Reply.gzip(rows);
	}

	/** getExperienceUserInfo/{me}/{userId}: [{userName, experienceCount}], the count of the user's published notes; [] for no such user. */
	static Reply getExperienceUserInfo(State state, Request request) {
		User user = state.users.get(request.argInt(1));
		if (user == null) {
			return Reply.gzip(List.of());
		}
		return Reply.gzip(List.of(Map.of("userName", user.name, "experienceCount", noteCount(state, user.id))));
	}

	/** The count of the user's published notes. */
	static long noteCount(State state, int userId) {
		return state.notes.values().stream().filter(n -> n.userId == userId && n.published == 1).count();
	}

	/** queryUserExperience/{me}/{userId}/{offset}/{limit}: the user's published notes, latest first. */
	static Reply queryUserExperience(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Note note : NoteService.sorted(state, 0, n -> n.userId == request.argInt(1) && n.published == 1)) {
			rows.add(NoteService.noteRow(state, note));
		}
		return Reply.gzip(BookService.page(rows, request.argInt(2), request.argInt(3)));
	}

	// ---- Book-friend groups

	/** getCityByGeo {province, city, district}: [{pk, name}] of the city of that name ("市" aside), or []. */
	static Reply getCityByGeo(State state, Request request) {
		String name = request.text("city").replaceAll("市$", "");
		for (City city : state.cities.values()) {
			if (city.parent != 0 && !name.isEmpty() && city.name.replaceAll("市$", "").equals(name)) {
				return Reply.gzip(List.of(Map.of("pk", city.pk, "name", city.name)));
			}
		}
		return Reply.gzip(List.of());
	}

	/**
	 * createBookFriendGroup3 {userId, name, description, age_ids, what_book, how_many,
	 * member_requirement, locateSwitch, longitude, latitude, cityId} starts a group with its creator
	 * as the first member; modifyBookFriendGroup {pk, the same} rewrites one. J the group's id (1
	 * for a change); -2 when another group has the name; -1 for no name, no such user or group.
	 */
	static Reply saveGroup(State state, Request request) {
		boolean create = request.method.endsWith("createBookFriendGroup3");
		FriendGroup group = create ? null : state.friendGroups.get(request.integer("pk"));
		String name = request.text("name").trim();
		if (name.isEmpty() || (create ? !state.users.containsKey(request.integer("userId")) : group == null)) {
			return Reply.value(-1);
		}
		for (FriendGroup other : state.friendGroups.values()) {
			if (other != group && other.name.equals(name)) {
				return Reply.value(-2);
			}
		}
		if (create) {
			group = new FriendGroup(state.newId(), request.integer("userId"));
			state.friendGroups.put(group.id, group);
		}
		group.name = name;
		group.description = request.text("description");
		group.ageIds = request.text("age_ids");
		group.whatBook = request.text("what_book");
		group.howMany = request.integer("how_many");
		group.memberRequirement = request.text("member_requirement");
		group.locateSwitch = request.integer("locateSwitch");
		group.longitude = group.locateSwitch == 1 ? Double.parseDouble(request.text("longitude")) : 0;
		group.latitude = group.locateSwitch == 1 ? Double.parseDouble(request.text("latitude")) : 0;
		group.cityId = group.locateSwitch == 1 ? request.integer("cityId") : 0;
		return Reply.value(create ? group.id : 1);
	}

	private static boolean isNear(State state, int userId, FriendGroup group) {
		int distance = group.locateSwitch == 1 ? distance(state.users.get(userId), group.longitude, group.latitude) : 0;
		return distance > 0 && distance <= NEARBY;
	}

	/** The group's library: the members' shares, newest first. */
	private static List<GroupShare> shares(State state, int groupId, Predicate<GroupShare> which) {
		List<GroupShare> list = new ArrayList<>();
		for (GroupShare share : state.groupShares) {
			if (share.groupId == groupId && state.bookById(share.bookId) != null && which.test(share)) {
				list.add(0, share);
			}
		}
		return list;
	}

	/**
	 * A group as its page and the lists show it to viewer: what its creator wrote, the city, the
	 * counts of members, books and books lent out, the first four members' pictures
	 * (iconMembersJson), the distance, whether viewer is a member or has asked to join.
	 */
	static Map<String, Object> groupRow(State state, int viewer, FriendGroup group) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("pk", group.id);
		row.put("randId", group.id + 100000);
		row.put("name", group.name);
		row.put("description", group.description);
		row.put("ageIds", group.ageIds);
		row.put("whatBook", group.whatBook);
		row.put("howMany", group.howMany);
		row.put("memberRequirement", group.memberRequirement);
		row.put("locateSwitch", group.locateSwitch);
		row.put("longitude", group.longitude);
		row.put("latitude", group.latitude);
		row.put("cityId", group.cityId);
		City city = state.cities.get(group.cityId);
		row.put("cityName", city == null || group.locateSwitch != 1 ? "" : city.name);
		row.put("distance", group.locateSwitch == 1 ? distance(state.users.get(viewer), group.longitude, group.latitude) : 0);
		List<GroupShare> shares = shares(state, group.id, s -> true);
		row.put("memberCount", group.members.size());
		row.put("bookCount", shares.size());
		row.put("borrowCount", shares.stream().filter(s -> state.openBorrow(s.userId, s.bookId) != null).count());
		List<Map<String, Object>> icons = new ArrayList<>();
		for (int userId : BookService.page(new ArrayList<>(group.members.keySet()), 0, 4)) {
			icons.add(Map.of("userId", userId, "picture", state.users.get(userId).picture));
		}
		row.put("iconMembersJson", Reply.GSON.toJson(icons));
		User creator = state.users.get(group.creatorId);
		row.put("creatorUserId", creator.id);
		row.put("creatorUserName", creator.name);
		row.put("creatorPicture", creator.picture);
		row.put("isMember", group.members.containsKey(viewer) ? 1 : 0);
		row.put("addGroupRequestFlag", openRequest(state, viewer, group.id) != null ? 1 : 0);
		row.put("memberRedFlag", viewer == group.creatorId
				&& state.messages.values().stream().anyMatch(m -> isOpenRequest(m, group.id)) ? 1 : 0);
		return row;
	}

	private static boolean isOpenRequest(Message message, int groupId) {
		return message.type == JOIN_REQUEST && message.replyId == groupId && message.approveResult == null;
	}

	/** The user's unanswered request to join the group; null when none. */
	private static Message openRequest(State state, int userId, int groupId) {
		for (Message message : state.messages.values()) {
			if (isOpenRequest(message, groupId) && message.fromUserId == userId) {
				return message;
			}
		}
		return null;
	}

	/** getBookFriendGroupInfo/{viewer}/{groupId}: [the group's row], or [] for no such group. */
	static Reply getBookFriendGroupInfo(State state, Request request) {
		FriendGroup group = state.friendGroups.get(request.argInt(1));
		return Reply.gzip(group == null ? List.of() : List.of(groupRow(state, request.argInt(0), group)));
	}

	/**
	 * getJoinedBookFriendGroupVersionTwo/{me} (my groups, the newest first) and
	 * queryNearbyGroup3/{me}/{offset}/{limit} (recruiting groups within {@link #NEARBY}, the nearest first).
	 */
	static Reply groups(State state, Request request, Predicate<FriendGroup> which, int at) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (FriendGroup group : state.friendGroups.values()) {
			if (which.test(group)) {
				rows.add(0, groupRow(state, request.argInt(0), group));
			}
		}
		if (request.args.size() <= at) {
			return Reply.gzip(rows);
		}
		rows.sort(Comparator.comparingInt(row -> (Integer) row.get("distance")));
		return Reply.gzip(BookService.page(rows, request.argInt(at), request.argInt(at + 1)));
	}

	/** getBookFriendGroupSetting/{me}/{groupId}: [{notRecruitmentFlag, messageDoNotDisturbFlag}], [] for no such group. */
	static Reply getBookFriendGroupSetting(State state, Request request) {
		FriendGroup group = state.friendGroups.get(request.argInt(1));
		if (group == null) {
			return Reply.gzip(List.of());
		}
		return Reply.gzip(List.of(Map.of("notRecruitmentFlag", group.notRecruiting ? 1 : 0,
				"messageDoNotDisturbFlag", group.quiet.contains(request.argInt(0)) ? 1 : 0)));
	}

	/** A setting of the group: J 1, 0 for no such group. */
	private static Reply setFlag(State state, int groupId, Consumer<FriendGroup> set) {
		FriendGroup group = state.friendGroups.get(groupId);
		if (group == null) {
			return Reply.value(0);
		}
		set.accept(group);
		return Reply.value(1);
	}

	/** dismissBookFriendGroup/{groupId}: the group ends, and its library with it. J 1, 0 for no such group. */
	static Reply dismissBookFriendGroup(State state, Request request) {
		int groupId = request.argInt(0);
		if (state.friendGroups.remove(groupId) == null) {
			return Reply.value(0);
		}
		state.groupShares.removeIf(s -> s.groupId == groupId);
		return Reply.value(1);
	}

	/** exitBookFriendGroup/{me}/{groupId}: a member leaves, taking back the books shared. J 1; 0 for the creator or no member. */
	static Reply exitBookFriendGroup(State state, Request request) {
		return Reply.value(leave(state, state.friendGroups.get(request.argInt(1)), request.argInt(0)) ? 1 : 0);
	}

	private static boolean leave(State state, FriendGroup group, int userId) {
		if (group == null || userId == group.creatorId || group.members.remove(userId) == null) {
			return false;
		}
		group.quiet.remove(userId);
		state.groupShares.removeIf(s -> s.groupId == group.id && s.userId == userId);
		return true;
	}

	/** Makes the user a member of the group: true when they are one now; false past {@link #MAX_MEMBERS} or for no such user or group. */
	static boolean join(State state, int groupId, int userId) {
		FriendGroup group = state.friendGroups.get(groupId);
		if (group == null || !state.users.containsKey(userId)
				|| !group.members.containsKey(userId) && group.members.size() >= MAX_MEMBERS) {
			return false;
		}
		group.members.putIfAbsent(userId, LocalDateTime.now());
		return true;
	}

	/**
	 * queryBookFriendGroupMemberVersionTwo/{viewer}/{groupId}/{offset}/{limit}: the members, the
	 * creator first: the user, isCreator, joinTime, and their books shared, lent out and borrowed.
	 */
	static Reply queryMembers(State state, Request request) {
		FriendGroup group = state.friendGroups.get(request.argInt(1));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (group != null) {
			for (Map.Entry<Integer, LocalDateTime> member : group.members.entrySet()) {
				int userId = member.getKey();
				Map<String, Object> row = userRow(state, request.argInt(0), userId);
				row.put("isCreator", userId == group.creatorId ? 1 : 0);
				row.put("joinTime", member.getValue().format(MessageService.TIME));
				row.put("shareBookCount", shares(state, group.id, s -> s.userId == userId).size());
				row.put("borrowOutCount", state.borrows.values().stream().filter(b -> b.ownerId == userId && b.returnDate == null).count());
				row.put("borrowInCount", state.borrows.values().stream().filter(b -> b.borrowerId == userId && b.returnDate == null).count());
				rows.add(row);
			}
		}
		return Reply.gzip(BookService.page(rows, request.argInt(2), request.argInt(3)));
	}

	/** addBookFriendGroupMember2 {userId, groupId, memberIds}: a member adds book friends. J 1; 0 past the limit; -1 for no such group or no member. */
	static Reply addMembers(State state, Request request) {
		FriendGroup group = state.friendGroups.get(request.integer("groupId"));
		if (group == null || !group.members.containsKey(request.integer("userId"))) {
			return Reply.value(-1);
		}
		List<Integer> ids = BookService.ids(request.text("memberIds"));
		if (ids.stream().filter(id -> !group.members.containsKey(id)).count() + group.members.size() > MAX_MEMBERS) {
			return Reply.value(0);
		}
		for (int userId : ids) {
			join(state, group.id, userId);
		}
		return Reply.value(1);
	}

	/** deleteBookFriendGroupMember {groupId, memberIds}: the creator takes members out. J 1, 0 for no such group. */
	static Reply deleteMembers(State state, Request request) {
		FriendGroup group = state.friendGroups.get(request.integer("groupId"));
		if (group == null) {
			return Reply.value(0);
		}
		for (int userId : BookService.ids(request.text("memberIds"))) {
			leave(state, group, userId);
		}
		return Reply.value(1);
	}

	/**
	 * addBookFriendGroupRequest {userId, groupId, remark}: asks the creator to let the user in, as a
	 * message (type 13; replyId the group) that the creator agrees to or refuses. J 1; 0 when the
	 * group takes no members, the user is one or has asked already, or there is no such group.
	 */
	static Reply addBookFriendGroupRequest(State state, Request request) {
		int userId = request.integer("userId");
		FriendGroup group = state.friendGroups.get(request.integer("groupId"));
		if (group == null || group.notRecruiting || !state.users.containsKey(userId) || group.members.containsKey(userId)
				|| openRequest(state, userId, group.id) != null) {
			return Reply.value(0);
		}
		Message message = state.addMessage(group.creatorId, JOIN_REQUEST, userId, state.newId());
		message.replyId = group.id;
		message.name = group.name;
		message.content = request.text("remark");
		return Reply.value(1);
	}

	/** inviteJoinGroup {userId, groupId, userIds}: a member invites users, each by a message (type 17; replyId the group). J 1, 0 for no such group or no member. */
	static Reply inviteJoinGroup(State state, Request request) {
		int me = request.integer("userId");
		FriendGroup group = state.friendGroups.get(request.integer("groupId"));
		if (group == null || !group.members.containsKey(me)) {
			return Reply.value(0);
		}
		for (int userId : BookService.ids(request.text("userIds"))) {
			if (state.users.containsKey(userId) && !group.members.containsKey(userId)) {
				Message message = state.addMessage(userId, INVITATION, me, state.newId());
				message.replyId = group.id;
				message.name = group.name;
			}
		}
		return Reply.value(1);
	}

	/** queryBookFriendGroupBookComment/{viewer}/{groupId}/{offset}/{limit}: the members' reviews, latest first. */
	static Reply memberReviews(State state, Request request) {
		FriendGroup group = state.friendGroups.get(request.argInt(1));
		return ReviewService.reviewPage(state, request.argInt(0),
				ReviewService.reviews(state, r -> group != null && group.members.containsKey(r.userId)), request.argInt(2), request.argInt(3));
	}

	/** queryBookFriendGroupWantToReadBook2/{viewer}/{groupId}/{offset}/{limit}: the books on the members' wish lists, each once, latest wished first. */
	static Reply memberWishes(State state, Request request) {
		FriendGroup group = state.friendGroups.get(request.argInt(1));
		Set<Integer> bookIds = new LinkedHashSet<>();
		for (int i = state.wishes.size() - 1; i >= 0; i--) {
			if (group != null && group.members.containsKey(state.wishes.get(i).userId)) {
				bookIds.add(state.wishes.get(i).bookId);
			}
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int bookId : BookService.page(new ArrayList<>(bookIds), request.argInt(2), request.argInt(3))) {
			rows.add(BookService.bookMap(state.bookById(bookId)));
		}
		return Reply.gzip(rows);
	}

	// ---- Libraries and lending

	/** A shared book as the library lists read it: the book, its sharer (userId, userName) and borrowOutFlag. */
	private static Map<String, Object> shareRow(State state, GroupShare share) {
		Map<String, Object> row = BookService.bookMap(state.bookById(share.bookId));
		row.put("bookName", row.get("name"));
		row.put("userId", share.userId);
		row.put("userName", state.users.get(share.userId).name);
		row.put("ownerUserId", share.userId);
		row.put("ownerUserName", state.users.get(share.userId).name);
		Borrow borrow = state.openBorrow(share.userId, share.bookId);
		row.put("borrowOutFlag", borrow == null ? 0 : 1);
		row.put("nowUserId", borrow == null ? 0 : borrow.borrowerId);
		row.put("nowUserName", borrow == null ? "" : state.users.get(borrow.borrowerId).name);
		return row;
	}

	private static Reply shareRows(State state, List<GroupShare> shares, int offset, int limit) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (GroupShare share : BookService.page(shares, offset, limit)) {
			rows.add(shareRow(state, share));
		}
		return Reply.gzip(rows);
	}

	/**
	 * queryBookFriendGroupBookVersionTwo/{me}/{groupId}/{sort}/{offset}/{limit} (the whole library),
	 * queryBookFriendGroupBookGuest/{me}/{groupId}/{offset}/{limit} (what a guest sees of it) and
	 * queryGroupBookBySharer2/{me}/{groupId}/{offset}/{limit} (the books I share): newest first;
	 * the page from the argument at.
	 */
	static Reply library(State state, Request request, Predicate<GroupShare> which, int at) {
		return shareRows(state, shares(state, request.argInt(1), which), request.argInt(at), request.argInt(at + 1));
	}

	/**
	 * queryTaShareToGroupBook2/{userId}/{groupId}/{type}/{offset}/{limit}/{bookId}: the books the user
	 * shares to the group, at home (type 1) or lent out (2); the book asked for first.
	 */
	static Reply queryTaShareToGroupBook2(State state, Request request) {
		int userId = request.argInt(0);
		boolean lent = request.argInt(2) == 2;
		List<GroupShare> list = shares(state, request.argInt(1), s -> s.userId == userId && (state.openBorrow(userId, s.bookId) != null) == lent);
		list.sort(Comparator.comparing(s -> s.bookId != request.argInt(5)));
		return shareRows(state, list, request.argInt(3), request.argInt(4));
	}

	/** getTaShareBookCanBorrowAndBorrowOutCount/{userId}/{groupId}: [{canBorrowCount, borrowOutCount}] of the books the user shares there. */
	static Reply shareCounts(State state, Request request) {
		int userId = request.argInt(0);
		List<GroupShare> list = shares(state, request.argInt(1), s -> s.userId == userId);
		long out = list.stream().filter(s -> state.openBorrow(userId, s.bookId) != null).count();
		return Reply.gzip(List.of(Map.of("canBorrowCount", list.size() - out, "borrowOutCount", out)));
	}

	/** getShareToGroupCanBorrowBookName/{me}/{groupId}: [{name}] the titles ("《…》") of my shared books at home, or [] for none. */
	static Reply getShareToGroupCanBorrowBookName(State state, Request request) {
		int me = request.argInt(0);
		StringBuilder names = new StringBuilder();
		for (GroupShare share : shares(state, request.argInt(1), s -> s.userId == me && state.openBorrow(me, s.bookId) == null)) {
			names.append('《').append(state.bookById(share.bookId).title).append('》');
		}
		return Reply.gzip(names.length() == 0 ? List.of() : List.of(Map.of("name", names.toString())));
	}

	/**
	 * searchBookFriendGroupBook {userId, groupId, search, offset, limit, excludeBorrowOutBook}: the
	 * library's books whose title, author, ISBN or sharer's name holds the text; with
	 * excludeBorrowOutBook 1, those at home only.
	 */
	static Reply searchBookFriendGroupBook(State state, Request request) {
		String word = request.text("search").trim();
		boolean home = request.integer("excludeBorrowOutBook") == 1;
		List<GroupShare> list = shares(state, request.integer("groupId"), s -> !word.isEmpty()
				&& (BookService.matches(state.bookById(s.bookId), word) || state.users.get(s.userId).name.contains(word))
				&& !(home && state.openBorrow(s.userId, s.bookId) != null));
		return shareRows(state, list, request.integer("offset"), request.integer("limit"));
	}

	/**
	 * queryMyBookForGroupShare/{me}/{groupId}/{offset}/{limit}: my books not yet in the group's
	 * library; queryMyShareBookForDelete/…: those in it. Newest first.
	 */
	static Reply myBooks(State state, Request request, boolean shared) {
		int me = request.argInt(0);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (State.UserBook own : state.bookcase(me)) {
			boolean in = state.groupShares.stream().anyMatch(s -> s.groupId == request.argInt(1) && s.userId == me && s.bookId == own.bookId);
			if (in == shared) {
				rows.add(BookcaseService.userBookMap(state, own));
			}
		}
		return Reply.gzip(BookService.page(rows, request.argInt(2), request.argInt(3)));
	}

	/** deleteMyShareBookFromGroup/{me}/{groupId}/{bookIds}: takes my books out of the group's library. J 1. */
	static Reply deleteMyShareBookFromGroup(State state, Request request) {
		List<Integer> ids = BookService.ids(request.args.get(2));
		state.groupShares.removeIf(s -> s.userId == request.argInt(0) && s.groupId == request.argInt(1) && ids.contains(s.bookId));
		return Reply.value(1);
	}
}
