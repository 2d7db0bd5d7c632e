// Stands in for the app's web server: the reading-record methods of Reading.svc.
package com.zensavia.readingclub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zensavia.readingclub.server.State.Book;
import com.zensavia.readingclub.server.State.Child;
import com.zensavia.readingclub.server.State.Comment;
import com.zensavia.readingclub.server.State.GroupPost;
import com.zensavia.readingclub.server.State.ReadingRecord;
import com.zensavia.readingclub.server.State.Review;
import com.zensavia.readingclub.server.State.Vote;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Reading.svc, reading: reading records, their replies, read books, tags and reports. A record's
 * replies and votes are those of object type 10; its feed rows are type 1 (reviews in a feed, 2).
 */
final class ReadingRecordService {
	/** The object type of a reading record, as replies and votes name it. */
	static final int RECORD = 10;
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	/** The year report's ranking of the books most had by users with a child of the child's age band. */
	private static final int SAME_AGE_RANKING = 10;

	private ReadingRecordService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// The scan screens
		methods.put("Reading.svc/whetherMarkRead", ReadingRecordService::whetherMarkRead);
		methods.put("Reading.svc/vote", ReadingRecordService::vote);
		methods.put("Reading.svc/postReadingRecordV2_2", ReadingRecordService::postReadingRecord);
		methods.put("Reading.svc/modifyReadingRecordV2_2", ReadingRecordService::modifyReadingRecord);
		methods.put("Reading.svc/deleteReadingRecordV2", ReadingRecordService::deleteReadingRecord);
		methods.put("Reading.svc/queryReadedFeedV3_4", (state, request) -> page(state, request, 0, feed(state,
				state.follows.getOrDefault(request.argInt(0), Set.of()), request.argInt(0), true)));
		methods.put("Reading.svc/queryTaReadedFeedV3_3", (state, request) -> page(state, request, 0,
				feed(state, Set.of(), request.argInt(1), true)));
		methods.put("Reading.svc/queryTaReadedFeedV2", (state, request) -> page(state, request, 0,
				feed(state, Set.of(), request.argInt(1), false)));
		methods.put("Reading.svc/queryUserReadingRecordV2", (state, request) -> page(state, request, 0,
				feed(state, Set.of(), request.argInt(1), false)));
		methods.put("Reading.svc/queryMyAndFollowReadingRecordV2", (state, request) -> page(state, request, 0, feed(state,
				state.follows.getOrDefault(request.argInt(0), Set.of()), request.argInt(0), false)));
		methods.put("Reading.svc/getReadedFeedV3", ReadingRecordService::getReadedFeed);
		methods.put("Reading.svc/getReadedFeedV2", (state, request) -> record(state, request.argInt(0), request.argInt(1)));
		methods.put("Reading.svc/getReadingRecordV2", (state, request) -> record(state, request.argInt(0), request.argInt(1)));
		methods.put("Reading.svc/getChildReadingAmount", ReadingRecordService::getChildReadingAmount);
		methods.put("Reading.svc/recommendFollow2", ReadingRecordService::recommendFollow);
		methods.put("Reading.svc/closeUserRecommend", ReadingRecordService::closeUserRecommend);
		methods.put("Reading.svc/getReadedBookWall", (state, request) -> Reply.gzip(BookService.page(
				readBooks(state, request.argInt(1), new ArrayList<>(state.readBooks(request.argInt(1))), true),
				request.argInt(2), request.argInt(3))));
		methods.put("Reading.svc/queryReadedBookV6", (state, request) -> Reply.gzip(BookService.page(
				readBooks(state, request.argInt(1), new ArrayList<>(state.readBooks(request.argInt(1))), true),
				request.argInt(2), request.argInt(3))));
		methods.put("Reading.svc/queryRepeatReadingBook", (state, request) -> Reply.gzip(BookService.page(
				readBooks(state, request.argInt(1), repeatRead(state, request.argInt(1)), false), request.argInt(2),
				request.argInt(3))));
		methods.put("Reading.svc/scoreToBook", ReadingRecordService::scoreToBook);
		methods.put("Reading.svc/modifyComment", ReadingRecordService::modifyComment);
		methods.put("Reading.svc/getUserBookCommentTag", (state, request) -> Reply.gzip(ReviewService.features(state,
				ReviewService.featureIds(state, review -> review.userId == request.argInt(1)))));
		methods.put("Reading.svc/getScoreBookCountUnderTag", ReadingRecordService::getScoreBookCountUnderTag);
		methods.put("Reading.svc/queryScoreBookUnderTag", ReadingRecordService::queryScoreBookUnderTag);
		methods.put("Reading.svc/getReadingTypePeopleAndRepeatReadingBook", ReadingRecordService::readingTypePeople);
		methods.put("Reading.svc/queryReadingType", ReadingRecordService::queryReadingType);
		methods.put("Reading.svc/queryChildReadedBookByTag", ReadingRecordService::queryChildReadedBookByTag);
		methods.put("Reading.svc/getReadingReport", (state, request) -> report(state, request.argInt(0), request.argInt(1), false));
		methods.put("Reading.svc/get2017ReadingReport", (state, request) -> report(state, request.argInt(0), request.argInt(1), true));
	}

	/**
	 * vote/{userId}/{type}/{objectId}/{vote}: vote 1 gives the user's vote to the object, 0 takes it
	 * back. Learning-group summaries (17) and notes (18) keep their voters themselves. J is the
	 * object's vote count, -1 for no such user, summary or note.
	 */
	static Reply vote(State state, Request request) {
		int userId = request.argInt(0);
		int type = request.argInt(1);
		int objectId = request.argInt(2);
		Map<Integer, GroupPost> posts = type == 17 ? state.experiences : type == 18 ? state.groupNotes : null;
		if (!state.users.containsKey(userId) || posts != null && !posts.containsKey(objectId)) {
			return Reply.value(-1);
		}
		if (request.argInt(3) == 1) {
			MessageService.tell(state, MessageService.VOTED, type, objectId, userId, "");
		}
		if (posts != null) {
			Set<Integer> voters = posts.get(objectId).votes;
			if (request.argInt(3) == 1) {
				voters.add(userId);
			} else {
				voters.remove(userId);
			}
			return Reply.value(voters.size());
		}
		state.votes.removeIf(vote -> vote.userId == userId && vote.objectType == type && vote.objectId == objectId);
		if (request.argInt(3) == 1) {
			state.votes.add(new Vote(type, objectId, userId));
		}
		return Reply.value(state.votesOn(type, objectId).size());
	}

	// The scan screen asks whether a scanned book is marked read.

	/** whetherMarkRead/{userId}/{bookId}: J 1 when the user has a reading record of the book, 0 when not, -1 for no such user. */
	static Reply whetherMarkRead(State state, Request request) {
		if (!state.users.containsKey(request.argInt(0))) {
			return Reply.value(-1);
		}
		return Reply.value(state.readBooks(request.argInt(0)).contains(request.argInt(1)) ? 1 : 0);
	}

	// ---- records ----

	/**
	 * postReadingRecordV2_2 {userId, childIds (the children's guids, "0" the user), bookIds, content,
	 * learningGroupLevelId, readingAmount, score ([{bookId, star}] as JSON text)}: a new record. J 1;
	 * 0 for no such user or no book.
	 */
	static Reply postReadingRecord(State state, Request request) {
		int userId = request.integer("userId");
		if (!state.users.containsKey(userId) || books(state, request).isEmpty()) {
			return Reply.value(0);
		}
		fill(state, state.addReadingRecord(userId), request);
		state.doNewbieTask(userId, "addReadedBook");
		return Reply.value(1);
	}

	/** modifyReadingRecordV2_2: postReadingRecordV2_2's fields and the record's pk. J is [the record] (gzip); M 9999 for no record of the user's. */
	static Reply modifyReadingRecord(State state, Request request) {
		ReadingRecord record = state.readingRecords.get(request.integer("pk"));
		if (record == null || record.userId != request.integer("userId") || books(state, request).isEmpty()) {
			return Reply.status("9999");
		}
		fill(state, record, request);
		return Reply.gzip(List.of(recordItem(state, record, record.userId)));
	}

	private static List<Integer> books(State state, Request request) {
		List<Integer> ids = BookService.ids(request.text("bookIds"));
		ids.removeIf(id -> state.bookById(id) == null);
		return ids;
	}

	private static void fill(State state, ReadingRecord record, Request request) {
		record.bookIds.clear();
		record.bookIds.addAll(books(state, request));
		record.childIds.clear();
		for (String guid : request.text("childIds").split(",")) {
			for (Child child : state.childrenOf(record.userId)) {
				if (child.guid.equals(guid.trim())) {
					record.childIds.add(child.id);
				}
			}
		}
		record.content = request.text("content");
		record.readingAmount = Math.max(request.integer("readingAmount"), record.bookIds.size());
		record.learningGroupLevelId = request.integer("learningGroupLevelId");
		JsonElement scores = parse(request.text("score"));
		if (scores != null && scores.isJsonArray()) {
			for (JsonElement score : scores.getAsJsonArray()) {
				int star = score.getAsJsonObject().get("star").getAsInt();
				state.readStars.computeIfAbsent(record.userId, id -> new LinkedHashMap<>())
						.put(score.getAsJsonObject().get("bookId").getAsInt(), star);
			}
		}
	}

	private static JsonElement parse(String text) {
		try {
			return text.isBlank() ? null : JsonParser.parseString(text);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** deleteReadingRecordV2/{pk}: the record and its replies and votes go. J 1, 0 for no such record. */
	static Reply deleteReadingRecord(State state, Request request) {
		ReadingRecord record = state.readingRecords.remove(request.argInt(0));
		if (record == null) {
			return Reply.value(0);
		}
		state.comments.values().removeIf(c -> c.objectType == RECORD && c.objectId == record.id);
		state.votes.removeIf(v -> v.objectType == RECORD && v.objectId == record.id);
		return Reply.value(1);
	}

	/** getReadedFeedV2 and getReadingRecordV2 /{viewer}/{pk}: J is [the record] (gzip), [] for none. */
	static Reply record(State state, int viewer, int pk) {
		ReadingRecord record = state.readingRecords.get(pk);
		return Reply.gzip(record == null ? List.of() : List.of(recordItem(state, record, viewer)));
	}

	/** getReadedFeedV3/{viewer}/{type}/{pk}: J is [the feed row] (gzip): a record (type 1) or a review (2); [] for none. */
	static Reply getReadedFeed(State state, Request request) {
		Object item = request.argInt(1) == 1 ? state.readingRecords.get(request.argInt(2))
				: request.argInt(1) == 2 ? state.reviews.get(request.argInt(2)) : null;
		return Reply.gzip(item == null ? List.of() : List.of(feedItem(state, item, request.argInt(0))));
	}

	/**
	 * The records (and reviews with text, when withReviews) of the user and of those followed,
	 * newest first: Review or ReadingRecord objects.
	 */
	private static List<Object> feed(State state, Set<Integer> followed, int userId, boolean withReviews) {
		Predicate<Integer> of = id -> id == userId || followed.contains(id);
		List<Object> list = new ArrayList<>();
		for (ReadingRecord record : state.readingRecords.values()) {
			if (of.test(record.userId)) {
				list.add(record);
			}
		}
		if (withReviews) {
			list.addAll(ReviewService.reviews(state, review -> of.test(review.userId) && !review.content.isEmpty()));
		}
		list.sort(Comparator.comparing(ReadingRecordService::created).reversed());
		return list;
	}

	private static LocalDateTime created(Object item) {
		return item instanceof Review ? ((Review) item).created : ((ReadingRecord) item).created;
	}

	/** /{viewer}/…/{offset}/{count} as the last two path parts: J (gzip) that page of the feed's rows. */
	private static Reply page(State state, Request request, int viewerArg, List<Object> items) {
		int n = request.args.size();
		List<Map<String, Object>> rows = new ArrayList<>();
		String year = "";
		for (Object item : BookService.page(items, request.argInt(n - 2), request.argInt(n - 1))) {
			Map<String, Object> row = feedItem(state, item, request.argInt(viewerArg));
			// A timeline shows the year where it changes.
			row.put("year", row.get("year").equals(year) ? "" : row.get("year"));
			year = created(item).getYear() + "";
			rows.add(row);
		}
		return Reply.gzip(rows);
	}

	private static Map<String, Object> feedItem(State state, Object item, int viewer) {
		if (item instanceof ReadingRecord) {
			return recordItem(state, (ReadingRecord) item, viewer);
		}
		Review review = (Review) item;
		Map<String, Object> row = ReviewService.reviewItem(state, review, viewer);
		row.put("type", 2);
		row.put("bookArrayJson", ReviewService.json(List.of(readBook(state, review.userId, review.bookId))));
		row.put("year", review.created.getYear() + "");
		return row;
	}

	/** A record as its screens read it, seen by the viewer (whose vote it tells). */
	static Map<String, Object> recordItem(State state, ReadingRecord record, int viewer) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("type", 1);
		item.put("pk", record.id);
		item.putAll(ReviewService.userFields(state, record.userId));
		item.put("content", record.content);
		item.put("parentsFlag", record.childIds.isEmpty() ? 1 : 0);
		item.put("privateFlag", 0);
		item.put("readingAmount", record.readingAmount);
		item.put("learningGroupLevelId", record.learningGroupLevelId);
		List<Map<String, Object>> children = children(state, record.childIds);
		item.put("childDataArrayJson", ReviewService.json(children));
		item.put("childArrayJson", ReviewService.json(children));
		List<Map<String, Object>> books = new ArrayList<>();
		List<Map<String, Object>> reviews = new ArrayList<>();
		int newBooks = 0;
		for (int bookId : record.bookIds) {
			Map<String, Object> book = readBook(state, record.userId, bookId);
			int times = (int) state.readingRecords.values().stream()
					.filter(r -> r.userId == record.userId && r.id <= record.id && r.bookIds.contains(bookId)).count();
			book.put("repeatCount", times);
			newBooks += times == 1 ? 1 : 0;
			books.add(book);
			for (Review review : ReviewService.reviews(state, r -> r.userId == record.userId && r.bookId == bookId && !r.content.isEmpty())) {
				reviews.add(ReviewService.reviewItem(state, review, viewer));
			}
		}
		item.put("bookArrayJson", ReviewService.json(books));
		item.put("bookCommentArrayJson", ReviewService.json(reviews));
		item.put("bookCount", books.size());
		item.put("newBookCount", newBooks);
		item.put("repeatBookCount", books.size() - newBooks);
		ReviewService.putTimes(item, record.created);
		item.put("timeDisplayString", item.get("createTimeDisplayString"));
		item.put("year", record.created.getYear() + "");
		item.put("dayMonth", DateTimeFormatter.ofPattern("MM-dd").format(record.created));
		List<Vote> votes = state.votesOn(RECORD, record.id);
		item.put("vote", votes.stream().anyMatch(vote -> vote.userId == viewer) ? 1 : 0);
		item.put("voteCount", votes.size());
		List<Map<String, Object>> voters = new ArrayList<>();
		for (Vote vote : votes) {
			Map<String, Object> voter = new LinkedHashMap<>();
			voter.put("userId", vote.userId);
			voter.put("picture", state.users.get(vote.userId).picture);
			voters.add(0, voter);
		}
		item.put("voteUserArrayJson", ReviewService.json(voters));
		List<Comment> replies = state.commentsOn(RECORD, record.id);
		item.put("commentCount", replies.size());
		item.put("commentArrayJson", ReviewService.json(ReviewService.commentItems(state,
				replies.subList(Math.max(0, replies.size() - 3), replies.size()), viewer)));
		item.put("favoriteCount", 0);
		return item;
	}

	/** Children as the records name them: getAllChild's fields, with "name". */
	static List<Map<String, Object>> children(State state, List<Integer> ids) {
		List<Map<String, Object>> list = ChildInfoService.children(state, ids);
		for (Map<String, Object> map : list) {
			map.put("name", map.get("nickname"));
		}
		return list;
	}

	/**
	 * A book as the reader's read-book lists show it: the book, how often the reader read it
	 * ("repeatCount"), the reader's star ("myStar") and review ("bookCommentId",
	 * "bookCommentContent"), and how many have it, scored it and reviewed it.
	 */
	static Map<String, Object> readBook(State state, int reader, int bookId) {
		Book book = state.bookById(bookId);
		Map<String, Object> map = BookService.bookMap(book);
		map.put("repeatCount", state.readCount(reader, bookId));
		map.put("myStar", star(state, reader, bookId));
		BookService.Scores scores = new BookService.Scores(state, bookId);
		map.put("scoreCount", scores.scored);
		map.put("commentCount", scores.withText);
		map.put("hasThisBookUserCount", state.userBooks.stream().filter(own -> own.bookId == bookId).count());
		map.put("favoriteCount", 0);
		List<Review> mine = ReviewService.reviews(state, review -> review.userId == reader && review.bookId == bookId);
		map.put("bookCommentId", mine.isEmpty() ? 0 : mine.get(0).id);
		map.put("bookCommentContent", mine.isEmpty() ? "" : mine.get(0).content);
		ReadingRecord first = state.readingRecords.values().stream()
				.filter(r -> r.userId == reader && r.bookIds.contains(bookId)).findFirst().orElse(null);
		map.put("createDateDisplayString", first == null ? "" : DAY.format(first.created));
		return map;
	}

	/** The star the user gave a read book: in a reading record, else in a review; 0 for none. */
	static int star(State state, int userId, int bookId) {
		Integer star = state.readStars.getOrDefault(userId, Map.of()).get(bookId);
		if (star != null) {
			return star;
		}
		List<Review> reviews = ReviewService.reviews(state, r -> r.userId == userId && r.bookId == bookId && r.star > 0);
		return reviews.isEmpty() ? 0 : reviews.get(0).star;
	}

	/** The read books of the reader in rows, latest read first when newestFirst. */
	private static List<Map<String, Object>> readBooks(State state, int reader, List<Integer> bookIds, boolean newestFirst) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int bookId : bookIds) {
			if (newestFirst) {
				rows.add(0, readBook(state, reader, bookId));
			} else {
				rows.add(readBook(state, reader, bookId));
			}
		}
		return rows;
	}

	/** The books the user read more than once, most read first. */
	private static List<Integer> repeatRead(State state, int userId) {
		List<Integer> ids = new ArrayList<>(state.readBooks(userId));
		ids.removeIf(id -> state.readCount(userId, id) < 2);
		ids.sort(Comparator.comparingInt((Integer id) -> state.readCount(userId, id)).reversed());
		return ids;
	}

	/** scoreToBook/{userId}/{bookId}/{star}: the user's star for a read book. J 1, 0 for no such user or book. */
	static Reply scoreToBook(State state, Request request) {
		int star = request.argInt(2);
		if (!state.users.containsKey(request.argInt(0)) || state.bookById(request.argInt(1)) == null || star < 1 || star > 5) {
			return Reply.value(0);
		}
		state.readStars.computeIfAbsent(request.argInt(0), id -> new LinkedHashMap<>()).put(request.argInt(1), star);
		return Reply.value(1);
	}

	/** modifyComment {user_id, id, content, book_count, book{i}_id}: the user's reply changes. J 1, 0 for no reply of the user's. */
	static Reply modifyComment(State state, Request request) {
		Comment comment = state.comments.get(request.integer("id"));
		if (comment == null || comment.userId != request.integer("user_id")) {
			return Reply.value(0);
		}
		comment.content = request.text("content");
		comment.bookIds = new ArrayList<>();
		for (int i = 0; i < request.integer("book_count"); i++) {
			comment.bookIds.add(request.integer("book" + i + "_id"));
		}
		return Reply.value(1);
	}

	// ---- the reading tab's header ----

	/**
	 * getChildReadingAmount/{userId}: J (gzip) a row for each child: childName, totalReadingAmount,
	 * thisMonthReadingAmount and sameAgeThisMonthAvgReadingAmount (the month's average of the
	 * children born within twelve months of the child).
	 */
	static Reply getChildReadingAmount(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		LocalDate month = LocalDate.now().withDayOfMonth(1);
		for (Child child : state.childrenOf(request.argInt(0))) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("pk", child.id);
			row.put("childName", child.nickname);
			row.put("totalReadingAmount", amount(state, child.id, LocalDate.MIN, LocalDate.MAX));
			row.put("thisMonthReadingAmount", amount(state, child.id, month, month.plusMonths(1)));
			row.put("sameAgeThisMonthAvgReadingAmount", sameAgeAverage(state, child, month, month.plusMonths(1)));
			rows.add(row);
		}
		return Reply.gzip(rows);
	}

	/** The child's records from the day from until before the day to. */
	private static List<ReadingRecord> recordsOf(State state, int childId, LocalDate from, LocalDate to) {
		List<ReadingRecord> list = new ArrayList<>();
		for (ReadingRecord record : state.readingRecords.values()) {
			LocalDate day = record.created.toLocalDate();
			if (record.childIds.contains(childId) && !day.isBefore(from) && day.isBefore(to)) {
				list.add(record);
			}
		}
		return list;
	}

	/** How many books the child read in the time. */
	private static int amount(State state, int childId, LocalDate from, LocalDate to) {
		return recordsOf(state, childId, from, to).stream().mapToInt(r -> r.readingAmount).sum();
	}

	private static int sameAgeAverage(State state, Child child, LocalDate from, LocalDate to) {
		int sum = 0;
		int count = 0;
		for (Child other : state.children.values()) {
			if (!child.birthday.isEmpty() && !other.birthday.isEmpty()
					&& Math.abs(ChronoUnit.MONTHS.between(LocalDate.parse(child.birthday), LocalDate.parse(other.birthday))) <= 12) {
				sum += amount(state, other.id, from, to);
				count++;
			}
		}
		return count == 0 ? 0 : Math.round((float) sum / count);
	}

	/**
	 * recommendFollow2/{userId}: J (gzip) up to three users who keep reading records (the latest
	 * writers first) and whom the user does not follow yet (userId, userName, picture, childDataArrayJson, followFlag 0); none
	 * once the user closed the row.
	 */
	static Reply recommendFollow(State state, Request request) {
		int me = request.argInt(0);
		List<Map<String, Object>> rows = new ArrayList<>();
		if (!state.followRecommendClosed.contains(me)) {
			List<ReadingRecord> records = new ArrayList<>(state.readingRecords.values());
			Collections.reverse(records);
			Set<Integer> writers = new LinkedHashSet<>();
			for (ReadingRecord record : records) {
				writers.add(record.userId);
			}
			for (int userId : writers) {
				if (userId != me && !state.isFollowing(me, userId) && rows.size() < 3) {
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("userId", userId);
					row.put("userName", state.users.get(userId).name);
					row.put("picture", state.users.get(userId).picture);
					row.put("childDataArrayJson", ReviewService.json(children(state,
							state.childrenOf(userId).stream().map(child -> child.id).toList())));
					row.put("followFlag", 0);
					rows.add(row);
				}
			}
		}
		return Reply.gzip(rows);
	}

	/** closeUserRecommend/{userId}: the reading tab shows the user no one to follow any more. J 1. */
	static Reply closeUserRecommend(State state, Request request) {
		state.followRecommendClosed.add(request.argInt(0));
		return Reply.value(1);
	}

	// ---- tags of reviews (书评标签) ----

	/** getScoreBookCountUnderTag/{viewer}/{userId}/{tagId}: J (gzip) [{thisUserScoreBookCount, otherUserScoreBookCount}]. */
	static Reply getScoreBookCountUnderTag(State state, Request request) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("thisUserScoreBookCount", taggedBooks(state, request.argInt(1), request.argInt(2)).size());
		row.put("otherUserScoreBookCount", taggedBooks(state, 0, request.argInt(2)).size());
		return Reply.gzip(List.of(row));
	}

	/** queryScoreBookUnderTag/{viewer}/{userId}/{tagId}/{1 the user's, 2 everyone's}/{offset}/{count}: J (gzip) the books reviewed with the tag. */
	static Reply queryScoreBookUnderTag(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int bookId : taggedBooks(state, request.argInt(3) == 1 ? request.argInt(1) : 0, request.argInt(2))) {
			rows.add(readBook(state, request.argInt(1), bookId));
		}
		return Reply.gzip(BookService.page(rows, request.argInt(4), request.argInt(5)));
	}

	/** The books reviewed with the tag: by the user, or by anyone for user 0; latest first. */
	private static List<Integer> taggedBooks(State state, int userId, int tagId) {
		Set<Integer> ids = new LinkedHashSet<>();
		for (Review review : ReviewService.reviews(state, r -> (userId == 0 || r.userId == userId) && r.featureIds.contains(tagId))) {
			ids.add(review.bookId);
		}
		return new ArrayList<>(ids);
	}

	// ---- reading types: the classes (the user's book tags) of the books the children read ----

	/**
	 * getReadingTypePeopleAndRepeatReadingBook/{viewer}/{userId}: J (gzip) {readingTypePeopleJson:
	 * the user's children (pk, name), repeatReadingBookJson: the books read more than once}.
	 */
	static Reply readingTypePeople(State state, Request request) {
		int userId = request.argInt(1);
		Map<String, Object> result = new LinkedHashMap<>();
		List<Map<String, Object>> people = new ArrayList<>();
		for (Child child : state.childrenOf(userId)) {
			people.add(Map.of("pk", child.id, "name", child.nickname));
		}
		result.put("readingTypePeopleJson", ReviewService.json(people));
		result.put("repeatReadingBookJson", ReviewService.json(readBooks(state, userId, repeatRead(state, userId), false)));
		return Reply.gzip(result);
	}

	/** queryReadingType/{viewer}/{childId}: J (gzip) the classes of the books the child read: pk, name, count, percent. */
	static Reply queryReadingType(State state, Request request) {
		Child child = state.children.get(request.argInt(1));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (child != null) {
			Set<Integer> read = childBooks(state, child.id);
			for (State.BookTag tag : state.tagsOf(child.userId)) {
				long count = tag.bookIds.stream().filter(read::contains).count();
				if (count > 0) {
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("pk", tag.id);
					row.put("name", tag.name);
					row.put("count", count);
					row.put("percent", Math.round(count * 100.0 / read.size()));
					rows.add(row);
				}
			}
		}
		return Reply.gzip(rows);
	}

	/** queryChildReadedBookByTag/{viewer}/{childId}/{tagId}/{offset}/{count}: J (gzip) the books of the class the child read. */
	static Reply queryChildReadedBookByTag(State state, Request request) {
		Child child = state.children.get(request.argInt(1));
		State.BookTag tag = state.bookTags.get(request.argInt(2));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (child != null && tag != null) {
			for (int bookId : childBooks(state, child.id)) {
				if (tag.bookIds.contains(bookId)) {
					rows.add(readBook(state, child.userId, bookId));
				}
			}
		}
		return Reply.gzip(BookService.page(rows, request.argInt(3), request.argInt(4)));
	}

	private static Set<Integer> childBooks(State state, int childId) {
		Set<Integer> ids = new LinkedHashSet<>();
		for (ReadingRecord record : recordsOf(state, childId, LocalDate.MIN, LocalDate.MAX)) {
			ids.addAll(record.bookIds);
		}
		return ids;
	}

	// ---- reports ----

	/**
	 * getReadingReport/{viewer}/{childId} (this month) and get2017ReadingReport (this year): J (gzip)
	 * [the report] from the child's reading records, the user's bookcase and reviews; the year's
	 * also ranks the books most had in the child's age band (sameAgeMostPopularBookArrayJson).
	 */
	static Reply report(State state, int viewer, int childId, boolean year) {
		Child child = state.children.get(childId);
		if (child == null) {
			return Reply.gzip(List.of());
		}
		LocalDate today = LocalDate.now();
		LocalDate from = year ? today.withDayOfYear(1) : today.withDayOfMonth(1);
		LocalDate to = year ? from.plusYears(1) : from.plusMonths(1);
		LocalDate before = year ? from.minusYears(1) : from.minusMonths(1);
		List<ReadingRecord> records = recordsOf(state, childId, from, to);
		Map<String, Object> report = new LinkedHashMap<>();
		report.put("childName", child.nickname);
		report.put("birthMonth", child.birthday.length() >= 7 ? child.birthday.substring(0, 7) : "");
		report.put("zodiac", ChildInfoService.childInfo(child).get("zodiac"));
		report.put("gender", child.daughterOrSon);
		int amount = records.stream().mapToInt(r -> r.readingAmount).sum();
		report.put("readingAmount", amount);
		report.put("zongBenCi", amount);
		report.put("previousMonthReadingAmount", amount(state, childId, before, from));
		report.put("sameAgeAvgReadingAmount", sameAgeAverage(state, child, from, to));
		report.put("previousMonthSameAgeAvgReadingAmount", sameAgeAverage(state, child, before, from));
		Set<Integer> earlier = childBooksBefore(state, childId, from);
		Set<Integer> books = new LinkedHashSet<>();
		Set<Integer> days = new TreeSet<>();
		int chinese = 0;
		for (ReadingRecord record : records) {
			books.addAll(record.bookIds);
			days.add(year ? record.created.getDayOfYear() : record.created.getDayOfMonth());
			for (int bookId : record.bookIds) {
				chinese += state.bookById(bookId).isbn.startsWith("9787") ? 1 : 0;
			}
		}
		report.put("repeatBookCount", books.stream().filter(earlier::contains).count());
		report.put("chineseReadingAmount", chinese);
		report.put("englishReadingAmount", records.stream().mapToInt(r -> r.bookIds.size()).sum() - chinese);
		report.put("punchDays", days.size());
		report.put("punchOfMonthAndroid", String.join(",", days.stream().map(String::valueOf).toList()));
		List<Map<String, Object>> read = readBooks(state, child.userId, new ArrayList<>(books), true);
		report.put("readBookArrayJson", ReviewService.json(read));
		read.removeIf(book -> ((Number) book.get("myStar")).intValue() < 4);
		report.put("likeBookArrayJson", ReviewService.json(read));
		List<State.UserBook> bookcase = state.bookcase(child.userId);
		report.put("myBookCount", bookcase.size());
		report.put("thisMonthAddBookCount", bookcase.stream().filter(own -> !LocalDate.ofEpochDay(own.addTime / 86_400_000L).isBefore(from)).count());
		report.put("readedBookCount", bookcase.stream().filter(own -> state.readCount(child.userId, own.bookId) > 0).count());
		report.put("scanBookCount", bookcase.size());
		report.put("scoreCount", state.readStars.getOrDefault(child.userId, Map.of()).size());
		List<Review> reviews = ReviewService.reviews(state, review -> review.userId == child.userId && !review.content.isEmpty());
		report.put("bookCommentCount", reviews.size());
		report.put("totalBookCommentWordCount", reviews.stream().mapToInt(review -> review.content.length()).sum());
		List<Map<String, Object>> recommended = new ArrayList<>();
		for (Review review : reviews.subList(0, Math.min(1, reviews.size()))) {
			Map<String, Object> item = ReviewService.reviewItem(state, review, viewer);
			item.put("frontCover", state.bookById(review.bookId).frontCover);
			recommended.add(item);
		}
		report.put("recommendBookCommentArrayJson", ReviewService.json(recommended));
		if (year) {
			report.put("repeatCount", records.stream().mapToInt(r -> r.bookIds.size()).sum());
			if (!records.isEmpty()) {
				Book first = state.bookById(records.get(0).bookIds.get(0));
				report.put("firstReadBookId", first.id);
				report.put("firstReadBookName", first.title);
				report.put("firstReadBookFrontCover", first.frontCover);
				report.put("firstReadBookDate", DAY.format(records.get(0).created));
				report.put("firstReadBookStar", star(state, child.userId, first.id));
			}
			List<Map<String, Object>> months = new ArrayList<>();
			for (int month = 1; month <= 12; month++) {
				LocalDate start = from.withMonth(month);
				months.add(Map.of("month", month, "readingAmount", amount(state, childId, start, start.plusMonths(1))));
			}
			report.put("monthReadingAmountArrayJson", ReviewService.json(months));
			State.AgeBand band = HomeService.bandOf(state, child);
			List<Map<String, Object>> ranking = band == null ? List.of()
					: BookService.page(HomeService.ranked(state, HomeService.holders(state, band)), 0, SAME_AGE_RANKING);
			for (int i = 0; i < ranking.size(); i++) {
				ranking.get(i).put("no", i + 1);
				ranking.get(i).put("bookName", ranking.get(i).get("name"));
				ranking.get(i).put("hasThisBookUserCount", ranking.get(i).get("count"));
			}
			report.put("sameAgeMostPopularBookArrayJson", ReviewService.json(ranking));
		}
		return Reply.gzip(List.of(report));
	}

	private static Set<Integer> childBooksBefore(State state, int childId, LocalDate day) {
		Set<Integer> ids = new LinkedHashSet<>();
		for (ReadingRecord record : recordsOf(state, childId, LocalDate.MIN, day)) {
			ids.addAll(record.bookIds);
		}
		return ids;
	}
}
