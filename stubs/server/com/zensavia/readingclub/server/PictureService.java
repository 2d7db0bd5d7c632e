// Stands in for the app's web server: the picture-story and free-book methods.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.Exchange;
import com.zensavia.readingclub.server.State.PictureActivity;
import com.zensavia.readingclub.server.State.Prize;
import com.zensavia.readingclub.server.State.ShowPicture;
import com.zensavia.readingclub.server.State.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** ShowPicture.svc and Reading.svc: picture stories, free books and newbie tasks. */
final class PictureService {
	/** Points a picture story earns, and points for finishing every newbie task ("全部完成, +50分"). */
	static final int SHOW_PICTURE_POINTS = 10;
	static final int NEWBIE_TASKS_POINTS = 50;
	/** The object type of a picture story, as replies and votes name it. */
	static final int SHOW_PICTURE = 14;

	private PictureService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("ShowPicture.svc/showPicture", PictureService::showPicture);
		methods.put("ShowPicture.svc/queryLatestShowPicture", PictureService::queryLatestShowPicture);
		methods.put("ShowPicture.svc/getLatestShowPictureCount", (state, request) -> Reply.value(state.showPictures.size()));
		methods.put("ShowPicture.svc/queryShowPicture", PictureService::queryShowPicture);
		methods.put("ShowPicture.svc/getShowPictureInfo", PictureService::getShowPictureInfo);
		methods.put("ShowPicture.svc/getAllShowPictureActivity", PictureService::getAllShowPictureActivity);
		methods.put("ShowPicture.svc/getShowPictureActivityInfo", PictureService::getShowPictureActivityInfo);
		methods.put("ShowPicture.svc/increaseShowPictureForwardCount", PictureService::increaseForwardCount);
		methods.put("ShowPicture.svc/reportShowPicture", PictureService::reportShowPicture);
		methods.put("Reading.svc/getNewbieTaskPackageFinishState", PictureService::getNewbieTaskPackageFinishState);
		methods.put("Reading.svc/whetherDisplayNewbieTaskPackageEntrance",
				(state, request) -> Reply.value(state.newbieTasksFinished(request.argInt(0)) ? 0 : 1));
		methods.put("Reading.svc/getAllPrizeForFreeBook2", PictureService::getAllPrizeForFreeBook);
		methods.put("Reading.svc/getIntegrationInfoForFreeBook", (state, request) -> Reply.value(points(state, request.argInt(0))));
		methods.put("Reading.svc/getShippingAddressForFreeBook", PictureService::getShippingAddress);
		methods.put("Reading.svc/exchangePrizeForFreeBook", PictureService::exchangePrize);
	}

	/**
	 * Publishes a picture story: userId, activityId, content, pictureFileName, pictureData (Base64),
	 * pictureWidth, pictureHeight. J is the points it earned, or -1 for no such user or no picture.
	 */
	static Reply showPicture(State state, Request request) {
		User user = state.users.get(request.integer("userId"));
		String data = request.text("pictureData");
		if (user == null || data.isEmpty()) {
			return Reply.value(-1);
		}
		String picture = user.id + "/ShowPicture/" + request.text("pictureFileName");
		state.files.put(picture, Base64.getMimeDecoder().decode(data));
		ShowPicture story = new ShowPicture(state.newId(), user.id, request.integer("activityId"), request.text("content"),
				picture, request.integer("pictureWidth"), request.integer("pictureHeight"), now());
		state.showPictures.put(story.id, story);
		state.addScore(user.id, "晒图", SHOW_PICTURE_POINTS, false);
		return Reply.value(SHOW_PICTURE_POINTS);
	}

	/** The latest picture stories of all activities: /userId/start/count. */
	static Reply queryLatestShowPicture(State state, Request request) {
		return Reply.gzip(page(state, request.argInt(0), latest(state, -1), request.argInt(1), request.argInt(2)));
	}

	/**
	 * The picture stories of an activity (-1 for all): /userId/activityId/type/start/count; type 1 the
	 * most shared first, else the latest first.
	 */
	static Reply queryShowPicture(State state, Request request) {
		List<ShowPicture> stories = latest(state, request.argInt(1));
		if (request.argInt(2) == 1) {
			stories.sort(Comparator.comparingInt((ShowPicture story) -> story.forwardCount).reversed());
		}
		return Reply.gzip(page(state, request.argInt(0), stories, request.argInt(3), request.argInt(4)));
	}

	/** One picture story as a one-row list: /userId/showPictureId; empty for no such story. */
	static Reply getShowPictureInfo(State state, Request request) {
		ShowPicture story = state.showPictures.get(request.argInt(1));
		return Reply.gzip(story == null ? List.of() : List.of(row(state, request.argInt(0), story)));
	}

	/** The picture activities: pk, name and their picture count. */
	static Reply getAllShowPictureActivity(State state, Request request) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (PictureActivity activity : state.pictureActivities.values()) {
			list.add(activityRow(state, activity));
		}
		return Reply.gzip(list);
	}

	/** One picture activity with its content: /userId/activityId; empty for no such activity. */
	static Reply getShowPictureActivityInfo(State state, Request request) {
		PictureActivity activity = state.pictureActivities.get(request.argInt(1));
		if (activity == null) {
			return Reply.gzip(List.of());
		}
		Map<String, Object> row = activityRow(state, activity);
		row.put("content", activity.content);
		return Reply.gzip(List.of(row));
	}

	/** Counts a share of a story: /userId/showPictureId. J is 1, or 0 for no such story. */
	static Reply increaseForwardCount(State state, Request request) {
		ShowPicture story = state.showPictures.get(request.argInt(1));
		if (story == null) {
			return Reply.value(0);
		}
		story.forwardCount++;
		return Reply.value(1);
	}

	/** Reports a story: /userId/showPictureId/reason. J is 1, or 0 for no such story. */
	static Reply reportShowPicture(State state, Request request) {
		ShowPicture story = state.showPictures.get(request.argInt(1));
		if (story == null) {
			return Reply.value(0);
		}
		story.reports.put(request.argInt(0), request.argInt(2));
		return Reply.value(1);
	}

	/** The newbie tasks of /userId as one row: each task's name with 1 when done, else 0. */
	static Reply getNewbieTaskPackageFinishState(State state, Request request) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (String task : State.NEWBIE_TASKS) {
			row.put(task, state.newbieTasksDone.getOrDefault(request.argInt(0), Set.of()).contains(task) ? 1 : 0);
		}
		return Reply.gzip(List.of(row));
	}

	/**
	 * The free books for /userId: pk, name, introduction, integration (the points it takes),
	 * inventory, integrationEnough (1 when the user has the points) and exchangeFlag (1 when the user
	 * has had it this month).
	 */
	static Reply getAllPrizeForFreeBook(State state, Request request) {
		int userId = request.argInt(0);
		int points = points(state, userId);
		List<Map<String, Object>> list = new ArrayList<>();
		for (Prize prize : state.prizes.values()) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("pk", prize.id);
			State.Book book = state.bookByIsbn(prize.isbn);
			row.put("name", book == null ? prize.isbn : book.title);
			row.put("introduction", prize.introduction);
			row.put("integration", prize.points);
			row.put("inventory", prize.inventory);
			row.put("integrationEnough", points >= prize.points ? 1 : 0);
			row.put("exchangeFlag", exchangedThisMonth(state, userId, prize.id) ? 1 : 0);
			list.add(row);
		}
		return Reply.gzip(list);
	}

	/** Where /userId had the last free book sent, as a one-row list (name, phone, address); empty when none. */
	static Reply getShippingAddress(State state, Request request) {
		int userId = request.argInt(0);
		for (int i = state.exchanges.size() - 1; i >= 0; i--) {
			Exchange exchange = state.exchanges.get(i);
			if (exchange.userId == userId) {
				return Reply.gzip(List.of(Map.of("name", exchange.name, "phone", exchange.phone, "address", exchange.address)));
			}
		}
		return Reply.gzip(List.of());
	}

	/**
	 * Exchanges points for a free book: userId, prizeId, name, phone, address. J is 1; 0 when there
	 * is no such book or none left, the user has had it this month or lacks the points.
	 */
	static Reply exchangePrize(State state, Request request) {
		int userId = request.integer("userId");
		Prize prize = state.prizes.get(request.integer("prizeId"));
		if (!state.users.containsKey(userId) || prize == null || prize.inventory <= 0
				|| exchangedThisMonth(state, userId, prize.id) || points(state, userId) < prize.points) {
			return Reply.value(0);
		}
		prize.inventory--;
		state.exchanges.add(new Exchange(userId, prize.id, prize.points, now(), request.text("name"), request.text("phone"),
				request.text("address")));
		State.Book book = state.bookByIsbn(prize.isbn);
		state.addScore(userId, book == null ? prize.isbn : book.title, prize.points, true);
		return Reply.value(1);
	}

	/** The user's points: those earned, less those exchanged for free books. */
	static int points(State state, int userId) {
		int points = 0;
		for (State.Score score : state.scores) {
			points += score.userId != userId ? 0 : score.exchange ? -score.score : score.score;
		}
		return points;
	}

	private static boolean exchangedThisMonth(State state, int userId, int prizeId) {
		String month = now().substring(0, 7);
		for (Exchange exchange : state.exchanges) {
			if (exchange.userId == userId && exchange.prizeId == prizeId && exchange.time.startsWith(month)) {
				return true;
			}
		}
		return false;
	}

	/** The stories of an activity (-1 for all), latest first. */
	private static List<ShowPicture> latest(State state, int activityId) {
		List<ShowPicture> stories = new ArrayList<>();
		for (ShowPicture story : state.showPictures.values()) {
			if (activityId == -1 || story.activityId == activityId) {
				stories.add(0, story);
			}
		}
		return stories;
	}

	private static List<Map<String, Object>> page(State state, int viewer, List<ShowPicture> stories, int start, int count) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int i = Math.max(0, start); i < stories.size() && rows.size() < count; i++) {
			rows.add(row(state, viewer, stories.get(i)));
		}
		return rows;
	}

	/** A story as the walls and the story's page read it, seen by the viewer (whose vote and follow of its author it tells). */
	private static Map<String, Object> row(State state, int viewer, ShowPicture story) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("pk", story.id);
		MessageService.putUser(row, state, story.userId);
		row.put("content", story.content);
		row.put("picture", story.picture);
		row.put("pictureWidth", story.pictureWidth);
		row.put("pictureHeight", story.pictureHeight);
		row.put("createTime", story.createTime);
		row.put("commentCount", state.commentsOn(SHOW_PICTURE, story.id).size());
		List<State.Vote> votes = state.votesOn(SHOW_PICTURE, story.id);
		row.put("voteCount", votes.size());
		row.put("vote", votes.stream().anyMatch(vote -> vote.userId == viewer) ? 1 : 0);
		row.put("followFlag", state.isFollowing(viewer, story.userId) ? 1 : 0);
		return row;
	}

	private static Map<String, Object> activityRow(State state, PictureActivity activity) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("pk", activity.id);
		row.put("name", activity.name);
		row.put("pictureCount", latest(state, activity.id).size());
		return row;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
