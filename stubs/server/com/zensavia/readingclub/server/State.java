// Stands in for the app's web server: the server's data, kept in memory.
package com.zensavia.readingclub.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

		Book(String isbn, String title, String author, String publisher, int year) {
			this.isbn = isbn;
			this.title = title;
			this.author = author;
			this.publisher = publisher;
			this.year = year;
		}
	}

	// Notes, columns and special topics (NoteService).

	/** The operator's public columns (专题), read when the state is made: name, description. */
	static final String SPECIAL_TOPICS = "stubs/server/data/special_topics.tsv";

	/** Notes (日志) by id. */
	public final Map<Integer, Note> notes = new LinkedHashMap<>();
	/** Replies to notes by id. */
	public final Map<Integer, NoteReply> noteReplies = new LinkedHashMap<>();
	/** Columns by id: the users' own (personal) and the public ones (专题) that the operator keeps. */
	public final Map<Integer, Column> columns = new LinkedHashMap<>();

	{
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(SPECIAL_TOPICS), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("special topics " + SPECIAL_TOPICS, e);
		}
		for (String line : lines.subList(1, lines.size())) {
			String[] f = line.split("\t");
			addPublicColumn(f[0], f[1]);
		}
	}

	/** A new public column (专题); the operator makes these, no screen of the app does. */
	public Column addPublicColumn(String name, String description) {
		Column column = new Column(newId(), 0);
		column.name = name;
		column.description = description;
		columns.put(column.id, column);
		return column;
	}

	/** A note: HTML text with its pictures at the media server. */
	public static final class Note {
		public final int id;
		public final int userId;
		public String title = "";
		public String content = "";
		/** 1 published, 0 a draft. */
		public int published;
		public int reprintedFlag;
		public int disagreePublishInWxgzh;
		/** "yyyy-MM-dd HH:mm:ss" of the last save. */
		public String updateTime = "";
		public int viewCount;
		/** The users who voted for it (赞) and who keep it as a favourite, in order. */
		public final Set<Integer> votes = new LinkedHashSet<>();
		public final Set<Integer> favorites = new LinkedHashSet<>();

		public Note(int id, int userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	/** A reply under a note; quoteReplyId names the reply it answers, 0 none. */
	public static final class NoteReply {
		public final int id;
		public final int noteId;
		public final int userId;
		public final String content;
		public final int quoteReplyId;
		public final String time;

		public NoteReply(int id, int noteId, int userId, String content, int quoteReplyId, String time) {
			this.id = id;
			this.noteId = noteId;
			this.userId = userId;
			this.content = content;
			this.quoteReplyId = quoteReplyId;
			this.time = time;
		}
	}

	/**
	 * A column: a user's own (userId) or a public one (userId 0). Its notes map to their state: in a
	 * personal column 1; in a public one 1 taken in by the operator, 2 approved, 3 submitted and
	 * waiting.
	 */
	public static final class Column {
		public final int id;
		public final int userId;
		public String name = "";
		public String description = "";
		/** File name in {@link State#files}; "" when none. */
		public String picture = "";
		public final Set<Integer> followers = new LinkedHashSet<>();
		public final Map<Integer, Integer> notes = new LinkedHashMap<>();

		public Column(int id, int userId) {
			this.id = id;
			this.userId = userId;
		}
	}
}
