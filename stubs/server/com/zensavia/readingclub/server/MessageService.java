// Stands in for the app's web server: the message and update methods.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.Child;
import com.zensavia.readingclub.server.State.Message;
import com.zensavia.readingclub.server.State.User;

import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reading.svc and the update page: messages, pushes, the reading report notice and the app's release. */
final class MessageService {
	/** The page the release's package file is served under, on the update page's host. */
	static final String APK = "readingclub.apk";
	/** The message types the notices tab lists (book strips and library decisions); the rest are messages. */
	private static final List<Integer> NOTICE_TYPES = List.of(19, 20, 24);
	/** The requests the one asked agrees to or refuses: to join a book friend group (13), a library (23). */
	private static final List<Integer> REQUEST_TYPES = List.of(FriendService.JOIN_REQUEST, 23);
	/**
	 * The message types of a comment on, a vote for, and a favourite of each kind of object, by its
	 * object type (the comments' object_type): 2 a review, 3 a user's book list, 5 another book list, 10 a reading record,
	 * 14 a picture story, 17 a learning summary, 18 a learning note.
	 */
	static final Map<Integer, Integer> COMMENTED = Map.of(2, 14, 3, 11, 5, 9, 10, 21, 14, 26, 17, 39, 18, 40);
	static final Map<Integer, Integer> VOTED = Map.of(2, 29, 3, 32, 10, 30, 17, 37, 18, 38);
	static final Map<Integer, Integer> FAVORED = Map.of(2, 41, 3, 34, 17, 42);
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private MessageService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("androidUpdate.html", MessageService::androidUpdate);
		methods.put(APK, (state, request) -> Reply.page("application/vnd.android.package-archive", state.release.apk));
		methods.put("Reading.svc/queryUnReadMessage18", (state, request) -> messages(state, request, false));
		methods.put("Reading.svc/querySysMsg", (state, request) -> messages(state, request, true));
		methods.put("Reading.svc/approveAddBookFriendGroupRequest", (state, request) -> approve(state, request, FriendService.JOIN_REQUEST));
		methods.put("Reading.svc/approveJoinBookRoomRequest", (state, request) -> approve(state, request, 23));
		methods.put("Reading.svc/increasePushViewCount", MessageService::increasePushViewCount);
		methods.put("Reading.svc/getReadingReportHomeInfo4", MessageService::getReadingReportHomeInfo);
	}

	/** The release the app may update to, as plain JSON: versionCode, url of its package, notice, force 1 or 0. */
	static Reply androidUpdate(State state, Request request) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("versionCode", state.release.versionCode);
		info.put("url", "http://www.bookserver.example:83/" + APK);
		info.put("notice", state.release.notice);
		info.put("force", state.release.force ? 1 : 0);
		return Reply.page("application/json; charset=utf-8", Reply.GSON.toJson(info).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The user's (args: userId) messages or notices, newest first, gzipped; a request already
	 * answered is left out.
	 */
	static Reply messages(State state, Request request, boolean notices) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Message message : state.messages.values()) {
			boolean answered = REQUEST_TYPES.contains(message.type) && message.approveResult != null;
			if (message.toUserId == request.argInt(0) && NOTICE_TYPES.contains(message.type) == notices && !answered) {
				rows.add(0, row(state, message));
			}
		}
		return Reply.gzip(rows);
	}

	private static Map<String, Object> row(State state, Message message) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("type", message.type);
		row.put("pk", message.pk);
		row.put("replyId", message.replyId);
		putUser(row, state, message.fromUserId);
		row.put("name", message.name);
		row.put("showPictureContentOrReply", message.name);
		row.put("content", message.content);
		row.put("approveResult", message.approveResult);
		row.put("createTimeDisplayString", message.createTime.format(TIME));
		return row;
	}

	/**
	 * Tells the one who wrote the object (objectType, objectId) of what fromUserId did to it: the
	 * message type that types gives its kind, none for another kind, for a missing object or for
	 * the writer's own act. Returns the message, or null.
	 */
	static Message tell(State state, Map<Integer, Integer> types, int objectType, int objectId, int fromUserId, String content) {
		Integer type = types.get(objectType);
		State.Review review = objectType == ReviewService.REVIEW ? state.reviews.get(objectId) : null;
		State.BookList list = objectType == 3 || objectType == 5 ? state.bookLists.get(objectId) : null;
		State.ReadingRecord record = objectType == ReadingRecordService.RECORD ? state.readingRecords.get(objectId) : null;
		State.ShowPicture picture = objectType == PictureService.SHOW_PICTURE ? state.showPictures.get(objectId) : null;
		State.GroupPost post = objectType == 17 ? state.experiences.get(objectId)
				: objectType == 18 ? state.groupNotes.get(objectId) : null;
		if (type == null) {
			return null;
		} else if (review != null) {
			return tell(state, review.userId, type, fromUserId, objectId, title(state, review.bookId), content);
		} else if (list != null) {
			return tell(state, list.userId, type, fromUserId, objectId, list.name, content);
		} else if (record != null) {
			return tell(state, record.userId, type, fromUserId, objectId,
					record.bookIds.isEmpty() ? "" : title(state, record.bookIds.get(0)), content);
		} else if (picture != null) {
			return tell(state, picture.userId, type, fromUserId, objectId, picture.content, content);
		} else if (post != null) {
			return tell(state, post.userId, type, fromUserId, objectId, post.content, content);
		}
		return null;
	}

	/** A message of that type to toUserId, about the object pk named name, unless toUserId is no one or the sender. */
	static Message tell(State state, int toUserId, int type, int fromUserId, int pk, String name, String content) {
		if (toUserId == 0 || toUserId == fromUserId) {
			return null;
		}
		Message message = state.addMessage(toUserId, type, fromUserId, pk);
		message.name = name;
		message.content = content;
		return message;
	}

	private static String title(State state, int bookId) {
		State.Book book = state.bookById(bookId);
		return book == null ? "" : book.title;
	}

	/** The user a row is from or by: userId, userName and userPicture ("" for no such user). */
	static void putUser(Map<String, Object> row, State state, int userId) {
		User user = state.users.get(userId);
		row.put("userId", userId);
		row.put("userName", user == null ? "" : user.name);
		row.put("userPicture", user == null ? "" : user.picture);
	}

	/**
	 * Answers the request of that type (args: userId of the one asked, pk of the request, 1 agree
	 * or 0 refuse). J is 1, or 0 when the user has no such request open (or the group is full).
	 */
	static Reply approve(State state, Request request, int type) {
		for (Message message : state.messages.values()) {
			if (message.type == type && message.toUserId == request.argInt(0) && message.pk == request.argInt(1)
					&& message.approveResult == null) {
				// Agreeing to join a book friend group (its id in replyId) makes the asker a member, while it has room.
				if (type == FriendService.JOIN_REQUEST && request.argInt(2) == 1 && state.friendGroups.containsKey(message.replyId)
						&& !FriendService.join(state, message.replyId, message.fromUserId)) {
					return Reply.value(0);
				}
				message.approveResult = request.argInt(2) == 1 ? 1 : 0;
				return Reply.value(1);
			}
		}
		return Reply.value(0);
	}

	/** Counts one view of the operator push (args: push id). J is 1. */
	static Reply increasePushViewCount(State state, Request request) {
		state.pushViews.merge(request.argInt(0), 1, Integer::sum);
		return Reply.value(1);
	}

	/**
	 * The reading report's notice for the user (args: userId), as JSON text: the report is open,
	 * made for a user with children, and lists them (childArrayJson: pk, name).
	 */
	static Reply getReadingReportHomeInfo(State state, Request request) {
		List<Map<String, Object>> children = new ArrayList<>();
		for (Child child : state.childrenOf(request.argInt(0))) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("pk", child.id);
			row.put("name", child.nickname);
			children.add(row);
		}
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("isDuringTheActivity", 1);
		info.put("generateReadingReport", children.isEmpty() ? 0 : 1);
		info.put("isGeneratedReadingReport", 1);
		info.put("childArrayJson", Reply.GSON.toJson(children));
		return Reply.json(info);
	}
}
