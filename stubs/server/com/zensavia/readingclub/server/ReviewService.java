// Stands in for the app's web server: the review methods of Reading.svc.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.AgeBand;
import com.zensavia.readingclub.server.State.Child;
import com.zensavia.readingclub.server.State.Comment;
import com.zensavia.readingclub.server.State.Picture;
import com.zensavia.readingclub.server.State.Review;
import com.zensavia.readingclub.server.State.User;
import com.zensavia.readingclub.server.State.Vote;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Reading.svc, reviews: book reviews, their replies and votes. */
final class ReviewService {
	/** The object type of a review, as replies and votes name it. */
	static final int REVIEW = 2;
	/** Points a new review earns ("分享书评 +%d分"). */
	static final int REVIEW_POINTS = 5;
	/** A chosen review: at least this much text and these many pictures, the bar the review screen names. */
	private static final int CHOSEN_LENGTH = 100;
	private static final int CHOSEN_PICTURES = 3;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	private ReviewService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("Reading.svc/postBookComment6", ReviewService::postReview);
		methods.put("Reading.svc/modifyBookComment5", ReviewService::postReview);
		methods.put("Reading.svc/deleteBookComment", ReviewService::deleteReview);
		methods.put("Reading.svc/getBookComment", ReviewService::getReview);
		methods.put("Reading.svc/getBookFeatures", ReviewService::getBookFeatures);
		methods.put("Reading.svc/voteBookComment2", ReviewService::voteReview);
		methods.put("Reading.svc/favoriteBookComment", ReviewService::favoriteReview);
		methods.put("Reading.svc/getBookCommentVoteUserInfo", ReviewService::reviewVoters);
		methods.put("Reading.svc/queryVoteUserInfo", ReviewService::voters);
		methods.put("Reading.svc/queryBookCommentV2", ReviewService::bookReviews);
		methods.put("Reading.svc/queryUserBookComment2", ReviewService::userReviews);
		methods.put("Reading.svc/getUserBookCommentCount", ReviewService::userReviewCount);
		methods.put("Reading.svc/queryChosenBookComment", ReviewService::chosenReviews);
		methods.put("Reading.svc/queryChosenBookComment2", ReviewService::chosenReviews);
		methods.put("Reading.svc/queryChosenBookCommentByCategory", ReviewService::chosenByCategory);
		methods.put("Reading.svc/queryRecommendedBookComment2", ReviewService::recommendedReviews);
		methods.put("Reading.svc/queryBookCommentByTag", ReviewService::reviewsByTag);
		methods.put("Reading.svc/getBookCommentTalent", ReviewService::reviewTalents);
		methods.put("Reading.svc/postComment", ReviewService::postComment);
		methods.put("Reading.svc/deleteComment", ReviewService::deleteComment);
		methods.put("Reading.svc/queryAllComment", ReviewService::allComments);
		methods.put("Reading.svc/queryComment", ReviewService::comments);
		methods.put("Reading.svc/queryLatestComment", ReviewService::latestComments);
	}

	/**
	 * Writes a review (postBookComment6: user_id, book_id) or rewrites one (modifyBookComment5:
	 * comment_id) from star, content, parents_flag, child_count/child{i} (child guids), book_features
	 * (tag names, comma-separated), read_time_type and picture_count/picture{j}_* (file_name, width,
	 * height, and data in Base64 for a new picture). J is [{"pk", "score" (points earned)}], or [] when
	 * the user, book or review is unknown.
	 */
	static Reply postReview(State state, Request request) {
		Review review;
		if (request.method.endsWith("modifyBookComment5")) {
			review = state.reviews.get(request.integer("comment_id"));
		} else {
			int userId = request.integer("user_id");
			State.Book book = state.bookById(request.integer("book_id"));
			review = state.users.containsKey(userId) && book != null ? new Review(state.newId(), userId, book.id) : null;
		}
		if (review == null) {
			return Reply.gzip(List.of());
		}
		state.reviews.put(review.id, review);
		review.star = request.integer("star");
		review.content = request.text("content");
		review.parentsFlag = request.integer("parents_flag");
		review.readTimeType = request.integer("read_time_type");
		review.childIds = new ArrayList<>();
		for (int i = 0; i < request.integer("child_count"); i++) {
			for (Child child : state.childrenOf(review.userId)) {
				if (child.guid.equals(request.text("child" + i))) {
					review.childIds.add(child.id);
				}
			}
		}
		review.featureIds = new ArrayList<>();
		for (String name : request.text("book_features").split(",")) {
			if (!name.isBlank()) {
				review.featureIds.add(featureId(state, name.trim()));
			}
		}
		review.pictures = new ArrayList<>();
		for (int j = 0; j < request.integer("picture_count"); j++) {
			review.pictures.add(picture(state, request, "picture" + j + "_", review.userId));
		}
		int score = 0;
		if (!request.method.endsWith("modifyBookComment5")) {
			score = REVIEW_POINTS;
			state.addScore(review.userId, "分享书评", score, false);
			state.doNewbieTask(review.userId, "writeCompleteBookComment");
		}
		Map<String, Object> posted = new LinkedHashMap<>();
		posted.put("pk", review.id);
		posted.put("score", score);
		return Reply.gzip(List.of(posted));
	}

	/**
	 * A picture the user sent: J's prefix+file_name, width, height, and data (Base64) when the
	 * server has not got it yet, kept under userId/file_name.
	 */
	static Picture picture(State state, Request request, String prefix, int userId) {
		String fileName = userId + "/" + request.text(prefix + "file_name");
		String data = request.text(prefix + "data");
		if (!data.isEmpty()) {
			state.files.put(fileName, Base64.getMimeDecoder().decode(data));
		}
		return new Picture(fileName, request.integer(prefix + "width"), request.integer(prefix + "height"));
	}

	/** The id of the tag of that name, added when new. */
	static int featureId(State state, String name) {
		for (Map.Entry<Integer, String> feature : state.features.entrySet()) {
			if (feature.getValue().equals(name)) {
				return feature.getKey();
			}
		}
		int id = state.newId();
		state.features.put(id, name);
		return id;
	}

	/** deleteBookComment/{reviewId}: J is 1, or 0 for no such review. */
	static Reply deleteReview(State state, Request request) {
		return Reply.value(state.reviews.remove(request.argInt(0)) != null ? 1 : 0);
	}

	/** getBookComment/{userId}/{reviewId}: J is [the review as the user sees it], or [] when it is gone. */
	static Reply getReview(State state, Request request) {
		Review review = state.reviews.get(request.argInt(1));
		return Reply.gzip(review == null ? List.of() : List.of(reviewItem(state, review, request.argInt(0))));
	}

	/**
	 * getBookFeatures/{userId}/{bookId}/{reviewId}: the tags a review of the book can take, those
	 * given to the book before and those of that review: J is [{"pk", "name"}].
	 */
	static Reply getBookFeatures(State state, Request request) {
		return Reply.gzip(features(state, featureIds(state, review -> review.bookId == request.argInt(1) || review.id == request.argInt(2))));
	}

	/** The ids of the tags given in the reviews that hold, each once. */
	static List<Integer> featureIds(State state, Predicate<Review> of) {
		List<Integer> ids = new ArrayList<>();
		for (Review review : state.reviews.values()) {
			if (of.test(review)) {
				for (int id : review.featureIds) {
					if (!ids.contains(id)) {
						ids.add(id);
					}
				}
			}
		}
		return ids;
	}

	/** The tags of those ids as [{"pk", "name"}]. */
	static List<Map<String, Object>> features(State state, List<Integer> ids) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (int id : ids) {
			Map<String, Object> feature = new LinkedHashMap<>();
			feature.put("pk", id);
			feature.put("name", state.features.get(id));
			list.add(feature);
		}
		return list;
	}

	/** voteBookComment2/{userId}/{reviewId}/{1 vote, 0 take back}: a user votes once. J is the review's vote count, -1 for no such review. */
	static Reply voteReview(State state, Request request) {
		int userId = request.argInt(0);
		int reviewId = request.argInt(1);
		if (!state.reviews.containsKey(reviewId)) {
			return Reply.value(-1);
		}
		state.votes.removeIf(vote -> vote.objectType == REVIEW && vote.objectId == reviewId && vote.userId == userId);
		if (request.argInt(2) == 1) {
			state.votes.add(new Vote(REVIEW, reviewId, userId));
			state.doNewbieTask(userId, "voteBookComment");
			MessageService.tell(state, MessageService.VOTED, REVIEW, reviewId, userId, "");
		}
		return Reply.value(state.votesOn(REVIEW, reviewId).size());
	}

	/** favoriteBookComment/{userId}/{reviewId}/{1 keep, 0 drop}: J is the review's favourite count, -1 for no such review. */
	static Reply favoriteReview(State state, Request request) {
		Review review = state.reviews.get(request.argInt(1));
		if (review == null) {
			return Reply.value(-1);
		}
		Integer userId = request.argInt(0);
		review.favoritedBy.remove(userId);
		if (request.argInt(2) == 1) {
			review.favoritedBy.add(userId);
			MessageService.tell(state, MessageService.FAVORED, REVIEW, review.id, userId, "");
		}
		return Reply.value(review.favoritedBy.size());
	}

	/** getBookCommentVoteUserInfo/{userId}/{reviewId}/{offset}/{count}: the review's voters. */
	static Reply reviewVoters(State state, Request request) {
		return voterPage(state, REVIEW, request.argInt(1), request.argInt(2), request.argInt(3));
	}

	/** queryVoteUserInfo/{userId}/{objectType}/{objectId}/{offset}/{count}: an object's voters. */
	static Reply voters(State state, Request request) {
		return voterPage(state, request.argInt(1), request.argInt(2), request.argInt(3), request.argInt(4));
	}

	/** J is a page of the voters, latest first: [{"userId", "userName", "picture", "childArrayJson"}]. */
	private static Reply voterPage(State state, int objectType, int objectId, int offset, int count) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Vote vote : state.votesOn(objectType, objectId)) {
			list.add(0, voterRow(state, vote.userId));
		}
		return Reply.gzip(BookService.page(list, offset, count));
	}

	/** A voter as the voter lists read them: {@link #userFields}, with "picture" and "childArrayJson". */
	static Map<String, Object> voterRow(State state, int userId) {
		Map<String, Object> voter = userFields(state, userId);
		voter.put("picture", voter.get("userPicture"));
		voter.put("childArrayJson", voter.get("userChildArrayJson"));
		return voter;
	}

	/**
	 * queryBookCommentV2/{userId}/{bookId}/{tab}/{offset}/{count}: the book's reviews with text, by
	 * tab: -1 all (most voted first), -5 latest, -2 good (4-5 stars), -3 poor (1-2 stars), -4 with
	 * pictures, else those given the tag of that id.
	 */
	static Reply bookReviews(State state, Request request) {
		int bookId = request.argInt(1);
		int tab = request.argInt(2);
		Predicate<Review> of = review -> review.bookId == bookId && !review.content.isEmpty();
		switch (tab) {
			case -5:
			case -1:
				break;
			case -2:
				of = of.and(review -> review.star >= 4);
				break;
			case -3:
				of = of.and(review -> review.star > 0 && review.star <= 2);
				break;
			case -4:
				of = of.and(review -> !review.pictures.isEmpty());
				break;
			default:
				of = of.and(review -> review.featureIds.contains(tab));
				break;
		}
		List<Review> reviews = reviews(state, of);
		if (tab == -1) {
			reviews.sort(Comparator.comparingInt((Review review) -> state.votesOn(REVIEW, review.id).size()).reversed());
		}
		return reviewPage(state, request.argInt(0), reviews, request.argInt(3), request.argInt(4));
	}

	/**
	 * queryUserBookComment2/{viewerId}/{userId}/{type}/{offset}/{count}: a user's reviews, latest
	 * first: 1 all, 2 the chosen ones, 3 those with pictures, 4 the reviews the user keeps as favourites.
	 */
	static Reply userReviews(State state, Request request) {
		int userId = request.argInt(1);
		Predicate<Review> of;
		switch (request.argInt(2)) {
			case 2:
				of = review -> review.userId == userId && chosen(review);
				break;
			case 3:
				of = review -> review.userId == userId && !review.pictures.isEmpty();
				break;
			case 4:
				of = review -> review.favoritedBy.contains(userId);
				break;
			default:
				of = review -> review.userId == userId;
				break;
		}
		return reviewPage(state, request.argInt(0), reviews(state, of), request.argInt(3), request.argInt(4));
	}

	/** getUserBookCommentCount/{viewerId}/{userId}: J is the number of the user's reviews. */
	static Reply userReviewCount(State state, Request request) {
		return Reply.value(reviewCount(state, request.argInt(1)));
	}

	/** queryChosenBookComment(2)/{userId}/{offset}/{count}: the chosen reviews, latest first. */
	static Reply chosenReviews(State state, Request request) {
		return reviewPage(state, request.argInt(0), reviews(state, ReviewService::chosen), request.argInt(1), request.argInt(2));
	}

	/** queryChosenBookCommentByCategory/{userId}/{categoryId}/{offset}/{count}: the chosen reviews given the tag of that id (0: all). */
	static Reply chosenByCategory(State state, Request request) {
		int category = request.argInt(1);
		List<Review> reviews = reviews(state, review -> chosen(review) && (category == 0 || review.featureIds.contains(category)));
		return reviewPage(state, request.argInt(0), reviews, request.argInt(2), request.argInt(3));
	}

	/**
	 * queryRecommendedBookComment2/{userId}/{ageId}/{offset}/{count}: the recommended (chosen)
	 * reviews by users with a child of that age (see {@link #ageChoice}).
	 */
	static Reply recommendedReviews(State state, Request request) {
		AgeBand age = ageChoice(request.argInt(1));
		List<Review> reviews = reviews(state, review -> chosen(review) && HomeService.inBand(state, review.userId, age));
		return reviewPage(state, request.argInt(0), reviews, request.argInt(2), request.argInt(3));
	}

	/** The ages the review screens offer: 1 0-3, 2 3-6, 3 6-9, 4 over 9 years; null (any) for 0. */
	private static AgeBand ageChoice(int ageId) {
		return ageId < 1 || ageId > 4 ? null
				: new AgeBand(ageId, "", (ageId - 1) * 36, ageId == 4 ? Integer.MAX_VALUE : ageId * 36, List.of());
	}

	/**
	 * queryBookCommentByTag/{userId}/{tagId}/{ageId}/{offset}/{count}: good reviews (4-5 stars)
	 * given that tag, by users with a child of that age.
	 */
	static Reply reviewsByTag(State state, Request request) {
		int tag = request.argInt(1);
		AgeBand age = ageChoice(request.argInt(2));
		List<Review> reviews = reviews(state, review -> review.star >= 4 && review.featureIds.contains(tag)
				&& HomeService.inBand(state, review.userId, age));
		return reviewPage(state, request.argInt(0), reviews, request.argInt(3), request.argInt(4));
	}

	/** getBookCommentTalent/{userId}: the users with the most reviews with text, at most six: [{"userId", "userName", "picture"}]. */
	static Reply reviewTalents(State state, Request request) {
		Map<Integer, Integer> counts = new LinkedHashMap<>();
		for (Review review : state.reviews.values()) {
			if (!review.content.isEmpty()) {
				counts.merge(review.userId, 1, Integer::sum);
			}
		}
		List<Map<String, Object>> list = new ArrayList<>();
		counts.entrySet().stream().sorted(Map.Entry.<Integer, Integer>comparingByValue().reversed()).limit(6).forEach(count -> {
			Map<String, Object> user = userFields(state, count.getKey());
			user.put("picture", user.get("userPicture"));
			list.add(user);
		});
		return Reply.gzip(list);
	}

	/** A review is chosen when it has the text and pictures the review screen asks for. */
	static boolean chosen(Review review) {
		return review.content.length() >= CHOSEN_LENGTH && review.pictures.size() >= CHOSEN_PICTURES;
	}

	/** The number of the user's reviews. */
	static int reviewCount(State state, int userId) {
		return reviews(state, review -> review.userId == userId).size();
	}

	/** The reviews that hold, latest first. */
	static List<Review> reviews(State state, Predicate<Review> of) {
		List<Review> list = new ArrayList<>();
		for (Review review : state.reviews.values()) {
			if (of.test(review)) {
				list.add(0, review);
			}
		}
		return list;
	}

	static Reply reviewPage(State state, int viewer, List<Review> reviews, int offset, int count) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Review review : BookService.page(reviews, offset, count)) {
			list.add(reviewItem(state, review, viewer));
		}
		return Reply.gzip(list);
	}

	/** A review as its screens read it, seen by the viewer (whose vote and favourite it tells). */
	static Map<String, Object> reviewItem(State state, Review review, int viewer) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("pk", review.id);
		State.Book book = state.bookById(review.bookId);
		item.put("bookId", review.bookId);
		item.put("bookName", book.title);
		item.put("author", book.author);
		item.put("press", book.publisher);
		BookService.Scores scores = new BookService.Scores(state, book.id);
		item.put("scoreCount", scores.scored);
		item.put("bookCommentCount", scores.withText);
		item.put("bookAvgStar", scores.average());
		item.putAll(userFields(state, review.userId));
		item.put("userBookCommentCount", reviewCount(state, review.userId));
		item.put("star", review.star);
		item.put("content", review.content);
		item.put("displayContent", review.content);
		item.put("parentsFlag", review.parentsFlag);
		item.put("readTimeType", review.readTimeType);
		item.put("recommendFlag", chosen(review) ? 1 : 0);
		item.put("childDataArrayJson", json(ChildInfoService.children(state, review.childIds)));
		item.put("bookFeaturesArrayJson", json(features(state, review.featureIds)));
		List<Map<String, Object>> pictures = new ArrayList<>();
		for (Picture picture : review.pictures) {
			pictures.add(pictureItem(picture));
		}
		item.put("pictureInfoArrayJson", json(pictures));
		putTimes(item, review.created);
		List<Vote> votes = state.votesOn(REVIEW, review.id);
		item.put("vote", votes.stream().anyMatch(vote -> vote.userId == viewer) ? 1 : 0);
		item.put("voteCount", votes.size());
		List<Map<String, Object>> voters = new ArrayList<>();
		for (Vote vote : votes.subList(Math.max(0, votes.size() - 6), votes.size())) {
			Map<String, Object> voter = new LinkedHashMap<>();
			voter.put("userId", vote.userId);
			voter.put("picture", state.users.get(vote.userId).picture);
			voters.add(0, voter);
		}
		item.put("voteUserArrayJson", json(voters));
		List<Comment> replies = state.commentsOn(REVIEW, review.id);
		item.put("commentCount", replies.size());
		item.put("commentArrayJson", json(commentItems(state, replies.subList(Math.max(0, replies.size() - 3), replies.size()), viewer)));
		item.put("favorite", review.favoritedBy.contains(viewer) ? 1 : 0);
		item.put("favoriteCount", review.favoritedBy.size());
		item.put("favoriteCount2", review.favoritedBy.size());
		return item;
	}

	/** A picture as the screens read it: "fileName", "width", "height". */
	static Map<String, Object> pictureItem(Picture picture) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("fileName", picture.fileName);
		item.put("width", picture.width);
		item.put("height", picture.height);
		return item;
	}

	/** A user's "userId", "userName", "userPicture" and children ("userChildArrayJson"). */
	static Map<String, Object> userFields(State state, int userId) {
		Map<String, Object> fields = new LinkedHashMap<>();
		MessageService.putUser(fields, state, userId);
		fields.put("userChildArrayJson", json(ChildInfoService.childInfos(state, userId)));
		return fields;
	}

	static void putTimes(Map<String, Object> item, LocalDateTime time) {
		item.put("createTime", TIME.format(time));
		item.put("createTimeDisplayString", DISPLAY_TIME.format(time));
	}

	static String json(Object data) {
		return Reply.GSON.toJson(data);
	}

	/**
	 * A reply (object_type, object_id, user_id, at_user_id, content; a recommendation also
	 * book_count/book{i}_id). J is the object's reply count, -1 for no such user or nothing said.
	 */
	static Reply postComment(State state, Request request) {
		int userId = request.integer("user_id");
		String content = request.text("content");
		int bookCount = request.integer("book_count");
		if (!state.users.containsKey(userId) || content.isBlank() && bookCount == 0) {
			return Reply.value(-1);
		}
		Comment comment = new Comment(state.newId(), request.integer("object_type"), request.integer("object_id"), userId);
		comment.atUserId = request.integer("at_user_id");
		comment.content = content;
		for (int i = 0; i < bookCount; i++) {
			comment.bookIds.add(request.integer("book" + i + "_id"));
		}
		state.comments.put(comment.id, comment);
		SwapService.replied(state, comment);
		MessageService.tell(state, MessageService.COMMENTED, comment.objectType, comment.objectId, userId, content);
		return Reply.value(state.commentsOn(comment.objectType, comment.objectId).size());
	}

	/** deleteComment/{commentId}: J is the reply count left on its object, -1 for no such reply. */
	static Reply deleteComment(State state, Request request) {
		Comment comment = state.comments.remove(request.argInt(0));
		return Reply.value(comment == null ? -1 : state.commentsOn(comment.objectType, comment.objectId).size());
	}

	/** queryAllComment/{userId}/{objectType}/{objectId}: the object's replies, oldest first. */
	static Reply allComments(State state, Request request) {
		return Reply.gzip(commentItems(state, state.commentsOn(request.argInt(1), request.argInt(2)), request.argInt(0)));
	}

	/** queryComment/{userId}/{objectType}/{objectId}/{offset}/{count}: a page of the object's replies, oldest first. */
	static Reply comments(State state, Request request) {
		List<Comment> replies = BookService.page(state.commentsOn(request.argInt(1), request.argInt(2)), request.argInt(3), request.argInt(4));
		return Reply.gzip(commentItems(state, replies, request.argInt(0)));
	}

	/** queryLatestComment/{userId}/{objectType}/{objectId}/{count}: the object's latest replies, oldest first. */
	static Reply latestComments(State state, Request request) {
		List<Comment> replies = state.commentsOn(request.argInt(1), request.argInt(2));
		return Reply.gzip(commentItems(state, replies.subList(Math.max(0, replies.size() - request.argInt(3)), replies.size()), request.argInt(0)));
	}

	/**
	 * Replies as the screens read them: "pk", the writer's fields, "atUserId"/"atUserName",
	 * "content", the times, recommended books ("bookArrayJson") and votes on it (type 6).
	 */
	static List<Map<String, Object>> commentItems(State state, List<Comment> replies, int viewer) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Comment comment : replies) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("pk", comment.id);
			item.putAll(userFields(state, comment.userId));
			User at = state.users.get(comment.atUserId);
			item.put("atUserId", comment.atUserId);
			item.put("atUserName", at == null ? "" : at.name);
			item.put("content", comment.content);
			putTimes(item, comment.created);
			List<Map<String, Object>> books = new ArrayList<>();
			for (int bookId : comment.bookIds) {
				State.Book book = state.bookById(bookId);
				if (book != null) {
					books.add(BookService.bookItem(state, book));
				}
			}
			item.put("bookArrayJson", json(books));
			List<Vote> votes = state.votesOn(6, comment.id);
			item.put("vote", votes.stream().anyMatch(vote -> vote.userId == viewer) ? 1 : 0);
			item.put("voteCount", votes.size());
			list.add(item);
		}
		return list;
	}
}
