// Stands in for the app's web server: the server's data, kept in memory.
package com.zensavia.readingclub.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server keeps, as plain tables side by side; each kind of record gets its table here
 * as its methods come. Ids come from one counter, so no two records share one and none is 0.
 * The server answers one call at a time while holding this object's lock.
 */
public final class State {
	/** Accounts by id. */
	public final Map<Integer, User> users = new LinkedHashMap<>();
	/** Children by id. */
	public final Map<Integer, Child> children = new LinkedHashMap<>();
	/** Uploaded files (pictures) by file name. */
	public final Map<String, byte[]> files = new LinkedHashMap<>();

	private int lastId;

	/** A new id, never 0. */
	public int newId() {
		return ++lastId;
	}

	/** A new account with that name. */
	public User addUser(String name) {
		User user = new User(newId(), name);
		users.put(user.id, user);
		return user;
	}

	/** The account signed in with that third-party login: by uniqueId when given, else by type and id; null if none. */
	public User findByThirdLogin(int type, String thirdId, String uniqueId) {
		for (User user : users.values()) {
			for (Map.Entry<Integer, ThirdLogin> login : user.thirdLogins.entrySet()) {
				boolean sameUnique = !uniqueId.isEmpty() && uniqueId.equals(login.getValue().uniqueId);
				boolean sameId = login.getKey() == type && thirdId.equals(login.getValue().thirdId);
				if (sameUnique || sameId) {
					return user;
				}
			}
		}
		return null;
	}

	/** The user's children. */
	public List<Child> childrenOf(int userId) {
		List<Child> list = new ArrayList<>();
		for (Child child : children.values()) {
			if (child.userId == userId) {
				list.add(child);
			}
		}
		return list;
	}

	/**
	 * Reads the server's catalogue into {@link #catalogue}, each book with a new id, and the books that
	 * only the store pages hold, from store_books.tsv beside it, into {@link #storeBooks}.
	 */
	void loadBooks(Path file) {
		for (Book book : readCatalogue(file)) {
			addBook(book);
		}
		for (Book book : readCatalogue(file.resolveSibling("store_books.tsv"))) {
			storeBooks.put(book.isbn, book);
		}
	}

