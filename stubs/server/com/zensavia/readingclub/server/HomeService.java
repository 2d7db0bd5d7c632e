// Stands in for the app's web server: the home tab's methods of Reading.svc, and the media host that serves the pictures.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.AgeBand;
import com.zensavia.readingclub.server.State.Book;
import com.zensavia.readingclub.server.State.BookList;
import com.zensavia.readingclub.server.State.Child;
import com.zensavia.readingclub.server.State.Column;
import com.zensavia.readingclub.server.State.Note;
import com.zensavia.readingclub.server.State.Review;
import com.zensavia.readingclub.server.State.Topic;
import com.zensavia.readingclub.server.State.User;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Reading.svc, home tab: posters, categories and tags (the operator's, from the state), recommendations
 * from the catalogue, the bookcases and the reviews' scores, hot books, rankings by age, the chosen and
 * followed feeds (with the book lists and the operator's mottos), and search.
 */
final class HomeService {
	/** The host the app's pictures come from (MyConfig.MEDIA_SERVER_PORT). */
	static final String MEDIA_HOST = "media.bookserver.example";
	/** How many books the home tab's 猜你喜欢 shows, and a row of the chosen feed. */
	private static final int RECOMMENDED = 3;
	private static final int ROW_BOOKS = 10;
	/** The hot-book list's length (热门图书Top50). */
	private static final int TOP = 50;
	/** How many finds of each kind the search shows before its 查看更多. */
	private static final int SEARCH_SHOWN = 3;

	private HomeService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("Reading.svc/getHomePoster9", HomeService::posters);
		methods.put("Reading.svc/getBookCommentCategory", HomeService::categories);
		methods.put("Reading.svc/getHomeFindBookTag", HomeService::findBookTags);
		methods.put("Reading.svc/recommendBookV2_4", (s, r) -> Reply.gzip(BookService.page(recommended(s, r.argInt(0)), 0, RECOMMENDED)));
		methods.put("Reading.svc/moreRecommendBookV2_2", (s, r) -> Reply.gzip(BookService.page(recommended(s, r.argInt(0)), r.argInt(1), r.argInt(2))));
		methods.put("Reading.svc/getMoreRecommendBookV2", HomeService::recommendedBook);
		methods.put("Reading.svc/notInterested", (s, r) -> markNotInterested(s, r, true));
		methods.put("Reading.svc/cancelNotInterested", (s, r) -> markNotInterested(s, r, false));
		methods.put("Reading.svc/getFindBookHomeInfo3", HomeService::chosenFeed);
		methods.put("Reading.svc/queryFollowFeedVersionTwo7", HomeService::followFeed);
		methods.put("Reading.svc/queryRecentPopularBook2", HomeService::recentPopular);
		methods.put("Reading.svc/getHotBookAges", HomeService::hotBookAges);
		methods.put("Reading.svc/queryHotBookV2", (s, r) -> Reply.gzip(BookService.page(
				BookService.page(ranked(s, holders(s, band(s, r.argInt(1)))), 0, TOP), r.argInt(2), r.argInt(3))));
		methods.put("Reading.svc/getAgesInfoByBookCommentTag", (s, r) -> Reply.gzip(ageTabs(s)));
		methods.put("Reading.svc/queryBookByTagAndAges", HomeService::booksByTag);
		methods.put("Reading.svc/getAge2017BookRecommend", (s, r) -> Reply.gzip(BookListService.ranking(s, r.argInt(1))));
		methods.put("Reading.svc/search2", HomeService::search);
		methods.put("Reading.svc/getSearchHistory", HomeService::searchHistory);
		methods.put("Reading.svc/clearSearchHistory", (s, r) -> {
			s.searchHistory.remove(r.argInt(0));
			return Reply.value(1);
		});
		methods.put("Reading.svc/searchUserBooklist", (s, r) -> searchPage(s, r, 2));
		methods.put("Reading.svc/searchExperience", (s, r) -> searchPage(s, r, 4));
		methods.put("Reading.svc/searchPublicColumn", (s, r) -> searchPage(s, r, 6));
		methods.put(MEDIA_HOST, HomeService::media);
	}

	/** getHomePoster9/{userId}: the posters: [{"name", "poster" (picture), "type", "contentId"}]. */
	static Reply posters(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (State.Poster poster : state.posters) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("name", poster.name);
			row.put("poster", poster.picture);
			row.put("type", poster.type);
			row.put("contentId", poster.contentId);
			rows.add(row);
		}
		return Reply.gzip(rows);
	}

	/** getBookCommentCategory/{userId}: the review categories, each a review tag: [{"pk", "name"}]. */
	static Reply categories(State state, Request request) {
		return Reply.gzip(tags(state, state.commentCategories));
	}

	private static List<Map<String, Object>> tags(State state, List<String> names) {
		List<Integer> ids = new ArrayList<>();
		for (String name : names) {
			ids.add(ReviewService.featureId(state, name));
		}
		return ReviewService.features(state, ids);
	}

	/** getHomeFindBookTag/{userId}: each age band with its tags: [{"agesId", "agesName", "tagArrayJson"}]. */
	static Reply findBookTags(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (AgeBand band : state.ageBands.values()) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("agesId", band.id);
			row.put("agesName", band.name);
			row.put("tagArrayJson", ReviewService.json(tags(state, band.tags)));
			rows.add(row);
		}
		return Reply.gzip(rows);
	}

	// ---- Books: rows, recommendations, hot books and rankings

	/** A book as the home tab's lists read it: its details, its average score, how many scored, reviewed and have it. */
	static Map<String, Object> bookRow(State state, Book book) {
		Map<String, Object> row = BookService.bookMap(book);
		BookService.Scores scores = new BookService.Scores(state, book.id);
		row.put("star", scores.average());
		row.put("scoreCount", scores.scored);
		row.put("commentCount", scores.withText);
		row.put("hasThisBookUserCount", state.userBooks.stream().filter(own -> own.bookId == book.id).count());
		return row;
	}

	/** The books counted, most first (ties in the order first counted), as rows with their "count". */
	static List<Map<String, Object>> ranked(State state, Map<Integer, Integer> counts) {
		List<Map<String, Object>> rows = new ArrayList<>();
		counts.entrySet().stream().sorted(Map.Entry.<Integer, Integer>comparingByValue().reversed()).forEach(count -> {
			Book book = state.bookById(count.getKey());
			if (book != null) {
				Map<String, Object> row = bookRow(state, book);
				row.put("count", count.getValue());
				rows.add(row);
			}
		});
		return rows;
	}

	/** How often each book id comes. */
	private static Map<Integer, Integer> count(Stream<Integer> bookIds) {
		Map<Integer, Integer> counts = new LinkedHashMap<>();
		bookIds.forEach(id -> counts.merge(id, 1, Integer::sum));
		return counts;
	}

	/** The age band of that id; null for 0 (all ages) or none. */
	private static AgeBand band(State state, int id) {
		return state.ageBands.get(id);
	}

	/** Whether the user has a child in the band today; any user for a null band. */
	static boolean inBand(State state, int userId, AgeBand band) {
		if (band == null) {
			return true;
		}
		for (Child child : state.childrenOf(userId)) {
			if (band.holds(ChildInfoService.months(child))) {
				return true;
			}
		}
		return false;
	}

	/** The band the child's age falls in today; null without a birthday or outside every band. */
	static AgeBand bandOf(State state, Child child) {
		long months = ChildInfoService.months(child);
		for (AgeBand band : state.ageBands.values()) {
			if (band.holds(months)) {
				return band;
			}
		}
		return null;
	}

	/** How many users with a child in the band have each book (all users for a null band). */
	static Map<Integer, Integer> holders(State state, AgeBand band) {
		return count(state.userBooks.stream().filter(own -> inBand(state, own.userId, band)).map(own -> own.bookId));
	}

	/** How many users with a child in the band recommend each book: a review scoring it 4 or 5. */
	private static Map<Integer, Integer> recommendations(State state, AgeBand band) {
		return count(state.reviews.values().stream().filter(review -> review.star >= 4 && inBand(state, review.userId, band))
				.map(review -> review.bookId));
	}

	/**
	 * 猜你喜欢: the books the user neither has nor reviewed nor turned down, that others have or
	 * scored; first those most had or liked (4-5 stars) by the users who have or like the user's own
	 * books, then the best scored, then the most had.
	 */
	static List<Map<String, Object>> recommended(State state, int userId) {
		Set<Integer> liked = new HashSet<>();
		Set<Integer> seen = new HashSet<>(state.notInterested.getOrDefault(userId, Set.of()));
		state.bookcase(userId).forEach(own -> liked.add(own.bookId));
		seen.addAll(liked);
		for (Review review : state.reviews.values()) {
			if (review.userId == userId) {
				seen.add(review.bookId);
				if (review.star >= 4) {
					liked.add(review.bookId);
				}
			}
		}
		Map<Integer, Set<Integer>> likes = new LinkedHashMap<>();
		state.userBooks.forEach(own -> likes.computeIfAbsent(own.userId, u -> new HashSet<>()).add(own.bookId));
		state.reviews.values().stream().filter(review -> review.star >= 4)
				.forEach(review -> likes.computeIfAbsent(review.userId, u -> new HashSet<>()).add(review.bookId));
		Map<Integer, Integer> byNeighbours = new LinkedHashMap<>();
		likes.forEach((user, books) -> {
			boolean neighbour = user != userId && books.stream().anyMatch(liked::contains);
			books.forEach(book -> byNeighbours.merge(book, neighbour ? 1 : 0, Integer::sum));
		});
		state.reviews.values().forEach(review -> byNeighbours.putIfAbsent(review.bookId, 0));
		Map<Integer, Integer> had = holders(state, null);
		Comparator<Integer> order = Comparator.<Integer>comparingInt(byNeighbours::get).reversed()
				.thenComparing(Comparator.comparingDouble((Integer id) -> {
					BookService.Scores scores = new BookService.Scores(state, id);
					return scores.scored == 0 ? 0 : (double) scores.total / scores.scored;
				}).reversed())
				.thenComparing(Comparator.<Integer>comparingInt(id -> had.getOrDefault(id, 0)).reversed());
		List<Map<String, Object>> rows = new ArrayList<>();
		byNeighbours.keySet().stream().filter(id -> !seen.contains(id) && state.bookById(id) != null).sorted(order)
				.forEach(id -> rows.add(recommendedRow(state, userId, state.bookById(id))));
		return rows;
	}

	/** A recommended book as the user sees it: on the wish list or not, turned down or not, and the user's reviews of it. */
	private static Map<String, Object> recommendedRow(State state, int userId, Book book) {
		Map<String, Object> row = bookRow(state, book);
		row.put("wishlistFlag", state.wish(userId, book.id) != null ? 1 : 0);
		row.put("notInterested", state.notInterested.getOrDefault(userId, Set.of()).contains(book.id) ? 1 : 0);
		List<Map<String, Object>> mine = new ArrayList<>();
		for (Review review : ReviewService.reviews(state, review -> review.userId == userId && review.bookId == book.id)) {
			mine.add(Map.of("pk", review.id, "star", review.star));
		}
		row.put("myBookCommentArrayJson", ReviewService.json(mine));
		return row;
	}

	/** getMoreRecommendBookV2/{userId}/{bookId}: [the book as 猜你喜欢 shows it], [] for no such book. */
	static Reply recommendedBook(State state, Request request) {
		Book book = state.bookById(request.argInt(1));
		return Reply.gzip(book == null ? List.of() : List.of(recommendedRow(state, request.argInt(0), book)));
	}

	/** notInterested and cancelNotInterested /{userId}/{bookId}: turns the book down for the user, or takes that back. J 1, 0 for no such book. */
	static Reply markNotInterested(State state, Request request, boolean on) {
		int bookId = request.argInt(1);
		if (state.bookById(bookId) == null) {
			return Reply.value(0);
		}
		Set<Integer> books = state.notInterested.computeIfAbsent(request.argInt(0), u -> new HashSet<>());
		if (on) {
			books.add(bookId);
		} else {
			books.remove(bookId);
		}
		return Reply.value(1);
	}

	/**
	 * queryRecentPopularBook2/{userId}/{type}/{offset}/{count}: the books most users have (type 1),
	 * want to read (2, the wish lists) or have read (3), with that "count".
	 */
	static Reply recentPopular(State state, Request request) {
		Stream<Integer> ids;
		switch (request.argInt(1)) {
		case 2:
			ids = state.wishes.stream().map(wish -> wish.bookId);
			break;
		case 3:
			ids = state.users.keySet().stream().flatMap(userId -> state.readBooks(userId).stream());
			break;
		default:
			ids = state.userBooks.stream().map(own -> own.bookId);
		}
		return Reply.gzip(BookService.page(ranked(state, count(ids)), request.argInt(2), request.argInt(3)));
	}

	/** getHotBookAges/{userId}: 全部 (pk 0) and the age bands; the band of the user's youngest child is "selected". */
	static Reply hotBookAges(State state, Request request) {
		List<Map<String, Object>> tabs = ageTabs(state);
		AgeBand selected = null;
		for (Child child : state.childrenOf(request.argInt(0))) {
			AgeBand band = bandOf(state, child);
			selected = band != null && (selected == null || band.fromMonth < selected.fromMonth) ? band : selected;
		}
		for (Map<String, Object> tab : tabs) {
			tab.put("selected", selected != null && tab.get("pk").equals(selected.id) ? 1 : 0);
		}
		return Reply.gzip(tabs);
	}

	/** Tabs of 全部 (pk 0) and the age bands: [{"pk", "name"}]. */
	private static List<Map<String, Object>> ageTabs(State state) {
		List<Map<String, Object>> tabs = new ArrayList<>();
		tabs.add(new LinkedHashMap<>(Map.of("pk", 0, "name", "全部")));
		for (AgeBand band : state.ageBands.values()) {
			tabs.add(new LinkedHashMap<>(Map.of("pk", band.id, "name", band.name)));
		}
		return tabs;
	}

	/** queryBookByTagAndAges/{userId}/{tagId}/{agesId}/{offset}/{count}: the books most often given the tag in reviews by users with a child in the band. */
	static Reply booksByTag(State state, Request request) {
		int tag = request.argInt(1);
		AgeBand band = band(state, request.argInt(2));
		Map<Integer, Integer> counts = count(state.reviews.values().stream()
				.filter(review -> review.featureIds.contains(tag) && inBand(state, review.userId, band)).map(review -> review.bookId));
		return Reply.gzip(BookService.page(ranked(state, counts), request.argInt(3), request.argInt(4)));
	}

	// ---- Feeds

	/**
	 * getFindBookHomeInfo3/{userId}/{offset}/{count}: the chosen feed's rows by "type": 10 what
	 * children of the user's child's age have, 2 each age band's most recommended books, 6 the
	 * hot-book entry, 4 and 5 the book lists ({@link #addBookListRows}), 7 the day's motto, 3 the
	 * chosen reviews, 8 the most voted notes, 9 the special topics.
	 */
	static Reply chosenFeed(State state, Request request) {
		int userId = request.argInt(0);
		List<Map<String, Object>> rows = new ArrayList<>();
		AgeBand own = null;
		for (Child child : state.childrenOf(userId)) {
			own = own == null ? bandOf(state, child) : own;
		}
		if (own != null) {
			addBooksRow(rows, 10, "同龄孩子在读", ranked(state, holders(state, own)));
		}
		for (AgeBand band : state.ageBands.values()) {
			addBooksRow(rows, 2, band.name + "好书推荐", ranked(state, recommendations(state, band)));
		}
		if (!state.userBooks.isEmpty()) {
			rows.add(new LinkedHashMap<>(Map.of("type", 6)));
		}
		addBookListRows(state, rows, userId);
		if (!state.mottos.isEmpty()) {
			List<String> mottos = new ArrayList<>(state.mottos.keySet());
			String motto = mottos.get(LocalDate.now().getDayOfYear() % mottos.size());
			rows.add(new LinkedHashMap<>(Map.of("type", 7, "motto", motto, "mottoAuthor", state.mottos.get(motto))));
		}
		List<Review> chosen = BookService.page(ReviewService.reviews(state, ReviewService::chosen), 0, RECOMMENDED);
		for (Review review : chosen) {
			Map<String, Object> data = ReviewService.reviewItem(state, review, userId);
			Map<String, Object> book = bookRow(state, state.bookById(review.bookId));
			data.put("frontCover", book.get("frontCover"));
			data.put("hasThisBookUserCount2", book.get("hasThisBookUserCount"));
			if (!review.featureIds.isEmpty()) {
				data.put("categoryId", review.featureIds.get(0));
				data.put("categoryName", state.features.get(review.featureIds.get(0)));
			}
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("type", 3);
			row.put("isFirstRecord", review == chosen.get(0) ? 1 : 0);
			row.put("isLastRecord", review == chosen.get(chosen.size() - 1) ? 1 : 0);
			row.put("bookCommentDataJson", ReviewService.json(data));
			rows.add(row);
		}
		List<Map<String, Object>> notes = new ArrayList<>();
		state.notes.values().stream().filter(note -> note.published == 1)
				.sorted(Comparator.<Note>comparingInt(note -> note.votes.size()).reversed()).limit(RECOMMENDED)
				.forEach(note -> notes.add(NoteService.noteRow(state, note)));
		if (!notes.isEmpty()) {
			rows.add(new LinkedHashMap<>(Map.of("type", 8, "title", "热门日志", "experienceArrayJson", ReviewService.json(notes))));
		}
		for (Column column : state.columns.values()) {
			if (column.userId == 0) {
				rows.add(new LinkedHashMap<>(Map.of("type", 9, "objectId", column.id, "title", column.name,
						"remark", column.description, "subjectPicture", column.picture)));
			}
		}
		return Reply.gzip(BookService.page(rows, request.argInt(1), request.argInt(2)));
	}

	/**
	 * The official list most kept as a favourite (as the 书单 page orders them) beside the published
	 * user's list changed last (type 4, its maker's fields as "userBooklist…"), and that user's
	 * list's books (type 5, its id as "objectId"); none until a user's list is published.
	 */
	private static void addBookListRows(State state, List<Map<String, Object>> rows, int viewer) {
		BookList official = state.bookLists.values().stream().filter(list -> list.type == BookList.OFFICIAL)
				.min(Comparator.comparingInt(list -> -list.favorites.size())).orElse(null);
		BookList users = state.bookLists.values().stream().filter(list -> list.type == BookList.USER && BookListService.published(list))
				.max(Comparator.comparing(list -> list.updated)).orElse(null);
		if (official == null || users == null) {
			return;
		}
		Map<String, Object> userList = BookListService.listRow(state, users, viewer);
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("type", 4);
		row.put("title", "书单来啦");
		row.put("booklistData", ReviewService.json(BookListService.listRow(state, official, viewer)));
		row.put("userBooklistId", users.id);
		row.put("userBooklistName", users.name);
		row.put("userBooklistUserId", users.userId);
		row.put("userBooklistUserName", userList.get("userName"));
		row.put("userBooklistUserPicture", userList.get("userPicture"));
		row.put("userBooklistBookCount", users.books.size());
		row.put("userBooklistBookCommentCount", userList.get("bookCommentCount"));
		rows.add(row);
		List<Map<String, Object>> books = new ArrayList<>();
		users.books.forEach(entry -> books.add(bookRow(state, state.bookById(entry.bookId))));
		addBooksRow(rows, 5, users.name, books);
		rows.get(rows.size() - 1).put("objectId", users.id);
	}

	/** A row of books (type 2, 5 or 10) with its title, when there are books. */
	private static void addBooksRow(List<Map<String, Object>> rows, int type, String title, List<Map<String, Object>> books) {
		if (!books.isEmpty()) {
			rows.add(new LinkedHashMap<>(Map.of("type", type, "title", title,
					"bookArrayJson", ReviewService.json(BookService.page(books, 0, ROW_BOOKS)))));
		}
	}

	/**
	 * queryFollowFeedVersionTwo7/{userId}/{offset}/{count}: what the users the user follows did, the
	 * latest first: reviews (type 2), published notes (7) and topics (4), each with its "time".
	 */
	static Reply followFeed(State state, Request request) {
		int userId = request.argInt(0);
		Set<Integer> followed = state.follows.getOrDefault(userId, Set.of());
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Review review : state.reviews.values()) {
			if (followed.contains(review.userId)) {
				Map<String, Object> row = ReviewService.reviewItem(state, review, userId);
				row.put("type", 2);
				row.put("title", row.get("bookName"));
				row.put("frontCover", state.bookById(review.bookId).frontCover);
				row.put("time", row.get("createTime"));
				rows.add(row);
			}
		}
		for (Note note : state.notes.values()) {
			if (followed.contains(note.userId) && note.published == 1) {
				Map<String, Object> row = NoteService.noteRow(state, note);
				row.put("type", 7);
				row.put("content", row.get("summary"));
				row.put("vote", note.votes.contains(userId) ? 1 : 0);
				row.put("commentCount", row.get("replyCount"));
				row.put("time", note.updateTime);
				rows.add(row);
			}
		}
		for (Topic topic : state.topics.values()) {
			if (followed.contains(topic.userId)) {
				Map<String, Object> row = topicRow(state, topic);
				row.put("type", 4);
				row.put("content", topic.content);
				row.put("commentCount", topic.replies.size());
				rows.add(row);
			}
		}
		rows.sort(Comparator.comparing((Map<String, Object> row) -> (String) row.get("time")).reversed());
		return Reply.gzip(BookService.page(rows, request.argInt(1), request.argInt(2)));
	}

	/** A topic as the discussion lists show it, with the time it was posted as its "time". */
	private static Map<String, Object> topicRow(State state, Topic topic) {
		Map<String, Object> row = DiscussService.topicRow(state, topic, 0);
		row.put("time", topic.createTime.format(MessageService.TIME));
		row.put("sortTimeDisplayString", row.get("time"));
		return row;
	}

	// ---- Search

	/**
	 * search2 {userId, search}: what matches the words, by kind: [{"type", "groupedItemArray"}] for
	 * each kind found (1 books, 3 users, 4 notes, 5 topics, 6 columns), a few of each; the words go
	 * into the user's search history.
	 */
	static Reply search(State state, Request request) {
		String words = request.text("search").trim();
		List<String> history = state.searchHistory.computeIfAbsent(request.integer("userId"), u -> new ArrayList<>());
		history.remove(words);
		history.add(0, words);
		List<Map<String, Object>> groups = new ArrayList<>();
		for (int type = 1; type <= 6; type++) {
			List<Map<String, Object>> found = found(state, type, words, request.integer("userId"));
			if (!found.isEmpty()) {
				groups.add(new LinkedHashMap<>(Map.of("type", type, "groupedItemArray", BookService.page(found, 0, SEARCH_SHOWN))));
			}
		}
		return Reply.gzip(groups);
	}

	/** searchUserBooklist, searchExperience, searchPublicColumn {userId, search, offset, limit}: a page of one kind's finds. */
	private static Reply searchPage(State state, Request request, int type) {
		List<Map<String, Object>> found = found(state, type, request.text("search").trim(), request.integer("userId"));
		return Reply.gzip(BookService.page(found, request.integer("offset"), request.integer("limit")));
	}

	/** The finds of a kind for the words, as its list rows; none for blank words. */
	private static List<Map<String, Object>> found(State state, int type, String words, int viewer) {
		List<Map<String, Object>> rows = new ArrayList<>();
		if (words.isEmpty()) {
			return rows;
		}
		switch (type) {
		case 1:
			state.catalogue.values().stream().filter(book -> BookService.matches(book, words)).forEach(book -> rows.add(bookRow(state, book)));
			break;
		case 2:
			state.bookLists.values().stream().filter(list -> (list.type == BookList.OFFICIAL || list.type == BookList.USER && BookListService.published(list))
					&& holds(list.name + "\n" + list.description, words)).forEach(list -> rows.add(BookListService.listRow(state, list, viewer)));
			break;
		case 3:
			for (User user : state.users.values()) {
				if (holds(user.name, words)) {
					Map<String, Object> row = new LinkedHashMap<>();
					MessageService.putUser(row, state, user.id);
					row.put("bookCount", state.bookcase(user.id).size());
					row.put("childArrayJson", ReviewService.json(ChildInfoService.childInfos(state, user.id)));
					rows.add(row);
				}
			}
			break;
		case 4:
			state.notes.values().stream().filter(note -> note.published == 1 && holds(note.title + "\n" + note.content, words))
					.forEach(note -> rows.add(0, NoteService.noteRow(state, note)));
			break;
		case 5:
			state.topics.values().stream().filter(topic -> holds(topic.title + "\n" + topic.content, words))
					.forEach(topic -> rows.add(0, topicRow(state, topic)));
			break;
		case 6:
			state.columns.values().stream().filter(column -> holds(column.name, words))
					.forEach(column -> rows.add(NoteService.columnRow(state, column, viewer)));
			break;
		default:
			break;
		}
		return rows;
	}

	private static boolean holds(String text, String words) {
		return text.toLowerCase(Locale.ROOT).contains(words.toLowerCase(Locale.ROOT));
	}

	/** getSearchHistory/{userId}: the user's search words, the latest first: [{"pk", "name"}]. */
	static Reply searchHistory(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (String words : state.searchHistory.getOrDefault(request.argInt(0), List.of())) {
			rows.add(Map.of("pk", rows.size() + 1, "name", words));
		}
		return Reply.gzip(rows);
	}

	// ---- The media host

	/**
	 * http://media.bookserver.example/{path}: the picture kept under that path in the files; a bare
	 * name in a user's folder ({userId}/{name}) is that user's head or space picture. The query
	 * ?w=W&amp;h=H asks for the picture scaled to cover W x H and cropped to it around its centre.
	 */
	static Reply media(State state, Request request) {
		String path = request.args.get(0).substring(1);
		byte[] file = state.files.get(path);
		String[] folder = path.split("/");
		User user = folder.length == 2 && folder[0].matches("\\d+") ? state.users.get(Integer.parseInt(folder[0])) : null;
		if (file == null && user != null && (folder[1].equals(user.picture) || folder[1].equals(user.spacePicture))) {
			file = state.files.get(folder[1]);
		}
		if (file == null) {
			return Reply.error(404, "no such picture: " + path);
		}
		Function<String, Integer> size = name -> request.query.getOrDefault(name, "").matches("\\d+") ? Integer.parseInt(request.query.get(name)) : 0;
		if (size.apply("w") > 0 && size.apply("h") > 0) {
			file = cropped(file, size.apply("w"), size.apply("h"));
		}
		String type;
		try {
			type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(file));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return Reply.page(type == null ? "application/octet-stream" : type, file);
	}

	/** The picture scaled to cover width x height and cropped to it around its centre, as PNG; the file as it is when it is no picture. */
	private static byte[] cropped(byte[] file, int width, int height) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
			if (image == null) {
				return file;
			}
			double scale = Math.max((double) width / image.getWidth(), (double) height / image.getHeight());
			int w = (int) Math.ceil(image.getWidth() * scale);
			int h = (int) Math.ceil(image.getHeight() * scale);
			BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(out, "png", bytes);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
