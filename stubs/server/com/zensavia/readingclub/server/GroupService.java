// Stands in for the app's web server: the learning-group and check-in methods.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.Book;
import com.zensavia.readingclub.server.State.ChatRoom;
import com.zensavia.readingclub.server.State.Child;
import com.zensavia.readingclub.server.State.GroupLevel;
import com.zensavia.readingclub.server.State.GroupPost;
import com.zensavia.readingclub.server.State.LearningGroup;
import com.zensavia.readingclub.server.State.ReadingRecord;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Reading.svc and ReadingChallenge.svc: learning groups, summaries, notes and reading check-in.
 * The groups, their levels, books and chat rooms are an administrator's data: they are read from
 * {@link #GROUPS} when a method first needs them. Lists answer Base64-gzip JSON, as their callers read.
 */
final class GroupService {
	/** The learning groups, relative to the working directory (Maven runs from the project root). */
	static final String GROUPS = "stubs/server/data/groups.tsv";
	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	/** The summary form's fields, kept as the app sends them. */
	private static final String[] EXPERIENCE_FIELDS = { "title", "childGuid", "learningFrequencyTime",
			"learningFrequencyNumberOfTimes", "learningFrequencyHour", "learnHowLongTimeCount", "learnHowLongTimeUnit",
			"learnHowLongFinishCount", "learnHowLongFinishUnit", "difficultyEvaluation", "parentsParticipate" };
	/** voteV2's object types. */
	private static final int EXPERIENCE = 17;
	private static final int NOTE = 18;

	private GroupService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		put(methods, "Reading.svc/getAllLearningGroup2", GroupService::getAllLearningGroup2);
		put(methods, "Reading.svc/getLearningGroup3", GroupService::getLearningGroup3);
		put(methods, "Reading.svc/getLearningGroupLevel1_2", GroupService::getLearningGroupLevel1);
		put(methods, "Reading.svc/joinLearningGroup", GroupService::joinLearningGroup);
		put(methods, "Reading.svc/queryJoinLearningGroupUser", GroupService::queryJoinLearningGroupUser);
		put(methods, "Reading.svc/learningGroupPunchV2", GroupService::learningGroupPunch);
		put(methods, "Reading.svc/finishLearningGroupLesson2", GroupService::finishLearningGroupLesson);
		put(methods, "Reading.svc/getAllLearningGroupLevel1", GroupService::getAllLearningGroupLevel1);
		put(methods, "Reading.svc/getLearningGroupLevelBook2", GroupService::getLearningGroupLevelBook);
		put(methods, "Reading.svc/getLearningGroupChatRoom", GroupService::getLearningGroupChatRoom);
		put(methods, "Reading.svc/getLearningGroupChatRoomInfo2", GroupService::getLearningGroupChatRoomInfo);
		put(methods, "Reading.svc/joinLearningGroupChatRoom", GroupService::joinLearningGroupChatRoom);
		put(methods, "Reading.svc/exitLearningGroupChatRoom", GroupService::exitLearningGroupChatRoom);
		put(methods, "Reading.svc/setLearningGroupChatRoomMessageDoNotDisturbFlag", GroupService::setDoNotDisturb);
		put(methods, "Reading.svc/getLearningGroupPunchOfMonthV2_2", GroupService::getLearningGroupPunchOfMonth);
		put(methods, "Reading.svc/getLearningGroupPunchStatisticsInfoV2", GroupService::getLearningGroupPunchStatistics);
		put(methods, "Reading.svc/getLearningLessonOfDay3", GroupService::getLearningLessonOfDay);
		put(methods, "Reading.svc/getLearningGroupPunchFeedV2", GroupService::getLearningGroupPunchFeed);
		put(methods, "Reading.svc/queryLearningGroupReadingRecord", GroupService::queryLearningGroupReadingRecord);
		put(methods, "Reading.svc/postLearningGroupExperience", (state, request) ->
				write(state, request, state.experiences, false, "learningGroupLevelId", EXPERIENCE_FIELDS));
		put(methods, "Reading.svc/modifyLearningGroupExperience", (state, request) ->
				write(state, request, state.experiences, true, "learningGroupLevelId", EXPERIENCE_FIELDS));
		put(methods, "Reading.svc/deleteLearningGroupExperience", (state, request) ->
				delete(state.experiences, request));
		put(methods, "Reading.svc/getLearningGroupExperience", (state, request) ->
				get(state, request, state.experiences));
		put(methods, "Reading.svc/favoriteLearningGroupExperience", GroupService::favoriteLearningGroupExperience);
		put(methods, "Reading.svc/voteV2", GroupService::vote);
		put(methods, "Reading.svc/queryLearningGroupExperience2", GroupService::queryLearningGroupExperience);
		put(methods, "Reading.svc/getLearningGroupLevelForQueryExperience", GroupService::getLevelsForQueryExperience);
		put(methods, "Reading.svc/queryMyLearningGroupExperience", GroupService::queryMyLearningGroupExperience);
		put(methods, "Reading.svc/getLearningGroupLevelForWriteExperience2", GroupService::getLevelsForWriteExperience);
		put(methods, "Reading.svc/postLearningGroupNotes", (state, request) ->
				write(state, request, state.groupNotes, false, "levelId"));
		put(methods, "Reading.svc/modifyLearningGroupNotes", (state, request) ->
				write(state, request, state.groupNotes, true, "levelId"));
		put(methods, "Reading.svc/deleteLearningGroupNotes", (state, request) -> delete(state.groupNotes, request));
		put(methods, "Reading.svc/getLearningGroupNotes", (state, request) -> get(state, request, state.groupNotes));
		put(methods, "Reading.svc/getLearningGroupLevelForWriteNotes", GroupService::getLevelsForWriteNotes);
		put(methods, "Reading.svc/getLearningGroupLevelForQueryNotes", GroupService::getLevelsForQueryNotes);
		put(methods, "Reading.svc/queryLearningGroupNotes", GroupService::queryLearningGroupNotes);
		put(methods, "Reading.svc/queryUserLearningGroupNotes", GroupService::queryUserLearningGroupNotes);
		put(methods, "ReadingChallenge.svc/getReadTogetherInfo", GroupService::getReadTogetherInfo);
		put(methods, "ReadingChallenge.svc/joinReadTogether", GroupService::joinReadTogether);
		put(methods, "ReadingChallenge.svc/punchV2", GroupService::punch);
		put(methods, "ReadingChallenge.svc/getReadTogetherFeed", GroupService::getReadTogetherFeed);
		put(methods, "ReadingChallenge.svc/getPunchOfMonthV2", GroupService::getPunchOfMonth);
		put(methods, "ReadingChallenge.svc/getReadTogetherStatisticsInfo", GroupService::getReadTogetherStatistics);
	}

	/** Registers a method that finds the groups read in. */
	static void put(Map<String, WebServer.Method> methods, String name, WebServer.Method method) {
		methods.put(name, (state, request) -> method.answer(seeded(state), request));
	}

	/** The state with the groups of {@link #GROUPS} in it, read once. */
	private static State seeded(State state) {
		if (!state.learningGroups.isEmpty()) {
			return state;
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(GROUPS), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("learning groups " + Paths.get(GROUPS).toAbsolutePath(), e);
		}
		LearningGroup group = null;
		GroupLevel level = null;
		GroupLevel unit = null;
		for (String line : lines) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			switch (f[0]) {
			case "group":
				group = new LearningGroup(state.newId(), f[1], f[2], f[3], f[4], f[5]);
				state.learningGroups.put(group.id, group);
				break;
			case "level":
				level = addLevel(state, group.id, 0, 1, f);
				break;
			case "unit":
				unit = addLevel(state, group.id, level.id, 2, f);
				break;
			case "lesson":
				addLevel(state, group.id, unit.id, 3, f);
				break;
			case "book":
				level.books.add(f[1]);
				break;
			case "room":
				ChatRoom room = new ChatRoom(state.newId(), group.id, f[1], f[2]);
				state.chatRooms.put(room.id, room);
				break;
			default:
				throw new IllegalArgumentException(GROUPS + ": " + line);
			}
		}
		return state;
	}

	private static GroupLevel addLevel(State state, int groupId, int parentId, int depth, String[] f) {
		GroupLevel level = new GroupLevel(state.newId(), groupId, parentId, depth, f[1], f[2]);
		state.groupLevels.put(level.id, level);
		return level;
	}

	// ---- the groups, their levels and members ----

	/** The groups, the user's first ("我参加的", or "全部学习小组" when none) then the others. */
	static Reply getAllLearningGroup2(State state, Request request) {
		int userId = request.argInt(0);
		List<Map<String, Object>> joined = new ArrayList<>();
		List<Map<String, Object>> others = new ArrayList<>();
		for (LearningGroup group : state.learningGroups.values()) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("pk", group.id);
			row.put("englishTitle", group.englishTitle);
			row.put("chineseTitle", group.chineseTitle);
			row.put("userCount", group.members.size());
			row.put("punchDays", days(group.punches, userId).size());
			(group.members.containsKey(userId) ? joined : others).add(row);
		}
		startSection(joined, 2);
		startSection(others, joined.isEmpty() ? 1 : 3);
		joined.addAll(others);
		return Reply.gzip(joined);
	}

	private static void startSection(List<Map<String, Object>> rows, int sectionType) {
		if (!rows.isEmpty()) {
			rows.get(0).put("sectionType", sectionType);
		}
	}

	/** A group for userId, with gradeId (one of its levels; another id means its first) as the level shown. */
	static Reply getLearningGroup3(State state, Request request) {
		int userId = request.argInt(0);
		LearningGroup group = state.learningGroups.get(request.argInt(1));
		if (group == null) {
			return Reply.gzip(List.of());
		}
		List<GroupLevel> levels = children(state, group.id, 0);
		GroupLevel shown = levels.get(0);
		int bookCount = 0;
		List<Map<String, Object>> levelArray = new ArrayList<>();
		for (GroupLevel level : levels) {
			bookCount += level.books.size();
			levelArray.add(levelRow(level));
			if (level.id == request.argInt(2)) {
				shown = level;
			}
		}
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("pk", group.id);
		map.put("englishTitle", group.englishTitle);
		map.put("chineseTitle", group.chineseTitle);
		map.put("description", group.description);
		map.put("createDate", group.createDate);
		map.put("unitOrBook", group.unitOrBook);
		map.put("bookCount", bookCount);
		map.put("joinUserCount", group.members.size());
		map.put("bbsCategoryId", state.learningGroupBoard(group).id);
		map.put("joinFlag", group.members.containsKey(userId) ? 1 : 0);
		map.put("punchFlag", days(group.punches, userId).contains(LocalDate.now()) ? 1 : 0);
		map.put("punchDays", days(group.punches, userId).size());
		map.put("levelArrayJson", json(levelArray));
		map.put("firstLevelArrayJson", json(List.of(levelDetail(state, shown, userId))));
		return Reply.gzip(List.of(map));
	}

	/** The level gradeId as the group screen shows it, a list of one. */
	static Reply getLearningGroupLevel1(State state, Request request) {
		GroupLevel level = state.groupLevels.get(request.argInt(1));
		return Reply.gzip(level == null ? List.of() : List.of(levelDetail(state, level, request.argInt(0))));
	}

	/**
	 * A level with the user's progress and its units and lessons, each lesson with its notes and
	 * whether the user finished it.
	 */
	private static Map<String, Object> levelDetail(State state, GroupLevel level, int userId) {
		Map<String, Object> map = levelRow(level);
		map.putAll(user(state, userId));
		List<GroupLevel> lessons = lessons(state, level);
		int finished = (int) lessons.stream().filter(lesson -> lesson.finished.containsKey(userId)).count();
		map.put("finishUnitCount", finished);
		map.put("finishRate", lessons.isEmpty() ? 0 : finished * 100 / lessons.size());
		List<Map<String, Object>> rows = new ArrayList<>();
		for (GroupLevel unit : children(state, level.groupId, level.id)) {
			rows.add(lessonRow(state, unit, userId));
			for (GroupLevel lesson : children(state, level.groupId, unit.id)) {
				rows.add(lessonRow(state, lesson, userId));
			}
		}
		map.put("lessonArrayJson", json(rows));
		return map;
	}

	private static Map<String, Object> lessonRow(State state, GroupLevel level, int userId) {
		Map<String, Object> row = levelRow(level);
		row.put("depth", level.depth);
		row.put("notesCount", posts(state.groupNotes.values(), state, level.id).size());
		row.put("status", level.finished.containsKey(userId) ? 2 : 1);
		return row;
	}

	private static Map<String, Object> levelRow(GroupLevel level) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("pk", level.id);
		row.put("code", level.code);
		row.put("title", level.title);
		return row;
	}

	/** Joins (action 1) or leaves (0) a group; J lists the group's member count as "userCount". */
	static Reply joinLearningGroup(State state, Request request) {
		LearningGroup group = state.learningGroups.get(request.argInt(1));
		if (group == null) {
			return Reply.gzip(List.of());
		}
		join(group, request.argInt(0), request.argInt(2) == 1);
		return Reply.gzip(List.of(Map.of("userCount", group.members.size())));
	}

	static void join(LearningGroup group, int userId, boolean join) {
		if (join) {
			group.members.putIfAbsent(userId, LocalDate.now());
		} else {
			group.members.remove(userId);
		}
	}

	/** A page of a group's members, the last to join first. */
	static Reply queryJoinLearningGroupUser(State state, Request request) {
		LearningGroup group = state.learningGroups.get(request.argInt(1));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (group != null) {
			for (Map.Entry<Integer, LocalDate> member : group.members.entrySet()) {
				Map<String, Object> row = user(state, member.getKey());
				row.put("joinTime", member.getValue().toString());
				rows.add(0, row);
			}
		}
		return Reply.gzip(page(rows, request.argInt(2), request.argInt(3)));
	}

	/** Today's check-in in a group, for its members only. */
	static Reply learningGroupPunch(State state, Request request) {
		int userId = request.argInt(0);
		LearningGroup group = state.learningGroups.get(request.argInt(1));
		if (group == null) {
			return Reply.gzip(List.of());
		}
		if (group.members.containsKey(userId)) {
			checkingIn(group.punches, userId).add(LocalDate.now());
		}
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("punchFlag", days(group.punches, userId).contains(LocalDate.now()) ? 1 : 0);
		map.put("punchDays", days(group.punches, userId).size());
		map.put("todayPunchUserCount",
				group.punches.values().stream().filter(days -> days.contains(LocalDate.now())).count());
		map.put("userCount", group.members.size());
		return Reply.gzip(List.of(map));
	}

	/** Marks a lesson finished today (1) or not (0); J has the user's progress in its level. */
	static Reply finishLearningGroupLesson(State state, Request request) {
		int userId = request.argInt(0);
		GroupLevel lesson = state.groupLevels.get(request.argInt(1));
		if (lesson == null) {
			return Reply.gzip(List.of());
		}
		if (request.argInt(2) == 1) {
			lesson.finished.put(userId, LocalDate.now());
		} else {
			lesson.finished.remove(userId);
		}
		Map<String, Object> progress = levelDetail(state, top(state, lesson), userId);
		return Reply.gzip(List.of(Map.of("finishRate", progress.get("finishRate"), "finishUnitCount",
				progress.get("finishUnitCount"))));
	}

	/** The levels of a group by code, for choosing the books of one. */
	static Reply getAllLearningGroupLevel1(State state, Request request) {
		LearningGroup group = state.learningGroups.get(request.argInt(1));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (group != null) {
			for (GroupLevel level : children(state, group.id, 0)) {
				rows.add(Map.of("pk", level.id, "name", level.code));
			}
		}
		return Reply.gzip(rows);
	}

	/**
	 * The books of a level from the catalogue: /userId/groupId/levelId/start/count pages the books of
	 * levelId (-1 for every level of the group); /userId/levelId lists those of the level holding levelId.
	 */
	static Reply getLearningGroupLevelBook(State state, Request request) {
		List<GroupLevel> levels = new ArrayList<>();
		boolean paged = request.args.size() >= 5;
		GroupLevel level = state.groupLevels.get(request.argInt(paged ? 2 : 1));
		if (paged && request.argInt(2) == -1) {
			levels.addAll(children(state, request.argInt(1), 0));
		} else if (level != null) {
			levels.add(top(state, level));
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (GroupLevel each : levels) {
			for (String isbn : each.books) {
				Book book = state.bookByIsbn(isbn);
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("pk", book.id);
				row.put("isbn", book.isbn);
				row.put("name", book.title);
				row.put("author", book.author);
				row.put("press", book.publisher);
				row.put("publishDate", book.publishDate);
				rows.add(row);
			}
		}
		return Reply.gzip(paged ? page(rows, request.argInt(3), request.argInt(4)) : rows);
	}

	// ---- chat rooms ----

	static Reply getLearningGroupChatRoom(State state, Request request) {
		int userId = request.argInt(0);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (ChatRoom room : state.chatRooms.values()) {
			if (room.groupId == request.argInt(1)) {
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("pk", room.id);
				row.put("name", room.name);
				row.put("memberCount", room.members.size());
				row.put("joinFlag", room.members.contains(userId) ? 1 : 0);
				rows.add(row);
			}
		}
		return Reply.gzip(rows);
	}

	/** A chat room's settings: /userId/groupId/roomId. */
	static Reply getLearningGroupChatRoomInfo(State state, Request request) {
		int userId = request.argInt(0);
		ChatRoom room = state.chatRooms.get(request.argInt(2));
		if (room == null) {
			return Reply.gzip(List.of());
		}
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("groupChineseTitle", state.learningGroups.get(room.groupId).chineseTitle);
		map.put("memberCount", room.members.size());
		map.put("administratorArrayJson", "[]");
		map.put("announcement", room.announcement);
		map.put("joinFlag", room.members.contains(userId) ? 1 : 0);
		map.put("messageDoNotDisturbFlag", room.quiet.contains(userId) ? 1 : 0);
		return Reply.gzip(List.of(map));
	}

	/** /userId/groupId/roomId; J is 1, or 0 for no such room. */
	static Reply joinLearningGroupChatRoom(State state, Request request) {
		ChatRoom room = state.chatRooms.get(request.argInt(2));
		if (room == null) {
			return Reply.value(0);
		}
		room.members.add(request.argInt(0));
		return Reply.value(1);
	}

	/** /userId/roomId; J is 1, or 0 for no such room. */
	static Reply exitLearningGroupChatRoom(State state, Request request) {
		ChatRoom room = state.chatRooms.get(request.argInt(1));
		if (room == null) {
			return Reply.value(0);
		}
		room.members.remove(request.argInt(0));
		room.quiet.remove(request.argInt(0));
		return Reply.value(1);
	}

	/** /userId/roomId/flag: 1 turns a member's notices of the room off, 0 on; J is 1, or 0 for one who is not in it. */
	static Reply setDoNotDisturb(State state, Request request) {
		int userId = request.argInt(0);
		ChatRoom room = state.chatRooms.get(request.argInt(1));
		if (room == null || !room.members.contains(userId)) {
			return Reply.value(0);
		}
		if (request.argInt(2) == 1) {
			room.quiet.add(userId);
		} else {
			room.quiet.remove(userId);
		}
		return Reply.value(1);
	}

	// ---- check-ins: a group's (Reading.svc) and the read-together challenge's (ReadingChallenge.svc) ----

	/** /userId/groupId/yyyy-MM-dd: the days of that month the user checked in, as "1,5,12" in the first item's "name". */
	static Reply getLearningGroupPunchOfMonth(State state, Request request) {
		LearningGroup group = state.learningGroups.get(request.argInt(1));
		return monthDays(group == null ? new TreeSet<>() : days(group.punches, request.argInt(0)), request.args.get(2));
	}

	/** /userId/yyyy-MM-dd: the days of that month the user checked in to read together. */
	static Reply getPunchOfMonth(State state, Request request) {
		return monthDays(days(state.readTogetherPunches, request.argInt(0)), request.args.get(1));
	}

	private static Reply monthDays(TreeSet<LocalDate> days, String date) {
		YearMonth month = YearMonth.from(LocalDate.parse(date));
		String name = days.subSet(month.atDay(1), true, month.atEndOfMonth(), true).stream()
				.map(day -> String.valueOf(day.getDayOfMonth())).collect(Collectors.joining(","));
		return Reply.gzip(List.of(Map.of("name", name)));
	}

	static Reply getLearningGroupPunchStatistics(State state, Request request) {
		LearningGroup group = state.learningGroups.get(request.argInt(1));
		if (group == null) {
			return Reply.gzip(List.of());
		}
		int userId = request.argInt(0);
		return statistics(group.members.get(userId), days(group.punches, userId), group.members.size());
	}

	static Reply getReadTogetherStatistics(State state, Request request) {
		int userId = request.argInt(0);
		return statistics(state.readTogetherMembers.get(userId), days(state.readTogetherPunches, userId),
				state.readTogetherMembers.size());
	}

	/** Days since joining (0 for one who has not), days checked in, and the number taking part. */
	private static Reply statistics(LocalDate joined, TreeSet<LocalDate> days, int participants) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("joinDays", joined == null ? 0 : ChronoUnit.DAYS.between(joined, LocalDate.now()) + 1);
		map.put("punchDays", days.size());
		map.put("numberOfParticipants", participants);
		return Reply.gzip(List.of(map));
	}

	/** /userId/groupId/yyyy-MM-dd: the lessons of the group the user finished that day, by title. */
	static Reply getLearningLessonOfDay(State state, Request request) {
		int userId = request.argInt(0);
		LocalDate day = LocalDate.parse(request.args.get(2));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (GroupLevel lesson : state.groupLevels.values()) {
			if (lesson.groupId == request.argInt(1) && day.equals(lesson.finished.get(userId))) {
				rows.add(Map.of("pk", lesson.id, "englishTitle", lesson.title));
			}
		}
		return Reply.gzip(rows);
	}

	/** /userId/groupId/type/start/count: the group's check-ins, newest (type 1) or most days (2) first. */
	static Reply getLearningGroupPunchFeed(State state, Request request) {
		LearningGroup group = state.learningGroups.get(request.argInt(1));
		return feed(state, group == null ? Map.of() : group.punches, request.argInt(2), request.argInt(3),
				request.argInt(4));
	}

	/** /userId/type/start/count: the read-together check-ins, newest (1), most days (2) or most days this week (3) first. */
	static Reply getReadTogetherFeed(State state, Request request) {
		return feed(state, state.readTogetherPunches, request.argInt(1), request.argInt(2), request.argInt(3));
	}

	/** The check-in rows; of those alike, the one who checked in last comes first (punches holds them in that order). */
	private static Reply feed(State state, Map<Integer, TreeSet<LocalDate>> punches, int type, int start, int count) {
		LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map.Entry<Integer, TreeSet<LocalDate>> each : punches.entrySet()) {
			if (!each.getValue().isEmpty()) {
				Map<String, Object> row = user(state, each.getKey());
				row.put("time", each.getValue().last().toString());
				row.put("punchDays", type == 3 ? each.getValue().tailSet(monday).size() : each.getValue().size());
				rows.add(0, row);
			}
		}
		Comparator<Map<String, Object>> order = type == 1 ? Comparator.comparing(row -> (String) row.get("time"))
				: Comparator.comparing(row -> (Integer) row.get("punchDays"));
		rows.sort(order.reversed());
		return Reply.gzip(page(rows, start, count));
	}

	static Reply getReadTogetherInfo(State state, Request request) {
		return Reply.gzip(List.of(readTogether(state, request.argInt(0))));
	}

	static Reply joinReadTogether(State state, Request request) {
		state.readTogetherMembers.putIfAbsent(request.argInt(0), LocalDate.now());
		return getReadTogetherInfo(state, request);
	}

	/** /userId/yyyy-MM-dd: checks in that day, or takes the check-in back when there is one. */
	static Reply punch(State state, Request request) {
		TreeSet<LocalDate> days = checkingIn(state.readTogetherPunches, request.argInt(0));
		LocalDate day = LocalDate.parse(request.args.get(1));
		if (!days.remove(day)) {
			days.add(day);
		}
		Map<String, Object> info = readTogether(state, request.argInt(0));
		info.put("punchFlag", days.contains(day) ? 1 : 0);
		return Reply.gzip(List.of(info));
	}

	/** The user's read-together card: joined or not, today, this week's check-ins from Monday ("1,0,…"). */
	private static Map<String, Object> readTogether(State state, int userId) {
		TreeSet<LocalDate> days = days(state.readTogetherPunches, userId);
		LocalDate today = LocalDate.now();
		List<String> week = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			week.add(days.contains(today.with(DayOfWeek.MONDAY).plusDays(i)) ? "1" : "0");
		}
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("joinFlag", state.readTogetherMembers.containsKey(userId) ? 1 : 0);
		map.put("numberOfParticipants", state.readTogetherMembers.size());
		map.put("date", today.toString());
		map.put("dayOfTheWeek", today.getDayOfWeek().getValue());
		map.put("thisWeekPunch", String.join(",", week));
		map.put("punchFlag", days.contains(today) ? 1 : 0);
		map.put("punchDays", days.size());
		return map;
	}

	// ---- summaries (学习小结) ----

	/** /userId/pk/flag: keeps (1) or drops (0) the summary among the user's favourites. */
	static Reply favoriteLearningGroupExperience(State state, Request request) {
		GroupPost post = state.experiences.get(request.argInt(1));
		if (request.argInt(2) == 1) {
			MessageService.tell(state, MessageService.FAVORED, EXPERIENCE, request.argInt(1), request.argInt(0), "");
		}
		return mark(post == null ? null : post.favorites, request.argInt(0), request.argInt(2));
	}

	/** /userId/type/pk/flag: a vote for (1) or back from (0) a summary (type 17) or a note (18). */
	static Reply vote(State state, Request request) {
		int type = request.argInt(1);
		GroupPost post = (type == EXPERIENCE ? state.experiences : type == NOTE ? state.groupNotes : Map.<Integer, GroupPost>of())
				.get(request.argInt(2));
		if (request.argInt(3) == 1) {
			MessageService.tell(state, MessageService.VOTED, type, request.argInt(2), request.argInt(0), "");
		}
		return mark(post == null ? null : post.votes, request.argInt(0), request.argInt(3));
	}

	/** /userId/levelId/start/count: the reading records posted at levelId or under it, newest first. */
	static Reply queryLearningGroupReadingRecord(State state, Request request) {
		List<ReadingRecord> records = state.readingRecords.values().stream()
				.filter(record -> state.groupLevels.containsKey(record.learningGroupLevelId)
						&& under(state, state.groupLevels.get(record.learningGroupLevelId), request.argInt(1)))
				.sorted(Comparator.comparing((ReadingRecord record) -> record.id).reversed()).collect(Collectors.toList());
		return Reply.gzip(page(records, request.argInt(2), request.argInt(3)).stream()
				.map(record -> ReadingRecordService.recordItem(state, record, request.argInt(0))).collect(Collectors.toList()));
	}

	/** Adds the user to (flag 1) or takes the user from (0) the users; J is 1, or 0 when there is no post. */
	private static Reply mark(Collection<Integer> users, int userId, int flag) {
		if (users == null) {
			return Reply.value(0);
		}
		if (flag == 1) {
			users.add(userId);
		} else {
			users.remove(userId);
		}
		return Reply.value(1);
	}

	/**
	 * /userId/groupId/levelId/sort/start/count: a group's summaries at levelId (-1 for all), newest
	 * (1) or most voted (2) first.
	 */
	static Reply queryLearningGroupExperience(State state, Request request) {
		int userId = request.argInt(0);
		int levelId = request.argInt(2);
		List<GroupPost> posts = new ArrayList<>();
		for (GroupPost post : state.experiences.values()) {
			GroupLevel level = state.groupLevels.get(post.levelId);
			if (level.groupId == request.argInt(1) && (levelId == -1 || under(state, level, levelId))) {
				posts.add(post);
			}
		}
		return Reply.gzip(page(sorted(posts, request.argInt(3)), request.argInt(4), request.argInt(5)).stream()
				.map(post -> experience(state, post, userId)).collect(Collectors.toList()));
	}

	/** /userId/type/start/count: the summaries the user wrote (type 1) or keeps among favourites (2), newest first. */
	static Reply queryMyLearningGroupExperience(State state, Request request) {
		int userId = request.argInt(0);
		List<GroupPost> posts = new ArrayList<>();
		for (GroupPost post : state.experiences.values()) {
			if (request.argInt(1) == 2 ? post.favorites.contains(userId) : post.userId == userId) {
				posts.add(post);
			}
		}
		return Reply.gzip(page(sorted(posts, 1), request.argInt(2), request.argInt(3)).stream()
				.map(post -> experience(state, post, userId)).collect(Collectors.toList()));
	}

	/** A group's levels with their summary counts, after an "all" row (pk -1). */
	static Reply getLevelsForQueryExperience(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		int all = 0;
		for (GroupLevel level : children(state, request.argInt(1), 0)) {
			int count = posts(state.experiences.values(), state, level.id).size();
			Map<String, Object> row = levelRow(level);
			row.put("name", level.title);
			row.put("count", count);
			all += count;
			rows.add(row);
		}
		rows.add(0, Map.of("pk", -1, "code", "", "name", "全部", "count", all));
		return Reply.gzip(rows);
	}

	/** What a summary can be about: the group's levels, each with itself and its lessons; the user's first child by default. */
	static Reply getLevelsForWriteExperience(State state, Request request) {
		int userId = request.argInt(0);
		List<Map<String, Object>> levels = new ArrayList<>();
		for (GroupLevel level : children(state, request.argInt(1), 0)) {
			List<Map<String, Object>> choices = new ArrayList<>();
			List<GroupLevel> each = new ArrayList<>(List.of(level));
			each.addAll(lessons(state, level));
			for (GroupLevel choice : each) {
				Map<String, Object> row = levelRow(choice);
				row.put("topLevelId", level.id);
				choices.add(row);
			}
			Map<String, Object> row = levelRow(level);
			row.put("level1Or3ArrayJson", json(choices));
			levels.add(row);
		}
		List<Child> children = state.childrenOf(userId);
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("defaultChildGuid", children.isEmpty() ? "" : children.get(0).guid);
		map.put("defaultTopLevelId", levels.isEmpty() ? 0 : levels.get(0).get("pk"));
		map.put("levelArrayJson", json(levels));
		return Reply.gzip(List.of(map));
	}

	private static Map<String, Object> experience(State state, GroupPost post, int userId) {
		Map<String, Object> map = post(state, post, userId);
		map.putAll(post.fields);
		GroupLevel top = top(state, state.groupLevels.get(post.levelId));
		map.put("learningGroupId", top.groupId);
		map.put("learningGroupTopLevelId", top.id);
		map.put("learningGroupLevelCode2", map.get("learningGroupLevelCode"));
		map.put("favorite", post.favorites.contains(userId) ? 1 : 0);
		map.put("favoriteCount", post.favorites.size());
		Child child = ChildInfoService.find(state, post.userId, post.fields.getOrDefault("childGuid", ""));
		if (child != null) {
			Map<String, Object> info = ChildInfoService.childInfo(child);
			map.put("childGender", info.get("daughterOrSon"));
			map.put("childAgeInMonth", info.get("ageInMonth"));
		}
		return map;
	}

	// ---- notes (学习笔记) ----

	/** /userId/levelId: the lessons of the level holding levelId, the first as the default. */
	static Reply getLevelsForWriteNotes(State state, Request request) {
		GroupLevel level = state.groupLevels.get(request.argInt(1));
		if (level == null) {
			return Reply.gzip(List.of());
		}
		List<Map<String, Object>> rows = lessons(state, top(state, level)).stream().map(GroupService::levelRow)
				.collect(Collectors.toList());
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("defaultLevelId", rows.isEmpty() ? 0 : rows.get(0).get("pk"));
		map.put("levelArrayJson", json(rows));
		return Reply.gzip(List.of(map));
	}

	/** /userId/levelId: the level's lessons with their note counts, after an "all" row (pk -1). */
	static Reply getLevelsForQueryNotes(State state, Request request) {
		GroupLevel level = state.groupLevels.get(request.argInt(1));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (level != null) {
			for (GroupLevel lesson : lessons(state, level)) {
				Map<String, Object> row = levelRow(lesson);
				row.put("notesCount", posts(state.groupNotes.values(), state, lesson.id).size());
				rows.add(row);
			}
			rows.add(0, Map.of("pk", -1, "code", level.code, "title", "全部", "notesCount",
					posts(state.groupNotes.values(), state, level.id).size()));
		}
		return Reply.gzip(rows);
	}

	/**
	 * /userId/levelId/lessonId/sort/start/count: the level's notes at lessonId (-1 for all), newest
	 * (1) or most voted (2) first.
	 */
	static Reply queryLearningGroupNotes(State state, Request request) {
		int userId = request.argInt(0);
		int lessonId = request.argInt(2);
		List<GroupPost> posts = posts(state.groupNotes.values(), state, lessonId == -1 ? request.argInt(1) : lessonId);
		return Reply.gzip(page(sorted(posts, request.argInt(3)), request.argInt(4), request.argInt(5)).stream()
				.map(post -> post(state, post, userId)).collect(Collectors.toList()));
	}

	/** /userId/writerId/start/count: the notes writerId wrote, newest first. */
	static Reply queryUserLearningGroupNotes(State state, Request request) {
		int userId = request.argInt(0);
		List<GroupPost> posts = state.groupNotes.values().stream().filter(post -> post.userId == request.argInt(1))
				.collect(Collectors.toList());
		return Reply.gzip(page(sorted(posts, 1), request.argInt(2), request.argInt(3)).stream()
				.map(post -> post(state, post, userId)).collect(Collectors.toList()));
	}

	// ---- what summaries and notes share ----

	/** The user who posts: the envelope's U. */
	private static int writer(Request request) {
		return Integer.parseInt(request.u);
	}

	/**
	 * Posts a summary or note to posts, or modifies the one of J's pk, which only its writer may: sets
	 * its level (J's levelKey, which must name one), content, the named fields of J and its pictures.
	 * J answers the new pk, or the modified post as it is read.
	 */
	private static Reply write(State state, Request request, Map<Integer, GroupPost> posts, boolean modify,
			String levelKey, String... fields) {
		int userId = writer(request);
		GroupPost post = modify ? posts.get(request.integer("pk")) : new GroupPost(state.newId(), userId);
		if (post == null || post.userId != userId || state.groupLevels.get(request.integer(levelKey)) == null) {
			return Reply.gzip(List.of());
		}
		post.levelId = request.integer(levelKey);
		post.content = request.text("content");
		for (String field : fields) {
			post.fields.put(field, request.text(field));
		}
		post.pictures = pictures(state, request);
		if (!modify) {
			posts.put(post.id, post);
			return Reply.gzip(List.of(Map.of("pk", post.id)));
		}
		return Reply.gzip(List.of(read(state, posts, post, userId)));
	}

	/** /userId/pk: the summary or note of posts, a list of one (none when there is no such post). */
	private static Reply get(State state, Request request, Map<Integer, GroupPost> posts) {
		GroupPost post = posts.get(request.argInt(1));
		return Reply.gzip(post == null ? List.of() : List.of(read(state, posts, post, request.argInt(0))));
	}

	/** A summary or a note (as posts holds it) as its screens read it. */
	private static Map<String, Object> read(State state, Map<Integer, GroupPost> posts, GroupPost post, int userId) {
		return posts == state.experiences ? experience(state, post, userId) : post(state, post, userId);
	}

	/**
	 * The pictures J names: picture{i}_file_name, _width and _height for i below picture_count, with
	 * _data (Base64) for a new one, kept in the files, or _server 1 for one kept before.
	 */
	private static List<Map<String, Object>> pictures(State state, Request request) {
		List<Map<String, Object>> pictures = new ArrayList<>();
		for (int i = 0; i < request.integer("picture_count"); i++) {
			String name = request.text("picture" + i + "_file_name");
			if (request.integer("picture" + i + "_server") != 1) {
				state.files.put(name, Base64.getMimeDecoder().decode(request.text("picture" + i + "_data")));
			}
			Map<String, Object> picture = new LinkedHashMap<>();
			picture.put("fileName", name);
			picture.put("width", request.integer("picture" + i + "_width"));
			picture.put("height", request.integer("picture" + i + "_height"));
			pictures.add(picture);
		}
		return pictures;
	}

	/** A summary's or note's fields as both lists and their single pages read them. */
	private static Map<String, Object> post(State state, GroupPost post, int userId) {
		Map<String, Object> map = user(state, post.userId);
		GroupLevel level = state.groupLevels.get(post.levelId);
		map.put("pk", post.id);
		map.put("learningGroupLevelId", level.id);
		map.put("learningGroupLevelCode", level.code);
		map.put("learningGroupLevelTitle", level.title);
		map.put("learningGroupTopLevelCode", top(state, level).code);
		map.put("content", post.content);
		map.put("createDate", MINUTE.format(post.created));
		map.put("pictureInfoArrayJson", json(post.pictures));
		map.put("vote", post.votes.contains(userId) ? 1 : 0);
		map.put("voteCount", post.votes.size());
		map.put("commentCount", state.commentsOn(state.experiences.containsKey(post.id) ? EXPERIENCE : NOTE, post.id).size());
		List<Map<String, Object>> voters = new ArrayList<>();
		for (int voter : post.votes) {
			Map<String, Object> row = user(state, voter);
			row.put("picture", row.get("userPicture"));
			voters.add(row);
		}
		map.put("voteUserArrayJson", json(voters));
		return map;
	}

	/** The posts at the level levelId or under it. */
	private static List<GroupPost> posts(Collection<GroupPost> all, State state, int levelId) {
		return all.stream().filter(post -> under(state, state.groupLevels.get(post.levelId), levelId))
				.collect(Collectors.toList());
	}

	/** Newest first (sort 1), or most voted first, the newest of those first (2). */
	private static List<GroupPost> sorted(List<GroupPost> posts, int sort) {
		Comparator<GroupPost> newest = Comparator.comparing((GroupPost post) -> post.id).reversed();
		posts.sort(sort == 2 ? Comparator.comparing((GroupPost post) -> post.votes.size()).reversed().thenComparing(newest)
				: newest);
		return posts;
	}

	/** /userId/pk: takes the user's own summary or note from posts; J is 1, or -1 when the user has no such post. */
	private static Reply delete(Map<Integer, GroupPost> posts, Request request) {
		GroupPost post = posts.get(request.argInt(1));
		if (post == null || post.userId != request.argInt(0)) {
			return Reply.value(-1);
		}
		posts.remove(post.id);
		return Reply.value(1);
	}

	// ---- helpers ----

	/** The levels (parentId 0), units or lessons under parentId in a group, in the data's order. */
	static List<GroupLevel> children(State state, int groupId, int parentId) {
		return state.groupLevels.values().stream().filter(level -> level.groupId == groupId && level.parentId == parentId)
				.collect(Collectors.toList());
	}

	/** The lessons of a level. */
	static List<GroupLevel> lessons(State state, GroupLevel level) {
		return state.groupLevels.values().stream().filter(lesson -> lesson.depth == 3 && under(state, lesson, level.id))
				.collect(Collectors.toList());
	}

	/** The level (depth 1) that holds this level, unit or lesson. */
	static GroupLevel top(State state, GroupLevel level) {
		return level.parentId == 0 ? level : top(state, state.groupLevels.get(level.parentId));
	}

	/** Whether level is the level ancestorId or under it. */
	private static boolean under(State state, GroupLevel level, int ancestorId) {
		return level.id == ancestorId || level.parentId != 0 && under(state, state.groupLevels.get(level.parentId), ancestorId);
	}

	/** The user's check-in days (none for one who never checked in). */
	private static TreeSet<LocalDate> days(Map<Integer, TreeSet<LocalDate>> punches, int userId) {
		return punches.getOrDefault(userId, new TreeSet<>());
	}

	/** The user's check-in days to change, the user moved to the last of punches as the one who checked in last. */
	private static TreeSet<LocalDate> checkingIn(Map<Integer, TreeSet<LocalDate>> punches, int userId) {
		TreeSet<LocalDate> days = days(punches, userId);
		punches.remove(userId);
		punches.put(userId, days);
		return days;
	}

	/** A user's id, name, picture and children under the keys the lists read. */
	private static Map<String, Object> user(State state, int userId) {
		Map<String, Object> map = new LinkedHashMap<>();
		MessageService.putUser(map, state, userId);
		map.put("childArrayJson", json(ChildInfoService.childInfos(state, userId)));
		return map;
	}

	private static <T> List<T> page(List<T> rows, int start, int count) {
		int from = Math.min(Math.max(start, 0), rows.size());
		return rows.subList(from, count <= 0 ? rows.size() : Math.min(from + count, rows.size()));
	}

	private static String json(Object data) {
		return Reply.GSON.toJson(data);
	}
}
