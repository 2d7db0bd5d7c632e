// Stands in for the app's web server: the book methods of Reading.svc and the store pages.
package com.zensavia.readingclub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zensavia.readingclub.server.State.Book;
import com.zensavia.readingclub.server.State.BookTag;
import com.zensavia.readingclub.server.State.Picture;
import com.zensavia.readingclub.server.State.Review;
import com.zensavia.readingclub.server.State.UserBook;
import com.zensavia.readingclub.server.State.Wish;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Reading.svc, books: a book's pages and look-ups, adding books by ISBN, scan or hand, and the store search pages the app scrapes. */
final class BookService {
	private BookService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		registerBookPages(methods);
		// The scan screens
		methods.put("Reading.svc/existsIsbn", BookService::existsIsbn);
		methods.put("Reading.svc/getBookInfoAsWeRead2", BookService::getBookInfoAsWeRead2);
		methods.put("Reading.svc/mergeBook", BookService::mergeBook);
		methods.put("Reading.svc/getBookInfoAsWeRead", BookService::getBookInfoAsWeRead);
		methods.put("Reading.svc/isIsbnInUnparsedTable", (state, request) -> Reply.value(UNPARSED.contains(request.args.get(0)) ? 1 : 0));
		methods.put("Reading.svc/addUnparsedIsbn", BookService::addUnparsedIsbn);
		methods.put("Reading.svc/addBookByDoubanJson", BookService::addBookByDoubanJson);
		methods.put("www.amazon.cn", (state, request) -> amazonPage(state, request, "http://www.amazon.cn", "detail_bullets_id", "出版社: "));
		methods.put(HttpsProxy.HOST, (state, request) -> amazonPage(state, request, "https://" + HttpsProxy.HOST, "detail-bullets", "Publisher: "));
		methods.put("search.dangdang.com", BookService::dangdangPage);
		methods.put("Reading.svc/searchBookV3", BookService::searchBookV3);
		methods.put("Reading.svc/searchBookNew", (state, request) -> searchBook(state, request, book -> true));
		methods.put("Reading.svc/searchBookForAddUserBooklistBook", (state, request) -> searchBook(state, request, book -> true));
		methods.put("Reading.svc/searchBookForAddBooklistBook", (state, request) -> searchBook(state, request, book -> true));
		methods.put("Reading.svc/searchBookForAddToRead", (state, request) -> searchBook(state, request, book -> true));
		methods.put("Reading.svc/searchBookForBookClassify", BookService::searchBookForBookClassify);
		methods.put("Reading.svc/searchBookForAddPrivateBook", (state, request) -> searchMyBook(state, request, own -> !own.notBorrow));
		methods.put("Reading.svc/searchBookForAddIdleBook", (state, request) -> searchMyBook(state, request, own -> !own.idle));
		methods.put("Reading.svc/addMyBook", (state, request) -> addMyBook(state, request.integer("userId"), request.integer("bookId")));
		methods.put("Reading.svc/addMyBookV2", (state, request) -> addMyBook(state, request.argInt(0), request.argInt(1)));
		methods.put("Reading.svc/isMyBook", BookService::isMyBook);
		methods.put("Reading.svc/wishlistToBook", BookService::wishlistToBook);
		methods.put("Reading.svc/addNotBorrowBooks", (state, request) -> markBooks(state, request, own -> own.notBorrow = true));
		methods.put("Reading.svc/addIdleBooks", (state, request) -> markBooks(state, request, own -> own.idle = true));
		methods.put("Reading.svc/shareBookToGroup", BookService::shareBookToGroup);
		methods.put("Reading.svc/manuallyAddMyBook", BookService::manuallyAddMyBook);
		methods.put("Reading.svc/modifyNoIsbnBook", BookService::modifyNoIsbnBook);
		methods.put("Reading.svc/perfectionBook", BookService::perfectionBook);
		methods.put("Reading.svc/reportBookError", BookService::reportBookError);
		methods.put("Reading.svc/queryBookForClassify", BookService::booksWithTags);
		methods.put("Reading.svc/queryBookInfoForScanAddCategory", BookService::booksWithTags);
		methods.put("Reading.svc/getUserLatestUsedBookTag", BookService::getUserLatestUsedBookTag);
		methods.put("Reading.svc/setUserBookTag", BookService::setUserBookTag);
		methods.put("Reading.svc/batchAddBookTag", BookService::batchAddBookTag);
	}

	/** A book as the app's lists read it: "pk" and "bookId" its id, "name" its title, and its details. */
	static Map<String, Object> bookMap(Book book) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("pk", book.id);
		map.put("bookId", book.id);
		map.put("name", book.title);
		map.put("bookNameFromServer", book.title);
		map.put("author", book.author);
		map.put("press", book.publisher);
		map.put("publishDate", book.publishDate);
		map.put("isbn", book.isbn);
		map.put("isbn13", book.isbn);
		map.put("frontCover", book.frontCover);
		map.put("frontCoverWidth", book.frontCoverWidth);
		map.put("frontCoverHeight", book.frontCoverHeight);
		map.put("creator", book.creator);
		map.put("introduction", book.introduction);
		map.putAll(book.details);
		return map;
	}

	/** The part of list from offset, at most limit long. */
	static <T> List<T> page(List<T> list, int offset, int limit) {
		int from = Math.min(Math.max(offset, 0), list.size());
		return new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(limit, 0))));
	}

	/** The numbers in a comma-separated text such as "3,5,8". */
	static List<Integer> ids(String text) {
		List<Integer> ids = new ArrayList<>();
		for (String part : text.split(",")) {
			if (part.trim().matches("\\d+")) {
				ids.add(Integer.parseInt(part.trim()));
			}
		}
		return ids;
	}

	/** Whether the book's title, author or ISBN holds the text, ignoring case. */
	static boolean matches(Book book, String text) {
		String word = text.trim().toLowerCase(Locale.ROOT);
		return (book.title + "\n" + book.author + "\n" + book.isbn).toLowerCase(Locale.ROOT).contains(word);
	}

	/** getBookInfoAsWeRead/{isbn}: J (gzip) is the catalogue's book of that ISBN in a list, or an empty list. */
	static Reply getBookInfoAsWeRead(State state, Request request) {
		Book book = state.bookByIsbn(request.args.get(0));
		return Reply.gzip(book == null ? List.of() : List.of(bookMap(book)));
	}

	/** addUnparsedIsbn/{isbn}: notes an ISBN that no source knows, so that the app asks no store for it again. */
	static Reply addUnparsedIsbn(State state, Request request) {
		UNPARSED.add(request.args.get(0));
		return Reply.value(1);
	}

	/**
	 * addBookByDoubanJson {isbn, json}: puts the book the app read from a store page (or Douban) into the
	 * catalogue. J (gzip) is the book in a list; empty when the data holds no title.
	 */
	static Reply addBookByDoubanJson(State state, Request request) {
		String isbn = request.text("isbn");
		Book book = state.bookByIsbn(isbn);
		JsonElement sent = JsonParser.parseString(request.text("json"));
		JsonObject data = sent.isJsonObject() ? sent.getAsJsonObject() : new JsonObject();
		if (book == null) {
			String title = text(data, "title");
			if (title.isEmpty()) {
				return Reply.gzip(List.of());
			}
			book = new Book(isbn, title, text(data, "author"), text(data, "publisher"), text(data, "pubdate"));
			book.frontCover = text(data, "image");
			book.introduction = text(data, "summary");
			for (String[] names : STORE_DETAILS) {
				book.details.put(names[1], text(data, names[0]));
			}
			state.addBook(book);
		}
		UNPARSED.remove(isbn);
		return Reply.gzip(List.of(bookMap(book)));
	}

	/** A field of the store data as text; an array (Douban's authors) joined with commas. */
	private static String text(JsonObject data, String name) {
		JsonElement value = data.get(name);
		if (value == null || value.isJsonNull()) {
			return "";
		}
		if (value.isJsonArray()) {
			List<String> parts = new ArrayList<>();
			value.getAsJsonArray().forEach(part -> parts.add(part.getAsString()));
			return String.join(",", parts);
		}
		return value.isJsonPrimitive() ? value.getAsString().trim() : value.toString();
	}

	/** The books the stores sell whose ISBN is the key or whose title holds it: the catalogue's and the store-only ones. */
	private static List<Book> storeSearch(State state, String key) {
		List<Book> found = new ArrayList<>();
		List<Book> all = new ArrayList<>(state.catalogue.values());
		all.addAll(state.storeBooks.values());
		for (Book book : all) {
			boolean sold = !book.isbn.isEmpty() && (book.isbn.equals(key) || !key.isBlank() && book.title.contains(key.trim()));
			if (sold && found.stream().noneMatch(other -> other.isbn.equals(book.isbn))) {
				found.add(book);
			}
		}
		return found;
	}

	/** The store's book of that ISBN; null if none. */
	private static Book storeBook(State state, String isbn) {
		List<Book> found = storeSearch(state, isbn);
		return found.isEmpty() || !found.get(0).isbn.equals(isbn) ? null : found.get(0);
	}

	/**
	 * www.amazon.cn and www.amazon.com (at site): the search page (field-keywords) lists li.s-result-item rows
	 * with a.s-access-detail-page links to the book page (isbn), which holds the cover img#imgBlkFront, the
	 * authors' a.contributorNameID in div#byline, "label publisher (date)" in the div of the id bullets, and
	 * the introduction URL-encoded in the script's bookDescEncodedData.
	 */
	static Reply amazonPage(State state, Request request, String site, String bullets, String label) {
		if (request.query.containsKey("field-keywords")) {
			StringBuilder rows = new StringBuilder();
			for (Book book : storeSearch(state, request.query.get("field-keywords"))) {
				rows.append("<li class=\"s-result-item\"><a class=\"a-link-normal s-access-detail-page\" title=\"")
						.append(html(book.title)).append("\" href=\"").append(site).append("/dp?isbn=").append(book.isbn)
						.append("\">").append(html(book.title)).append("</a></li>");
			}
			return htmlPage("<html><body><ul id=\"s-results-list-atf\">" + rows + "</ul></body></html>");
		}
		Book book = storeBook(state, request.query.getOrDefault("isbn", ""));
		if (book == null) {
			return Reply.error(404, "no such book");
		}
		return htmlPage("<html><body><span id=\"productTitle\">" + html(book.title) + "</span>"
				+ "<img id=\"imgBlkFront\" src=\"" + site + "/images/" + book.isbn + ".jpg\">"
				+ "<div id=\"byline\"><span class=\"author notFaded\"><a class=\"a-link-normal contributorNameID\">"
				+ html(book.author) + "</a></span></div><div id=\"" + bullets + "\"><div class=\"content\"><ul><li>" + label
				+ html(book.publisher) + " (" + html(book.publishDate) + ")</li><li>ISBN: " + book.isbn
				+ "</li></ul></div></div><script>var bookDesc_iframe, bookDescEncodedData = \""
				+ URLEncoder.encode(book.introduction, StandardCharsets.UTF_8) + "\";</script></body></html>");
	}

	/**
	 * search.dangdang.com: the search page (key) lists ul.bigimg li rows with a.pic links to the book page
	 * (product), which holds the cover img#largePic and the spans "作者:", "出版社:" and "出版时间:" in div.messbox_info.
	 */
	static Reply dangdangPage(State state, Request request) {
		if (request.query.containsKey("key")) {
			StringBuilder rows = new StringBuilder();
			for (Book book : storeSearch(state, request.query.get("key"))) {
				rows.append("<li><a class=\"pic\" title=\"").append(html(book.title))
						.append("\" href=\"http://search.dangdang.com/?product=").append(book.isbn).append("\"></a></li>");
			}
			return htmlPage("<html><body><ul class=\"bigimg\">" + rows + "</ul></body></html>");
		}
		Book book = storeBook(state, request.query.getOrDefault("product", ""));
		if (book == null) {
			return Reply.error(404, "no such book");
		}
		return htmlPage("<html><body><div id=\"largePicDiv\"><img id=\"largePic\" src=\"http://img.dangdang.com/"
				+ book.isbn + ".jpg\"></div><div class=\"messbox_info\"><span>作者:<a>" + html(book.author)
				+ "</a></span><span>出版社:" + html(book.publisher) + "</span><span>出版时间:" + html(book.publishDate)
				+ "</span></div></body></html>");
	}

	/** A store's HTML page. */
	private static Reply htmlPage(String html) {
		return Reply.page("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * searchBookV3 {userId, type, groupId, search, offset, limit}: the catalogue's books matching search, each
	 * with "status" 1 when it is already where the calling screen puts it (type 1 the bookcase, 5 private, 13
	 * idle, 11 the wish list, 6 shared to the group groupId, 9 the child groupId's to-read list).
	 */
	static Reply searchBookV3(State state, Request request) {
		int userId = request.integer("userId");
		int type = request.integer("type");
		int groupId = request.integer("groupId");
		List<Map<String, Object>> list = new ArrayList<>();
		for (Book book : found(state, request, book -> true)) {
			UserBook own = state.userBook(userId, book.id);
			boolean status;
			switch (type) {
			case 1:
				status = own != null;
				break;
			case 5:
				status = own != null && own.notBorrow;
				break;
			case 13:
				status = own != null && own.idle;
				break;
			case 11:
				status = state.wish(userId, book.id) != null;
				break;
			case 6:
				status = state.groupShares.stream().anyMatch(s -> s.groupId == groupId && s.userId == userId && s.bookId == book.id);
				break;
			case 9:
				status = state.toReads.stream().anyMatch(t -> t.childId == groupId && t.bookId == book.id);
				break;
			default:
				status = false;
			}
			Map<String, Object> map = bookMap(book);
			map.put("status", status ? 1 : 0);
			list.add(map);
		}
		return Reply.gzip(list);
	}

	/** The catalogue's books that pass the filter and match J's search, paged by offset and limit; none for a blank search. */
	private static List<Book> found(State state, Request request, Predicate<Book> filter) {
		String search = request.text("search");
		List<Book> list = new ArrayList<>();
		for (Book book : state.catalogue.values()) {
			if (!search.isBlank() && matches(book, search) && filter.test(book)) {
				list.add(book);
			}
		}
		return page(list, request.integer("offset"), request.integer("limit"));
	}

	/** searchBookNew and its kin {userId, search, offset, limit, searchMyBook}: the matching books (searchMyBook 1: mine only). J is gzip. */
	private static Reply searchBook(State state, Request request, Predicate<Book> filter) {
		int userId = request.integer("userId");
		boolean mine = request.integer("searchMyBook") == 1;
		List<Map<String, Object>> list = new ArrayList<>();
		for (Book book : found(state, request, book -> filter.test(book) && (!mine || state.userBook(userId, book.id) != null))) {
			list.add(bookMap(book));
		}
		return Reply.gzip(list);
	}

	/** searchBookFor… {userId, search, …}: my books that pass the filter and match. */
	private static Reply searchMyBook(State state, Request request, Predicate<UserBook> filter) {
		int userId = request.integer("userId");
		return searchBook(state, request, book -> {
			UserBook own = state.userBook(userId, book.id);
			return own != null && filter.test(own);
		});
	}

	/** searchBookForBookClassify {userId, categoryId, search, …}: my books not yet in the class. */
	static Reply searchBookForBookClassify(State state, Request request) {
		BookTag tag = state.bookTags.get(request.integer("categoryId"));
		return searchMyBook(state, request, own -> tag == null || !tag.bookIds.contains(own.bookId));
	}

	/** addMyBook {userId, bookId, type} and addMyBookV2/{userId}/{bookId}/{type}: the book into the bookcase (off the wish list). J 1, 0 for no such book. */
	static Reply addMyBook(State state, int userId, int bookId) {
		if (!state.catalogue.containsKey(bookId) || !state.users.containsKey(userId)) {
			return Reply.value(0);
		}
		if (state.userBook(userId, bookId) == null) {
			state.userBooks.add(new UserBook(userId, bookId, System.currentTimeMillis()));
			state.doNewbieTask(userId, "addMyBook");
		}
		state.wishes.remove(state.wish(userId, bookId));
		return Reply.value(1);
	}

	/** isMyBook/{userId}/{bookId}: J 3 when the book is in the bookcase, 2 when on the wish list, else 1. */
	static Reply isMyBook(State state, Request request) {
		int userId = request.argInt(0);
		int bookId = request.argInt(1);
		return Reply.value(state.userBook(userId, bookId) != null ? 3 : state.wish(userId, bookId) != null ? 2 : 1);
	}

	/** wishlistToBook/{userId}/{bookId}/{action}: action 1 puts the book on the wish list (out of the bookcase), 0 takes it off. J 1. */
	static Reply wishlistToBook(State state, Request request) {
		int userId = request.argInt(0);
		int bookId = request.argInt(1);
		if (!state.catalogue.containsKey(bookId)) {
			return Reply.value(0);
		}
		Wish wish = state.wish(userId, bookId);
		if (request.argInt(2) == 1) {
			if (wish == null) {
				state.wishes.add(new Wish(userId, bookId, System.currentTimeMillis()));
				state.doNewbieTask(userId, "addBookToWishlist");
			}
			state.userBooks.remove(state.userBook(userId, bookId));
		} else {
			state.wishes.remove(wish);
		}
		return Reply.value(1);
	}

	/** addNotBorrowBooks and addIdleBooks /{userId}/{bookIds}: marks those of the books that are in the bookcase. J 1. */
	private static Reply markBooks(State state, Request request, Consumer<UserBook> mark) {
		for (int bookId : ids(request.args.get(1))) {
			UserBook own = state.userBook(request.argInt(0), bookId);
			if (own != null) {
				mark.accept(own);
			}
		}
		return Reply.value(1);
	}

	/** shareBookToGroup/{userId}/{groupId}/{bookIds}: shares the books ("3,5") with the book friends' group (its library). J 1. */
	static Reply shareBookToGroup(State state, Request request) {
		int userId = request.argInt(0);
		int groupId = request.argInt(1);
		for (int bookId : ids(request.args.get(2))) {
			if (state.groupShares.stream().noneMatch(s -> s.groupId == groupId && s.userId == userId && s.bookId == bookId)) {
				state.groupShares.add(new State.GroupShare(groupId, userId, bookId, System.currentTimeMillis()));
			}
		}
		return Reply.value(1);
	}

	/**
	 * How many of the children are in each age band today, in the bands' order, bands of none left
	 * out: name, count and percent (of all the children).
	 */
	private static List<Map<String, Object>> readingAges(State state, List<Integer> children) {
		List<Map<String, Object>> ages = new ArrayList<>();
		for (State.AgeBand band : state.ageBands.values()) {
			int count = (int) children.stream().map(state.children::get)
					.filter(child -> child != null && HomeService.bandOf(state, child) == band).count();
			if (count > 0) {
				ages.add(Map.of("name", band.name, "count", count, "percent", count * 100.0 / children.size()));
			}
		}
		return ages;
	}

	/** The JSON name as sent: capitalised (FrontCover) or not (frontCover). */
	private static String key(String name, boolean capital) {
		return capital ? Character.toUpperCase(name.charAt(0)) + name.substring(1) : name;
	}

	/**
	 * Keeps a cover sent as frontCoverBase64Data, with frontCoverFileName, frontCoverWidth and
	 * frontCoverHeight, as the user's file userId/Book/fileName.
	 */
	private static void keepCover(State state, Book book, int userId, JsonObject j, boolean capital) {
		String data = text(j, key("frontCoverBase64Data", capital));
		if (!data.isEmpty()) {
			book.frontCover = userId + "/Book/" + text(j, key("frontCoverFileName", capital));
			state.files.put(book.frontCover, Base64.getMimeDecoder().decode(data));
			book.frontCoverWidth = j.get(key("frontCoverWidth", capital)).getAsInt();
			book.frontCoverHeight = j.get(key("frontCoverHeight", capital)).getAsInt();
		}
	}

	/** Sets the book's fields that J sends under the app's JSON names (capitalised when capital); J's other fields are left. */
	private static void setFields(Book book, JsonObject j, boolean capital) {
		for (String name : j.keySet()) {
			String key = capital ? Character.toLowerCase(name.charAt(0)) + name.substring(1) : name;
			String value = text(j, name);
			if (key.equals("name")) {
				book.title = value;
			} else if (key.equals("author")) {
				book.author = value;
			} else if (key.equals("press")) {
				book.publisher = value;
			} else if (key.equals("publishDate")) {
				book.publishDate = value;
			} else if (key.equals("isbn") || key.equals("isbn13")) {
				book.isbn = value;
			} else if (key.equals("introduction")) {
				book.introduction = value;
			} else if (Arrays.asList(DETAILS).contains(key)) {
				book.details.put(key, value);
			}
		}
	}

	/**
	 * manuallyAddMyBook {userId, name, author, isbn, press, …, frontCoverBase64Data}: a book the user enters
	 * by hand into the catalogue. J is its id; -2 when another book has the ISBN, -1 without a name.
	 */
	static Reply manuallyAddMyBook(State state, Request request) {
		String isbn = request.text("isbn");
		if (!isbn.isEmpty() && state.bookByIsbn(isbn) != null) {
			return Reply.value(-2);
		}
		int userId = request.integer("userId");
		if (request.text("name").isEmpty() || !state.users.containsKey(userId)) {
			return Reply.value(-1);
		}
		Book book = new Book("", "", "", "", "");
		setFields(book, request.j, false);
		book.creator = userId;
		keepCover(state, book, userId, request.j, false);
		return Reply.value(state.addBook(book).id);
	}

	/** modifyNoIsbnBook {userId, bookId, name, …}: changes a book added by hand. J 1; -2 no such book, -3 another book has the ISBN. */
	static Reply modifyNoIsbnBook(State state, Request request) {
		Book book = state.catalogue.get(request.integer("bookId"));
		if (book == null) {
			return Reply.value(-2);
		}
		Book other = state.bookByIsbn(request.text("isbn"));
		if (other != null && other != book) {
			return Reply.value(-3);
		}
		setFields(book, request.j, false);
		keepCover(state, book, request.integer("userId"), request.j, false);
		return Reply.value(1);
	}

	/** perfectionBook {UserId, BookId, Name, Author, …}: the fields a user corrected, taken into the book at once. J 1; -2 no such book. */
	static Reply perfectionBook(State state, Request request) {
		Book book = state.catalogue.get(request.integer("BookId"));
		if (book == null) {
			return Reply.value(-2);
		}
		setFields(book, request.j, true);
		keepCover(state, book, request.integer("UserId"), request.j, true);
		return Reply.value(1);
	}

	/** reportBookError {user_id, book_id, error, description}: keeps the report. J 1; 0 for no such book. */
	static Reply reportBookError(State state, Request request) {
		if (!state.catalogue.containsKey(request.integer("book_id"))) {
			return Reply.value(0);
		}
		ERROR_REPORTS.add(new String[] { request.text("user_id"), request.text("book_id"), request.text("error"), request.text("description") });
		return Reply.value(1);
	}

	/** The names of the user's classes that hold the book, comma-separated. */
	static String tagNames(State state, int userId, int bookId) {
		List<String> names = new ArrayList<>();
		for (BookTag tag : state.tagsOf(userId)) {
			if (tag.bookIds.contains(bookId)) {
				names.add(tag.name);
			}
		}
		return String.join(",", names);
	}

	/** queryBookForClassify and queryBookInfoForScanAddCategory {userId, bookIds}: the books, each with "tags", its classes' names. J is gzip. */
	static Reply booksWithTags(State state, Request request) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (int bookId : ids(request.text("bookIds"))) {
			Book book = state.catalogue.get(bookId);
			if (book != null) {
				Map<String, Object> map = bookMap(book);
				map.put("tags", tagNames(state, request.integer("userId"), bookId));
				list.add(map);
			}
		}
		return Reply.gzip(list);
	}

	/** getUserLatestUsedBookTag/{userId}: the user's classes, last used first. J is gzip. */
	static Reply getUserLatestUsedBookTag(State state, Request request) {
		List<BookTag> tags = state.tagsOf(request.argInt(0));
		tags.sort((a, b) -> Long.compare(b.usedTime, a.usedTime));
		List<Map<String, Object>> list = new ArrayList<>();
		for (BookTag tag : tags) {
			list.add(Map.of("pk", tag.id, "name", tag.name));
		}
		return Reply.gzip(list);
	}

	/** The user's class of that name, made when there is none. */
	static BookTag tag(State state, int userId, String name) {
		BookTag tag = state.tagNamed(userId, name);
		if (tag == null) {
			tag = new BookTag(state.newId(), userId, name);
			state.bookTags.put(tag.id, tag);
		}
		return tag;
	}

	/** setUserBookTag {userId, bookId, tags}: the book's classes become those named in tags (comma-separated). J 1. */
	static Reply setUserBookTag(State state, Request request) {
		int userId = request.integer("userId");
		int bookId = request.integer("bookId");
		List<String> names = Arrays.asList(request.text("tags").split(","));
		for (BookTag tag : state.tagsOf(userId)) {
			if (!names.contains(tag.name)) {
				tag.bookIds.remove(bookId);
			}
		}
		return addToTags(state, userId, List.of(bookId), names);
	}

	/** batchAddBookTag {userId, bookIds, tags}: puts each of the books into each class named in tags. J 1. */
	static Reply batchAddBookTag(State state, Request request) {
		return addToTags(state, request.integer("userId"), ids(request.text("bookIds")), Arrays.asList(request.text("tags").split(",")));
	}

	private static Reply addToTags(State state, int userId, List<Integer> bookIds, List<String> names) {
		for (String name : names) {
			if (!name.isBlank()) {
				BookTag tag = tag(state, userId, name.trim());
				tag.bookIds.addAll(bookIds);
				tag.usedTime = System.currentTimeMillis();
			}
		}
		return Reply.value(1);
	}

	// The scan screens (SweepCodeActivity, BarcodeScannerActivity) look books up by the ISBN they read.

	/** existsIsbn/{isbn}: J 1 when the catalogue has a book of that ISBN-10 or ISBN-13, 0 when not, -1 when the code is no ISBN. */
	static Reply existsIsbn(State state, Request request) {
		String isbn = isbn13(request.args.isEmpty() ? "" : request.args.get(0));
		if (isbn.isEmpty()) {
			return Reply.value(-1);
		}
		return Reply.value(state.bookByIsbn(isbn) != null ? 1 : 0);
	}

	/**
	 * getBookInfoAsWeRead2/{userId}/{isbn}: J (gzip) a list holding the book of that ISBN as the scan
	 * list reads it ({@link #bookInfo}); empty when the catalogue has none.
	 */
	static Reply getBookInfoAsWeRead2(State state, Request request) {
		List<Map<String, Object>> found = new ArrayList<>();
		Book book = state.bookByIsbn(isbn13(request.args.size() > 1 ? request.args.get(1) : ""));
		if (book != null) {
			found.add(bookInfo(book));
		}
		return Reply.gzip(found);
	}

	/**
	 * mergeBook/{bookId}/{standardBookId}: the book (one made by hand) is replaced by the catalogue's
	 * edition wherever it was kept. J 1, or 0 when either book is unknown or both are one.
	 */
	static Reply mergeBook(State state, Request request) {
		int from = request.argInt(0);
		int to = request.argInt(1);
		if (from == to || state.bookById(from) == null || state.bookById(to) == null) {
			return Reply.value(0);
		}
		state.mergeBook(from, to);
		return Reply.value(1);
	}

	/** A book as the app's lists read it: "pk" its id, "name", "author", "press", "isbn", "frontCover" (none kept: ""). */
	static Map<String, Object> bookInfo(Book book) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("pk", book.id);
		info.put("name", book.title);
		info.put("author", book.author);
		info.put("press", book.publisher);
		info.put("isbn", book.isbn);
		info.put("frontCover", "");
		return info;
	}

	/** The ISBN-13 of an ISBN-10 or ISBN-13 (digits, an ISBN-10 may end in X); "" for any other code. */
	static String isbn13(String code) {
		if (code.matches("\\d{13}")) {
			return code;
		}
		if (!code.matches("\\d{9}[\\dXx]")) {
			return "";
		}
		String twelve = "978" + code.substring(0, 9);
		int sum = 0;
		for (int i = 0; i < 12; i++) {
			sum += (twelve.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
		}
		return twelve + (10 - sum % 10) % 10;
	}

	// ---- Book pages: a book's page and what it opens, from the catalogue and the reviews.

	static void registerBookPages(Map<String, WebServer.Method> methods) {
		methods.put("Reading.svc/getServerBookInfo13", BookService::bookInfo);
		methods.put("Reading.svc/getBookTag", BookService::bookTags);
		methods.put("Reading.svc/queryBookInPage", BookService::insidePages);
		methods.put("Reading.svc/getReadingFootprintInfo", BookService::footprints);
		methods.put("Reading.svc/queryWorksCollectionV2", BookService::worksCollection);
	}

	/** The scores of a book's reviews: how many scored it, how many wrote text, and how many gave each star. */
	static final class Scores {
		int scored;
		int withText;
		int total;
		final int[] byStar = new int[6];

		Scores(State state, int bookId) {
			for (Review review : state.reviews.values()) {
				if (review.bookId == bookId) {
					withText += review.content.isEmpty() ? 0 : 1;
					if (review.star > 0) {
						scored++;
						total += review.star;
						byStar[review.star]++;
					}
				}
			}
		}

		/** The average score to one decimal, "" when none scored it. */
		String average() {
			return scored == 0 ? "" : String.format("%.1f", (double) total / scored);
		}
	}

	/** A book as the book lists read it: "pk", "name", "author", "press", "publishDate", its counts. */
	static Map<String, Object> bookItem(State state, Book book) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("pk", book.id);
		item.put("name", book.title);
		item.put("author", book.author);
		item.put("press", book.publisher);
		item.put("publishDate", book.publishDate);
		item.put("frontCover", "");
		Scores scores = new Scores(state, book.id);
		item.put("scoreCount", scores.scored);
		item.put("commentCount", scores.withText);
		return item;
	}

	/**
	 * getServerBookInfo13/{userId}/{longitude}/{latitude}/{bookId}/{count}: J is [the book's page]:
	 * the catalogue's data, the scores of its reviews, the user's own review, its tags, pictures,
	 * the latest count reviews with text, the author's other books, what its fans also liked and
	 * who else has it.
	 */
	static Reply bookInfo(State state, Request request) {
		int userId = request.argInt(0);
		Book book = state.bookById(request.argInt(3));
		if (book == null) {
			return Reply.gzip(List.of());
		}
		Map<String, Object> info = bookItem(state, book);
		info.putAll(bookMap(book));
		Scores scores = new Scores(state, book.id);
		info.put("star", scores.average());
		List<Map<String, Object>> distribution = new ArrayList<>();
		for (int star = 5; star >= 1; star--) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("name", star + "星");
			row.put("count", scores.byStar[star]);
			row.put("percent", scores.scored == 0 ? 0 : scores.byStar[star] * 100.0 / scores.scored);
			distribution.add(row);
		}
		info.put("scoreDistributionArrayJson", ReviewService.json(distribution));
		List<Review> reviews = ReviewService.reviews(state, review -> review.bookId == book.id);
		List<Map<String, Object>> mine = new ArrayList<>();
		List<Map<String, Object>> latest = new ArrayList<>();
		List<Map<String, Object>> pictures = new ArrayList<>();
		Map<Integer, Integer> tagCounts = new LinkedHashMap<>();
		Map<Integer, Integer> textTagCounts = new LinkedHashMap<>();
		List<Integer> children = new ArrayList<>();
		int good = 0;
		int poor = 0;
		int withPictures = 0;
		for (Review review : reviews) {
			if (review.userId == userId && mine.isEmpty()) {
				mine.add(ReviewService.reviewItem(state, review, userId));
				info.put("myStar", review.star);
			}
			for (int id : review.featureIds) {
				tagCounts.merge(id, 1, Integer::sum);
				if (!review.content.isEmpty()) {
					textTagCounts.merge(id, 1, Integer::sum);
				}
			}
			for (Picture picture : review.pictures) {
				pictures.add(ReviewService.pictureItem(picture));
			}
			for (int child : review.childIds) {
				if (!children.contains(child)) {
					children.add(child);
				}
			}
			if (!review.content.isEmpty()) {
				good += review.star >= 4 ? 1 : 0;
				poor += review.star > 0 && review.star <= 2 ? 1 : 0;
				withPictures += review.pictures.isEmpty() ? 0 : 1;
				if (latest.size() < request.argInt(4)) {
					latest.add(ReviewService.reviewItem(state, review, userId));
				}
			}
		}
		info.put("readFlag", mine.isEmpty() ? 0 : 1);
		info.put("topicCount", DiscussService.topics(state, topic -> DiscussService.hasBook(topic, book.id)).size());
		info.put("myCommentJson", ReviewService.json(mine));
		info.put("latestCommentJson", ReviewService.json(latest));
		info.put("goodCommentCount", good);
		info.put("badCommentCount", poor);
		info.put("inPageCommentCount", withPictures);
		info.put("inPageCount", pictures.size());
		info.put("inPagePictureArrayJson", ReviewService.json(page(pictures, 0, 10)));
		info.put("bookFeaturesArrayJson", ReviewService.json(countedFeatures(state, tagCounts)));
		info.put("bookFeaturesWithContentArrayJson", ReviewService.json(countedFeatures(state, textTagCounts)));
		info.put("readingChildCount", children.size());
		info.put("bookCommentChildCount", children.size());
		List<Map<String, Object>> ages = readingAges(state, children);
		List<Map<String, Object>> topAges = new ArrayList<>(ages);
		topAges.sort(Comparator.comparingInt(age -> -(int) age.get("count")));
		info.put("topReadingAgeDistributionArrayJson", ReviewService.json(page(topAges, 0, 3)));
		info.put("readingAgeDistributionArrayJson", ReviewService.json(ages));
		List<Map<String, Object>> others = authorsOtherBooks(state, book, book.id);
		info.put("worksCollectionCount", others.size());
		info.put("booklistCount", state.bookLists.values().stream().filter(BookListService.holding(state, book.id)).count());
		List<Map<String, Object>> works = new ArrayList<>();
		if (!others.isEmpty()) {
			Map<String, Object> author = new LinkedHashMap<>();
			author.put("type", 1);
			author.put("pk", book.id);
			author.put("name", book.author);
			author.put("count", others.size());
			works.add(author);
		}
		info.put("worksCollectionArrayJson", ReviewService.json(works));
		List<Map<String, Object>> liked = alsoLiked(state, book.id);
		info.put("likeThisBookKidsAlsoLikeBookCount", liked.size());
		info.put("likeThisBookKidsAlsoLikeBookArrayJson", ReviewService.json(liked));
		List<Map<String, Object>> holders = SwapService.holders(state, book.id, userId);
		info.put("hasThisBookUserCount", holders.size());
		info.put("whoHasThisBookJson", ReviewService.json(holders));
		return Reply.gzip(List.of(info));
	}

	/** Tags with how often they were given, most given first: [{"pk", "name", "count"}]. */
	private static List<Map<String, Object>> countedFeatures(State state, Map<Integer, Integer> counts) {
		List<Map<String, Object>> list = new ArrayList<>();
		counts.entrySet().stream().sorted(Map.Entry.<Integer, Integer>comparingByValue().reversed()).forEach(count -> {
			Map<String, Object> feature = ReviewService.features(state, List.of(count.getKey())).get(0);
			feature.put("count", count.getValue());
			list.add(feature);
		});
		return list;
	}

	/** The catalogue's other books by the author of that book, leaving out the book excluded. */
	private static List<Map<String, Object>> authorsOtherBooks(State state, Book of, int excluded) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Book book : state.catalogue.values()) {
			if (book.author.equals(of.author) && book.id != excluded) {
				list.add(bookItem(state, book));
			}
		}
		return list;
	}

	/** The other books that the users who liked that book (4-5 stars) liked as well. */
	private static List<Map<String, Object>> alsoLiked(State state, int bookId) {
		List<Integer> fans = new ArrayList<>();
		for (Review review : state.reviews.values()) {
			if (review.bookId == bookId && review.star >= 4) {
				fans.add(review.userId);
			}
		}
		List<Integer> books = new ArrayList<>();
		for (Review review : state.reviews.values()) {
			if (fans.contains(review.userId) && review.star >= 4 && review.bookId != bookId && !books.contains(review.bookId)) {
				books.add(review.bookId);
			}
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (int id : books) {
			list.add(bookItem(state, state.bookById(id)));
		}
		return list;
	}

	/** getBookTag/{bookId}: the tags its reviews gave the book: [{"pk", "name"}]. */
	static Reply bookTags(State state, Request request) {
		return Reply.gzip(ReviewService.features(state, ReviewService.featureIds(state, review -> review.bookId == request.argInt(0))));
	}

	/** queryBookInPage/{bookId}/{offset}/{count}: a page of the pictures its reviews show, latest first. */
	static Reply insidePages(State state, Request request) {
		List<Map<String, Object>> pictures = new ArrayList<>();
		for (Review review : ReviewService.reviews(state, review -> review.bookId == request.argInt(0))) {
			for (Picture picture : review.pictures) {
				pictures.add(ReviewService.pictureItem(picture));
			}
		}
		return Reply.gzip(page(pictures, request.argInt(1), request.argInt(2)));
	}

	/**
	 * getReadingFootprintInfo/{userId}/{bookId}: J is [{"readCountAndTimeArrayJson",
	 * "footmarkKeyValuesArrayJson"}]: who read the book how often between which days (childName,
	 * readCount, beginTime, endTime), and the user's marks on the book by date: the reviews (type 3,
	 * with the score) and the reading records (type 4, one for each reader, with childName).
	 */
	static Reply footprints(State state, Request request) {
		Map<LocalDate, List<Map<String, Object>>> byDay = new TreeMap<>();
		for (Review review : state.reviews.values()) {
			if (review.userId == request.argInt(0) && review.bookId == request.argInt(1)) {
				byDay.computeIfAbsent(review.created.toLocalDate(), day -> new ArrayList<>()).add(Map.of("type", 3, "star", review.star));
			}
		}
		Map<String, List<LocalDate>> readers = new LinkedHashMap<>();
		for (State.ReadingRecord record : state.readingRecords.values()) {
			if (record.userId == request.argInt(0) && record.bookIds.contains(request.argInt(1))) {
				List<String> names = new ArrayList<>();
				for (Map<String, Object> child : ReadingRecordService.children(state, record.childIds)) {
					names.add((String) child.get("nickname"));
				}
				for (String name : names.isEmpty() ? List.of("我") : names) {
					byDay.computeIfAbsent(record.created.toLocalDate(), day -> new ArrayList<>()).add(Map.of("type", 4, "childName", name));
					readers.computeIfAbsent(name, n -> new ArrayList<>()).add(record.created.toLocalDate());
				}
			}
		}
		List<Map<String, Object>> marks = new ArrayList<>();
		int lastYear = 0;
		for (Map.Entry<LocalDate, List<Map<String, Object>>> day : byDay.entrySet()) {
			Map<String, Object> mark = new LinkedHashMap<>();
			mark.put("year", day.getKey().getYear());
			mark.put("month", day.getKey().getMonthValue());
			mark.put("day", day.getKey().getDayOfMonth());
			mark.put("yearFlag", day.getKey().getYear() != lastYear ? 1 : 0);
			mark.put("footmarkValuesJson", ReviewService.json(day.getValue()));
			marks.add(mark);
			lastYear = day.getKey().getYear();
		}
		List<Map<String, Object>> counts = new ArrayList<>();
		for (Map.Entry<String, List<LocalDate>> reader : readers.entrySet()) {
			List<LocalDate> days = reader.getValue();
			counts.add(Map.of("childName", reader.getKey(), "readCount", days.size(), "beginTime", days.get(0).toString(),
					"endTime", days.get(days.size() - 1).toString()));
		}
		Map<String, Object> footprint = new LinkedHashMap<>();
		footprint.put("readCountAndTimeArrayJson", ReviewService.json(counts));
		footprint.put("footmarkKeyValuesArrayJson", ReviewService.json(marks));
		return Reply.gzip(List.of(footprint));
	}

	/**
	 * queryWorksCollectionV2/{userId}/{bookId}/{worksId}/{type}/{sort}/{language}/{offset}/{count}:
	 * a page of a works collection; type 1 is the author of book worksId, whose other books it lists.
	 */
	static Reply worksCollection(State state, Request request) {
		Book of = state.bookById(request.argInt(2));
		List<Map<String, Object>> books = of == null || request.argInt(3) != 1 ? List.of()
				: authorsOtherBooks(state, of, request.argInt(1));
		return Reply.gzip(page(books, request.argInt(6), request.argInt(7)));
	}

	/** ISBNs that neither the catalogue nor the stores know, as the app reports them. */
	private static final Set<String> UNPARSED = new HashSet<>();
	/** Errors users reported in books: user, book, the kinds of error and the description. */
	static final List<String[]> ERROR_REPORTS = new ArrayList<>();
	/** The app's JSON names of a book's details, by the names the store pages' data (Douban's) give them. */
	private static final String[][] STORE_DETAILS = { { "translator", "translator" },
			{ "series_title", "seriesTitle" }, { "edition", "edition" }, { "binding", "binding" }, { "language", "language" },
			{ "pages", "pages" }, { "word_count", "wordCount" }, { "size_of_the_book", "sizeOfTheBook" },
			{ "chinese_or_foreign_language_book_name", "chineseOrForeignLanguageBookName" },
			{ "table_of_contents", "tableOfContents" } };
	/** The details a user may edit, by the app's JSON names. */
	private static final String[] DETAILS = { "seriesTitle", "chineseOrForeignLanguageBookName", "translator", "edition",
			"binding", "language", "pages", "wordCount", "sizeOfTheBook" };
}
