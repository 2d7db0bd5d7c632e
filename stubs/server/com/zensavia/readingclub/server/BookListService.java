// Stands in for the app's web server: the book-list methods of Reading.svc.
package com.zensavia.readingclub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zensavia.readingclub.server.State.Book;
import com.zensavia.readingclub.server.State.BookList;
import com.zensavia.readingclub.server.State.Child;
import com.zensavia.readingclub.server.State.Column;
import com.zensavia.readingclub.server.State.ListBook;
import com.zensavia.readingclub.server.State.Note;
import com.zensavia.readingclub.server.State.Review;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Reading.svc, book lists: users' lists and their books, the official lists users recommend books
 * to and vote on, the 2017 children's-book activity lists, favourites. Lists come as gzip; paths
 * end in offset/count.
 */
final class BookListService {
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	/** The age groups by id, as the app names them (BookUtils.getAgeTagById). */
	private static final String[] AGES = { "全部", "0-2岁", "3-6岁", "7-10岁", "11-14+岁" };
	/** The object types under which replies and votes on a user's list and an official one are kept. */
	private static final int USER_LIST_OBJECT = 3;
	private static final int OFFICIAL_LIST_OBJECT = 5;
	/** A user's list is published (shown to others, recommended) once it holds this many books. */
	private static final int PUBLISHED_BOOKS = 3;

