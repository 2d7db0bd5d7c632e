// Stands in for the app's web server: the methods of Reading.svc (books, reading and the service itself).
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.City;
import com.zensavia.readingclub.server.State.Score;
import com.zensavia.readingclub.server.State.User;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reading.svc. */
final class ReadingService {
	/** The daily maintenance window the app's notice names: 2:30-3:30, server time. */
	private static final LocalTime MAINTENANCE_START = LocalTime.of(2, 30);
	private static final LocalTime MAINTENANCE_END = LocalTime.of(3, 30);

	private ReadingService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("Reading.svc/whetherInMaintenance", ReadingService::whetherInMaintenance);
		methods.put("Reading.svc/uploadLocation", ReadingService::uploadLocation);
		methods.put("Reading.svc/getUserHomeInfo", ReadingService::getUserHomeInfo);
		methods.put("Reading.svc/setSelfIntroduction", ReadingService::setSelfIntroduction);
		methods.put("Reading.svc/getLevelOneCity", ReadingService::getLevelOneCity);
		methods.put("Reading.svc/getLevelTwoCity", ReadingService::getLevelTwoCity);
		methods.put("Reading.svc/setCurrentUserCity", ReadingService::setCurrentUserCity);
		methods.put("Reading.svc/setCurrentUserCityIfNotSet", ReadingService::setCurrentUserCityIfNotSet);
		methods.put("Reading.svc/queryScoreSoure", (state, request) -> queryScores(state, request, false, "source"));
		methods.put("Reading.svc/queryScoreExchange", (state, request) -> queryScores(state, request, true, "name"));
	}

	/** J is 1 while the server is in its maintenance window, else 0. */
	static Reply whetherInMaintenance(State state, Request request) {
		return Reply.value(inMaintenance(LocalTime.now()) ? 1 : 0);
	}

	static boolean inMaintenance(LocalTime time) {
		return !time.isBefore(MAINTENANCE_START) && time.isBefore(MAINTENANCE_END);
	}

	/** uploadLocation/{userId}/{longitude}/{latitude}: keeps where the user's device is. J is 1, or 0 for no such user. */
	static Reply uploadLocation(State state, Request request) {
		User user = state.users.get(request.argInt(0));
		if (user == null || request.args.size() < 3) {
			return Reply.value(0);
		}
		user.longitude = Double.parseDouble(request.args.get(1));
		user.latitude = Double.parseDouble(request.args.get(2));
		return Reply.value(1);
	}

	/**
	 * getUserHomeInfo/{viewerId}/{userId}: J (gzip) a list holding the user's home info, empty for
	 * no such user: userId, userName, userPicture, spacePicture, city ("province city"),
	 * selfIntroduction, email, phoneNumber, the bind flags of QQ, Sina and WeChat (1 bound), and
	 * childDataArrayJson (the children as getAllChild gives them, as JSON text), createTime (the day the
	 * account was made), readingRecordCount, bookScoreCount (the books read), booklistCount (the user's
	 * book lists that the viewer sees), bookCommentCount (the user's reviews),
	 * experienceCount (published notes), columnCount (personal columns), and what the people
	 * area adds (FriendService.putHomeInfo: follows, fans, books, relation, distance…).
	 */
	static Reply getUserHomeInfo(State state, Request request) {
		User user = state.users.get(request.argInt(1));
		List<Map<String, Object>> list = new ArrayList<>();
		if (user != null) {
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("userId", user.id);
			info.put("userName", user.name);
			info.put("userPicture", user.picture);
			info.put("spacePicture", user.spacePicture);
			info.put("city", (user.province + " " + user.city).trim());
			info.put("selfIntroduction", user.selfIntroduction);
			info.put("email", user.email);
			info.put("phoneNumber", user.phoneNumber);
			info.put("qqBindFlag", user.thirdLogins.containsKey(1) ? 1 : 0);
			info.put("sinaWeiboBindFlag", user.thirdLogins.containsKey(2) ? 1 : 0);
			info.put("weixinBindFlag", user.thirdLogins.containsKey(3) ? 1 : 0);
			info.put("childDataArrayJson", Reply.GSON.toJson(ChildInfoService.childInfos(state, user.id)));
			info.put("createTime", user.created.toLocalDate().toString());
			info.put("readingRecordCount", state.readingRecordsOf(user.id).size());
			info.put("bookScoreCount", state.readBooks(user.id).size());
			info.put("booklistCount", state.bookLists.values().stream().filter(BookListService.shown(request.argInt(0), user.id)).count());
			info.put("bookCommentCount", ReviewService.reviewCount(state, user.id));
			info.put("experienceCount", FriendService.noteCount(state, user.id));
			info.put("columnCount", state.columns.values().stream().filter(c -> c.userId == user.id).count());
			FriendService.putHomeInfo(state, info, request.argInt(0), user);
			list.add(info);
		}
		return Reply.gzip(list);
	}

	/** Sets userId's selfIntroduction: J 1, or 0 for no such user. */
	static Reply setSelfIntroduction(State state, Request request) {
		User user = state.users.get(request.integer("userId"));
		if (user == null) {
			return Reply.value(0);
		}
		user.selfIntroduction = request.text("selfIntroduction");
		return Reply.value(1);
	}

	/** J (gzip) the provinces: pk, name. */
	static Reply getLevelOneCity(State state, Request request) {
		return Reply.gzip(citiesOf(state, 0));
	}

	/** getLevelTwoCity/{province pk}: J (gzip) its cities: pk, name. */
	static Reply getLevelTwoCity(State state, Request request) {
		return Reply.gzip(citiesOf(state, request.argInt(0)));
	}

	private static List<Map<String, Object>> citiesOf(State state, int parent) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (City city : state.cities.values()) {
			if (city.parent == parent) {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("pk", city.pk);
				item.put("name", city.name);
				list.add(item);
			}
		}
		return list;
	}

	/** setCurrentUserCity/{userId}/{city pk}: the user lives there now. J 1, or 0 for no such user or city. */
	static Reply setCurrentUserCity(State state, Request request) {
		User user = state.users.get(request.argInt(0));
		City city = state.cities.get(request.argInt(1));
		if (user == null || city == null || city.parent == 0) {
			return Reply.value(0);
		}
		user.province = state.cities.get(city.parent).name;
		user.city = city.name;
		return Reply.value(1);
	}

	/** Sets userId's province and city (names) while it has none: J 1, or 0 when it has one or there is no such user. */
	static Reply setCurrentUserCityIfNotSet(State state, Request request) {
		User user = state.users.get(request.integer("userId"));
		if (user == null || !user.city.isEmpty()) {
			return Reply.value(0);
		}
		user.province = request.text("province");
		user.city = request.text("city");
		return Reply.value(1);
	}

	/**
	 * queryScoreSoure and queryScoreExchange/{userId}/{offset}/{count}: J (gzip) a page of the points
	 * the user earned (date, source, score) or exchanged (date, name, score), newest first.
	 */
	static Reply queryScores(State state, Request request, boolean exchange, String nameKey) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = state.scores.size() - 1; i >= 0; i--) {
			Score record = state.scores.get(i);
			if (record.userId == request.argInt(0) && record.exchange == exchange) {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("date", record.date);
				item.put(nameKey, record.name);
				item.put("score", record.score);
				list.add(item);
			}
		}
		int from = Math.min(request.argInt(1), list.size());
		return Reply.gzip(list.subList(from, Math.min(from + request.argInt(2), list.size())));
	}
}
