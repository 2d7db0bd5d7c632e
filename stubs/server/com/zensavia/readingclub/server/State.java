// Stands in for the app's web server: the server's data, kept in memory.
package com.zensavia.readingclub.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

	// Accounts and children (START, ACCT): cities, points and phone verification codes.
	/** Provinces and their cities by pk. */
	public final Map<Integer, City> cities = new LinkedHashMap<>();
	/** Points earned and exchanged, oldest first. */
	public final List<Score> scores = new ArrayList<>();
	/** The verification code last sent to each phone number. */
	public final Map<String, String> verifyCodes = new LinkedHashMap<>();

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
		List<String> lines = lines(file, "book catalogue");
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank()) {
				continue;
			}
			String[] f = line.split("\t");
			Book book = new Book(f[0], f[1], f[2], f[3], Integer.parseInt(f[4].trim()));
			books.put(book.isbn, book);
		}
	}

	/** The lines of a data file; what names it in the error when it can't be read. */
	private static List<String> lines(Path file, String what) {
		try {
			return Files.readAllLines(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(what + " " + file.toAbsolutePath(), e);
		}
	}

	/** The account that signs in with that account name, or has it bound as its e-mail or phone number; null if none. */
	public User findByAccount(String account) {
		for (User user : users.values()) {
			if (!account.isEmpty() && (account.equalsIgnoreCase(user.account) || account.equalsIgnoreCase(user.email)
					|| account.equals(user.phoneNumber))) {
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
		/** The e-mail address and phone number bound to the account; "" when none. */
		public String email = "";
		public String phoneNumber = "";
		/** File name of the cover picture of the user's space in {@link State#files}; "" when none. */
		public String spacePicture = "";
		public String selfIntroduction = "";
		/** Where the user lives: province and city names, "" when not set. */
		public String province = "";
		public String city = "";
		/** Where the user's device was last. */
		public double longitude;
		public double latitude;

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
		/** The id the app gives the child. */
		public String guid = UUID.randomUUID().toString();
		/** 1 a daughter, 2 a son. */
		public int daughterOrSon = 2;
		/** yyyy-MM-dd; "" when not given. */
		public String birthday = "";

		public Child(int id, int userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	/** Reads the provinces, one a line after a header line: the name, a tab, its cities separated by commas. */
	void loadCities(Path file) {
		List<String> lines = lines(file, "cities");
		for (int i = 1; i < lines.size(); i++) {
			String[] f = lines.get(i).split("\t");
			cities.put(i, new City(i, f[0], 0));
			String[] names = f[1].split(",");
			for (int k = 0; k < names.length; k++) {
				cities.put(i * 100 + k + 1, new City(i * 100 + k + 1, names[k], i));
			}
		}
	}

	/** Points of a user: earned from source name, or exchanged (a welfare name) when exchange. */
	public void addScore(int userId, String name, int score, boolean exchange) {
		scores.add(new Score(userId, LocalDate.now().toString(), name, score, exchange));
	}

	/** A province (parent 0) or a city of the province parent. */
	public static final class City {
		public final int pk;
		public final String name;
		public final int parent;

		City(int pk, String name, int parent) {
			this.pk = pk;
			this.name = name;
			this.parent = parent;
		}
	}

	/** Points earned or exchanged on a day (yyyy-MM-dd). */
	public static final class Score {
		public final int userId;
		public final String date;
		public final String name;
		public final int score;
		public final boolean exchange;

		Score(int userId, String date, String name, int score, boolean exchange) {
			this.userId = userId;
			this.date = date;
			this.name = name;
			this.score = score;
			this.exchange = exchange;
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
}
