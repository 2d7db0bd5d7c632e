// Stands in for the app's web server: the wish-list methods of Reading.svc.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.Child;
import com.zensavia.readingclub.server.State.ReadingRecord;
import com.zensavia.readingclub.server.State.ToRead;
import com.zensavia.readingclub.server.State.Wish;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Reading.svc, wishes: the wish list, the to-read list and the reading calendar. */
final class WishService {
	/** The calendar's date keys by its view: 1 a day, 2 a month, 3 a year. */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd", "yyyy-MM-dd", "yyyy-MM", "yyyy" };

	private WishService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// The scan screens
		methods.put("Reading.svc/isToReadBook", WishService::isToReadBook);
		methods.put("Reading.svc/addToReadBookV2", WishService::addToReadBookV2);
		methods.put("Reading.svc/getWishlistBookCount", (state, request) -> Reply.value(wishes(state, request.argInt(0), -1).size()));
		methods.put("Reading.svc/queryWishlistV2", (state, request) -> Reply.gzip(BookService.page(
				wishes(state, request.argInt(0), request.argInt(1)), request.argInt(2), request.argInt(3))));
		methods.put("Reading.svc/searchWishlist", WishService::searchWishlist);
		methods.put("Reading.svc/deleteBookFromWishlist", WishService::deleteBookFromWishlist);
		methods.put("Reading.svc/getToReadChildList", WishService::getToReadChildList);
		methods.put("Reading.svc/getToReadBookStatistics", (state, request) -> Reply.gzip(List.of(
				Map.of("toReadBookCount", toReads(state, request.argInt(0)).size()))));
		methods.put("Reading.svc/queryToReadBook", (state, request) -> Reply.gzip(BookService.page(
				toReadRows(state, request.argInt(1)), request.argInt(2), request.argInt(3))));
		methods.put("Reading.svc/queryAllToReadBook", (state, request) -> Reply.gzip(toReadRows(state, request.argInt(1))));
		methods.put("Reading.svc/queryAllToReadBookForSort", (state, request) -> Reply.gzip(toReadRows(state, request.argInt(1))));
		methods.put("Reading.svc/sortToReadBook", WishService::sortToReadBook);
		methods.put("Reading.svc/deleteToReadBook", WishService::deleteToReadBook);
		methods.put("Reading.svc/getBookInfoForAddToReadBook", WishService::getBookInfoForAddToReadBook);
		methods.put("Reading.svc/addToReadBook", WishService::addToReadBook);
		methods.put("Reading.svc/getReadBookPeople2", WishService::getReadBookPeople);
		methods.put("Reading.svc/queryReadedBookV7_2", WishService::queryReadedBookByDate);
		methods.put("Reading.svc/queryReadedBookHeaderV7", WishService::queryReadedBookHeader);
		methods.put("Reading.svc/queryReadedBookDetailsV7", WishService::queryReadedBookDetails);
		methods.put("Reading.svc/queryReadSign", WishService::queryReadSign);
	}

	// The scan screens ask whether a scanned book is on a child's to-read list, and add it there.

	/** isToReadBook/{userId}/{childId}/{bookId}: J 1 when the book is on the child's to-read list, 0 when not, -1 when the child is not the user's. */
	static Reply isToReadBook(State state, Request request) {
		if (!isChildOf(state, request.argInt(1), request.argInt(0))) {
			return Reply.value(-1);
		}
		int childId = request.argInt(1);
		int bookId = request.argInt(2);
		return Reply.value(state.toReads.stream().anyMatch(t -> t.childId == childId && t.bookId == bookId) ? 1 : 0);
	}

	/** addToReadBookV2/{userId}/{childId}/{bookId}/…: puts the book at the end of the child's to-read list. J 1; M 9999 for a child not the user's or no such book. */
	static Reply addToReadBookV2(State state, Request request) {
		int childId = request.argInt(1);
		int bookId = request.argInt(2);
		if (!isChildOf(state, childId, request.argInt(0)) || state.bookById(bookId) == null) {
			return Reply.status("9999");
		}
		if (state.toReads.stream().noneMatch(t -> t.childId == childId && t.bookId == bookId)) {
			state.toReads.add(new State.ToRead(request.argInt(0), childId, bookId, System.currentTimeMillis()));
		}
		return Reply.value(1);
	}

	private static boolean isChildOf(State state, int childId, int userId) {
		State.Child child = state.children.get(childId);
		return child != null && child.userId == userId;
	}

	// ---- the wish list ----

	/** The user's wished books (of the class tagId; -1 all), newest first, as book rows. */
	private static List<Map<String, Object>> wishes(State state, int userId, int tagId) {
		State.BookTag tag = state.bookTags.get(tagId);
		return wishRows(state, userId, wish -> tagId == -1 || tag != null && tag.bookIds.contains(wish.bookId));
	}

	private static List<Map<String, Object>> wishRows(State state, int userId, Predicate<Wish> which) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Wish wish : state.wishes) {
			if (wish.userId == userId && which.test(wish)) {
				rows.add(0, BookService.bookMap(state.bookById(wish.bookId)));
			}
		}
		return rows;
	}

	/** searchWishlist {userId, search, offset, limit}: J (gzip) the wished books whose title, author or ISBN hold the text. */
	static Reply searchWishlist(State state, Request request) {
		List<Map<String, Object>> rows = wishRows(state, request.integer("userId"),
				wish -> BookService.matches(state.bookById(wish.bookId), request.text("search")));
		return Reply.gzip(BookService.page(rows, request.integer("offset"), request.integer("limit")));
	}

	/** deleteBookFromWishlist/{userId}/{bookIds}: the books leave the user's wish list. J 1. */
	static Reply deleteBookFromWishlist(State state, Request request) {
		List<Integer> ids = BookService.ids(request.args.size() > 1 ? request.args.get(1) : "");
		state.wishes.removeIf(wish -> wish.userId == request.argInt(0) && ids.contains(wish.bookId));
		return Reply.value(1);
	}

	// ---- the to-read list ----

	/** getToReadChildList/{viewer}/{userId}: J (gzip) the user's children: pk, name. */
	static Reply getToReadChildList(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Child child : state.childrenOf(request.argInt(1))) {
			rows.add(Map.of("pk", child.id, "name", child.nickname));
		}
		return Reply.gzip(rows);
	}

	/** The child's to-read entries, first to read first. */
	private static List<ToRead> toReads(State state, int childId) {
		List<ToRead> list = new ArrayList<>();
		for (ToRead toRead : state.toReads) {
			if (toRead.childId == childId) {
				list.add(toRead);
			}
		}
		return list;
	}

	/** The child's to-read books as rows: the book with "joinTime" (yyyy-MM-dd), first to read first. */
	private static List<Map<String, Object>> toReadRows(State state, int childId) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (ToRead toRead : toReads(state, childId)) {
			Map<String, Object> row = BookService.bookMap(state.bookById(toRead.bookId));
			row.put("joinTime", Instant.ofEpochMilli(toRead.addTime).atZone(ZoneId.systemDefault()).toLocalDate().toString());
			rows.add(row);
		}
		return rows;
	}

	/**
	 * sortToReadBook {ids}: the book ids of a child's whole to-read list in their new order; the
	 * list of each child that holds just those books takes it. J 1, 0 when no list does.
	 */
	static Reply sortToReadBook(State state, Request request) {
		List<Integer> ids = BookService.ids(request.text("ids"));
		Set<Integer> children = new LinkedHashSet<>();
		for (ToRead toRead : state.toReads) {
			children.add(toRead.childId);
		}
		children.removeIf(childId -> !toReads(state, childId).stream().map(t -> t.bookId).toList().containsAll(ids)
				|| toReads(state, childId).size() != ids.size());
		for (int childId : children) {
			List<ToRead> entries = toReads(state, childId);
			state.toReads.removeAll(entries);
			for (int bookId : ids) {
				state.toReads.add(entries.stream().filter(t -> t.bookId == bookId).findFirst().get());
			}
		}
		return Reply.value(children.isEmpty() ? 0 : 1);
	}

	/** deleteToReadBook {userId, childId, bookIds}: the books leave the child's to-read list. J 1, 0 for a child not the user's. */
	static Reply deleteToReadBook(State state, Request request) {
		int childId = request.integer("childId");
		if (!isChildOf(state, childId, request.integer("userId"))) {
			return Reply.value(0);
		}
		List<Integer> ids = BookService.ids(request.text("bookIds"));
		state.toReads.removeIf(t -> t.childId == childId && ids.contains(t.bookId));
		return Reply.value(1);
	}

	/**
	 * getBookInfoForAddToReadBook {userId, bookIds}: J (gzip) the books, each with
	 * childReadStatusArrayJson: for each of the user's children, childId, childName, isToRead and
	 * isReaded (1 or 0).
	 */
	static Reply getBookInfoForAddToReadBook(State state, Request request) {
		int userId = request.integer("userId");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int bookId : BookService.ids(request.text("bookIds"))) {
			if (state.bookById(bookId) == null) {
				continue;
			}
			Map<String, Object> row = ReadingRecordService.readBook(state, userId, bookId);
			row.put("star", new BookService.Scores(state, bookId).average());
			List<Map<String, Object>> children = new ArrayList<>();
			for (Child child : state.childrenOf(userId)) {
				Map<String, Object> status = new LinkedHashMap<>();
				status.put("childId", child.id);
				status.put("childName", child.nickname);
				status.put("isToRead", state.toReads.stream().anyMatch(t -> t.childId == child.id && t.bookId == bookId) ? 1 : 0);
				status.put("isReaded", state.readingRecords.values().stream()
						.anyMatch(r -> r.childIds.contains(child.id) && r.bookIds.contains(bookId)) ? 1 : 0);
				children.add(status);
			}
			row.put("childReadStatusArrayJson", ReviewService.json(children));
			rows.add(row);
		}
		return Reply.gzip(rows);
	}

	/**
	 * addToReadBook {userId, addToReadBookCount, addToReadBook_{i}_childId, _bookId, _action}: action
	 * 1 puts the book on the child's to-read list, 2 records that the child read it. J 1; 0 for a
	 * child not the user's or no such book.
	 */
	static Reply addToReadBook(State state, Request request) {
		int userId = request.integer("userId");
		for (int i = 0; i < request.integer("addToReadBookCount"); i++) {
			int childId = request.integer("addToReadBook_" + i + "_childId");
			int bookId = request.integer("addToReadBook_" + i + "_bookId");
			if (!isChildOf(state, childId, userId) || state.bookById(bookId) == null) {
				return Reply.value(0);
			}
			if (request.integer("addToReadBook_" + i + "_action") == 2) {
				ReadingRecord record = state.addReadingRecord(userId);
				record.bookIds.add(bookId);
				record.childIds.add(childId);
				record.readingAmount = 1;
			} else if (state.toReads.stream().noneMatch(t -> t.childId == childId && t.bookId == bookId)) {
				state.toReads.add(new ToRead(userId, childId, bookId, System.currentTimeMillis()));
			}
		}
		return Reply.value(1);
	}

	// ---- the reading calendar ----

	/** getReadBookPeople2/{viewer}/{userId}: J (gzip) the calendar's tabs: all (pk -1) and each child (pk, name). */
	static Reply getReadBookPeople(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		rows.add(Map.of("pk", -1, "name", "全部"));
		for (Child child : state.childrenOf(request.argInt(1))) {
			rows.add(Map.of("pk", child.id, "name", child.nickname));
		}
		return Reply.gzip(rows);
	}

	/** The user's records read by the child (-1 anyone), newest first, grouped by their date key in the view (1 day, 2 month, 3 year). */
	private static Map<String, List<ReadingRecord>> byDate(State state, int userId, int view, int childId) {
		DateTimeFormatter format = DateTimeFormatter.ofPattern(DATE_PATTERNS[Math.max(0, Math.min(view, 3))]);
		Map<String, List<ReadingRecord>> groups = new LinkedHashMap<>();
		for (ReadingRecord record : state.readingRecordsOf(userId)) {
			if (childId == -1 || record.childIds.contains(childId)) {
				groups.computeIfAbsent(format.format(record.created), date -> new ArrayList<>()).add(record);
			}
		}
		return groups;
	}

	/** The books of the records, as read-book rows, each once. */
	private static List<Map<String, Object>> books(State state, List<ReadingRecord> records) {
		Set<Integer> books = new LinkedHashSet<>();
		for (ReadingRecord record : records) {
			books.addAll(record.bookIds);
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int bookId : books) {
			rows.add(ReadingRecordService.readBook(state, records.get(0).userId, bookId));
		}
		return rows;
	}

	/** A date's counts: bookCount, chineseCount and englishCount (by the ISBN's Chinese group 978-7), and its books. */
	private static Map<String, Object> dateRow(String date, List<Map<String, Object>> books) {
		int chinese = (int) books.stream().filter(book -> book.get("isbn").toString().startsWith("9787")).count();
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("date", date);
		row.put("bookCount", books.size());
		row.put("chineseCount", chinese);
		row.put("englishCount", books.size() - chinese);
		row.put("bookArrayJson", ReviewService.json(books));
		return row;
	}

	/** queryReadedBookV7_2/{userId}/{view}/{childId}/{offset}/{count}: J (gzip) a page of the dates with reading, newest first. */
	static Reply queryReadedBookByDate(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map.Entry<String, List<ReadingRecord>> group : byDate(state, request.argInt(0), request.argInt(1), request.argInt(2)).entrySet()) {
			rows.add(dateRow(group.getKey(), books(state, group.getValue())));
		}
		return Reply.gzip(BookService.page(rows, request.argInt(3), request.argInt(4)));
	}

	/** The books read on the date of the request's path (/{userId}/{view}/{childId}/{date}…). */
	private static List<Map<String, Object>> booksOfDate(State state, Request request) {
		List<ReadingRecord> records = byDate(state, request.argInt(0), request.argInt(1), request.argInt(2))
				.get(request.args.size() > 3 ? request.args.get(3) : "");
		return records == null ? List.of() : books(state, records);
	}

	/** queryReadedBookHeaderV7/{userId}/{view}/{childId}/{date}: J (gzip) [the date's counts], [] when nothing was read then. */
	static Reply queryReadedBookHeader(State state, Request request) {
		List<Map<String, Object>> books = booksOfDate(state, request);
		return Reply.gzip(books.isEmpty() ? List.of() : List.of(dateRow(request.args.get(3), books)));
	}

	/** queryReadedBookDetailsV7/{userId}/{view}/{childId}/{date}/{offset}/{count}: J (gzip) a page of the books read then. */
	static Reply queryReadedBookDetails(State state, Request request) {
		return Reply.gzip(BookService.page(booksOfDate(state, request), request.argInt(4), request.argInt(5)));
	}

	/** queryReadSign/{userId}/{bookId}/{offset}/{count}: J (gzip) the user's records of the book, newest first: date, star, childDataArrayJson. */
	static Reply queryReadSign(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (ReadingRecord record : state.readingRecordsOf(request.argInt(0))) {
			if (record.bookIds.contains(request.argInt(1))) {
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("date", record.created.toLocalDate().toString());
				row.put("star", ReadingRecordService.star(state, record.userId, request.argInt(1)));
				row.put("childDataArrayJson", ReviewService.json(ReadingRecordService.children(state, record.childIds)));
				rows.add(row);
			}
		}
		return Reply.gzip(BookService.page(rows, request.argInt(2), request.argInt(3)));
	}
}
