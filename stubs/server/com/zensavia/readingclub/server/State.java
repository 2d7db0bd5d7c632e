// Stands in for the app's web server: the server's data, kept in memory.
package com.zensavia.readingclub.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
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

	// Accounts and children: cities, points and phone verification codes.
	/** Provinces and their cities by pk. */
	public final Map<Integer, City> cities = new LinkedHashMap<>();
	/** Points earned and exchanged, oldest first. */
	public final List<Score> scores = new ArrayList<>();
	/** The verification code last sent to each phone number. */
	public final Map<String, String> verifyCodes = new LinkedHashMap<>();

	// Book pages and reviews: reviews of books, the tags given in them, and the
	// replies and votes that the app keeps for any object by its type (2 a review, 5 a book list...).
	/** Book reviews by id. */
	public final Map<Integer, Review> reviews = new LinkedHashMap<>();
	/** The tags (book features) given in reviews, by id. */
	public final Map<Integer, String> features = new LinkedHashMap<>();
	/** Replies (comments) by id. */
	public final Map<Integer, Comment> comments = new LinkedHashMap<>();
	/** Votes (likes): one per user and object. */
	public final List<Vote> votes = new ArrayList<>();

	// ---- Reading records (ReadingRecordService). A user's read books (the scan screens'
	// read marks, the bookcase's read counts) are the books of the user's reading records. ----

	/** Reading records by id, oldest first. */
	public final Map<Integer, ReadingRecord> readingRecords = new LinkedHashMap<>();
	/** The stars (1-5) users gave the books they read: book id to star, by user id. */
	public final Map<Integer, Map<Integer, Integer>> readStars = new LinkedHashMap<>();
	/** The server's outbox: the mails sent (the exported book lists), each its address and its text. */
	public final List<String[]> mails = new ArrayList<>();
	/** The users who closed the reading tab's row of people to follow. */
	public final Set<Integer> followRecommendClosed = new LinkedHashSet<>();

	/** A new reading record of the user's. */
	public ReadingRecord addReadingRecord(int userId) {
		ReadingRecord record = new ReadingRecord(newId(), userId);
		readingRecords.put(record.id, record);
		return record;
	}

	/** The user's reading records, newest first. */
	public List<ReadingRecord> readingRecordsOf(int userId) {
		List<ReadingRecord> list = new ArrayList<>();
		for (ReadingRecord record : readingRecords.values()) {
			if (record.userId == userId) {
				list.add(0, record);
			}
		}
		return list;
	}

	/** The books the user has read (named in a reading record), first read first. */
	public Set<Integer> readBooks(int userId) {
		Set<Integer> ids = new LinkedHashSet<>();
		for (ReadingRecord record : readingRecords.values()) {
			if (record.userId == userId) {
				ids.addAll(record.bookIds);
			}
		}
		return ids;
	}

	/** How many of the user's reading records name the book. */
	public int readCount(int userId, int bookId) {
		return (int) readingRecords.values().stream().filter(r -> r.userId == userId && r.bookIds.contains(bookId)).count();
	}

	/** A reading record: the books read, who read them (the children, or none when the user did), the words written, when. */
	public static final class ReadingRecord {
		public final int id;
		public final int userId;
		public final List<Integer> bookIds = new ArrayList<>();
		/** The children who read the books; empty when the user did. */
		public final List<Integer> childIds = new ArrayList<>();
		public String content = "";
		/** How many books were read (one ISBN may stand for several); at least the number of books. */
		public int readingAmount;
		/** The learning group level the reading belongs to; 0 none. */
		public int learningGroupLevelId;
		public final LocalDateTime created = LocalDateTime.now();

		public ReadingRecord(int id, int userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	// ---- Votes (ReadingRecordService; read by getVote of the bookcase) ----

	private int lastId;

	/** A new id, never 0. */
	public int newId() {
		return ++lastId;
	}

	/** Who follows whom: each user's followed users (the app's 关注; mutual follows are 书友), in the order followed. */
	public final Map<Integer, Set<Integer>> follows = new LinkedHashMap<>();

	/** Whether user a follows user b. */
	public boolean isFollowing(int a, int b) {
		return follows.getOrDefault(a, Set.of()).contains(b);
	}

	/** The users who follow user b (the fans), in the order they came. */
	public List<Integer> followersOf(int b) {
		List<Integer> list = new ArrayList<>();
		for (Map.Entry<Integer, Set<Integer>> entry : follows.entrySet()) {
			if (entry.getValue().contains(b)) {
				list.add(entry.getKey());
			}
		}
		return list;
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
		/** When the account was made. */
		public final LocalDateTime created = LocalDateTime.now();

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

	// ---- Messages to users, operator pushes, the app's published release

	/** Messages to users by id: replies, requests, invitations and notices, in the order they came. */
	public final Map<Integer, Message> messages = new LinkedHashMap<>();
	/** How often each operator push was opened, by push id. */
	public final Map<Integer, Integer> pushViews = new LinkedHashMap<>();
	/** The release the update page offers: the app's own version (1) until a newer one is published. */
	public Release release = new Release(1, "", false, new byte[0]);

	/** A new message to toUserId from fromUserId, about the object pk (a topic, a request…). */
	public Message addMessage(int toUserId, int type, int fromUserId, int pk) {
		Message message = new Message(newId(), toUserId, type, fromUserId, pk);
		messages.put(message.id, message);
		return message;
	}

	/** A message: its type is the app's (13 a request to join a book friend group, 16 a reply to a topic, 19 a notice…). */
	public static final class Message {
		public final int id;
		public final int toUserId;
		public final int type;
		public final int fromUserId;
		public final int pk;
		public int replyId;
		/** The object's name (the group, the book list…). */
		public String name = "";
		public String content = "";
		public final LocalDateTime createTime = LocalDateTime.now();
		/** For a request: null until answered, then 1 agreed or 0 refused; for a library application's notice (24), its outcome. */
		public Integer approveResult;

		Message(int id, int toUserId, int type, int fromUserId, int pk) {
			this.id = id;
			this.toUserId = toUserId;
			this.type = type;
			this.fromUserId = fromUserId;
			this.pk = pk;
		}
	}

	/** A release of the app: its version code, what is new, whether it must be installed, the package file. */
	public static final class Release {
		public final int versionCode;
		public final String notice;
		public final boolean force;
		public final byte[] apk;

		public Release(int versionCode, String notice, boolean force, byte[] apk) {
			this.versionCode = versionCode;
			this.notice = notice;
			this.force = force;
			this.apk = apk;
		}
	}

	// ---- The discussion boards, their groups, chosen topics and award events (the operator's: read from
	// stubs/server/data/bbs.tsv when the state is made, as no screen of the app makes them), topics and replies

	/** The boards' groups (大分类), the boards under each, and the award events with the topic telling of each. */
	static final String BBS = "stubs/server/data/bbs.tsv";

	/** The names of the boards' groups by pk, 1, 2… in the data file's order. */
	public final Map<Integer, String> boardGroups = new LinkedHashMap<>();
	/** Discussion boards by id. */
	public final Map<Integer, Board> boards = new LinkedHashMap<>();
	/** The award events (获奖活动), in the data file's order. */
	public final List<AwardEvent> awardEvents = new ArrayList<>();
	/** Discussion topics by id. */
	public final Map<Integer, Topic> topics = new LinkedHashMap<>();

	{
		Board board = null;
		for (String[] f : readTable(Paths.get(BBS))) {
			if (f[0].equals("group")) {
				boardGroups.put(boardGroups.size() + 1, f[1]);
			} else if (f[0].equals("board")) {
				board = addBoard(boardGroups.size(), 0, f[1], f[2]);
			} else if (f[0].equals("chosen")) {
				// A topic the operator chose (精华): its title and text, in the board above.
				Topic topic = addTopic(0, f[1], f[2]);
				topic.categoryId = board.id;
				topic.chosen = true;
			} else {
				// An award event: its date, name, and the text of its topic, posted in the board above.
				Topic topic = addTopic(0, f[2], f[3]);
				topic.categoryId = board.id;
				awardEvents.add(new AwardEvent(f[1], f[2], topic.id));
			}
		}
	}

	/** A new board in the group of that pk (0 for none). */
	public Board addBoard(int groupPk, int type, String name, String description) {
		Board board = new Board(newId(), groupPk, type, name, description);
		boards.put(board.id, board);
		return board;
	}

	/** The board of a learning group (type 3, in no group of boards), made when first asked for. */
	public Board learningGroupBoard(LearningGroup group) {
		for (Board board : boards.values()) {
			if (board.type == 3 && board.learningGroupId == group.id) {
				return board;
			}
		}
		Board board = addBoard(0, 3, group.chineseTitle, group.description);
		board.learningGroupId = group.id;
		return board;
	}

	/** A new topic by that user, in no board yet. */
	public Topic addTopic(int userId, String title, String content) {
		Topic topic = new Topic(newId(), userId, title, content);
		topics.put(topic.id, topic);
		return topic;
	}

	/** A discussion board: the operator's (type 0) or a learning group's (3); the users who follow it. */
	public static final class Board {
		public final int id;
		public final int groupPk;
		public final int type;
		public final String name;
		public final String description;
		public int learningGroupId;
		public final Set<Integer> followers = new LinkedHashSet<>();

		Board(int id, int groupPk, int type, String name, String description) {
			this.id = id;
			this.groupPk = groupPk;
			this.type = type;
			this.name = name;
			this.description = description;
		}
	}

	/** An award event: its date (yyyy-MM-dd), its name and the topic that tells of it. */
	public static final class AwardEvent {
		public final String publishDate;
		public final String name;
		public final int topicId;

		AwardEvent(String publishDate, String name, int topicId) {
			this.publishDate = publishDate;
			this.name = name;
			this.topicId = topicId;
		}
	}

	/**
	 * A topic or a reply: its author, text and time, and attachments of one kind (0 pictures, 1
	 * books, 2 book lists, 3 topics, 4 notes; -1 none).
	 */
	public static class BbsPost {
		public final int id;
		public final int userId;
		public String content;
		public final LocalDateTime createTime = LocalDateTime.now();
		public int attachmentType = -1;
		public List<Picture> pictures = new ArrayList<>();
		/** The attached books', book lists', topics' or notes' ids, each with its book list type (0 for the others). */
		public Map<Integer, Integer> attached = new LinkedHashMap<>();

		BbsPost(int id, int userId, String content) {
			this.id = id;
			this.userId = userId;
			this.content = content;
		}
	}

	/** A discussion topic in a board, maybe tagged with a learning group's level, its replies oldest first. */
	public static final class Topic extends BbsPost {
		public String title;
		public int categoryId;
		public int learningGroupLevelId;
		public final List<TopicReply> replies = new ArrayList<>();
		/** The users who keep it as a favourite. */
		public final Set<Integer> favorites = new LinkedHashSet<>();
		/** Chosen (精华) by the operator. */
		public boolean chosen;

		Topic(int id, int userId, String title, String content) {
			super(id, userId, content);
			this.title = title;
		}

		/** When it was last written to: its last reply's time, else its own. */
		public LocalDateTime sortTime() {
			return replies.isEmpty() ? createTime : replies.get(replies.size() - 1).createTime;
		}
	}

	/** A reply (a floor, numbered from 1) to a topic, maybe quoting another reply (quoteReplyId, -1 none). */
	public static final class TopicReply extends BbsPost {
		public final int floorNo;
		public final int quoteReplyId;

		public TopicReply(int id, int userId, String content, int floorNo, int quoteReplyId) {
			super(id, userId, content);
			this.floorNo = floorNo;
			this.quoteReplyId = quoteReplyId;
		}
	}

	/** A book of the catalogue. */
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

	// Learning groups (seeded from stubs/server/data/groups.tsv), their levels and chat rooms,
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

	/**
	 * A book in a user's bookcase: when it was added (ms), whether it is kept private (not lent, the
	 * app's "私藏" and notBorrowFlag) or idle (to give away, "闲置"), and its
	 * place in the user's own order (0 for none; smaller first).
	 */
	public static final class UserBook {
		public final int userId;
		public final int bookId;
		public final long addTime;
		public boolean notBorrow;
		public boolean idle;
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

	// Book lists (BookListService) with their books. Users make their own (type 2) and their
	// lists for the 2017 children's-book activity (type 3); the official lists (type 1), to which
	// users recommend books, are the operator's, read from stubs/server/data/booklists.tsv.

	/** The official lists: name, introduction, age ids ("2,3"), tags ("绘本,科普"). */
	static final String BOOKLISTS = "stubs/server/data/booklists.tsv";
	/** Book lists by id, in the order they were made. */
	public final Map<Integer, BookList> bookLists = new LinkedHashMap<>();

	{
		for (String[] f : readTable(Paths.get(BOOKLISTS))) {
			BookList list = addBookList(BookList.OFFICIAL, 0, f[0]);
			list.description = f[1];
			list.ageIds = f[2];
			list.tags = f[3];
		}
	}

	/** A new book list of that type, by that user (0 for the operator). */
	public BookList addBookList(int type, int userId, String name) {
		BookList list = new BookList(newId(), type, userId);
		list.name = name;
		bookLists.put(list.id, list);
		return list;
	}

	/** The list's entry of that book; null when the list or the book is not there. */
	public ListBook listBook(int listId, int bookId) {
		BookList list = bookLists.get(listId);
		for (ListBook entry : list == null ? List.<ListBook>of() : list.books) {
			if (entry.bookId == bookId) {
				return entry;
			}
		}
		return null;
	}

	/** A book list: its books in their order, and the users who keep it among their favourites. */
	public static final class BookList {
		public static final int OFFICIAL = 1, USER = 2, ACTIVITY = 3;
		public final int id, type, userId;
		public String name = "", description = "";
		/** Age ids ("1,3") and, for an official list, tag names ("绘本,科普"). */
		public String ageIds = "", tags = "";
		public final LocalDateTime created = LocalDateTime.now();
		public LocalDateTime updated = created;
		public final List<ListBook> books = new ArrayList<>();
		public final Set<Integer> favorites = new LinkedHashSet<>();

		public BookList(int id, int type, int userId) {
			this.id = id;
			this.type = type;
			this.userId = userId;
		}
	}

	/**
	 * A book in a list (its own pk): who put it there, when, why; in an official list each user's
	 * vote on it, 1 for and -1 against (the recommender's own vote is for).
	 */
	public static final class ListBook {
		public final int pk, userId;
		public int bookId;
		public String reason = "";
		public final LocalDateTime added = LocalDateTime.now();
		public final Map<Integer, Integer> votes = new LinkedHashMap<>();

		public ListBook(int pk, int userId, int bookId) {
			this.pk = pk;
			this.userId = userId;
			this.bookId = bookId;
		}
	}

	// Notes, columns and special topics (NoteService).

	/** The operator's public columns (专题), read when the state is made: name, description. */
	static final String SPECIAL_TOPICS = "stubs/server/data/special_topics.tsv";
	/** The operator's notes that the app opens by their pk (its help pages), read when the state is made: pk, title, text (HTML). */
	static final String NOTES = "stubs/server/data/notes.tsv";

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
		for (String[] f : readTable(Paths.get(NOTES))) {
			Note note = new Note(Integer.parseInt(f[0]), 0);
			note.title = f[1];
			note.content = f[2];
			note.published = 1;
			notes.put(note.id, note);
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

	// ---- PictureService: picture stories, free books, newbie tasks ----

	/** The operator's picture activities and free books, read when the state is made. */
	static final String PICTURE_ACTIVITIES = "stubs/server/data/picture_activities.tsv";
	static final String FREE_BOOKS = "stubs/server/data/free_books.tsv";
	/** The newbie tasks, by the names the app reads their state under. */
	public static final List<String> NEWBIE_TASKS = List.of("addMyBook", "addReadedBook", "addBookToWishlist",
			"voteBookComment", "writeCompleteBookComment", "followBookFriend");

	/** Picture stories by id, oldest first. */
	public final Map<Integer, ShowPicture> showPictures = new LinkedHashMap<>();
	/** Picture activities (晒图活动) by id. */
	public final Map<Integer, PictureActivity> pictureActivities = new LinkedHashMap<>();
	/** Free books to exchange for points, by id. */
	public final Map<Integer, Prize> prizes = new LinkedHashMap<>();
	/** Free books exchanged, oldest first. */
	public final List<Exchange> exchanges = new ArrayList<>();
	/** The newbie tasks each user has done (names of {@link #NEWBIE_TASKS}), by user id; the areas whose methods do a task add it. */
	public final Map<Integer, Set<String>> newbieTasksDone = new LinkedHashMap<>();

	{
		for (String[] f : readTable(Paths.get(PICTURE_ACTIVITIES))) {
			PictureActivity activity = new PictureActivity(newId(), f[0], f[1]);
			pictureActivities.put(activity.id, activity);
		}
		for (String[] f : readTable(Paths.get(FREE_BOOKS))) {
			Prize prize = new Prize(newId(), f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]);
			prizes.put(prize.id, prize);
		}
	}

	/** The rows of a tab-separated data file after its header line, blank lines left out. */
	private static List<String[]> readTable(Path file) {
		List<String[]> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				if (!line.isBlank()) {
					rows.add(line.split("\t"));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("data file " + file.toAbsolutePath(), e);
		}
		return rows.subList(Math.min(1, rows.size()), rows.size());
	}

	/** True when the user has done every newbie task. */
	public boolean newbieTasksFinished(int userId) {
		return newbieTasksDone.getOrDefault(userId, Set.of()).containsAll(NEWBIE_TASKS);
	}

	/** Marks a newbie task done; finishing the last one earns the package's points. */
	public void doNewbieTask(int userId, String task) {
		boolean finished = newbieTasksFinished(userId);
		newbieTasksDone.computeIfAbsent(userId, id -> new LinkedHashSet<>()).add(task);
		if (!finished && newbieTasksFinished(userId)) {
			addScore(userId, "新手任务包", PictureService.NEWBIE_TASKS_POINTS, false);
		}
	}

	/** A picture story: a picture with its text, in an activity (0 for none). */
	public static final class ShowPicture {
		public final int id;
		public final int userId;
		public final int activityId;
		public final String content;
		/** The picture's name in {@link State#files} and under the media root. */
		public final String picture;
		public final int pictureWidth;
		public final int pictureHeight;
		/** "yyyy-MM-dd HH:mm:ss". */
		public final String createTime;
		public int forwardCount;
		/** Report reasons by the user who reported. */
		public final Map<Integer, Integer> reports = new LinkedHashMap<>();

		public ShowPicture(int id, int userId, int activityId, String content, String picture, int pictureWidth,
				int pictureHeight, String createTime) {
			this.id = id;
			this.userId = userId;
			this.activityId = activityId;
			this.content = content;
			this.picture = picture;
			this.pictureWidth = pictureWidth;
			this.pictureHeight = pictureHeight;
			this.createTime = createTime;
		}
	}

	/** A picture activity: its name and what it asks for. */
	public static final class PictureActivity {
		public final int id;
		public final String name;
		public final String content;

		PictureActivity(int id, String name, String content) {
			this.id = id;
			this.name = name;
			this.content = content;
		}
	}

	/** A free book: a catalogue book, the points it takes and how many are left. */
	public static final class Prize {
		public final int id;
		public final String isbn;
		public final int points;
		public int inventory;
		public final String introduction;

		Prize(int id, String isbn, int points, int inventory, String introduction) {
			this.id = id;
			this.isbn = isbn;
			this.points = points;
			this.inventory = inventory;
			this.introduction = introduction;
		}
	}

	/** A free book exchanged for points, with where to send it. */
	public static final class Exchange {
		public final int userId;
		public final int prizeId;
		public final int points;
		/** "yyyy-MM-dd HH:mm:ss". */
		public final String time;
		public final String name;
		public final String phone;
		public final String address;

		public Exchange(int userId, int prizeId, int points, String time, String name, String phone, String address) {
			this.userId = userId;
			this.prizeId = prizeId;
			this.points = points;
			this.time = time;
			this.name = name;
			this.phone = phone;
			this.address = address;
		}
	}

	// Book pages and reviews.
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
	 * Puts book to where book from was, in every bookcase, list and library (a book made by hand
	 * merged into the catalogue's own edition); from leaves the catalogue.
	 */
	public void mergeBook(int from, int to) {
		for (UserBook userBook : new ArrayList<>(userBooks)) {
			if (userBook.bookId == from) {
				userBooks.remove(userBook);
				if (userBook(userBook.userId, to) == null) {
					UserBook moved = new UserBook(userBook.userId, to, userBook.addTime);
					moved.notBorrow = userBook.notBorrow;
					moved.idle = userBook.idle;
					moved.order = userBook.order;
					userBooks.add(moved);
				}
			}
		}
		wishes.replaceAll(w -> w.bookId == from ? new Wish(w.userId, to, w.addTime) : w);
		toReads.replaceAll(t -> t.bookId == from ? new ToRead(t.userId, t.childId, to, t.addTime) : t);
		groupShares.replaceAll(g -> g.bookId == from ? new GroupShare(g.groupId, g.userId, to, g.time) : g);
		for (ReadingRecord record : readingRecords.values()) {
			record.bookIds.replaceAll(id -> id == from ? to : id);
		}
		for (BookList list : bookLists.values()) {
			list.books.removeIf(entry -> entry.bookId == from && listBook(list.id, to) != null);
			list.books.forEach(entry -> entry.bookId = entry.bookId == from ? to : entry.bookId);
		}
		catalogue.remove(from);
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

	// ---- Books and bookcases (BookService, BookcaseService) ----

	/** The server's catalogue by book id: the catalogue file's books, those added from store pages and by hand. */
	public final Map<Integer, Book> catalogue = new LinkedHashMap<>();
	/** Books that only the store pages (amazon.cn, amazon.com, dangdang) hold, by ISBN-13; the server learns one when the app sends what it read there. */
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

	// SwapService: books offered for exchange (换书意向) and books lent between users (借书登记).

	/** Exchanges offered by id, oldest first. */
	public final Map<Integer, BookTransfer> bookTransfers = new LinkedHashMap<>();
	/** Loans by id, oldest first: each one book lent by its owner to a borrower. */
	public final Map<Integer, Borrow> borrows = new LinkedHashMap<>();

	/** The loan of the owner's book not yet returned; null when the book is at home. */
	public Borrow openBorrow(int ownerId, int bookId) {
		for (Borrow borrow : borrows.values()) {
			if (borrow.ownerId == ownerId && borrow.bookId == bookId && borrow.returnDate == null) {
				return borrow;
			}
		}
		return null;
	}

	/**
	 * Books a user offers to give away (transactionMode 0), exchange (1) or either (2), with a price,
	 * shipment and how new they are; status 0 while open, 1 once closed. Each visible flag opens it
	 * to the user's fans, group members or neighbours.
	 */
	public static final class BookTransfer {
		public final int id;
		public final int userId;
		public final LocalDateTime created = LocalDateTime.now();
		public int transactionMode;
		public String content = "";
		public double price;
		public double shipment;
		public String recency = "";
		public boolean fansVisible;
		public boolean groupMemberVisible;
		public boolean neighborVisible;
		public List<Integer> bookIds = new ArrayList<>();
		public int status;

		public BookTransfer(int id, int userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	// ---- FriendService: book-friend groups, blacklists, remark names and reports

	/** Book-friend groups (书友会) by id. */
	public final Map<Integer, FriendGroup> friendGroups = new LinkedHashMap<>();
	/** Whom each user has blacked (拉黑): blacked user ids by user id. */
	public final Map<Integer, Set<Integer>> blacks = new LinkedHashMap<>();
	/** The names each user gives others (备注名): by user id, then by the other's id. */
	public final Map<Integer, Map<Integer, String>> remarkNames = new LinkedHashMap<>();
	/** Users reported (举报): reporter, reported user and reason (1 harassment, 2 spam, 3 other). */
	public final List<int[]> blackReports = new ArrayList<>();

	/** Whether user a has blacked user b. */
	public boolean hasBlacked(int a, int b) {
		return blacks.getOrDefault(a, Set.of()).contains(b);
	}

	/**
	 * A book-friend group: what its creator wrote of it, where it meets (when located), whether it
	 * takes new members, and its members with the time each joined, the creator first.
	 */
	public static final class FriendGroup {
		public final int id;
		public final int creatorId;
		public String name = "";
		public String description = "";
		public String ageIds = "";
		public String whatBook = "";
		public int howMany;
		public String memberRequirement = "";
		/** 1 when it shows where it meets: longitude, latitude and the city's pk in {@link State#cities}. */
		public int locateSwitch;
		public double longitude;
		public double latitude;
		public int cityId;
		/** Stopped taking new members (停止招募). */
		public boolean notRecruiting;
		public final Map<Integer, LocalDateTime> members = new LinkedHashMap<>();
		/** Members who turned the group's messages off (免打扰). */
		public final Set<Integer> quiet = new LinkedHashSet<>();

		public FriendGroup(int id, int creatorId) {
			this.id = id;
			this.creatorId = creatorId;
			members.put(creatorId, LocalDateTime.now());
		}
	}

	/** A book of ownerId's lent to borrowerId, registered by creatorUserId, due on expireDate; returnDate once back. */
	public static final class Borrow {
		public final int id;
		public final int ownerId;
		public final int borrowerId;
		public final int bookId;
		public final int creatorUserId;
		public final LocalDate borrowDate;
		public final LocalDate expireDate;
		public LocalDate returnDate;

		public Borrow(int id, int ownerId, int borrowerId, int bookId, int creatorUserId, LocalDate borrowDate, LocalDate expireDate) {
			this.id = id;
			this.ownerId = ownerId;
			this.borrowerId = borrowerId;
			this.bookId = bookId;
			this.creatorUserId = creatorUserId;
			this.borrowDate = borrowDate;
			this.expireDate = expireDate;
		}
	}

	// ---- HomeService: the home tab's operator data, read from stubs/server/data/home.tsv when
	// the state is made (nothing in the app makes it), and each user's search words and books not wanted.

	static final String HOME = "stubs/server/data/home.tsv";
	/** The home tab's posters (banners), in order. */
	public final List<Poster> posters = new ArrayList<>();
	/** Children's age bands by id, youngest first. */
	public final Map<Integer, AgeBand> ageBands = new LinkedHashMap<>();
	/** The mottos (about reading) the home feed shows, each with its author. */
	public final Map<String, String> mottos = new LinkedHashMap<>();
	/** The review categories (review tags by name) the home tab offers. */
	public final List<String> commentCategories = new ArrayList<>();
	/** Each user's search words, the latest first. */
	public final Map<Integer, List<String>> searchHistory = new LinkedHashMap<>();
	/** The books each user marked 不感兴趣 (not to be recommended again). */
	public final Map<Integer, Set<Integer>> notInterested = new LinkedHashMap<>();

	{
		Path home = Paths.get(HOME);
		for (String[] f : readTable(home)) {
			if (f[0].equals("poster")) {
				String picture = "Poster/" + f[2];
				try {
					files.put(picture, Files.readAllBytes(home.resolveSibling("posters").resolve(f[2])));
				} catch (IOException e) {
					throw new UncheckedIOException("poster " + f[2], e);
				}
				int contentId = 0;
				for (Column column : columns.values()) {
					if (f.length > 4 && column.userId == 0 && column.name.equals(f[4])) {
						contentId = column.id;
					}
				}
				posters.add(new Poster(f[1], picture, Integer.parseInt(f[3]), contentId));
			} else if (f[0].equals("age")) {
				AgeBand band = new AgeBand(newId(), f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), List.of(f[4].split(",")));
				ageBands.put(band.id, band);
			} else if (f[0].equals("motto")) {
				mottos.put(f[1], f[2]);
			} else {
				commentCategories.add(f[1]);
			}
		}
	}

	/** A poster: its title and picture, and what it opens: its type (the app's: 7 a special topic, 9 the children's book ranking…) and the id of that. */
	public static final class Poster {
		public final String name;
		public final String picture;
		public final int type;
		public final int contentId;

		Poster(String name, String picture, int type, int contentId) {
			this.name = name;
			this.picture = picture;
			this.type = type;
			this.contentId = contentId;
		}
	}

	/** An age band: children from fromMonth (months of age) up to toMonth (excluded), with the review tags offered for finding its books. */
	public static final class AgeBand {
		public final int id;
		public final String name;
		public final int fromMonth;
		public final int toMonth;
		public final List<String> tags;

		AgeBand(int id, String name, int fromMonth, int toMonth, List<String> tags) {
			this.id = id;
			this.name = name;
			this.fromMonth = fromMonth;
			this.toMonth = toMonth;
			this.tags = tags;
		}

		/** Whether a child of that age (whole months) is in the band. */
		boolean holds(long months) {
			return months >= fromMonth && months < toMonth;
		}
	}
}
