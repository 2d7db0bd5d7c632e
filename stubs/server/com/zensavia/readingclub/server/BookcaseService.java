// Stands in for the app's web server: the bookcase methods of Reading.svc.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.Book;
import com.zensavia.readingclub.server.State.BookTag;
import com.zensavia.readingclub.server.State.ToRead;
import com.zensavia.readingclub.server.State.UserBook;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Reading.svc, bookcase: a user's books, their classes and tags, collected and idle marks, sort order and export. */
final class BookcaseService {
	private BookcaseService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// The scan screens
		methods.put("Reading.svc/batchAddMyBook", BookcaseService::batchAddMyBook);
		methods.put("Reading.svc/getUserBookTagForBookshelfV2", BookcaseService::getUserBookTagForBookshelfV2);
		methods.put("Reading.svc/queryUserBookByTagV3", BookcaseService::queryUserBookByTagV3);
		methods.put("Reading.svc/getUserBookCount", (state, request) -> bookCount(state, bookcase(state, request.argInt(1), 1)));
		methods.put("Reading.svc/getBookForDirectory", (state, request) -> directory(state, bookcase(state, request.argInt(1), request.argInt(2))));
		methods.put("Reading.svc/queryUserBookByAddTime", (state, request) -> byAddTime(state, state.bookcase(request.argInt(1)), request, 2));
		for (String picker : PICKERS) {
			// The pickers of private and idle books send no id of where the books go: their arguments start one earlier.
			int at = picker.endsWith("PrivateBook") || picker.endsWith("IdleBook") ? 1 : 2;
			methods.put("Reading.svc/getBookCountFor" + picker, (state, request) -> bookCount(state, picked(state, request, picker)));
			methods.put("Reading.svc/getBookForDirectoryFor" + picker,
					(state, request) -> directory(state, ofType(state, picked(state, request, picker), request.argInt(at))));
			methods.put("Reading.svc/queryMyBookByAddTime" + (picker.equals("AddUserBooklistBook") ? "" : "For") + picker,
					(state, request) -> byAddTime(state, picked(state, request, picker), request, at));
			if (at == 2) {
				methods.put("Reading.svc/queryMyBookFor" + picker + "V2", (state, request) -> books(state,
						BookService.page(picked(state, request, picker), request.argInt(2), request.argInt(3))));
			}
		}
		methods.put("Reading.svc/queryUserBookByTag2", (state, request) -> books(state, BookService.page(
				tagged(state, request.argInt(1), request.argInt(2), 1), request.argInt(3), request.argInt(4))));
		methods.put("Reading.svc/getUserBookTagForClassify4", (state, request) -> tags(state, request.argInt(1), 0));
		methods.put("Reading.svc/getUserBookTagForClassify3", (state, request) -> tags(state, request.argInt(1), 0));
		methods.put("Reading.svc/getBookTagForMerge", (state, request) -> tags(state, request.argInt(0), request.argInt(1)));
		methods.put("Reading.svc/getMyBookOwnedTag", (state, request) -> Reply.gzip(
				List.of(Map.of("name", BookService.tagNames(state, request.argInt(0), request.argInt(1))))));
		methods.put("Reading.svc/getMyBookWishlistTag", BookcaseService::getMyBookWishlistTag);
		methods.put("Reading.svc/addBookTag", BookcaseService::addBookTag);
		methods.put("Reading.svc/modifyUserBookTagV2", BookcaseService::modifyUserBookTagV2);
		methods.put("Reading.svc/mergeBookTag", BookcaseService::mergeBookTag);
		methods.put("Reading.svc/deleteUserBookTag", (state, request) -> deleteTags(state, request.argInt(0), request.args.get(1)));
		methods.put("Reading.svc/batchDeleteUserBookTag", (state, request) -> deleteTags(state, request.argInt(0), request.args.get(1)));
		methods.put("Reading.svc/removeBookFromTag", (state, request) -> removeFromTag(state, request.argInt(0), request.argInt(2), request.args.get(1)));
		methods.put("Reading.svc/batchRemoveBookFromTag", (state, request) -> removeFromTag(state, request.argInt(0), request.argInt(1), request.args.get(2)));
		methods.put("Reading.svc/deleteMyBook", (state, request) -> deleteBooks(state, request.argInt(0), request.args.get(1)));
		methods.put("Reading.svc/batchDeleteMyBook", (state, request) -> deleteBooks(state, request.argInt(0), request.args.get(1)));
		methods.put("Reading.svc/queryNotBorrowBooks", (state, request) -> marked(state, request, own -> own.notBorrow));
		methods.put("Reading.svc/queryIdleBooks", (state, request) -> marked(state, request, own -> own.idle));
		methods.put("Reading.svc/deleteNotBorrowBooks", (state, request) -> unmark(state, request, own -> own.notBorrow = false));
		methods.put("Reading.svc/deleteIdleBooks", (state, request) -> unmark(state, request, own -> own.idle = false));
		methods.put("Reading.svc/sortBookV2", BookcaseService::sortBookV2);
		methods.put("Reading.svc/searchUserBook", BookcaseService::searchUserBook);
		methods.put("Reading.svc/exportBook", (state, request) -> export(state, request, state.bookcase(request.integer("userId")).stream().map(own -> own.bookId).toList()));
		methods.put("Reading.svc/exportReadedBook", (state, request) -> export(state, request, state.readBooks(request.integer("userId"))));
		methods.put("Reading.svc/addToReadBookV3", BookcaseService::addToReadBookV3);
		methods.put("Reading.svc/getVote", (state, request) -> Reply.value(state.votesOn(request.argInt(1), request.argInt(2))
				.stream().anyMatch(vote -> vote.userId == request.argInt(0)) ? 1 : 0));
	}

	/** A book of a bookcase as the app's lists read it: the book, with "notBorrowFlag", "idleFlag", "readCount" and "tags". */
	static Map<String, Object> userBookMap(State state, UserBook own) {
		Map<String, Object> map = BookService.bookMap(state.catalogue.get(own.bookId));
		map.put("notBorrowFlag", own.notBorrow ? 1 : 0);
		map.put("idleFlag", own.idle ? 1 : 0);
		map.put("readCount", state.readCount(own.userId, own.bookId));
		map.put("tags", BookService.tagNames(state, own.userId, own.bookId));
		return map;
	}

	private static Reply books(State state, List<UserBook> list) {
		List<Map<String, Object>> maps = new ArrayList<>();
		for (UserBook own : list) {
			maps.add(userBookMap(state, own));
		}
		return Reply.gzip(maps);
	}

	/** The user's books of a view: type 1 all, 2 those not marked read, 3 those read. Newest first. */
	static List<UserBook> bookcase(State state, int userId, int type) {
		return ofType(state, state.bookcase(userId), type);
	}

	private static List<UserBook> ofType(State state, List<UserBook> books, int type) {
		List<UserBook> list = new ArrayList<>();
		for (UserBook own : books) {
			if (type != 2 && type != 3 || (type == 3) == (state.readCount(own.userId, own.bookId) > 0)) {
				list.add(own);
			}
		}
		return list;
	}

	/** The user's books of a view (type) under a tag: a class id, or ALL (or 0), PRIVATE or IDLE. */
	static List<UserBook> tagged(State state, int userId, int tagId, int type) {
		BookTag tag = state.bookTags.get(tagId);
		List<UserBook> list = new ArrayList<>();
		for (UserBook own : bookcase(state, userId, type)) {
			boolean in = tagId == ALL || tagId == 0 || tagId == PRIVATE && own.notBorrow || tagId == IDLE && own.idle
					|| tag != null && tag.userId == userId && tag.bookIds.contains(own.bookId);
			if (in) {
				list.add(own);
			}
		}
		return list;
	}

	/**
	 * getUserBookTagForBookshelfV2/{me}/{userId}/{type}: J (gzip) is one row with the bookcase's
	 * allBookCount, readedBookCount and unReadedBookCount, and tagArrayJson: the JSON text of the view's
	 * tags (pk, name, count and the tab bar's tagCountKey): the private and idle books when there are
	 * any, then the classes.
	 */
	static Reply getUserBookTagForBookshelfV2(State state, Request request) {
		int userId = request.argInt(1);
		int type = request.argInt(2);
		List<Map<String, Object>> tags = new ArrayList<>();
		for (int tagId : new int[] { PRIVATE, IDLE }) {
			int count = tagged(state, userId, tagId, type).size();
			if (count > 0) {
				tags.add(tagRow(tagId, tagId == PRIVATE ? "私藏" : "闲置", count));
			}
		}
		for (BookTag tag : state.tagsOf(userId)) {
			tags.add(tagRow(tag.id, tag.name, tagged(state, userId, tag.id, type).size()));
		}
		Map<String, Object> row = counts(state, bookcase(state, userId, 1));
		row.put("allBookCount", row.get("bookCount"));
		row.put("unReadedBookCount", row.get("unreadedBookCount"));
		row.put("tagArrayJson", Reply.GSON.toJson(tags));
		return Reply.gzip(List.of(row));
	}

	private static Map<String, Object> tagRow(int id, String name, int count) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("pk", id);
		row.put("name", name);
		row.put("count", count);
		row.put("tagCountKey", count);
		return row;
	}

	/** bookCount, readedBookCount and unreadedBookCount of the books. */
	private static Map<String, Object> counts(State state, List<UserBook> books) {
		int read = ofType(state, books, 3).size();
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("bookCount", books.size());
		row.put("readedBookCount", read);
		row.put("unreadedBookCount", books.size() - read);
		return row;
	}

	/** getUserBookCount and getBookCountFor…: J (gzip) is one row of the books' counts. */
	private static Reply bookCount(State state, List<UserBook> books) {
		return Reply.gzip(List.of(counts(state, books)));
	}

	/**
	 * queryUserBookByTagV3/{me}/{userId}/{type}/{tagId}/{sort}/{offset}/{limit}: the books of the
	 * bookcase's view and tag, newest first; sort 5 is the user's own order (sortBookV2) with the books
	 * it leaves out after. J is gzip.
	 */
	static Reply queryUserBookByTagV3(State state, Request request) {
		List<UserBook> list = tagged(state, request.argInt(1), request.argInt(3), request.argInt(2));
		if (request.argInt(4) == 5) {
			list.sort(Comparator.comparingInt(own -> own.order == 0 ? Integer.MAX_VALUE : own.order));
		}
		return books(state, BookService.page(list, request.argInt(5), request.argInt(6)));
	}

	/** sortBookV2 {userId, tagId, ids}: the user's own order of the books, first to last. J 1. */
	static Reply sortBookV2(State state, Request request) {
		int userId = request.integer("userId");
		List<Integer> ids = BookService.ids(request.text("ids"));
		for (UserBook own : state.bookcase(userId)) {
			own.order = ids.indexOf(own.bookId) + 1;
		}
		return Reply.value(1);
	}

	/**
	 * The books a picker offers, from the user (args[0]) and the place it fills (args[1]): the bookcase
	 * without those already there (a class, the private or idle ones, the child's to-read list).
	 */
	private static List<UserBook> picked(State state, Request request, String picker) {
		int userId = request.argInt(0);
		int pk = request.argInt(1);
		BookTag tag = state.bookTags.get(pk);
		List<UserBook> list = new ArrayList<>();
		for (UserBook own : state.bookcase(userId)) {
			boolean there;
			switch (picker) {
			case "BookClassify":
				there = tag != null && tag.bookIds.contains(own.bookId);
				break;
			case "AddPrivateBook":
				there = own.notBorrow;
				break;
			case "AddIdleBook":
				there = own.idle;
				break;
			case "AddToRead":
				there = state.toReads.stream().anyMatch(t -> t.childId == pk && t.bookId == own.bookId);
				break;
			default:
				there = false;
			}
			if (!there) {
				list.add(own);
			}
		}
		return list;
	}

	/**
	 * getBookForDirectory and getBookForDirectoryFor…: J (gzip) is the books as directory entries: "userId"
	 * the book id, "userName" the title, "picture" the cover with its "width" and "height".
	 */
	private static Reply directory(State state, List<UserBook> books) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (UserBook own : books) {
			Book book = state.catalogue.get(own.bookId);
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("userId", book.id);
			row.put("userName", book.title);
			row.put("picture", book.frontCover);
			row.put("width", book.frontCoverWidth);
			row.put("height", book.frontCoverHeight);
			list.add(row);
		}
		return Reply.gzip(list);
	}

	/**
	 * queryUserBookByAddTime and queryMyBookByAddTime…: the books newest first, paged by the arguments
	 * from index at (offset, limit); the first book of each month carries "month" ("2024年5月") and
	 * "bookCount", the number of the month's books. J is gzip.
	 */
	private static Reply byAddTime(State state, List<UserBook> books, Request request, int at) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy年M月");
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, Object> first = null;
		String month = "";
		for (UserBook own : books) {
			Map<String, Object> map = userBookMap(state, own);
			String bookMonth = format.format(new Date(own.addTime));
			if (!bookMonth.equals(month)) {
				month = bookMonth;
				first = map;
				first.put("month", month);
				first.put("bookCount", 0);
			}
			first.put("bookCount", (Integer) first.get("bookCount") + 1);
			list.add(map);
		}
		return Reply.gzip(BookService.page(list, request.argInt(at), request.argInt(at + 1)));
	}

	/** getUserBookTagForClassify4 and 3 /{me}/{userId}, getBookTagForMerge/{me}/{tagId}: the user's classes but the one left out, with pk, name, count and percent of the bookcase. J is gzip. */
	private static Reply tags(State state, int userId, int leftOut) {
		int all = state.bookcase(userId).size();
		List<Map<String, Object>> list = new ArrayList<>();
		for (BookTag tag : state.tagsOf(userId)) {
			if (tag.id != leftOut) {
				Map<String, Object> row = tagRow(tag.id, tag.name, tagged(state, userId, tag.id, 1).size());
				row.put("percent", all == 0 ? 0 : 100.0 * (Integer) row.get("count") / all);
				list.add(row);
			}
		}
		return Reply.gzip(list);
	}

	/** getMyBookWishlistTag/{me}: the classes that hold books of the wish list, with how many (pk, name, count). J is gzip. */
	static Reply getMyBookWishlistTag(State state, Request request) {
		int userId = request.argInt(0);
		List<Map<String, Object>> list = new ArrayList<>();
		for (BookTag tag : state.tagsOf(userId)) {
			int count = (int) tag.bookIds.stream().filter(bookId -> state.wish(userId, bookId) != null).count();
			if (count > 0) {
				list.add(tagRow(tag.id, tag.name, count));
			}
		}
		return Reply.gzip(list);
	}

	/** addBookTag {userId, tagName}: a new class. J 1 when the user has one of that name, -1 for no name, else 0. */
	static Reply addBookTag(State state, Request request) {
		int userId = request.integer("userId");
		String name = request.text("tagName").trim();
		if (name.isEmpty()) {
			return Reply.value(-1);
		}
		if (state.tagNamed(userId, name) != null) {
			return Reply.value(1);
		}
		BookService.tag(state, userId, name);
		return Reply.value(0);
	}

	/**
	 * modifyUserBookTagV2 {userId, oldTagName, newTagName}: renames the class. J 0; 1 when a class of the
	 * new name existed: its books join the renamed class, which keeps its id (the screen that renamed it
	 * goes on listing it by that id), and it is deleted; -1 for no such class.
	 */
	static Reply modifyUserBookTagV2(State state, Request request) {
		int userId = request.integer("userId");
		BookTag tag = state.tagNamed(userId, request.text("oldTagName"));
		String name = request.text("newTagName").trim();
		if (tag == null || name.isEmpty()) {
			return Reply.value(-1);
		}
		BookTag other = state.tagNamed(userId, name);
		tag.name = name;
		if (other != null && other != tag) {
			merge(state, other, tag);
			return Reply.value(1);
		}
		return Reply.value(0);
	}

	/** mergeBookTag/{me}/{tagId}/{intoTagId}: the class's books go into the other class and the class is deleted. J 1, 0 when either is not the user's. */
	static Reply mergeBookTag(State state, Request request) {
		int userId = request.argInt(0);
		BookTag tag = state.bookTags.get(request.argInt(1));
		BookTag into = state.bookTags.get(request.argInt(2));
		if (tag == null || into == null || tag == into || tag.userId != userId || into.userId != userId) {
			return Reply.value(0);
		}
		merge(state, tag, into);
		return Reply.value(1);
	}

	private static void merge(State state, BookTag tag, BookTag into) {
		into.bookIds.addAll(tag.bookIds);
		state.bookTags.remove(tag.id);
	}

	/** deleteUserBookTag and batchDeleteUserBookTag /{me}/{tagIds}: deletes the user's classes; their books stay. J 1. */
	private static Reply deleteTags(State state, int userId, String tagIds) {
		for (int tagId : BookService.ids(tagIds)) {
			BookTag tag = state.bookTags.get(tagId);
			if (tag != null && tag.userId == userId) {
				state.bookTags.remove(tagId);
			}
		}
		return Reply.value(1);
	}

	/** removeBookFromTag/{me}/{bookId}/{tagId} and batchRemoveBookFromTag/{me}/{tagId}/{bookIds}: takes the books out of the class. J 1. */
	private static Reply removeFromTag(State state, int userId, int tagId, String bookIds) {
		BookTag tag = state.bookTags.get(tagId);
		if (tag != null && tag.userId == userId) {
			tag.bookIds.removeAll(BookService.ids(bookIds));
		}
		return Reply.value(1);
	}

	/** deleteMyBook/{me}/{bookId} and batchDeleteMyBook/{me}/{bookIds}: takes the books out of the bookcase and its classes. J 1. */
	private static Reply deleteBooks(State state, int userId, String bookIds) {
		for (int bookId : BookService.ids(bookIds)) {
			state.userBooks.remove(state.userBook(userId, bookId));
			if (state.wish(userId, bookId) == null) {
				for (BookTag tag : state.tagsOf(userId)) {
					tag.bookIds.remove(bookId);
				}
			}
		}
		return Reply.value(1);
	}

	/** queryNotBorrowBooks and queryIdleBooks /{me}/{offset}/{limit}: the marked books, newest first. J is gzip. */
	private static Reply marked(State state, Request request, Predicate<UserBook> mark) {
		List<UserBook> list = new ArrayList<>(state.bookcase(request.argInt(0)));
		list.removeIf(mark.negate());
		return books(state, BookService.page(list, request.argInt(1), request.argInt(2)));
	}

	/** deleteNotBorrowBooks and deleteIdleBooks /{me}/{bookIds}: takes the mark off the books. J 1. */
	private static Reply unmark(State state, Request request, Consumer<UserBook> unmark) {
		for (int bookId : BookService.ids(request.args.get(1))) {
			UserBook own = state.userBook(request.argInt(0), bookId);
			if (own != null) {
				unmark.accept(own);
			}
		}
		return Reply.value(1);
	}

	/**
	 * searchUserBook {currentUserId, userId, searchOrTagName, offset, limit}: the other user's books in
	 * the class of that name, or else whose title or author holds it; each with "isMyBook" and
	 * "wishlistFlag" for the current user. J is gzip.
	 */
	static Reply searchUserBook(State state, Request request) {
		int me = request.integer("currentUserId");
		int userId = request.integer("userId");
		String word = request.text("searchOrTagName");
		BookTag tag = state.tagNamed(userId, word);
		List<UserBook> list = new ArrayList<>();
		for (UserBook own : state.bookcase(userId)) {
			if (tag != null ? tag.bookIds.contains(own.bookId) : BookService.matches(state.catalogue.get(own.bookId), word)) {
				list.add(own);
			}
		}
		List<Map<String, Object>> maps = new ArrayList<>();
		for (UserBook own : BookService.page(list, request.integer("offset"), request.integer("limit"))) {
			Map<String, Object> map = BookService.bookMap(state.catalogue.get(own.bookId));
			map.put("isMyBook", state.userBook(me, own.bookId) != null ? 1 : 0);
			map.put("wishlistFlag", state.wish(me, own.bookId) != null ? 1 : 0);
			maps.add(map);
		}
		return Reply.gzip(maps);
	}

	/** exportBook and exportReadedBook {userId, email}: mails the list of the books (the bookcase's, or those read) to the address. J 1; 0 for no address. */
	private static Reply export(State state, Request request, Collection<Integer> bookIds) {
		String email = request.text("email");
		if (!email.contains("@")) {
			return Reply.value(0);
		}
		StringBuilder text = new StringBuilder();
		for (int bookId : bookIds) {
			Book book = state.catalogue.get(bookId);
			text.append(book.title).append('\t').append(book.author).append('\t').append(book.publisher)
					.append('\t').append(book.isbn).append('\n');
		}
		state.mails.add(new String[] { email, text.toString() });
		return Reply.value(1);
	}

	/** addToReadBookV3 {userId, childId, bookIds}: puts the books on the child's to-read list. J 1; 0 for another user's child. */
	static Reply addToReadBookV3(State state, Request request) {
		int userId = request.integer("userId");
		int childId = request.integer("childId");
		State.Child child = state.children.get(childId);
		if (child == null || child.userId != userId) {
			return Reply.value(0);
		}
		for (int bookId : BookService.ids(request.text("bookIds"))) {
			if (state.catalogue.containsKey(bookId)
					&& state.toReads.stream().noneMatch(t -> t.childId == childId && t.bookId == bookId)) {
				state.toReads.add(new ToRead(userId, childId, bookId, System.currentTimeMillis()));
			}
		}
		return Reply.value(1);
	}

	// The scan screens add the scanned books to the bookcase.

	/** batchAddMyBook with userId and bookIds ("1,2,3"): puts the books in the user's bookcase. J 1, or 0 for no such user or book. */
	static Reply batchAddMyBook(State state, Request request) {
		int userId = request.integer("userId");
		List<Integer> ids = new ArrayList<>();
		for (String id : request.text("bookIds").split(",")) {
			ids.add(id.trim().matches("\\d{1,9}") ? Integer.parseInt(id.trim()) : 0);
		}
		if (!state.users.containsKey(userId)) {
			return Reply.value(0);
		}
		for (int id : ids) {
			if (state.bookById(id) == null) {
				return Reply.value(0);
			}
		}
		for (int id : ids) {
			BookService.addMyBook(state, userId, id);
		}
		return Reply.value(1);
	}

	/** The tag ids the bookcase uses for all books, the private ("私藏") and the idle ("闲置") ones. */
	static final int ALL = -2, PRIVATE = -1, IDLE = -7;
	/** The screens that pick books from the bookcase for somewhere (a child's to-read list, a book list, a class, the private or idle ones). */
	private static final String[] PICKERS = { "AddToRead", "AddUserBooklistBook", "AddBooklistBook", "BookClassify",
			"AddPrivateBook", "AddIdleBook" };
}