	/** A catalogue file: tab-separated ISBN-13, title, author, publisher, year, after a header line. */
	private static List<Book> readCatalogue(Path file) {
		List<String> lines;
		try {
			lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("book catalogue " + file.toAbsolutePath(), e);
		}
		List<Book> list = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank()) {
				continue;
			}
			String[] f = line.split("\t");
			list.add(new Book(f[0], f[1], f[2], f[3], f[4].trim()));
		}
		return list;
	}

	/** The account that signs in with that account name (an e-mail address or phone number); null if none. */
	public User findByAccount(String account) {
		for (User user : users.values()) {
			if (!account.isEmpty() && account.equalsIgnoreCase(user.account)) {
				return user;
			}
		}
		return null;
	}

	/** The account of that user name; null if none. */
	public User findByName(String name) {
		for (User user : users.values()) {
			if (name.equals(user.name)) {
				return user;
			}
		}
		return null;
	}

	/** An account. */
	public static final class User {
		public final int id;
		public String name;
		/** The account name it signs in with (e-mail or phone); "" for a third-party account. */
		public String account = "";
		/** MD5 of the password, as the app sends it; "" when none. */
		public String password = "";
		/** File name of the picture in {@link State#files}; "" when none. */
		public String picture = "";
		/** Third-party logins by type (1 QQ, 2 Sina, 3 WeChat). */
		public final Map<Integer, ThirdLogin> thirdLogins = new LinkedHashMap<>();

		User(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** A third-party login: the platform's user id, and WeChat's union id ("" when none). */
	public static final class ThirdLogin {
		public final String thirdId;
		public final String uniqueId;

		public ThirdLogin(String thirdId, String uniqueId) {
			this.thirdId = thirdId;
			this.uniqueId = uniqueId;
		}
	}

	/** A new child of that account. */
	public Child addChild(int userId, String nickname) {
		Child child = new Child(newId(), userId);
		child.nickname = nickname;
		children.put(child.id, child);
		return child;
	}

	/** A child of an account; the ChildInfo methods add what they keep of it. */
	public static final class Child {
		public final int id;
		public final int userId;
		public String nickname = "";

		public Child(int id, int userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	// ---- Votes (area READ: ReadingRecordService; read by getVote of the bookcase) ----

	/** Votes (likes): one per user and object. */
	public final List<Vote> votes = new ArrayList<>();

	/** The votes on an object. */
	public List<Vote> votesOn(int objectType, int objectId) {
		List<Vote> list = new ArrayList<>();
		for (Vote vote : votes) {
			if (vote.objectType == objectType && vote.objectId == objectId) {
				list.add(vote);
			}
		}
		return list;
	}

	/** A user's vote (like) on an object. */
	public static final class Vote {
		public final int objectType;
		public final int objectId;
		public final int userId;

		public Vote(int objectType, int objectId, int userId) {
			this.objectType = objectType;
			this.objectId = objectId;
			this.userId = userId;
		}
	}

	// ---- Books and bookcases (areas ADD and CASE: BookService, BookcaseService) ----

	/** The server's catalogue by book id: the catalogue file's books, those added from store pages and by hand. */
	public final Map<Integer, Book> catalogue = new LinkedHashMap<>();
	/** Books that only the store pages (amazon.cn, dangdang) hold, by ISBN-13; the server learns one when the app sends what it read there. */
	public final Map<String, Book> storeBooks = new LinkedHashMap<>();
	/** Every user's books, in the order they were added. */
	public final List<UserBook> userBooks = new ArrayList<>();
	/** Users' classes of books (the app calls them tags too) by id. */
	public final Map<Integer, BookTag> bookTags = new LinkedHashMap<>();
	/** Every user's wish list entries, in the order they were added. */
	public final List<Wish> wishes = new ArrayList<>();
	/** The books children are to read next (their to-read lists), in the order they were added. */
	public final List<ToRead> toReads = new ArrayList<>();
	/** The books users share with their book friends' groups (the groups' libraries). */
	public final List<GroupShare> groupShares = new ArrayList<>();

	/** Puts the book into the catalogue under a new id. */
	public Book addBook(Book book) {
		book.id = newId();
		catalogue.put(book.id, book);
		return book;
	}

	/** The catalogue's book of that number; null if none. */
	public Book bookById(int id) {
		return catalogue.get(id);
	}

	/** The catalogue's book of that ISBN-13; null if none. */
	public Book bookByIsbn(String isbn) {
		for (Book book : catalogue.values()) {
			if (!isbn.isEmpty() && isbn.equals(book.isbn)) {
				return book;
			}
		}
		return null;
	}

	/** The user's entry for the book in the bookcase; null when it is not there. */
	public UserBook userBook(int userId, int bookId) {
		for (UserBook userBook : userBooks) {
			if (userBook.userId == userId && userBook.bookId == bookId) {
				return userBook;
			}
		}
		return null;
	}

	/** The user's books, newest first. */
	public List<UserBook> bookcase(int userId) {
		List<UserBook> list = new ArrayList<>();
		for (UserBook userBook : userBooks) {
			if (userBook.userId == userId) {
				list.add(0, userBook);
			}
		}
		return list;
	}

	/** The user's classes, in the order they were made. */
	public List<BookTag> tagsOf(int userId) {
		List<BookTag> list = new ArrayList<>();
		for (BookTag tag : bookTags.values()) {
			if (tag.userId == userId) {
				list.add(tag);
			}
		}
		return list;
	}

	/** The user's class of that name; null if none. */
	public BookTag tagNamed(int userId, String name) {
		for (BookTag tag : tagsOf(userId)) {
			if (tag.name.equals(name)) {
				return tag;
			}
		}
		return null;
	}

	/** The user's wish list entry for the book; null when it is not on the list. */
	public Wish wish(int userId, int bookId) {
		for (Wish wish : wishes) {
			if (wish.userId == userId && wish.bookId == bookId) {
				return wish;
			}
		}
		return null;
	}

	/**
	 * A book: ISBN-13 ("" for a book added by hand without one), title, author, publisher, publishing
	 * date (the year, for the catalogue's books), a cover file name in {@link State#files} with its
	 * size, the user who added it by hand (0 for others), and the other details the app edits by their
	 * JSON names (seriesTitle, translator, edition, binding, language, pages, wordCount, sizeOfTheBook,
	 * chineseOrForeignLanguageBookName) and its introduction.
	 */
	public static final class Book {
		public int id;
		public String isbn;
		public String title;
		public String author;
		public String publisher;
		public String publishDate;
		public String frontCover = "";
		public int frontCoverWidth;
		public int frontCoverHeight;
		public int creator;
		public final Map<String, String> details = new LinkedHashMap<>();
		public String introduction = "";

		public Book(String isbn, String title, String author, String publisher, String publishDate) {
			this.isbn = isbn;
			this.title = title;
			this.author = author;
			this.publisher = publisher;
			this.publishDate = publishDate;
		}
	}

	/**
	 * A book in a user's bookcase: when it was added (ms), whether it is kept private (not lent, the
	 * app's "私藏" and notBorrowFlag) or idle (to give away, "闲置"), how often it was read, and its
	 * place in the user's own order (0 for none; smaller first).
	 */
	public static final class UserBook {
		public final int userId;
		public final int bookId;
		public final long addTime;
		public boolean notBorrow;
		public boolean idle;
		public int readCount;
		public int order;

		public UserBook(int userId, int bookId, long addTime) {
			this.userId = userId;
			this.bookId = bookId;
			this.addTime = addTime;
		}
	}

	/** A user's class of books with the ids of its books, in the order they were put in. */
	public static final class BookTag {
		public final int id;
		public final int userId;
		public String name;
		public final Set<Integer> bookIds = new LinkedHashSet<>();
		/** When the user last put books in it (ms), for the latest used classes. */
		public long usedTime;

		public BookTag(int id, int userId, String name) {
			this.id = id;
			this.userId = userId;
			this.name = name;
		}
	}

	/** A book on a user's wish list, with when it was put there (ms). */
	public static final class Wish {
		public final int userId;
		public final int bookId;
		public final long addTime;

		public Wish(int userId, int bookId, long addTime) {
			this.userId = userId;
			this.bookId = bookId;
			this.addTime = addTime;
		}
	}

	/** A book on a child's to-read list: the parent user, the child, the book, and when it was put there (ms). */
	public static final class ToRead {
		public final int userId;
		public final int childId;
		public final int bookId;
		public final long addTime;

		public ToRead(int userId, int childId, int bookId, long addTime) {
			this.userId = userId;
			this.childId = childId;
			this.bookId = bookId;
			this.addTime = addTime;
		}
	}

	/** A user's book shared with a book friends' group, and when (ms). */
	public static final class GroupShare {
		public final int groupId;
		public final int userId;
		public final int bookId;
		public final long time;

		public GroupShare(int groupId, int userId, int bookId, long time) {
			this.groupId = groupId;
			this.userId = userId;
			this.bookId = bookId;
			this.time = time;
		}
	}
}
