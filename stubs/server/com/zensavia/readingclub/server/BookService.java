// Stands in for the app's web server: the book methods of Reading.svc and the store pages.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.Book;
import com.zensavia.readingclub.server.State.Picture;
import com.zensavia.readingclub.server.State.Review;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reading.svc, books: a book's pages and look-ups, adding books by ISBN, scan or hand, and the store search pages the app scrapes. */
final class BookService {
	private BookService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		registerBookPages(methods);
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

	// ---- Book pages (bookreview): a book's page and what it opens, from the catalogue and the reviews.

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
		item.put("publishDate", String.valueOf(book.year));
		item.put("frontCover", "");
		Scores scores = new Scores(state, book.id);
		item.put("scoreCount", scores.scored);
		item.put("commentCount", scores.withText);
		return item;
	}

	/**
	 * getServerBookInfo13/{userId}/{longitude}/{latitude}/{bookId}/{count}: J is [the book's page]:
	 * the catalogue's data, the scores of its reviews, the user's own review, its tags, pictures,
	 * the latest count reviews with text, the author's other books and what its fans also liked.
	 */
	static Reply bookInfo(State state, Request request) {
		int userId = request.argInt(0);
		Book book = state.bookById(request.argInt(3));
		if (book == null) {
			return Reply.gzip(List.of());
		}
		Map<String, Object> info = bookItem(state, book);
		info.put("isbn13", book.isbn);
		info.put("introduction", book.introduction);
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
		info.put("myCommentJson", ReviewService.json(mine));
		info.put("latestCommentJson", ReviewService.json(latest));
		info.put("goodCommentCount", good);
		info.put("badCommentCount", poor);
		info.put("inPageCommentCount", withPictures);
		info.put("inPageCount", pictures.size());
		info.put("inPagePictureArrayJson", ReviewService.json(ReviewService.page(pictures, 0, 10)));
		info.put("bookFeaturesArrayJson", ReviewService.json(countedFeatures(state, tagCounts)));
		info.put("bookFeaturesWithContentArrayJson", ReviewService.json(countedFeatures(state, textTagCounts)));
		info.put("readingChildCount", children.size());
		info.put("bookCommentChildCount", children.size());
		// The stand-in keeps no children's birthdays: no reading ages to tell.
		info.put("topReadingAgeDistributionArrayJson", "[]");
		info.put("readingAgeDistributionArrayJson", "[]");
		List<Map<String, Object>> others = authorsOtherBooks(state, book, book.id);
		info.put("worksCollectionCount", others.size());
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
		for (Book book : state.books.values()) {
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
		return Reply.gzip(ReviewService.page(pictures, request.argInt(1), request.argInt(2)));
	}

	/**
	 * getReadingFootprintInfo/{userId}/{bookId}: J is [{"readCountAndTimeArrayJson",
	 * "footmarkKeyValuesArrayJson"}], the user's marks on the book by date. The stand-in holds the
	 * user's reviews (type 3, with the score); the children's reading records are kept by the reading
	 * records, so their read counts stay empty here.
	 */
	static Reply footprints(State state, Request request) {
		List<Map<String, Object>> marks = new ArrayList<>();
		int lastYear = 0;
		for (Review review : state.reviews.values()) {
			if (review.userId == request.argInt(0) && review.bookId == request.argInt(1)) {
				Map<String, Object> value = new LinkedHashMap<>();
				value.put("type", 3);
				value.put("star", review.star);
				Map<String, Object> mark = new LinkedHashMap<>();
				mark.put("year", review.created.getYear());
				mark.put("month", review.created.getMonthValue());
				mark.put("day", review.created.getDayOfMonth());
				mark.put("yearFlag", review.created.getYear() != lastYear ? 1 : 0);
				mark.put("footmarkValuesJson", ReviewService.json(List.of(value)));
				marks.add(mark);
				lastYear = review.created.getYear();
			}
		}
		Map<String, Object> footprint = new LinkedHashMap<>();
		footprint.put("readCountAndTimeArrayJson", "[]");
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
		return Reply.gzip(ReviewService.page(books, request.argInt(6), request.argInt(7)));
	}
}
