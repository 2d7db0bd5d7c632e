// Stands in for the app's web server: the discussion methods of Reading.svc.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.GroupLevel;
import com.zensavia.readingclub.server.State.Topic;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reading.svc, discussion: boards, topics and replies. */
final class DiscussService {
	private DiscussService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// Opening a topic (a push or a message names it); the discussion area adds the rest.
		methods.put("Reading.svc/getReadingBbsTopic", DiscussService::getReadingBbsTopic);
		methods.put("Reading.svc/queryReadingBbsReply2", DiscussService::queryReadingBbsReply);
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

	/** The topic (args: userId, topicId) as a gzipped list of its one row; an empty list for no such topic. */
	static Reply getReadingBbsTopic(State state, Request request) {
		Topic topic = state.topics.get(request.argInt(1));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (topic != null) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("pk", topic.id);
			MessageService.putUser(row, state, topic.userId);
			row.put("title", topic.title);
			row.put("content", topic.content);
			row.put("createTimeDisplayString", topic.createTime.format(MessageService.TIME));
			row.put("replyCount", topic.replies.size());
			rows.add(row);
		}
		return Reply.gzip(rows);
	}

	/** A page of the topic's replies (args: userId, topicId, start, count), gzipped. */
	static Reply queryReadingBbsReply(State state, Request request) {
		Topic topic = state.topics.get(request.argInt(1));
		List<Map<String, Object>> replies = topic == null ? List.of() : topic.replies;
		int start = Math.min(request.argInt(2), replies.size());
		return Reply.gzip(replies.subList(start, Math.min(start + request.argInt(3), replies.size())));
	}
}
