// Stands in for the app's web server: the book methods of Reading.svc and the store pages.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.Book;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reading.svc, books: a book's pages and look-ups, adding books by ISBN, scan or hand, and the store search pages the app scrapes. */
final class BookService {
	private BookService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		// W: the scan screens
		methods.put("Reading.svc/existsIsbn", BookService::existsIsbn);
		methods.put("Reading.svc/getBookInfoAsWeRead2", BookService::getBookInfoAsWeRead2);
		methods.put("Reading.svc/mergeBook", BookService::mergeBook);
	}

	// W: the scan screens (SweepCodeActivity, BarcodeScannerActivity) look books up by the ISBN they read.

	/** existsIsbn/{isbn}: J 1 when the catalogue has a book of that ISBN-10 or ISBN-13, 0 when not, -1 when the code is no ISBN. */
	static Reply existsIsbn(State state, Request request) {
		String isbn = isbn13(request.args.isEmpty() ? "" : request.args.get(0));
		if (isbn.isEmpty()) {
			return Reply.value(-1);
		}
		return Reply.value(state.books.containsKey(isbn) ? 1 : 0);
	}

	/**
	 * getBookInfoAsWeRead2/{userId}/{isbn}: J (gzip) a list holding the book of that ISBN as the scan
	 * list reads it ({@link #bookInfo}); empty when the catalogue has none.
	 */
	static Reply getBookInfoAsWeRead2(State state, Request request) {
		List<Map<String, Object>> found = new ArrayList<>();
		Book book = state.books.get(isbn13(request.args.size() > 1 ? request.args.get(1) : ""));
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
}
