// Stands in for the app's web server: the methods of ChildInfo.svc (children).
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.Child;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** ChildInfo.svc: the signed-in user's children. */
final class ChildInfoService {
	/** The most children an account has ("最多能添加4位"). */
	private static final int MAX_CHILDREN = 4;

	private ChildInfoService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("ChildInfo.svc/getAllChild", ChildInfoService::getAllChild);
		methods.put("ChildInfo.svc/add", ChildInfoService::add);
		methods.put("ChildInfo.svc/modify", ChildInfoService::modify);
		methods.put("ChildInfo.svc/delete", ChildInfoService::delete);
	}

	/** getAllChild/{userId}: J (gzip) the user's children, oldest added first, as {@link #childInfo} gives them. */
	static Reply getAllChild(State state, Request request) {
		return Reply.gzip(childInfos(state, request.argInt(0)));
	}

	/** The user's children as the app reads them. */
	static List<Map<String, Object>> childInfos(State state, int userId) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Child child : state.childrenOf(userId)) {
			list.add(childInfo(child));
		}
		return list;
	}

	/** Those children (by id) as the app reads them; an id of no child is left out. */
	static List<Map<String, Object>> children(State state, List<Integer> ids) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (int id : ids) {
			Child child = state.children.get(id);
			if (child != null) {
				list.add(childInfo(child));
			}
		}
		return list;
	}

	/**
	 * pk, guid, nickname, daughterOrSon (1 a daughter, 2 a son), birthday (yyyy-MM-dd), ageInMonth
	 * (0 without a birthday), zodiac (1 the rat … 12 the pig).
	 */
	static Map<String, Object> childInfo(Child child) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("pk", child.id);
		info.put("guid", child.guid);
		info.put("nickname", child.nickname);
		info.put("daughterOrSon", child.daughterOrSon);
		info.put("birthday", child.birthday);
		info.put("ageInMonth", Math.max(months(child), 0));
		int year = child.birthday.length() >= 4 ? Integer.parseInt(child.birthday.substring(0, 4)) : 0;
		info.put("zodiac", year == 0 ? 0 : Math.floorMod(year - 4, 12) + 1);
		return info;
	}

	/** Adds a child (userId, guid, nickname, daughterOrSon, birthday): J 1, or 0 for no such user or one with four children. */
	static Reply add(State state, Request request) {
		int userId = request.integer("userId");
		if (!state.users.containsKey(userId) || state.childrenOf(userId).size() >= MAX_CHILDREN) {
			return Reply.value(0);
		}
		Child child = state.addChild(userId, request.text("nickname"));
		if (!request.text("guid").isEmpty()) {
			child.guid = request.text("guid");
		}
		fill(child, request);
		return Reply.value(1);
	}

	/** Changes the user's child of that guid: J 1, or 0 when it has none. */
	static Reply modify(State state, Request request) {
		Child child = find(state, request.integer("userId"), request.text("guid"));
		if (child == null) {
			return Reply.value(0);
		}
		child.nickname = request.text("nickname");
		fill(child, request);
		return Reply.value(1);
	}

	/** delete/{userId}/{guid}: J 1, or 0 when it has no such child or that is its only one (it can't be deleted). */
	static Reply delete(State state, Request request) {
		int userId = request.argInt(0);
		Child child = find(state, userId, request.args.size() > 1 ? request.args.get(1) : "");
		if (child == null || state.childrenOf(userId).size() < 2) {
			return Reply.value(0);
		}
		state.children.remove(child.id);
		return Reply.value(1);
	}

	/** The child's age today in whole months; -1 without a birthday. */
	static long months(Child child) {
		try {
			return ChronoUnit.MONTHS.between(LocalDate.parse(child.birthday), LocalDate.now());
		} catch (DateTimeParseException e) {
			return -1;
		}
	}

	private static void fill(Child child, Request request) {
		child.daughterOrSon = request.integer("daughterOrSon");
		child.birthday = request.text("birthday");
	}

	/** The user's child of that guid; null when the user has none. */
	static Child find(State state, int userId, String guid) {
		for (Child child : state.childrenOf(userId)) {
			if (child.guid.equals(guid)) {
				return child;
			}
		}
		return null;
	}
}
