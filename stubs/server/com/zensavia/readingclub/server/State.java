// Stands in for the app's web server: the server's data, kept in memory.
package com.zensavia.readingclub.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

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

	// GROUP: learning groups (seeded from stubs/server/data/groups.tsv), their levels and chat rooms,
	// summaries, notes, and the check-ins of the groups and of the read-together challenge.

	/** Learning groups by id. */
	public final Map<Integer, LearningGroup> learningGroups = new LinkedHashMap<>();
	/** Every level, unit and lesson of the groups by id. */
	public final Map<Integer, GroupLevel> groupLevels = new LinkedHashMap<>();
	/** The groups' chat rooms by id. */
	public final Map<Integer, ChatRoom> chatRooms = new LinkedHashMap<>();
	/** Learning summaries (学习小结) by id; each belongs to a level or a lesson. */
	public final Map<Integer, GroupPost> experiences = new LinkedHashMap<>();
	/** Learning notes (学习笔记) by id; each belongs to a lesson. */
	public final Map<Integer, GroupPost> groupNotes = new LinkedHashMap<>();
	/** The members of the read-together challenge (坚持读书) with the day each joined. */
	public final Map<Integer, LocalDate> readTogetherMembers = new LinkedHashMap<>();
	/** Each user's read-together check-in days. */
	public final Map<Integer, TreeSet<LocalDate>> readTogetherPunches = new LinkedHashMap<>();

	/** A learning group: its members with the day each joined, and each member's check-in days. */
	public static final class LearningGroup {
		public final int id;
		public final String englishTitle, chineseTitle, createDate, unitOrBook, description;
		public final Map<Integer, LocalDate> members = new LinkedHashMap<>();
		public final Map<Integer, TreeSet<LocalDate>> punches = new LinkedHashMap<>();

		public LearningGroup(int id, String englishTitle, String chineseTitle, String createDate, String unitOrBook,
				String description) {
			this.id = id;
			this.englishTitle = englishTitle;
			this.chineseTitle = chineseTitle;
			this.createDate = createDate;
			this.unitOrBook = unitOrBook;
			this.description = description;
		}
	}

	/**
	 * A level of a group (depth 1), a unit of a level (2) or a lesson of a unit (3). A level has its
	 * books; a lesson, the day each user marked it finished.
	 */
	public static final class GroupLevel {
		public final int id, groupId, parentId, depth;
		public final String code, title;
		public final List<String> books = new ArrayList<>();
		public final Map<Integer, LocalDate> finished = new LinkedHashMap<>();

		public GroupLevel(int id, int groupId, int parentId, int depth, String code, String title) {
			this.id = id;
			this.groupId = groupId;
			this.parentId = parentId;
			this.depth = depth;
			this.code = code;
			this.title = title;
		}
	}

	/** A chat room of a group: its members, and those who turned its notices off. */
	public static final class ChatRoom {
		public final int id, groupId;
		public final String name, announcement;
		public final Set<Integer> members = new LinkedHashSet<>();
		public final Set<Integer> quiet = new LinkedHashSet<>();

		public ChatRoom(int id, int groupId, String name, String announcement) {
			this.id = id;
			this.groupId = groupId;
			this.name = name;
			this.announcement = announcement;
		}
	}

	/** A summary or a note: its text, the form's other fields by name, its pictures, votes and favourites. */
	public static final class GroupPost {
		public final int id, userId;
		public final LocalDateTime created = LocalDateTime.now();
		public int levelId;
		public String content = "";
		public final Map<String, String> fields = new LinkedHashMap<>();
		/** Each picture's fileName (in {@link State#files}), width and height. */
		public List<Map<String, Object>> pictures = new ArrayList<>();
		public final Set<Integer> votes = new LinkedHashSet<>();
		public final Set<Integer> favorites = new LinkedHashSet<>();

		public GroupPost(int id, int userId) {
			this.id = id;
			this.userId = userId;
		}
	}
}