	private BookListService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// The scan screens
		methods.put("Reading.svc/whetherBookInBooklist", BookListService::whetherBookInBooklist);
		methods.put("Reading.svc/existsUserBooklistBook", BookListService::existsUserBooklistBook);
		// A user's own lists
		methods.put("Reading.svc/addUserBooklist", BookListService::addUserBooklist);
		methods.put("Reading.svc/modifyUserBooklist", BookListService::modifyUserBooklist);
		methods.put("Reading.svc/deleteUserBooklist", (s, r) -> Reply.value(s.bookLists.remove(r.argInt(0)) == null ? 0 : 1));
		methods.put("Reading.svc/batchAddUserBooklistBook2", BookListService::batchAddUserBooklistBook2);
		methods.put("Reading.svc/deleteUserBooklistBook", (s, r) -> deleteBooks(s, r.args.get(0)));
		methods.put("Reading.svc/batchDeleteUserBooklistBook", (s, r) -> deleteBooks(s, r.args.get(0)));
		methods.put("Reading.svc/sortUserBooklistBook2", BookListService::sortUserBooklistBook2);
		methods.put("Reading.svc/getUserBooklistBasicInfo", BookListService::info);
		methods.put("Reading.svc/viewBooklistBasicInfo3", BookListService::info);
		methods.put("Reading.svc/queryUserBooklistBook2", (s, r) -> books(s, r.argInt(0), r.argInt(1), 1, r.argInt(2), r.argInt(3)));
		methods.put("Reading.svc/queryUserBooklistBookForDeleteBook", (s, r) -> books(s, r.argInt(0), r.argInt(1), 1, r.argInt(2), r.argInt(3)));
		methods.put("Reading.svc/getAllUserBooklistBookForSort", (s, r) -> books(s, r.argInt(0), r.argInt(1), 1, 0, Integer.MAX_VALUE));
		methods.put("Reading.svc/getUserBooklistBook", BookListService::getUserBooklistBook);
		methods.put("Reading.svc/queryMyBooklist", BookListService::queryMyBooklist);
		methods.put("Reading.svc/queryUserBooklistByUser2", (s, r) -> lists(s, r.argInt(0), shown(r.argInt(0), r.argInt(1)), r.argInt(3), r.argInt(4)));
		methods.put("Reading.svc/queryUserBooklistByGroup", (s, r) -> lists(s, r.argInt(0), l -> s.friendGroups.containsKey(r.argInt(1))
				&& s.friendGroups.get(r.argInt(1)).members.containsKey(l.userId) && shown(r.argInt(0), l.userId).test(l), r.argInt(2), r.argInt(3)));
		methods.put("Reading.svc/queryBooklistForAddBook", (s, r) -> lists(s, r.argInt(0),
				l -> l.type == BookList.USER && l.userId == r.argInt(0), r.argInt(2), r.argInt(3)));
		methods.put("Reading.svc/favoriteBooklist", BookListService::favoriteBooklist);
		// The official lists and the users' lists recommended beside them
		methods.put("Reading.svc/queryBooklistBookV3_2", (s, r) -> books(s, r.argInt(0), r.argInt(1), r.argInt(2), r.argInt(3), r.argInt(4)));
		methods.put("Reading.svc/getChosenBooklistBookV2", BookListService::getChosenBooklistBookV2);
		methods.put("Reading.svc/batchRecommendBookToBooklist", BookListService::batchRecommendBookToBooklist);
		methods.put("Reading.svc/voteBooklistBook2", BookListService::voteBooklistBook2);
		methods.put("Reading.svc/getBooklistBookVoteUserInfo", BookListService::getBooklistBookVoteUserInfo);
		methods.put("Reading.svc/getBooklistTags2", BookListService::getBooklistTags2);
		methods.put("Reading.svc/queryEditorBooklist3", (s, r) -> recommended(s, r, BookList.OFFICIAL));
		methods.put("Reading.svc/queryRecommendUserBooklist2", (s, r) -> recommended(s, r, BookList.USER));
		methods.put("Reading.svc/getEditorBooklist", (s, r) -> lists(s, r.argInt(0), l -> l.id == r.argInt(1), 0, 1));
		methods.put("Reading.svc/getRecommendUserBooklist", (s, r) -> lists(s, r.argInt(0), l -> l.id == r.argInt(1), 0, 1));
		methods.put("Reading.svc/queryBooklistByBook", (s, r) -> lists(s, r.argInt(0), holding(s, r.argInt(1)), r.argInt(2), r.argInt(3)));
		// The books a user picks from to add to a list
		methods.put("Reading.svc/queryReadedBook2", (s, r) -> readBooks(s, r.argInt(0), r.argInt(1), r.argInt(2)));
		methods.put("Reading.svc/queryReadedBookForAddBookToUserBooklistV2", (s, r) -> readBooks(s, r.argInt(0), r.argInt(2), r.argInt(3)));
		methods.put("Reading.svc/queryReadedBookForAddBooklistBook", (s, r) -> readBooks(s, r.argInt(0), r.argInt(2), r.argInt(3)));
		methods.put("Reading.svc/queryBookCommentBook", BookListService::queryBookCommentBook);
		// The 2017 children's-book activity (2017童书榜)
		methods.put("Reading.svc/get2017BookRecommendHomeInfo", BookListService::get2017BookRecommendHomeInfo);
		methods.put("Reading.svc/create2017BookRecommendBooklist", BookListService::saveActivityList);
		methods.put("Reading.svc/modify2017BookRecommendBooklist", BookListService::saveActivityList);
		methods.put("Reading.svc/view2017BookRecommendBooklist", BookListService::view2017BookRecommendBooklist);
		// Favourites of every kind (收藏)
		methods.put("Reading.svc/getFavoriteCount", BookListService::getFavoriteCount);
		methods.put("Reading.svc/queryFavoriteFeed", BookListService::queryFavoriteFeed);
	}

	// The scan screens ask whether a scanned book is in the book list being edited.

	/** whetherBookInBooklist/{userId}/{booklistId}/{bookId}: J 1 when the list has the book, else 0. */
	static Reply whetherBookInBooklist(State state, Request request) {
		return Reply.value(state.listBook(request.argInt(1), request.argInt(2)) != null ? 1 : 0);
	}

	/** existsUserBooklistBook/{booklistId}/{bookId}: J 1 when the list has the book, else 0. */
	static Reply existsUserBooklistBook(State state, Request request) {
		return Reply.value(state.listBook(request.argInt(0), request.argInt(1)) != null ? 1 : 0);
	}

	// ---- a user's own lists

	/** addUserBooklist {user_id, name, description, ages_ids}: J the new list's id, -1 for no such user or no name. */
	static Reply addUserBooklist(State state, Request request) {
		int userId = request.integer("user_id");
		if (!state.users.containsKey(userId) || request.text("name").isBlank()) {
			return Reply.value(-1);
		}
		BookList list = state.addBookList(BookList.USER, userId, request.text("name"));
		describe(list, request);
		return Reply.value(list.id);
	}

	/** modifyUserBooklist {id, name, description, ages_ids}: J 1, 0 for no such list or no name. */
	static Reply modifyUserBooklist(State state, Request request) {
		BookList list = state.bookLists.get(request.integer("id"));
		if (list == null || request.text("name").isBlank()) {
			return Reply.value(0);
		}
		list.name = request.text("name");
		describe(list, request);
		return Reply.value(1);
	}

	private static void describe(BookList list, Request request) {
		list.description = request.text("description");
		list.ageIds = request.text("ages_ids");
		list.updated = LocalDateTime.now();
	}

	/** batchAddUserBooklistBook2 {booklistId, bookIds "3,5"}: the books after the list's last, each once. J 1, 0 for no such list. */
	static Reply batchAddUserBooklistBook2(State state, Request request) {
		BookList list = state.bookLists.get(request.integer("booklistId"));
		if (list == null) {
			return Reply.value(0);
		}
		for (int bookId : BookService.ids(request.text("bookIds"))) {
			addBook(state, list, list.userId, bookId);
		}
		return Reply.value(1);
	}

	/** Puts the book at the list's end unless it is there or unknown; the entry, new or old, or null. */
	private static ListBook addBook(State state, BookList list, int userId, int bookId) {
		ListBook entry = state.listBook(list.id, bookId);
		if (entry == null && state.catalogue.containsKey(bookId)) {
			entry = new ListBook(state.newId(), userId, bookId);
			list.books.add(entry);
			list.updated = entry.added;
		}
		return entry;
	}

	/** deleteUserBooklistBook/{pk} and batchDeleteUserBooklistBook/{pk,pk…}: the entries leave their lists. J 1. */
	private static Reply deleteBooks(State state, String pks) {
		List<Integer> ids = BookService.ids(pks);
		for (BookList list : state.bookLists.values()) {
			list.books.removeIf(entry -> ids.contains(entry.pk));
		}
		return Reply.value(1);
	}

	/** sortUserBooklistBook2 {booklistId, ids "pk,pk…"}: the entries named come first, in that order. J 1, 0 for no such list. */
	static Reply sortUserBooklistBook2(State state, Request request) {
		BookList list = state.bookLists.get(request.integer("booklistId"));
		if (list == null) {
			return Reply.value(0);
		}
		List<Integer> order = BookService.ids(request.text("ids"));
		list.books.sort(Comparator.comparingInt(entry -> order.contains(entry.pk) ? order.indexOf(entry.pk) : order.size()));
		return Reply.value(1);
	}

	/** getUserBooklistBasicInfo and viewBooklistBasicInfo3/{userId}/{pk}: J [the list as its page reads it], [] for no such list. */
	static Reply info(State state, Request request) {
		BookList list = state.bookLists.get(request.argInt(1));
		return Reply.gzip(list == null ? List.of() : List.of(listRow(state, list, request.argInt(0))));
	}

	/** getUserBooklistBook/{userId}/{pk of the entry}: J [the book as the list shows it], [] for no such entry. */
	static Reply getUserBooklistBook(State state, Request request) {
		for (BookList list : state.bookLists.values()) {
			for (ListBook entry : list.books) {
				if (entry.pk == request.argInt(1)) {
					return Reply.gzip(List.of(bookRow(state, list, entry, request.argInt(0))));
				}
			}
		}
		return Reply.gzip(List.of());
	}

	/** getChosenBooklistBookV2/{userId}/{pk}/{bookId}: J [the book as the official list shows it], [] when not there. */
	static Reply getChosenBooklistBookV2(State state, Request request) {
		ListBook entry = state.listBook(request.argInt(1), request.argInt(2));
		return Reply.gzip(entry == null ? List.of() : List.of(bookRow(state, state.bookLists.get(request.argInt(1)), entry, request.argInt(0))));
	}

	/**
	 * The list's books as its pages read them, seen by viewer: in the list's order (sort 1; an
	 * official list's most approved first), or the latest first (sort 2).
	 */
	private static Reply books(State state, int viewer, int listId, int sort, int offset, int count) {
		BookList list = state.bookLists.get(listId);
		List<ListBook> entries = new ArrayList<>(list == null ? List.of() : list.books);
		if (sort == 2) {
			entries.sort(Comparator.comparing((ListBook entry) -> entry.added).thenComparingInt(entry -> entry.pk).reversed());
		} else if (list != null && list.type == BookList.OFFICIAL) {
			entries.sort(Comparator.comparingInt(entry -> -approvals(entry)));
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (ListBook entry : BookService.page(entries, offset, count)) {
			rows.add(bookRow(state, list, entry, viewer));
		}
		return Reply.gzip(rows);
	}

	/**
	 * A book of a list seen by viewer: the book ("bookId"; "pk" is the entry's), when it was added,
	 * its readers' counts, the viewer's wish and reviews, the list maker's review of it ("remark",
	 * "star", "bookCommentId"), and an official list's votes.
	 */
	private static Map<String, Object> bookRow(State state, BookList list, ListBook entry, int viewer) {
		Book book = state.bookById(entry.bookId);
		Map<String, Object> row = BookService.bookMap(book);
		row.put("pk", entry.pk);
		row.put("time", DAY.format(entry.added));
		BookService.Scores scores = new BookService.Scores(state, book.id);
		row.put("scoreCount", scores.scored);
		row.put("commentCount", scores.withText);
		row.put("hasThisBookUserCount", state.userBooks.stream().filter(own -> own.bookId == book.id).count());
		row.put("wishlistFlag", state.wish(viewer, book.id) != null ? 1 : 0);
		List<Map<String, Object>> mine = new ArrayList<>();
		for (Review review : ReviewService.reviews(state, r -> r.userId == viewer && r.bookId == book.id)) {
			mine.add(Map.of("pk", review.id, "star", review.star));
		}
		row.put("myBookCommentArrayJson", ReviewService.json(mine));
		row.put("myStar", mine.isEmpty() ? 0 : mine.get(0).get("star"));
		if (list.type == BookList.OFFICIAL) {
			row.put("star", scores.average());
			row.put("approvalCount", approvals(entry));
			row.put("oppositionCount", entry.votes.size() - approvals(entry));
			row.put("vote", entry.votes.getOrDefault(viewer, 0));
			List<Map<String, Object>> voters = new ArrayList<>();
			for (int userId : entry.votes.keySet()) {
				voters.add(0, Map.of("userId", userId, "picture", state.users.get(userId).picture));
			}
			row.put("voteUserArrayJson", ReviewService.json(voters));
		} else {
			List<Review> made = ReviewService.reviews(state, r -> r.userId == list.userId && r.bookId == book.id);
			if (!made.isEmpty()) {
				row.put("remark", made.get(0).content);
				row.put("star", made.get(0).star);
				row.put("bookCommentId", made.get(0).id);
			}
		}
		return row;
	}

	private static int approvals(ListBook entry) {
		return (int) entry.votes.values().stream().filter(vote -> vote == 1).count();
	}

	/** queryMyBooklist/{userId}/{type}/{offset}/{count}: the lists the user made (type 1) or keeps among favourites (2). */
	static Reply queryMyBooklist(State state, Request request) {
		int userId = request.argInt(0);
		Predicate<BookList> of = request.argInt(1) == 2 ? list -> list.favorites.contains(userId)
				: list -> list.type == BookList.USER && list.userId == userId;
		return lists(state, userId, of, request.argInt(2), request.argInt(3));
	}

	/** favoriteBooklist/{userId}/{type}/{pk}/{1 keep, 0 drop}: J the list's favourite count, -1 for no such list. */
	static Reply favoriteBooklist(State state, Request request) {
		BookList list = state.bookLists.get(request.argInt(2));
		if (list == null) {
			return Reply.value(-1);
		}
		Integer userId = request.argInt(0);
		list.favorites.remove(userId);
		if (request.argInt(3) == 1) {
			list.favorites.add(userId);
			MessageService.tell(state, MessageService.FAVORED, USER_LIST_OBJECT, list.id, userId, "");
		}
		return Reply.value(list.favorites.size());
	}

	/** The lists (newest first) that pass, seen by viewer, a page of them. */
	private static Reply lists(State state, int viewer, Predicate<BookList> of, int offset, int count) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (BookList list : state.bookLists.values()) {
			if (list.type != BookList.ACTIVITY && of.test(list)) {
				rows.add(0, listRow(state, list, viewer));
			}
		}
		return Reply.gzip(BookService.page(rows, offset, count));
	}

	/** Official and users' lists holding the book. */
	static Predicate<BookList> holding(State state, int bookId) {
		return list -> list.type != BookList.ACTIVITY && state.listBook(list.id, bookId) != null;
	}

	/** The user's lists that the viewer sees: all to the user, the published ones to others. */
	static Predicate<BookList> shown(int viewer, int userId) {
		return list -> list.type == BookList.USER && list.userId == userId && (published(list) || userId == viewer);
	}

	static boolean published(BookList list) {
		return list.books.size() >= PUBLISHED_BOOKS;
	}

	/**
	 * A list as the list rows and its page read it, seen by viewer: its name and description (also as
	 * "title" and "introduction"), the covers of its first four books ("a|b|c|d"), ages and tags, its
	 * maker, counts, and the viewer's vote and favourite.
	 */
	static Map<String, Object> listRow(State state, BookList list, int viewer) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("pk", list.id);
		row.put("type", list.type);
		row.put("name", list.name);
		row.put("title", list.name);
		row.put("description", list.description);
		row.put("introduction", list.description);
		List<String> covers = new ArrayList<>();
		Set<Integer> recommenders = new LinkedHashSet<>();
		for (ListBook entry : list.books) {
			if (covers.size() < 4) {
				covers.add(state.bookById(entry.bookId).frontCover);
			}
			recommenders.add(entry.userId);
		}
		row.put("frontCover", String.join("|", covers));
		row.put("booklistFrontCover", row.get("frontCover"));
		row.put("bookCount", list.books.size());
		row.put("recommendUserCount", recommenders.size());
		row.put("ownedAgesIds", list.ageIds);
		row.put("ownedAges", ageNames(list.ageIds));
		row.put("ages", row.get("ownedAges"));
		row.put("ownedTags", list.tags);
		row.put("tags", list.tags);
		row.putAll(ReviewService.userFields(state, list.userId));
		row.put("creatorName", row.get("userName"));
		row.put("status", list.type == BookList.OFFICIAL || published(list) ? 1 : 0);
		row.put("time", DAY.format(list.updated));
		row.put("displayCreateTime", DAY.format(list.created));
		int objectType = list.type == BookList.OFFICIAL ? OFFICIAL_LIST_OBJECT : USER_LIST_OBJECT;
		row.put("commentCount", state.commentsOn(objectType, list.id).size());
		row.put("bookCommentCount", row.get("commentCount"));
		List<State.Vote> votes = state.votesOn(objectType, list.id);
		row.put("voteCount", votes.size());
		row.put("vote", votes.stream().anyMatch(vote -> vote.userId == viewer) ? 1 : 0);
		row.put("favoriteCount", list.favorites.size());
		row.put("favoriteFlag", list.favorites.contains(viewer) ? 1 : 0);
		return row;
	}

	/** "1,3" as "0-2岁,7-10岁" (the age "all" left out). */
	private static String ageNames(String ids) {
		List<String> names = new ArrayList<>();
		for (int id : BookService.ids(ids)) {
			if (id > 0 && id < AGES.length) {
				names.add(AGES[id]);
			}
		}
		return String.join(",", names);
	}

	// ---- the official lists: users recommend books to them and vote on those books

	/** batchRecommendBookToBooklist {userId, booklistId, bookIds}: the books into the official list, each with the user's vote for it. J 1, 0 for no such user or list. */
	static Reply batchRecommendBookToBooklist(State state, Request request) {
		int userId = request.integer("userId");
		BookList list = state.bookLists.get(request.integer("booklistId"));
		if (list == null || !state.users.containsKey(userId)) {
			return Reply.value(0);
		}
		for (int bookId : BookService.ids(request.text("bookIds"))) {
			ListBook entry = addBook(state, list, userId, bookId);
			if (entry != null) {
				entry.votes.put(userId, 1);
			}
		}
		return Reply.value(1);
	}

	/**
	 * voteBooklistBook2 {userId, booklistBookId, vote (1 for, -1 against, 0 taken back)}: J [the book's
	 * votes as the list shows them]; a book no vote is left on leaves its list. [] for no such book.
	 */
	static Reply voteBooklistBook2(State state, Request request) {
		int userId = request.integer("userId");
		for (BookList list : state.bookLists.values()) {
			for (ListBook entry : list.books) {
				if (entry.pk == request.integer("booklistBookId")) {
					entry.votes.remove(userId);
					if (request.integer("vote") != 0) {
						entry.votes.put(userId, request.integer("vote"));
					}
					Map<String, Object> row = bookRow(state, list, entry, userId);
					if (entry.votes.isEmpty()) {
						list.books.remove(entry);
					}
					return Reply.gzip(List.of(row));
				}
			}
		}
		return Reply.gzip(List.of());
	}

	/** getBooklistBookVoteUserInfo/{userId}/{pk of the entry}/{offset}/{count}: its voters, latest first, with their vote and children. */
	static Reply getBooklistBookVoteUserInfo(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (BookList list : state.bookLists.values()) {
			for (ListBook entry : list.books) {
				if (entry.pk == request.argInt(1)) {
					entry.votes.forEach((userId, vote) -> rows.add(0, voter(state, userId, vote)));
				}
			}
		}
		return Reply.gzip(BookService.page(rows, request.argInt(2), request.argInt(3)));
	}

	private static Map<String, Object> voter(State state, int userId, int vote) {
		Map<String, Object> row = ReviewService.voterRow(state, userId);
		row.put("vote", vote);
		return row;
	}

	/** getBooklistTags2/{1 official, 2 users'}: J the tags to filter the lists by, "all" (pk 0) first: pk, name. */
	static Reply getBooklistTags2(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		rows.add(Map.of("pk", 0, "name", AGES[0]));
		if (request.argInt(0) == BookList.OFFICIAL) {
			List<String> tags = officialTags(state);
			for (int i = 0; i < tags.size(); i++) {
				rows.add(Map.of("pk", i + 1, "name", tags.get(i)));
			}
		}
		return Reply.gzip(rows);
	}

	/** The official lists' tags, each once, in the order they come. */
	private static List<String> officialTags(State state) {
		Set<String> tags = new LinkedHashSet<>();
		for (BookList list : state.bookLists.values()) {
			if (list.type == BookList.OFFICIAL && !list.tags.isEmpty()) {
				tags.addAll(List.of(list.tags.split(",")));
			}
		}
		return new ArrayList<>(tags);
	}

	/**
	 * queryEditorBooklist3 and queryRecommendUserBooklist2/{userId}/{age}/{tag}/{offset}/{count}: the
	 * official lists or the users' published lists for that age and tag (0 for any), most kept first.
	 */
	static Reply recommended(State state, Request request, int type) {
		int age = request.argInt(1);
		int tag = request.argInt(2);
		List<String> tags = officialTags(state);
		Predicate<BookList> of = list -> list.type == type && (type == BookList.OFFICIAL || published(list))
				&& (age == 0 || BookService.ids(list.ageIds).contains(age))
				&& (tag == 0 || tag <= tags.size() && List.of(list.tags.split(",")).contains(tags.get(tag - 1)));
		List<BookList> found = new ArrayList<>();
		state.bookLists.values().stream().filter(of).forEach(found::add);
		found.sort(Comparator.comparingInt(list -> -list.favorites.size()));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (BookList list : BookService.page(found, request.argInt(3), request.argInt(4))) {
			rows.add(listRow(state, list, request.argInt(0)));
		}
		return Reply.gzip(rows);
	}

	// ---- the books a user picks from

	/** The books the user marked read, latest first, a page of them. */
	private static Reply readBooks(State state, int userId, int offset, int count) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int bookId : state.readBooks(userId)) {
			rows.add(0, BookService.bookMap(state.bookById(bookId)));
		}
		return Reply.gzip(BookService.page(rows, offset, count));
	}

	/** queryBookCommentBook/{userId}/{offset}/{count}: the books the user reviewed, latest first, with "myStar". */
	static Reply queryBookCommentBook(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		Set<Integer> seen = new LinkedHashSet<>();
		for (Review review : ReviewService.reviews(state, r -> r.userId == request.argInt(0))) {
			if (seen.add(review.bookId)) {
				Map<String, Object> row = BookService.bookMap(state.bookById(review.bookId));
				row.put("myStar", review.star);
				rows.add(row);
			}
		}
		return Reply.gzip(BookService.page(rows, request.argInt(1), request.argInt(2)));
	}

	// ---- the 2017 children's-book activity: each user's list of the best ten books, ranked by age

	/**
	 * get2017BookRecommendHomeInfo/{userId}: J [{myBooklistId (0 none), userCount, ageBookInfoArrayJson}]:
	 * per age group of the makers' children, the three books most put in the lists (the ages with
	 * fewer books are left out).
	 */
	static Reply get2017BookRecommendHomeInfo(State state, Request request) {
		BookList mine = activityList(state, request.argInt(0));
		List<Map<String, Object>> ages = new ArrayList<>();
		for (int age = 1; age < AGES.length; age++) {
			List<Map<String, Object>> books = ranking(state, age);
			if (books.size() < 3) {
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("ageId", age);
			row.put("ageName", AGES[age]);
			int makers = 0;
			for (BookList list : state.bookLists.values()) {
				makers += list.type == BookList.ACTIVITY && ageGroup(state, list.userId) == age ? 1 : 0;
			}
			row.put("userCount", makers);
			row.put("bookArrayJson", ReviewService.json(books.subList(0, 3)));
			ages.add(row);
		}
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("myBooklistId", mine == null ? 0 : mine.id);
		info.put("userCount", state.bookLists.values().stream().filter(list -> list.type == BookList.ACTIVITY).count());
		info.put("ageBookInfoArrayJson", ReviewService.json(ages));
		return Reply.gzip(List.of(info));
	}

	/**
	 * The books of the activity lists whose makers' children are of that age group (getAge2017BookRecommend/{userId}/{age}),
	 * most put first, as the book rows read them with their count.
	 */
	static List<Map<String, Object>> ranking(State state, int age) {
		Map<Integer, Integer> counts = new LinkedHashMap<>();
		for (BookList list : state.bookLists.values()) {
			if (list.type == BookList.ACTIVITY && ageGroup(state, list.userId) == age) {
				list.books.forEach(entry -> counts.merge(entry.bookId, 1, Integer::sum));
			}
		}
		return HomeService.ranked(state, counts);
	}

	/** The user's activity list; null when none. */
	private static BookList activityList(State state, int userId) {
		return state.bookLists.values().stream().filter(list -> list.type == BookList.ACTIVITY && list.userId == userId)
				.findFirst().orElse(null);
	}

	/** The user's first child's age in years; -1 when no birthday is known. */
	private static int childYears(State state, int userId) {
		List<Child> children = state.childrenOf(userId);
		return children.isEmpty() ? -1 : (int) Math.floorDiv(ChildInfoService.months(children.get(0)), 12);
	}

	/** The age group (1-4) of the user's first child; 0 when not known. */
	private static int ageGroup(State state, int userId) {
		int years = childYears(state, userId);
		return years < 0 ? 0 : years <= 2 ? 1 : years <= 6 ? 2 : years <= 10 ? 3 : 4;
	}

	/**
	 * create2017BookRecommendBooklist {userId, description, books} and modify2017BookRecommendBooklist
	 * {id, description, books}; books is JSON text [{bookId, reason}] in order. A user makes one list:
	 * J its id (on create) or 1 (on change); -1 and 0 when it can't be.
	 */
	static Reply saveActivityList(State state, Request request) {
		boolean create = request.method.endsWith("create2017BookRecommendBooklist");
		int userId = request.integer("userId");
		BookList list = create ? null : state.bookLists.get(request.integer("id"));
		if (create && state.users.containsKey(userId) && activityList(state, userId) == null) {
			list = state.addBookList(BookList.ACTIVITY, userId, "");
		}
		if (list == null || list.type != BookList.ACTIVITY) {
			return Reply.value(create ? -1 : 0);
		}
		list.description = request.text("description");
		list.books.clear();
		for (JsonElement book : JsonParser.parseString(request.text("books")).getAsJsonArray()) {
			ListBook entry = addBook(state, list, list.userId, book.getAsJsonObject().get("bookId").getAsInt());
			if (entry != null) {
				entry.reason = book.getAsJsonObject().get("reason").getAsString();
			}
		}
		return Reply.value(create ? list.id : 1);
	}

	/** view2017BookRecommendBooklist/{id}: J [the list: its maker, the child's age, description, bookArrayJson], [] for none. */
	static Reply view2017BookRecommendBooklist(State state, Request request) {
		BookList list = state.bookLists.get(request.argInt(0));
		if (list == null || list.type != BookList.ACTIVITY) {
			return Reply.gzip(List.of());
		}
		Map<String, Object> row = ReviewService.userFields(state, list.userId);
		int years = childYears(state, list.userId);
		row.put("childAge", years < 0 ? "" : years + "岁");
		row.put("description", list.description);
		List<Map<String, Object>> books = new ArrayList<>();
		for (ListBook entry : list.books) {
			Map<String, Object> book = BookService.bookMap(state.bookById(entry.bookId));
			book.put("recommendReason", entry.reason);
			books.add(book);
		}
		row.put("bookArrayJson", ReviewService.json(books));
		return Reply.gzip(List.of(row));
	}

	// ---- favourites (收藏): reviews, book lists, learning-group summaries, notes, columns, topics

	/** getFavoriteCount/{userId}: J [how many of each kind the user keeps]. */
	static Reply getFavoriteCount(State state, Request request) {
		int userId = request.argInt(0);
		Map<String, Object> counts = new LinkedHashMap<>();
		counts.put("bookCommentCount", state.reviews.values().stream().filter(r -> r.favoritedBy.contains(userId)).count());
		counts.put("booklistCount", state.bookLists.values().stream().filter(l -> l.favorites.contains(userId)).count());
		counts.put("learningGroupExperienceCount", state.experiences.values().stream().filter(p -> p.favorites.contains(userId)).count());
		counts.put("articleCount", state.notes.values().stream().filter(n -> n.published == 1 && n.favorites.contains(userId)).count());
		counts.put("columnCount", state.columns.values().stream().filter(c -> c.followers.contains(userId)).count());
		counts.put("topicCount", state.topics.values().stream().filter(t -> t.favorites.contains(userId)).count());
		return Reply.gzip(List.of(counts));
	}

	/**
	 * queryFavoriteFeed/{userId}/{offset}/{count}: the reviews (type 2), users' and official lists (3,
	 * 5) and notes (7) the user keeps, the latest made first, as the feed rows read them.
	 */
	static Reply queryFavoriteFeed(State state, Request request) {
		int userId = request.argInt(0);
		Map<Integer, Map<String, Object>> rows = new TreeMap<>(Comparator.reverseOrder());
		for (Review review : state.reviews.values()) {
			if (review.favoritedBy.contains(userId)) {
				Book book = state.bookById(review.bookId);
				Map<String, Object> row = feedRow(ReviewService.userFields(state, review.userId), 2, review.id, book.title, review.content);
				row.put("bookId", book.id);
				row.put("frontCover", book.frontCover);
				row.put("voteCount", state.votesOn(ReviewService.REVIEW, review.id).size());
				row.put("commentCount", state.commentsOn(ReviewService.REVIEW, review.id).size());
				rows.put(review.id, row);
			}
		}
		for (BookList list : state.bookLists.values()) {
			if (list.favorites.contains(userId)) {
				Map<String, Object> row = listRow(state, list, userId);
				rows.put(list.id, feedRow(row, list.type == BookList.OFFICIAL ? 5 : 3, list.id, list.name, list.description));
			}
		}
		for (Note note : state.notes.values()) {
			if (note.published == 1 && note.favorites.contains(userId)) {
				Map<String, Object> row = NoteService.noteRow(state, note);
				row.put("commentCount", row.get("replyCount"));
				List<Map<String, Object>> columns = new ArrayList<>();
				for (Column column : state.columns.values()) {
					if (column.notes.containsKey(note.id)) {
						columns.add(Map.of("pk", column.id, "name", column.name, "type", column.userId == 0 ? 1 : 2));
					}
				}
				row.put("columnArrayJson", ReviewService.json(columns));
				rows.put(note.id, feedRow(row, 7, note.id, note.title, (String) row.get("summary")));
			}
		}
		return Reply.gzip(BookService.page(new ArrayList<>(rows.values()), request.argInt(1), request.argInt(2)));
	}

	private static Map<String, Object> feedRow(Map<String, Object> row, int type, int pk, String title, String content) {
		row.put("type", type);
		row.put("pk", pk);
		row.put("title", title);
		row.put("content", content);
		return row;
	}
}
