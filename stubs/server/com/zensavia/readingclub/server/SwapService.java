// Stands in for the app's web server: the exchange and borrowing methods of Reading.svc.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.Book;
import com.zensavia.readingclub.server.State.BookTransfer;
import com.zensavia.readingclub.server.State.Borrow;
import com.zensavia.readingclub.server.State.Comment;
import com.zensavia.readingclub.server.State.User;
import com.zensavia.readingclub.server.State.UserBook;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reading.svc, exchange and borrowing. */
final class SwapService {
	/** The object type of an exchange for replies and votes. */
	static final int EXCHANGE = 11;
	/** The message type of a reply to an exchange. */
	static final int EXCHANGE_REPLY = 22;
	/** How near a neighbour lives, in metres. */
	private static final double NEIGHBOUR = 5000;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	/** A loan's period as the app words it: "2周", "10天", "1个月". */
	private static final Pattern PERIOD = Pattern.compile("(\\d+)\\s*(天|周|个?月)");

	private SwapService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("Reading.svc/addBookTransfer", (state, request) -> saveTransfer(state, request, false));
		methods.put("Reading.svc/modifyBookTransfer", (state, request) -> saveTransfer(state, request, true));
		methods.put("Reading.svc/deleteBookTransfer",
				(state, request) -> Reply.value(state.bookTransfers.remove(request.argInt(0)) == null ? 0 : 1));
		methods.put("Reading.svc/setBookTransferStatus", SwapService::setBookTransferStatus);
		methods.put("Reading.svc/getBookTransfer", (state, request) -> transfers(state, request.argInt(0),
				t -> t.id == request.argInt(1), 0, 1));
		methods.put("Reading.svc/queryMyBookTransfer", (state, request) -> transfers(state, request.argInt(0),
				t -> t.userId == request.argInt(0), request.argInt(1), request.argInt(2)));
		methods.put("Reading.svc/queryExchangeBookFeed2", (state, request) -> transfers(state, request.argInt(0),
				t -> visible(state, t, request.argInt(0)), request.argInt(1), request.argInt(2)));
		methods.put("Reading.svc/searchBookTransfer", (state, request) -> transfers(state, request.integer("userId"),
				t -> visible(state, t, request.integer("userId")) && matches(state, t, request.text("search")),
				request.integer("offset"), request.integer("limit")));
		methods.put("Reading.svc/meAndTaWantToReadBookMatch", SwapService::meAndTaWantToReadBookMatch);
		methods.put("Reading.svc/whoHasIWantToReadBookVersionTwo", (state, request) -> wishMatches(state, request, true));
		methods.put("Reading.svc/myBookWhoWantToReadVersionTwo", (state, request) -> wishMatches(state, request, false));
		methods.put("Reading.svc/queryFriendBook", SwapService::queryFriendBook);
		methods.put("Reading.svc/whoHasThisBookV3", SwapService::whoHasThisBook);
		methods.put("Reading.svc/getBookFriends2", SwapService::getBookFriends);
		methods.put("Reading.svc/searchUserV2", SwapService::searchUser);
		methods.put("Reading.svc/getBooksOnTheShelvesExcludeNotBorrow", (state, request) -> lendable(state,
				request.argInt(0), request.argInt(1), request.argInt(2)));
		methods.put("Reading.svc/queryCanBorrowInBook", (state, request) -> lendable(state,
				request.argInt(1), request.argInt(2), request.argInt(3)));
		methods.put("Reading.svc/registerBorrow2", SwapService::registerBorrow);
		methods.put("Reading.svc/registerReturn2", SwapService::registerReturn);
		methods.put("Reading.svc/deleteBorrowRecord",
				(state, request) -> Reply.value(state.borrows.remove(request.argInt(0)) == null ? 0 : 1));
		methods.put("Reading.svc/queryBorrowOutRecord2", (state, request) -> borrowRecords(state, request,
				b -> b.ownerId == request.argInt(0)));
		methods.put("Reading.svc/queryBorrowInRecord2", (state, request) -> borrowRecords(state, request,
				b -> b.borrowerId == request.argInt(0)));
		methods.put("Reading.svc/getExchangeBookHomeInfo", SwapService::getExchangeBookHomeInfo);
	}

	// ---- Exchanges

	/**
	 * addBookTransfer / modifyBookTransfer {pk, user_id, transaction_mode, content, price, shipment,
	 * recency, fans_visible, group_member_visible, neighbor_visible, book_ids}: J 1 for a new one, the
	 * changed one (gzip, as getBookTransfer) for a change; M 9999 for no such user, books or exchange.
	 */
	static Reply saveTransfer(State state, Request request, boolean modify) {
		int userId = request.integer("user_id");
		List<Integer> bookIds = new ArrayList<>();
		for (int id : BookService.ids(request.text("book_ids"))) {
			if (state.bookById(id) != null && !bookIds.contains(id)) {
				bookIds.add(id);
			}
		}
		BookTransfer transfer = modify ? state.bookTransfers.get(request.integer("pk")) : new BookTransfer(state.newId(), userId);
		if (!state.users.containsKey(userId) || bookIds.isEmpty() || transfer == null || transfer.userId != userId) {
			return Reply.status("9999");
		}
		transfer.transactionMode = request.integer("transaction_mode");
		transfer.content = request.text("content");
		transfer.price = amount(request, "price");
		transfer.shipment = amount(request, "shipment");
		transfer.recency = request.text("recency");
		transfer.fansVisible = request.integer("fans_visible") == 1;
		transfer.groupMemberVisible = request.integer("group_member_visible") == 1;
		transfer.neighborVisible = request.integer("neighbor_visible") == 1;
		transfer.bookIds = bookIds;
		state.bookTransfers.put(transfer.id, transfer);
		return modify ? Reply.gzip(List.of(transferItem(state, transfer, userId))) : Reply.value(1);
	}

	/** A sum of money sent in J, 0 when absent. */
	private static double amount(Request request, String name) {
		return request.text(name).isEmpty() ? 0 : Double.parseDouble(request.text(name));
	}

	/** setBookTransferStatus/{pk}/{status}: 0 opens the exchange again, 1 closes it. J 1, 0 for no such exchange. */
	static Reply setBookTransferStatus(State state, Request request) {
		BookTransfer transfer = state.bookTransfers.get(request.argInt(0));
		if (transfer == null) {
			return Reply.value(0);
		}
		transfer.status = request.argInt(1) == 1 ? 1 : 0;
		return Reply.value(1);
	}

	/** The exchanges that pass the filter, newest first, a page of them as the viewer sees them (gzip). */
	private static Reply transfers(State state, int viewer, Predicate<BookTransfer> filter, int offset, int limit) {
		List<BookTransfer> list = new ArrayList<>();
		for (BookTransfer transfer : state.bookTransfers.values()) {
			if (filter.test(transfer)) {
				list.add(0, transfer);
			}
		}
		List<Map<String, Object>> items = new ArrayList<>();
		for (BookTransfer transfer : BookService.page(list, offset, limit)) {
			items.add(transferItem(state, transfer, viewer));
		}
		return Reply.gzip(items);
	}

	/**
	 * An exchange as the screens read it: its fields as the publish screen sends them (a price or
	 * shipment of 0 as ""), the owner, "time", its books ("bookArrayJson"), its replies (the latest
	 * six in "commentArrayJson", "commentCount") and votes.
	 */
	private static Map<String, Object> transferItem(State state, BookTransfer transfer, int viewer) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("pk", transfer.id);
		item.putAll(ReviewService.userFields(state, transfer.userId));
		item.put("transactionMode", transfer.transactionMode);
		item.put("content", transfer.content);
		item.put("price", transfer.price > 0 ? transfer.price : "");
		item.put("shipment", transfer.shipment > 0 ? transfer.shipment : "");
		item.put("recency", transfer.recency);
		item.put("fansVisible", transfer.fansVisible ? 1 : 0);
		item.put("groupMemberVisible", transfer.groupMemberVisible ? 1 : 0);
		item.put("neighborVisible", transfer.neighborVisible ? 1 : 0);
		item.put("status", transfer.status);
		item.put("time", TIME.format(transfer.created));
		item.put("timeDisplayString", DISPLAY_TIME.format(transfer.created));
		List<Map<String, Object>> books = new ArrayList<>();
		for (int bookId : transfer.bookIds) {
			Book book = state.bookById(bookId);
			if (book != null) {
				books.add(BookService.bookMap(book));
			}
		}
		item.put("bookArrayJson", ReviewService.json(books));
		List<Comment> replies = state.commentsOn(EXCHANGE, transfer.id);
		item.put("commentCount", replies.size());
		item.put("commentArrayJson", ReviewService.json(ReviewService.commentItems(state,
				replies.subList(Math.max(0, replies.size() - 6), replies.size()), viewer)));
		List<State.Vote> votes = state.votesOn(EXCHANGE, transfer.id);
		item.put("vote", votes.stream().anyMatch(vote -> vote.userId == viewer) ? 1 : 0);
		item.put("voteCount", votes.size());
		return item;
	}

	/**
	 * Whether the viewer sees the exchange among the news: an open one of their own, or one shown to
	 * the owner's fans when the viewer follows the owner, to group members when both are in a
	 * book-friend group, or to neighbours when the viewer lives near.
	 */
	static boolean visible(State state, BookTransfer transfer, int viewer) {
		return transfer.status == 0 && (transfer.userId == viewer || transfer.fansVisible && state.isFollowing(viewer, transfer.userId)
				|| transfer.groupMemberVisible && groupMates(state, viewer, transfer.userId)
				|| transfer.neighborVisible && near(state.users.get(viewer), state.users.get(transfer.userId)));
	}

	/** Whether both users are members of one book-friend group. */
	private static boolean groupMates(State state, int a, int b) {
		return state.friendGroups.values().stream().anyMatch(g -> g.members.containsKey(a) && g.members.containsKey(b));
	}

	/** Whether both users' places are known and within NEIGHBOUR of each other. */
	private static boolean near(User viewer, User owner) {
		int metres = FriendService.distance(viewer, owner);
		return metres > 0 && metres <= NEIGHBOUR;
	}

	/** Whether one of the exchange's books (title, author, ISBN) or its text holds the search. */
	private static boolean matches(State state, BookTransfer transfer, String search) {
		if (search.isBlank()) {
			return false;
		}
		for (int bookId : transfer.bookIds) {
			Book book = state.bookById(bookId);
			if (book != null && BookService.matches(book, search)) {
				return true;
			}
		}
		return transfer.content.toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * A reply to an exchange (postComment of type 11) is a message (type 22) to the exchange's owner
	 * and to the user it answers, unless they wrote it themselves.
	 */
	static void replied(State state, Comment comment) {
		BookTransfer transfer = comment.objectType == EXCHANGE ? state.bookTransfers.get(comment.objectId) : null;
		if (transfer == null) {
			return;
		}
		for (int to : new LinkedHashSet<>(List.of(transfer.userId, comment.atUserId))) {
			if (to != 0 && to != comment.userId) {
				State.Message message = state.addMessage(to, EXCHANGE_REPLY, comment.userId, transfer.id);
				message.replyId = comment.id;
				message.content = comment.content;
			}
		}
	}

	/**
	 * meAndTaWantToReadBookMatch/{me}/{ta}: J (gzip) two rows: TA's books on my wish list, then mine
	 * on TA's, each books a lender keeps private left out: userId, userPicture, name (the headline,
	 * "%1$s" where the count goes) and bookArrayJson.
	 */
	static Reply meAndTaWantToReadBookMatch(State state, Request request) {
		int me = request.argInt(0);
		int ta = request.argInt(1);
		User other = state.users.get(ta);
		String taName = other == null ? "TA" : other.name;
		return Reply.gzip(List.of(match(state, ta, me, taName + "有%1$s本我想读的书", taName + "的书架上还没有我想读的书"),
				match(state, me, ta, "我有%1$s本" + taName + "想读的书", "我的书架上还没有" + taName + "想读的书")));
	}

	private static Map<String, Object> match(State state, int owner, int wisher, String found, String none) {
		List<Map<String, Object>> books = matchedBooks(state, owner, wisher);
		User user = state.users.get(owner);
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("userId", owner);
		row.put("userPicture", user == null ? "" : user.picture);
		row.put("name", books.isEmpty() ? none : found);
		row.put("bookArrayJson", ReviewService.json(books));
		return row;
	}

	/** The owner's books on the wisher's wish list, each book a lender keeps private left out. */
	private static List<Map<String, Object>> matchedBooks(State state, int owner, int wisher) {
		List<Map<String, Object>> books = new ArrayList<>();
		for (UserBook own : state.bookcase(owner)) {
			if (!own.notBorrow && state.wish(wisher, own.bookId) != null) {
				books.add(BookService.bookMap(state.bookById(own.bookId)));
			}
		}
		return books;
	}

	/**
	 * whoHasIWantToReadBookVersionTwo (others holding books on my wish list) and
	 * myBookWhoWantToReadVersionTwo (others wishing for my books) /{me}/{offset}/{limit}: J (gzip) a
	 * page of those users who are my book friends, members of a book-friend group with me or
	 * neighbours, as {@link #userRow} gives them with relation their kind (1, 2, else a neighbour),
	 * bookCount and booksJson the matching books.
	 */
	static Reply wishMatches(State state, Request request, boolean theirBooks) {
		int me = request.argInt(0);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (User user : state.users.values()) {
			List<Map<String, Object>> books = theirBooks ? matchedBooks(state, user.id, me) : matchedBooks(state, me, user.id);
			int relation = friends(state, user.id, me) ? 1 : groupMates(state, user.id, me) ? 2 : 0;
			if (user.id != me && !books.isEmpty() && (relation > 0 || near(state.users.get(me), user))) {
				Map<String, Object> row = userRow(state, user.id, me);
				row.put("relation", relation);
				row.put("bookCount", books.size());
				row.put("booksJson", ReviewService.json(books));
				rows.add(row);
			}
		}
		return Reply.gzip(BookService.page(rows, request.argInt(1), request.argInt(2)));
	}

	/** queryFriendBook/{me}/{offset}/{limit}: J (gzip) a page of my book friends as {@link #userRow} gives them, bookArrayJson their books. */
	static Reply queryFriendBook(State state, Request request) {
		int me = request.argInt(0);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int friend : state.follows.getOrDefault(me, Set.of())) {
			if (friends(state, me, friend)) {
				List<Map<String, Object>> books = new ArrayList<>();
				for (UserBook own : state.bookcase(friend)) {
					books.add(BookService.bookMap(state.bookById(own.bookId)));
				}
				Map<String, Object> row = userRow(state, friend, me);
				row.put("bookArrayJson", ReviewService.json(books));
				rows.add(row);
			}
		}
		return Reply.gzip(BookService.page(rows, request.argInt(1), request.argInt(2)));
	}

	// ---- Who has a book, book friends and users

	/** The users other than the viewer who have the book, in the order they added it, as {@link #userRow} gives them. */
	static List<Map<String, Object>> holders(State state, int bookId, int viewer) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (UserBook own : state.userBooks) {
			if (own.bookId == bookId && own.userId != viewer) {
				rows.add(userRow(state, own.userId, viewer));
			}
		}
		return rows;
	}

	/** whoHasThisBookV3/{viewer}/{bookId}/{offset}/{count}: J (gzip) a page of the book's other holders. */
	static Reply whoHasThisBook(State state, Request request) {
		return Reply.gzip(BookService.page(holders(state, request.argInt(1), request.argInt(0)), request.argInt(2), request.argInt(3)));
	}

	/**
	 * A user as the people lists read them, seen by the viewer: FriendService's row, with relation
	 * 1 for a book friend (else 0) and no groupName.
	 */
	static Map<String, Object> userRow(State state, int userId, int viewer) {
		Map<String, Object> row = FriendService.userRow(state, viewer, userId);
		row.put("relation", friends(state, userId, viewer) ? 1 : 0);
		row.put("groupName", "");
		return row;
	}

	/** Book friends (书友) follow each other. */
	static boolean friends(State state, int a, int b) {
		return state.isFollowing(a, b) && state.isFollowing(b, a);
	}

	/** getBookFriends2/{userId}: J (gzip) the user's book friends, in the order followed, as {@link #userRow} gives them. */
	static Reply getBookFriends(State state, Request request) {
		int userId = request.argInt(0);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int friend : state.follows.getOrDefault(userId, Set.of())) {
			if (friends(state, userId, friend)) {
				rows.add(userRow(state, friend, userId));
			}
		}
		return Reply.gzip(rows);
	}

	/** searchUserV2 {userId, search, offset, limit}: J (gzip) a page of the other users whose name holds the search. */
	static Reply searchUser(State state, Request request) {
		int viewer = request.integer("userId");
		String search = request.text("search").trim().toLowerCase(Locale.ROOT);
		List<Integer> found = new ArrayList<>();
		for (User user : state.users.values()) {
			if (!search.isEmpty() && user.id != viewer && user.name.toLowerCase(Locale.ROOT).contains(search)) {
				found.add(user.id);
			}
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (int userId : BookService.page(found, request.integer("offset"), request.integer("limit"))) {
			Map<String, Object> row = userRow(state, userId, viewer);
			row.put("childArrayJson", row.get("childDataArrayJson"));
			rows.add(row);
		}
		return Reply.gzip(rows);
	}

	// ---- Loans

	/** {owner}/…/{offset}/{limit}: J (gzip) a page of the owner's books that can be lent: not kept private, not lent out now. */
	static Reply lendable(State state, int ownerId, int offset, int limit) {
		List<Map<String, Object>> rows = new ArrayList<>();
		List<UserBook> books = new ArrayList<>();
		for (UserBook own : state.bookcase(ownerId)) {
			if (!own.notBorrow && state.openBorrow(ownerId, own.bookId) == null) {
				books.add(own);
			}
		}
		for (UserBook own : BookService.page(books, offset, limit)) {
			rows.add(BookcaseService.userBookMap(state, own));
		}
		return Reply.gzip(rows);
	}

	/**
	 * registerBorrow2 {userId, ownerId, borrowerId, bookIds, period}: lends each book from owner to
	 * borrower from today for the period ("2周"); the one of them who did not register it gets a
	 * message (type 5). J 1, 0 when the users are not two, a book is
	 * unknown or the owner's copy is lent out now.
	 */
	static Reply registerBorrow(State state, Request request) {
		int ownerId = request.integer("ownerId");
		int borrowerId = request.integer("borrowerId");
		List<Integer> bookIds = BookService.ids(request.text("bookIds"));
		if (!state.users.containsKey(ownerId) || !state.users.containsKey(borrowerId) || ownerId == borrowerId || bookIds.isEmpty()) {
			return Reply.value(0);
		}
		for (int bookId : bookIds) {
			if (state.bookById(bookId) == null || state.openBorrow(ownerId, bookId) != null) {
				return Reply.value(0);
			}
		}
		LocalDate today = LocalDate.now();
		for (int bookId : bookIds) {
			Borrow borrow = new Borrow(state.newId(), ownerId, borrowerId, bookId, request.integer("userId"), today,
					due(today, request.text("period")));
			state.borrows.put(borrow.id, borrow);
			int other = request.integer("userId") == ownerId ? borrowerId : ownerId;
			State.Message message = state.addMessage(other, FriendService.LENT, other == ownerId ? borrowerId : ownerId, bookId);
			message.name = state.bookById(bookId).title;
			message.content = "《" + message.name + "》";
		}
		return Reply.value(1);
	}

	/** The day a loan from that day is due: the period in days, weeks or months; two weeks when it names none. */
	static LocalDate due(LocalDate from, String period) {
		Matcher m = PERIOD.matcher(period);
		if (!m.find()) {
			return from.plusWeeks(2);
		}
		int n = Integer.parseInt(m.group(1));
		return m.group(2).equals("天") ? from.plusDays(n) : m.group(2).equals("周") ? from.plusWeeks(n) : from.plusMonths(n);
	}

	/** registerReturn2/{userId}/{loanIds}: marks the user's loans (lent or borrowed) returned today. J 1, 0 when none is the user's open loan. */
	static Reply registerReturn(State state, Request request) {
		int userId = request.argInt(0);
		int returned = 0;
		for (int id : BookService.ids(request.args.size() > 1 ? request.args.get(1) : "")) {
			Borrow borrow = state.borrows.get(id);
			if (borrow != null && borrow.returnDate == null && (borrow.ownerId == userId || borrow.borrowerId == userId)) {
				borrow.returnDate = LocalDate.now();
				returned++;
			}
		}
		return Reply.value(returned > 0 ? 1 : 0);
	}

	/**
	 * queryBorrowOutRecord2 / queryBorrowInRecord2 /{userId}/{offset}/{count}/{history}: J (gzip) a
	 * page of the user's loans of that side: history 0 those out now (newest first), 1 those returned
	 * (last returned first).
	 */
	static Reply borrowRecords(State state, Request request, Predicate<Borrow> side) {
		boolean history = request.argInt(3) == 1;
		List<Borrow> list = new ArrayList<>();
		for (Borrow borrow : state.borrows.values()) {
			if (side.test(borrow) && (borrow.returnDate != null) == history) {
				list.add(0, borrow);
			}
		}
		if (history) {
			list.sort((a, b) -> b.returnDate.compareTo(a.returnDate));
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Borrow borrow : BookService.page(list, request.argInt(1), request.argInt(2))) {
			rows.add(borrowRow(state, borrow));
		}
		return Reply.gzip(rows);
	}

	/** A loan as the lists read it: borrowRecordId, the book, both users, the dates (yyyy-MM-dd), borrowDays and expireFlag (1 overdue). */
	private static Map<String, Object> borrowRow(State state, Borrow borrow) {
		Book book = state.bookById(borrow.bookId);
		LocalDate today = LocalDate.now();
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("borrowRecordId", borrow.id);
		row.put("bookId", borrow.bookId);
		row.put("bookName", book == null ? "" : book.title);
		row.put("bookFrontCover", book == null ? "" : book.frontCover);
		row.put("ownerId", borrow.ownerId);
		row.put("ownerName", state.users.get(borrow.ownerId).name);
		row.put("borrowerId", borrow.borrowerId);
		row.put("borrowerName", state.users.get(borrow.borrowerId).name);
		row.put("creatorUserId", borrow.creatorUserId);
		row.put("borrowDate", borrow.borrowDate.toString());
		row.put("expireDate", borrow.expireDate.toString());
		row.put("returnDate", borrow.returnDate == null ? "" : borrow.returnDate.toString());
		row.put("borrowDays", ChronoUnit.DAYS.between(borrow.borrowDate, borrow.returnDate == null ? today : borrow.returnDate));
		row.put("expireFlag", borrow.returnDate == null && today.isAfter(borrow.expireDate) ? 1 : 0);
		row.put("registerReturnFlag", 0);
		return row;
	}

	/**
	 * getExchangeBookHomeInfo/{userId}: J (gzip) [{borrowOutCount, borrowInCount, borrowHistoryCount,
	 * bookFriendGroupArrayJson}]: loans out and in now, and returned; the groups to borrow from.
	 */
	static Reply getExchangeBookHomeInfo(State state, Request request) {
		int userId = request.argInt(0);
		int out = 0;
		int in = 0;
		int history = 0;
		for (Borrow borrow : state.borrows.values()) {
			if (borrow.ownerId == userId || borrow.borrowerId == userId) {
				if (borrow.returnDate != null) {
					history++;
				} else if (borrow.ownerId == userId) {
					out++;
				} else {
					in++;
				}
			}
		}
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("borrowOutCount", out);
		info.put("borrowInCount", in);
		info.put("borrowHistoryCount", history);
		info.put("bookFriendGroupArrayJson", ReviewService.json(groupsToBorrowFrom(state, userId)));
		return Reply.gzip(List.of(info));
	}

	/**
	 * The book-friend groups whose library the user shares books to, each with how many books the
	 * other members shared there are at home to borrow: pk, name, count.
	 */
	static List<Map<String, Object>> groupsToBorrowFrom(State state, int userId) {
		Map<Integer, Integer> counts = new LinkedHashMap<>();
		for (State.GroupShare share : state.groupShares) {
			if (share.userId == userId) {
				counts.putIfAbsent(share.groupId, 0);
			}
		}
		for (State.GroupShare share : state.groupShares) {
			if (share.userId != userId && counts.containsKey(share.groupId) && state.openBorrow(share.userId, share.bookId) == null) {
				counts.merge(share.groupId, 1, Integer::sum);
			}
		}
		List<Map<String, Object>> groups = new ArrayList<>();
		for (Map.Entry<Integer, Integer> group : counts.entrySet()) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("pk", group.getKey());
			State.FriendGroup friendGroup = state.friendGroups.get(group.getKey());
			row.put("name", friendGroup == null ? "" : friendGroup.name);
			row.put("count", group.getValue());
			groups.add(row);
		}
		return groups;
	}
}
