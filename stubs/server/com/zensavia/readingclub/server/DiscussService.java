// Stands in for the app's web server: the discussion methods of Reading.svc.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.AwardEvent;
import com.zensavia.readingclub.server.State.BbsPost;
import com.zensavia.readingclub.server.State.Board;
import com.zensavia.readingclub.server.State.Book;
import com.zensavia.readingclub.server.State.GroupLevel;
import com.zensavia.readingclub.server.State.Note;
import com.zensavia.readingclub.server.State.Topic;
import com.zensavia.readingclub.server.State.TopicReply;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Reading.svc, discussion: boards, topics and replies. Lists answer Base64-gzip JSON; the changes
 * answer a number, as their callers read them.
 */
final class DiscussService {
	/** Points a new topic earns ("发帖 +%d分"). */
	static final int TOPIC_POINTS = 5;
	/** The attachment kinds by attachment_type: the J fields' prefix and the row's key. */
	private static final String[] KINDS = { "picture", "book", "booklist", "topic", "experience" };
	private static final String[] ARRAY_KEYS = { "pictureInfoArrayJson", "bookArrayJson", "booklistArrayJson",
			"topicArrayJson", "experienceArrayJson" };

	private DiscussService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("Reading.svc/queryReadingBbsBigCategory3", DiscussService::queryReadingBbsBigCategory);
		methods.put("Reading.svc/queryReadingBbsCategory", (state, request) -> boards(state, request.argInt(0),
				board -> board.groupPk == request.argInt(1)));
		methods.put("Reading.svc/queryFollowReadingBbsCategory3", (state, request) -> boards(state, request.argInt(0),
				board -> board.followers.contains(request.argInt(0))));
		methods.put("Reading.svc/getReadingBbsCategory", (state, request) -> boards(state, request.argInt(0),
				board -> board.id == request.argInt(1)));
		methods.put("Reading.svc/followReadingBbsCategory", DiscussService::followReadingBbsCategory);
		methods.put("Reading.svc/queryAwardWinningActivities", DiscussService::queryAwardWinningActivities);
		GroupService.put(methods, "Reading.svc/postReadingBbsTopic4", DiscussService::postReadingBbsTopic);
		methods.put("Reading.svc/modifyReadingBbsTopicV2", DiscussService::modifyReadingBbsTopic);
		methods.put("Reading.svc/deleteReadingBbsTopic", DiscussService::deleteReadingBbsTopic);
		methods.put("Reading.svc/favoriteReadingBbsTopic", DiscussService::favoriteReadingBbsTopic);
		// Opening a topic (from a list, a push or a message).
		methods.put("Reading.svc/getReadingBbsTopic", DiscussService::getReadingBbsTopic);
		methods.put("Reading.svc/queryReadingBbsTopic3", DiscussService::queryReadingBbsTopic);
		methods.put("Reading.svc/queryReadingBbsTopicByCategory", DiscussService::queryReadingBbsTopicByCategory);
		methods.put("Reading.svc/queryReadingBbsTopicByUser", (state, request) -> topics(state, request, 2,
				topic -> topic.userId == request.argInt(1)));
		methods.put("Reading.svc/queryReadingBbsTopicByBook", (state, request) -> topics(state, request, 2,
				topic -> hasBook(topic, request.argInt(1))));
		methods.put("Reading.svc/searchReadingBbsTopic", DiscussService::searchReadingBbsTopic);
		GroupService.put(methods, "Reading.svc/queryLearningGroupTopic", (state, request) -> topics(state, request, 2,
				topic -> topic.learningGroupLevelId == request.argInt(1)));
		methods.put("Reading.svc/queryReadingBbsReply2", DiscussService::queryReadingBbsReply);
		methods.put("Reading.svc/postReadingBbsReply2", DiscussService::postReadingBbsReply);
		methods.put("Reading.svc/deleteReadingBbsReply", DiscussService::deleteReadingBbsReply);
		GroupService.put(methods, "Reading.svc/getLearningGroupLevel1And3", DiscussService::getLearningGroupLevel1And3);
		GroupService.put(methods, "Reading.svc/joinLearningGroupLevel1", DiscussService::joinLearningGroupLevel1);
	}

	/** /userId/levelId: what a post can be tagged with, the learning-group level holding levelId and its lessons, by code. */
	static Reply getLearningGroupLevel1And3(State state, Request request) {
		GroupLevel level = state.groupLevels.get(request.argInt(1));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (level != null) {
			GroupLevel top = GroupService.top(state, level);
			List<GroupLevel> tags = new ArrayList<>(List.of(top));
			tags.addAll(GroupService.lessons(state, top));
			for (GroupLevel tag : tags) {
				rows.add(Map.of("pk", tag.id, "name", tag.code));
			}
		}
		return Reply.gzip(rows);
	}

	/** /userId/levelId/1: joins the learning group of the level holding levelId. */
	static Reply joinLearningGroupLevel1(State state, Request request) {
		GroupLevel level = state.groupLevels.get(request.argInt(1));
		if (level == null) {
			return Reply.gzip(List.of());
		}
		State.LearningGroup group = state.learningGroups.get(level.groupId);
		GroupService.join(group, request.argInt(0), request.argInt(2) == 1);
		return Reply.gzip(List.of(Map.of("userCount", group.members.size())));
	}

	// ---- boards

	/** /userId/1: the groups of boards (pk, name). */
	static Reply queryReadingBbsBigCategory(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map.Entry<Integer, String> group : state.boardGroups.entrySet()) {
			rows.add(Map.of("pk", group.getKey(), "name", group.getValue()));
		}
		return Reply.gzip(rows);
	}

	/** The boards that match, as the board lists and a board's page read them for userId. */
	private static Reply boards(State state, int userId, Predicate<Board> match) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Board board : state.boards.values()) {
			if (match.test(board)) {
				List<Topic> topics = topics(state, topic -> topic.categoryId == board.id);
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("pk", board.id);
				row.put("name", board.name);
				row.put("description", board.description);
				row.put("icon", "");
				row.put("type", board.type);
				row.put("followFlag", board.followers.contains(userId) ? 1 : 0);
				row.put("visibility", 1);
				row.put("topicCount", topics.size());
				row.put("replyCount", topics.stream().mapToInt(topic -> topic.replies.size()).sum());
				row.put("latestTopicTitle", topics.isEmpty() ? "" : topics.get(0).title);
				LocalDate today = LocalDate.now();
				row.put("todayTopicAndReplyCount", topics.stream().mapToLong(topic -> topic.replies.stream()
						.filter(reply -> reply.createTime.toLocalDate().equals(today)).count()
						+ (topic.createTime.toLocalDate().equals(today) ? 1 : 0)).sum());
				rows.add(row);
			}
		}
		return Reply.gzip(rows);
	}

	/** /userId/boardId/1 follows the board, /0 stops following it. J 1, or 0 for no such board. */
	static Reply followReadingBbsCategory(State state, Request request) {
		Board board = state.boards.get(request.argInt(1));
		return mark(board == null ? null : board.followers, request);
	}

	/** Puts the user (args: userId, the object's id, 1 or 0) in or out of the object's users; J 1, or 0 for no such object. */
	private static Reply mark(Set<Integer> users, Request request) {
		if (users == null) {
			return Reply.value(0);
		}
		if (request.argInt(2) == 1) {
			users.add(request.argInt(0));
		} else {
			users.remove(request.argInt(0));
		}
		return Reply.value(1);
	}

	/** /userId: the award events, the latest first (publishDate, name, topicId). */
	static Reply queryAwardWinningActivities(State state, Request request) {
		List<AwardEvent> events = new ArrayList<>(state.awardEvents);
		events.sort(Comparator.comparing((AwardEvent event) -> event.publishDate).reversed());
		List<Map<String, Object>> rows = new ArrayList<>();
		for (AwardEvent event : events) {
			rows.add(Map.of("publishDate", event.publishDate, "name", event.name, "topicId", event.topicId));
		}
		return Reply.gzip(rows);
	}

	// ---- topics

	/**
	 * Posts a topic (J: user_id, category_id, title, content, learningGroupLevelId and the
	 * attachments). A topic of a learning group's level with no board goes to that group's board.
	 * J is the points earned, or -3 when the user has posted that title and text before.
	 */
	static Reply postReadingBbsTopic(State state, Request request) {
		int userId = request.integer("user_id");
		String title = request.text("title");
		String content = request.text("content");
		for (Topic topic : state.topics.values()) {
			if (topic.userId == userId && topic.title.equals(title) && topic.content.equals(content)) {
				return Reply.value(-3);
			}
		}
		Topic topic = state.addTopic(userId, title, content);
		topic.categoryId = request.integer("category_id");
		topic.learningGroupLevelId = request.integer("learningGroupLevelId");
		GroupLevel level = state.groupLevels.get(topic.learningGroupLevelId);
		if (topic.categoryId == 0 && level != null) {
			topic.categoryId = state.learningGroupBoard(state.learningGroups.get(level.groupId)).id;
		}
		readAttachments(state, request, topic);
		state.addScore(userId, "发帖", TOPIC_POINTS, false);
		return Reply.value(TOPIC_POINTS);
	}

	/** Rewrites the user's topic (J: user_id, id, title, content and the attachments). J 1, or 0 when it is not theirs. */
	static Reply modifyReadingBbsTopic(State state, Request request) {
		Topic topic = state.topics.get(request.integer("id"));
		if (topic == null || topic.userId != request.integer("user_id")) {
			return Reply.value(0);
		}
		topic.title = request.text("title");
		topic.content = request.text("content");
		readAttachments(state, request, topic);
		return Reply.value(1);
	}

	/** /userId/topicId: deletes the user's topic. J 1, or 0 when it is not theirs. */
	static Reply deleteReadingBbsTopic(State state, Request request) {
		Topic topic = state.topics.get(request.argInt(1));
		if (topic == null || topic.userId != request.argInt(0)) {
			return Reply.value(0);
		}
		state.topics.remove(topic.id);
		return Reply.value(1);
	}

	/** /userId/topicId/1 keeps the topic as a favourite, /0 stops. J 1, or 0 for no such topic. */
	static Reply favoriteReadingBbsTopic(State state, Request request) {
		Topic topic = state.topics.get(request.argInt(1));
		if (topic != null && request.argInt(2) == 1) {
			MessageService.tell(state, topic.userId, 35, request.argInt(0), topic.id, topic.title, "");
		}
		return mark(topic == null ? null : topic.favorites, request);
	}

	/** The topic (args: userId, topicId) as a gzipped list of its one row; an empty list for no such topic. */
	static Reply getReadingBbsTopic(State state, Request request) {
		Topic topic = state.topics.get(request.argInt(1));
		return Reply.gzip(topic == null ? List.of() : List.of(topicRow(state, topic, request.argInt(0))));
	}

	/** /userId/kind/offset/count: every topic (kind 1), the user's (2), those they replied to (3), their favourites (4). */
	static Reply queryReadingBbsTopic(State state, Request request) {
		int userId = request.argInt(0);
		int kind = request.argInt(1);
		return topics(state, request, 2, topic -> kind == 1 || kind == 2 && topic.userId == userId
				|| kind == 3 && topic.replies.stream().anyMatch(reply -> reply.userId == userId)
				|| kind == 4 && topic.favorites.contains(userId));
	}

	/**
	 * /userId/boardId/kind/offset/count: a board's topics, all (kind 0) or the chosen (精华, 1); the
	 * operator chooses those (bbs.tsv), no screen of the app does.
	 */
	static Reply queryReadingBbsTopicByCategory(State state, Request request) {
		int kind = request.argInt(2);
		return topics(state, request, 3, topic -> (kind == 0 || topic.chosen) && topic.categoryId == request.argInt(1));
	}

	/** The topics whose title or text holds J's search, a page of them from offset (J: search, offset, limit). */
	static Reply searchReadingBbsTopic(State state, Request request) {
		String word = request.text("search").trim().toLowerCase(Locale.ROOT);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Topic topic : topics(state, topic -> (topic.title + "\n" + topic.content).toLowerCase(Locale.ROOT).contains(word))) {
			rows.add(topicRow(state, topic, request.integer("userId")));
		}
		return Reply.gzip(BookService.page(rows, request.integer("offset"), request.integer("limit")));
	}

	/** A page of the topics that match, for the viewer in the first path part, from the offset at path part at. */
	private static Reply topics(State state, Request request, int at, Predicate<Topic> match) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Topic topic : BookService.page(topics(state, match), request.argInt(at), request.argInt(at + 1))) {
			rows.add(topicRow(state, topic, request.argInt(0)));
		}
		return Reply.gzip(rows);
	}

	/** The topics that match, the last written to first. */
	static List<Topic> topics(State state, Predicate<Topic> match) {
		return state.topics.values().stream().filter(match)
				.sorted(Comparator.comparing(Topic::sortTime).thenComparing(topic -> topic.id).reversed())
				.collect(Collectors.toList());
	}

	/** Whether the topic has the book attached. */
	static boolean hasBook(Topic topic, int bookId) {
		return topic.attachmentType == 1 && topic.attached.containsKey(bookId);
	}

	static Map<String, Object> topicRow(State state, Topic topic, int viewer) {
		Map<String, Object> row = postRow(state, topic);
		Board board = state.boards.get(topic.categoryId);
		row.put("title", topic.title);
		row.put("sortTimeDisplayString", topic.sortTime().format(MessageService.TIME));
		row.put("replyCount", topic.replies.size());
		row.put("categoryId", topic.categoryId);
		row.put("categoryName", board == null ? "" : board.name);
		row.put("categoryType", board == null ? 0 : board.type);
		row.put("favorite", topic.favorites.contains(viewer) ? 1 : 0);
		return row;
	}

	// ---- replies

	/** A page of the topic's replies (args: userId, topicId, start, count), oldest first, gzipped. */
	static Reply queryReadingBbsReply(State state, Request request) {
		Topic topic = state.topics.get(request.argInt(1));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (TopicReply reply : BookService.page(topic == null ? List.of() : topic.replies, request.argInt(2), request.argInt(3))) {
			Map<String, Object> row = postRow(state, reply);
			row.put("floorNo", reply.floorNo);
			for (TopicReply quoted : topic.replies) {
				if (quoted.id == reply.quoteReplyId) {
					row.put("quoteContent", quoted.content);
					row.put("quoteUserId", quoted.userId);
					row.put("quoteUserName", state.users.containsKey(quoted.userId) ? state.users.get(quoted.userId).name : "");
				}
			}
			rows.add(row);
		}
		return Reply.gzip(rows);
	}

	/**
	 * Replies to a topic (J: user_id, topic_id, content, quote_reply_id and the attachments); the
	 * topic's author, and the quoted reply's, get a message of it. J is the points earned (0), or
	 * -1 for no such topic.
	 */
	static Reply postReadingBbsReply(State state, Request request) {
		Topic topic = state.topics.get(request.integer("topic_id"));
		if (topic == null) {
			return Reply.value(-1);
		}
		int userId = request.integer("user_id");
		int floorNo = topic.replies.isEmpty() ? 1 : topic.replies.get(topic.replies.size() - 1).floorNo + 1;
		TopicReply reply = new TopicReply(state.newId(), userId, request.text("content"), floorNo,
				request.integer("quote_reply_id"));
		readAttachments(state, request, reply);
		List<Integer> told = new ArrayList<>(List.of(userId));
		for (TopicReply quoted : topic.replies) {
			if (quoted.id == reply.quoteReplyId) {
				tell(state, told, quoted.userId, topic, reply);
			}
		}
		tell(state, told, topic.userId, topic, reply);
		topic.replies.add(reply);
		return Reply.value(0);
	}

	/** A message (16, a reply to a topic) of the reply to toUserId, unless told already. */
	private static void tell(State state, List<Integer> told, int toUserId, Topic topic, TopicReply reply) {
		if (!told.contains(toUserId)) {
			told.add(toUserId);
			State.Message message = state.addMessage(toUserId, 16, reply.userId, topic.id);
			message.replyId = reply.id;
			message.name = topic.title;
			message.content = reply.content;
		}
	}

	/** /userId/replyId: deletes the user's reply. J 1, or 0 when it is not theirs. */
	static Reply deleteReadingBbsReply(State state, Request request) {
		for (Topic topic : state.topics.values()) {
			if (topic.replies.removeIf(reply -> reply.id == request.argInt(1) && reply.userId == request.argInt(0))) {
				return Reply.value(1);
			}
		}
		return Reply.value(0);
	}

	// ---- what topics and replies have in common

	/** A topic's or reply's row: its pk, author, text, time and attachments. */
	private static Map<String, Object> postRow(State state, BbsPost post) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("pk", post.id);
		MessageService.putUser(row, state, post.userId);
		row.put("content", post.content);
		row.put("createTimeDisplayString", post.createTime.format(MessageService.TIME));
		if (post.attachmentType >= 0) {
			List<Map<String, Object>> items = new ArrayList<>();
			for (State.Picture picture : post.pictures) {
				items.add(ReviewService.pictureItem(picture));
			}
			for (Map.Entry<Integer, Integer> attached : post.attached.entrySet()) {
				Map<String, Object> item = attachment(state, post.attachmentType, attached.getKey(), attached.getValue());
				if (item != null) {
					items.add(item);
				}
			}
			row.put(ARRAY_KEYS[post.attachmentType], ReviewService.json(items));
		}
		return row;
	}

	/**
	 * An attached book, book list (pk and type: the book lists' area keeps their names), topic or
	 * note as the attachment rows read it; null when it is gone.
	 */
	private static Map<String, Object> attachment(State state, int kind, int id, int booklistType) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("pk", id);
		if (kind == 1) {
			Book book = state.bookById(id);
			return book == null ? null : BookService.bookMap(book);
		} else if (kind == 2) {
			item.put("type", booklistType);
		} else if (kind == 3) {
			Topic topic = state.topics.get(id);
			if (topic == null) {
				return null;
			}
			item.put("name", topic.title);
		} else if (kind == 4) {
			Note note = state.notes.get(id);
			if (note == null) {
				return null;
			}
			item.put("name", note.title);
		}
		return item;
	}

	/**
	 * The post's attachments from J: attachment_type and, for its kind, &lt;kind&gt;_count and per
	 * item &lt;kind&gt;{i}_id (a book list's also _type), or a picture's _file_name, _width,
	 * _height and _data (Base64; none for a picture the server has).
	 */
	private static void readAttachments(State state, Request request, BbsPost post) {
		int kind = request.j.has("attachment_type") ? request.integer("attachment_type") : -1;
		post.pictures = new ArrayList<>();
		post.attached = new LinkedHashMap<>();
		if (kind < 0 || kind >= KINDS.length) {
			post.attachmentType = -1;
			return;
		}
		for (int i = 0; i < request.integer(KINDS[kind] + "_count"); i++) {
			String prefix = KINDS[kind] + i + "_";
			if (kind == 0) {
				post.pictures.add(ReviewService.picture(state, request, prefix, post.userId));
			} else {
				post.attached.put(request.integer(prefix + "id"), request.integer(prefix + "type"));
			}
		}
		post.attachmentType = post.pictures.isEmpty() && post.attached.isEmpty() ? -1 : kind;
	}
}
