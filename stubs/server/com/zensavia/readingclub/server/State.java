// Stands in for the app's web server: the server's data, kept in memory.
package com.zensavia.readingclub.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

	// Book pages and reviews (bookreview): reviews of books, the tags given in them, and the
	// replies and votes that the app keeps for any object by its type (2 a review, 5 a book list...).
	/** Book reviews by id. */
	public final Map<Integer, Review> reviews = new LinkedHashMap<>();
	/** The tags (book features) given in reviews, by id. */
	public final Map<Integer, String> features = new LinkedHashMap<>();
	/** Replies (comments) by id. */
	public final Map<Integer, Comment> comments = new LinkedHashMap<>();
	/** Votes (likes): one per user and object. */
	public final List<Vote> votes = new ArrayList<>();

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
			book.id = newId(); // bookreview: the app names books by number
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
		public final String isbn;
		public final String title;
		public final String author;
		public final String publisher;
		public final int year;
		// bookreview: the book's number, and its introduction as its page shows it.
		public int id;
		public String introduction = "";

		Book(String isbn, String title, String author, String publisher, int year) {
			this.isbn = isbn;
			this.title = title;
			this.author = author;
			this.publisher = publisher;
			this.year = year;
		}
	}

	// Book pages and reviews (bookreview).
	/** The catalogue's book of that number; null if none. */
	public Book bookById(int id) {
		for (Book book : books.values()) {
			if (book.id == id) {
				return book;
			}
		}
		return null;
	}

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

	/** The replies to an object, oldest first. */
	public List<Comment> commentsOn(int objectType, int objectId) {
		List<Comment> list = new ArrayList<>();
		for (Comment comment : comments.values()) {
			if (comment.objectType == objectType && comment.objectId == objectId) {
				list.add(comment);
			}
		}
		return list;
	}

	/** A review of a book: a score (1-5, 0 for none), text, pictures and tags, for the user or children. */
	public static final class Review {
		public final int id;
		public final int userId;
		public final int bookId;
		public int star;
		public String content = "";
		/** 1 when the user read it, 0 when the children in childIds did. */
		public int parentsFlag;
		public List<Integer> childIds = new ArrayList<>();
		public List<Integer> featureIds = new ArrayList<>();
		public List<Picture> pictures = new ArrayList<>();
		public int readTimeType;
		public final LocalDateTime created = LocalDateTime.now();
		/** Users who keep it as a favourite. */
		public final List<Integer> favoritedBy = new ArrayList<>();

		public Review(int id, int userId, int bookId) {
			this.id = id;
			this.userId = userId;
			this.bookId = bookId;
		}
	}

	/** A picture of a review: its file in {@link State#files} and its size. */
	public static final class Picture {
		public final String fileName;
		public final int width;
		public final int height;

		public Picture(String fileName, int width, int height) {
			this.fileName = fileName;
			this.width = width;
			this.height = height;
		}
	}

	/** A reply to an object, maybe addressed to a user (atUserId, 0 for none), maybe recommending books. */
	public static final class Comment {
		public final int id;
		public final int objectType;
		public final int objectId;
		public final int userId;
		public int atUserId;
		public String content = "";
		public List<Integer> bookIds = new ArrayList<>();
		public final LocalDateTime created = LocalDateTime.now();

		public Comment(int id, int objectType, int objectId, int userId) {
			this.id = id;
			this.objectType = objectType;
			this.objectId = objectId;
			this.userId = userId;
		}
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
}
