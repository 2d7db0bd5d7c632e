// Stands in for the app's web server: the server's data, kept in memory.
package com.zensavia.readingclub.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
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
	/** The catalogue by ISBN-13. */
	public final Map<String, Book> books = new LinkedHashMap<>();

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

	/** Reads the catalogue: tab-separated ISBN-13, title, author, publisher, year, after a header line. */
	void loadBooks(Path file) {
		List<String> lines;
		try {
			lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("book catalogue " + file.toAbsolutePath(), e);
		}
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank()) {
				continue;
			}
			String[] f = line.split("\t");
			Book book = new Book(f[0], f[1], f[2], f[3], Integer.parseInt(f[4].trim()));
			book.id = newId();
			books.put(book.isbn, book);
		}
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

	/** A book of the catalogue. */
	public static final class Book {
		/** The book's id (the app's "pk"/"bookId"). */
		public int id;
		public final String isbn;
		public final String title;
		public final String author;
		public final String publisher;
		public final int year;

		Book(String isbn, String title, String author, String publisher, int year) {
			this.isbn = isbn;
			this.title = title;
			this.author = author;
			this.publisher = publisher;
			this.year = year;
		}
	}

	// W (shared widgets and base screens): what the scan screens look up and add to.

	/** Each user's bookcase (我家的书): book ids by user id, in the order added. */
	public final Map<Integer, Set<Integer>> bookcases = new LinkedHashMap<>();
	/** Each child's to-read list (要读): book ids by child id, in order. */
	public final Map<Integer, List<Integer>> toReadBooks = new LinkedHashMap<>();
	/** The books each user has marked as read: book ids by user id. */
	public final Map<Integer, Set<Integer>> readBooks = new LinkedHashMap<>();
	/** The books of each book list: book ids by book-list id, in order. */
	public final Map<Integer, List<Integer>> booklistBooks = new LinkedHashMap<>();
	/** The books members have shared to their book clubs' libraries. */
	public final List<SharedBook> clubLibraryBooks = new ArrayList<>();

	/** The book of that id; null if none. */
	public Book bookById(int id) {
		for (Book book : books.values()) {
			if (book.id == id) {
				return book;
			}
		}
		return null;
	}

	/** The user's bookcase, made empty when there is none yet. */
	public Set<Integer> bookcaseOf(int userId) {
		return bookcases.computeIfAbsent(userId, k -> new LinkedHashSet<>());
	}

	/**
	 * Puts book to where book from was, in every bookcase, list and library (a book made by hand
	 * merged into the catalogue's own edition); from leaves the catalogue.
	 */
	public void mergeBook(int from, int to) {
		List<Collection<Integer>> tables = new ArrayList<>();
		tables.addAll(bookcases.values());
		tables.addAll(toReadBooks.values());
		tables.addAll(readBooks.values());
		tables.addAll(booklistBooks.values());
		for (Collection<Integer> ids : tables) {
			if (!ids.contains(from)) {
				continue;
			}
			if (ids instanceof List && !ids.contains(to)) {
				List<Integer> list = (List<Integer>) ids;
				list.set(list.indexOf(from), to);
			} else {
				ids.remove(from);
				if (!ids.contains(to)) {
					ids.add(to);
				}
			}
		}
		for (SharedBook shared : clubLibraryBooks) {
			if (shared.bookId == from) {
				shared.bookId = to;
			}
		}
		books.values().remove(bookById(from));
	}

	/** A book a member shared to a book club's library. */
	public static final class SharedBook {
		public final int clubId;
		public final int userId;
		public int bookId;

		public SharedBook(int clubId, int userId, int bookId) {
			this.clubId = clubId;
			this.userId = userId;
			this.bookId = bookId;
		}
	}
}
