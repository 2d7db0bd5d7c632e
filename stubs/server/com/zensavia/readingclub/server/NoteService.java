// Stands in for the app's web server: the note and column methods.
package com.zensavia.readingclub.server;

import com.zensavia.readingclub.server.State.Column;
import com.zensavia.readingclub.server.State.Note;
import com.zensavia.readingclub.server.State.NoteReply;
import com.zensavia.readingclub.server.State.User;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading.svc and SpecialTopic.svc: notes (日志), their replies, votes and favourites, and the
 * columns that hold them: a user's own (personal) columns and the public ones (专题, special
 * topics), to which notes are submitted for review. Lists come as gzip; paths end in offset/limit.
 */
final class NoteService {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern IMAGE = Pattern.compile("<img[^>]*?src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
	/** The note lists by category: the latest and the most voted and replied. */
	private static final int LATEST = -1;
	private static final int HOT = -2;
	/** Sorts of a column's notes: by votes, by time (newest first), by views. */
	private static final int BY_VOTES = 1;
	private static final int BY_VIEWS = 3;
	/** A note's state in a public column. */
	private static final int TAKEN_IN = 1;
	private static final int WAITING = 3;
	private static final int NOT_SUBMITTED = 4;

	private NoteService() {
	}

	static void register(Map<String, WebServer.Method> methods) {
		methods.put("www.app-server.example", NoteService::notePage);
		methods.put("Reading.svc/uploadExperienceImage", NoteService::uploadImage);
		methods.put("Reading.svc/postExperience", NoteService::save);
		methods.put("Reading.svc/modifyExperience", NoteService::save);
		methods.put("Reading.svc/getExperience2", NoteService::getNote);
		methods.put("Reading.svc/deleteExperience", NoteService::deleteNote);
		methods.put("Reading.svc/voteExperience", (s, r) -> mark(s, r, true));
		methods.put("Reading.svc/favoriteExperience", (s, r) -> mark(s, r, false));
		methods.put("Reading.svc/getExperienceVoteUserInfo", NoteService::voters);
		methods.put("Reading.svc/postExperienceReply2", NoteService::reply);
		methods.put("Reading.svc/queryExperienceReply", NoteService::replies);
		methods.put("Reading.svc/deleteExperienceReply", NoteService::deleteReply);
		methods.put("Reading.svc/getMyExperienceRelatedCount", NoteService::myCounts);
		methods.put("Reading.svc/queryMyPublishExperience", (s, r) -> myNotes(s, r, n -> n.published == 1 && n.userId == r.argInt(0)));
		methods.put("Reading.svc/queryMyDraftExperience", (s, r) -> myNotes(s, r, n -> n.published == 0 && n.userId == r.argInt(0)));
		methods.put("Reading.svc/queryMyFavoriteExperience", (s, r) -> myNotes(s, r, n -> n.published == 1 && n.favorites.contains(r.argInt(0))));
		methods.put("Reading.svc/getAllExperienceCategoryIncludeLatestAndHot", NoteService::categories);
		methods.put("Reading.svc/queryExperienceByCategoryV2", NoteService::notesByCategory);
		methods.put("Reading.svc/queryExperienceByLabel", NoteService::notesByLabel);
		methods.put("Reading.svc/existsExperienceForPersonalColumnSubmission", NoteService::publishedCount);
		methods.put("Reading.svc/existsExperienceForPublicColumnSubmission", NoteService::publishedCount);
		methods.put("Reading.svc/personalColumnSubmission", (s, r) -> putInColumn(s, r, false));
		methods.put("Reading.svc/publicColumnSubmission", (s, r) -> putInColumn(s, r, true));
		methods.put("Reading.svc/removeExperienceFromPersonalColumn", NoteService::removeFromColumn);
		methods.put("Reading.svc/queryExperienceForAddToPersonalColumn", (s, r) -> notesForColumn(s, r, false));
		methods.put("Reading.svc/queryExperienceForAddToPublicColumn", (s, r) -> notesForColumn(s, r, true));
		methods.put("Reading.svc/queryPersonalColumnForAddArticle", (s, r) -> columnsForNote(s, r, false));
		methods.put("Reading.svc/queryPublicColumnForAddArticle", (s, r) -> columnsForNote(s, r, true));
		methods.put("Reading.svc/createPersonalColumn", NoteService::saveColumn);
		methods.put("Reading.svc/modifyPersonalColumn", NoteService::saveColumn);
		methods.put("Reading.svc/deletePersonalColumn", NoteService::deleteColumn);
		methods.put("Reading.svc/getPersonalColumnInfo", (s, r) -> columnInfo(s, r, false));
		methods.put("Reading.svc/getPublicColumnInfo", (s, r) -> columnInfo(s, r, true));
		methods.put("Reading.svc/queryExperienceInPersonalColumn", (s, r) -> notesInColumn(s, r, false));
		methods.put("Reading.svc/queryExperienceInPublicColumn", (s, r) -> notesInColumn(s, r, true));
		methods.put("SpecialTopic.svc/queryExperienceInSpecialTopic", (s, r) -> notesInColumn(s, r, true));
		methods.put("Reading.svc/followPersonalColumn", (s, r) -> follow(s, r, false));
		methods.put("Reading.svc/followPublicColumn", (s, r) -> follow(s, r, true));
		methods.put("Reading.svc/queryUserPersonalColumn", (s, r) -> userColumns(s, r, c -> c.userId == r.argInt(1)));
		methods.put("Reading.svc/queryUserFollowedColumn", (s, r) -> userColumns(s, r, c -> c.followers.contains(r.argInt(1))));
		methods.put("Reading.svc/queryPublicColumn2", (s, r) -> userColumns(s, r, c -> c.userId == 0));
	}

	/** Keeps a picture of a note (data, Base64). J is its file name at the media server; "" for no such user. */
	static Reply uploadImage(State state, Request request) {
		int userId = request.integer("userId");
		if (!state.users.containsKey(userId) || request.text("fileName").isEmpty()) {
			return Reply.value("");
		}
		String name = userId + "/Experience/" + request.text("fileName");
		state.files.put(name, Base64.getMimeDecoder().decode(request.text("data")));
		return Reply.value(name);
	}

	/**
	 * Stores a new note (pk 0) or the writer's changes to one: title, content (HTML), isPublished,
	 * the flags; puts it in the writer's columns personalColumnIds ("3,5") and submits it to the
	 * public column specialTopicId. J is the note's pk, 0 when it could not be stored.
	 */
	static Reply save(State state, Request request) {
		int userId = request.integer("userId");
		Note note = request.integer("pk") > 0 ? state.notes.get(request.integer("pk")) : null;
		if (!state.users.containsKey(userId) || request.text("title").isEmpty()
				|| (request.integer("pk") > 0 && (note == null || note.userId != userId))) {
			return Reply.value(0);
		}
		if (note == null) {
			note = new Note(state.newId(), userId);
			state.notes.put(note.id, note);
		}
		note.title = request.text("title");
		note.content = request.text("content");
		note.published = request.integer("isPublished");
		note.reprintedFlag = request.integer("reprintedFlag");
		note.disagreePublishInWxgzh = request.integer("disagreePublishInWxgzh");
		note.updateTime = LocalDateTime.now().format(TIME);
		for (String id : request.text("personalColumnIds").split(",")) {
			Column column = state.columns.get(id.isBlank() ? 0 : Integer.parseInt(id.trim()));
			if (column != null && column.userId == userId) {
				column.notes.put(note.id, 1);
			}
		}
		Column topic = state.columns.get(request.integer("specialTopicId"));
		if (topic != null && topic.userId == 0) {
			topic.notes.putIfAbsent(note.id, WAITING);
		}
		return Reply.value(note.id);
	}

	/** getExperience2/user/pk: the note as one row (a draft only for its writer); counts a reader's view. */
	static Reply getNote(State state, Request request) {
		int viewer = request.argInt(0);
		Note note = state.notes.get(request.argInt(1));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (note != null && (note.published == 1 || note.userId == viewer)) {
			if (note.userId != viewer) {
				note.viewCount++;
			}
			Map<String, Object> row = noteRow(state, note);
			row.put("content", note.content);
			row.put("reprintedFlag", note.reprintedFlag);
			row.put("disagreePublishInWxgzh", note.disagreePublishInWxgzh);
			row.put("vote", note.votes.contains(viewer) ? 1 : 0);
			row.put("favorite", note.favorites.contains(viewer) ? 1 : 0);
			row.put("favoriteCount", note.favorites.size());
			List<Map<String, Object>> images = new ArrayList<>();
			for (String src : images(note)) {
				images.add(Map.of("name", src));
			}
			row.put("imageArrayJson", Reply.GSON.toJson(images));
			rows.add(row);
		}
		return Reply.gzip(rows);
	}

	/**
	 * The note's web page (/mblog_pk[/come_1/user_viewer]) that the note screen shows: its title,
	 * writer, text, labels (the special topics that took it in), voters and replies, linked to the
	 * screen's page interface ("note").
	 */
	static Reply notePage(State state, Request request) {
		Matcher path = Pattern.compile("/mblog_(\\d+)(?:/.*user_(\\d+))?").matcher(request.args.get(0));
		Note note = path.find() ? state.notes.get(Integer.parseInt(path.group(1))) : null;
		int viewer = note != null && path.group(2) != null ? Integer.parseInt(path.group(2)) : 0;
		if (note == null || (note.published != 1 && note.userId != viewer)) {
			return Reply.error(404, "no such note");
		}
		User writer = state.users.get(note.userId);
		StringBuilder page = new StringBuilder("<html><body><h3>").append(BookService.html(note.title))
				.append("</h3><a href=\"javascript:note.enterOtherSpace(").append(note.userId).append(")\">")
				.append(BookService.html(writer == null ? "" : writer.name)).append("</a> ").append(note.updateTime)
				.append("<div>").append(note.content).append("</div>");
		for (Column column : state.columns.values()) {
			if (column.userId == 0 && shown(column, note)) {
				page.append("<a href=\"javascript:note.enterNoteTag(").append(column.id).append(", '")
						.append(BookService.html(column.name)).append("')\">#").append(BookService.html(column.name)).append("</a> ");
			}
		}
		if (!note.votes.isEmpty()) {
			page.append("<p><a href=\"javascript:note.enterExperienceVoteMore(").append(note.id).append(")\">点赞的花友 ")
					.append(note.votes.size()).append("</a></p>");
		}
		for (NoteReply reply : state.noteReplies.values()) {
			if (reply.noteId == note.id) {
				User replier = state.users.get(reply.userId);
				String name = BookService.html(replier == null ? "" : replier.name);
				page.append("<p><a href=\"javascript:note.enterSingleReply(").append(reply.id).append(", '").append(name)
						.append("')\">").append(name).append("</a>: ").append(BookService.html(reply.content)).append("</p>");
			}
		}
		return Reply.page("text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** deleteExperience/user/pk: the writer deletes a note, with its replies and places in columns. J 1, else 0. */
	static Reply deleteNote(State state, Request request) {
		Note note = state.notes.get(request.argInt(1));
		if (note == null || note.userId != request.argInt(0)) {
			return Reply.value(0);
		}
		state.notes.remove(note.id);
		state.noteReplies.values().removeIf(r -> r.noteId == note.id);
		for (Column column : state.columns.values()) {
			column.notes.remove(note.id);
		}
		return Reply.value(1);
	}

	/** voteExperience or favoriteExperience/user/pk/on: 1 sets the user's mark, 0 takes it back. J 1, -1 for no such note. */
	static Reply mark(State state, Request request, boolean vote) {
		Note note = state.notes.get(request.argInt(1));
		int userId = request.argInt(0);
		if (note == null || !state.users.containsKey(userId)) {
			return Reply.value(-1);
		}
		if (request.argInt(2) == 1) {
			(vote ? note.votes : note.favorites).add(userId);
			MessageService.tell(state, note.userId, vote ? 31 : 33, userId, note.id, note.title, "");
		} else {
			(vote ? note.votes : note.favorites).remove(userId);
		}
		return Reply.value(1);
	}

	/** getExperienceVoteUserInfo/user/pk/offset/limit: who voted, the latest first, with their children. */
	static Reply voters(State state, Request request) {
		Note note = state.notes.get(request.argInt(1));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (note != null) {
			for (int userId : note.votes) {
				rows.add(0, ReviewService.voterRow(state, userId));
			}
		}
		return Reply.gzip(BookService.page(rows, request.argInt(2), request.argInt(3)));
	}

	/**
	 * A reply to experienceId, quoting the reply quoteReplyId (-1 none). J holds one row with the
	 * reply's pk and the score it earned; no row when nothing was stored.
	 */
	static Reply reply(State state, Request request) {
		int userId = request.integer("userId");
		Note note = state.notes.get(request.integer("experienceId"));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (note != null && state.users.containsKey(userId) && !request.text("content").isBlank()) {
			NoteReply quoted = state.noteReplies.get(request.integer("quoteReplyId"));
			NoteReply reply = new NoteReply(state.newId(), note.id, userId, request.text("content"),
					quoted != null && quoted.noteId == note.id ? quoted.id : 0, LocalDateTime.now().format(TIME));
			state.noteReplies.put(reply.id, reply);
			for (int to : new LinkedHashSet<>(List.of(note.userId, quoted == null ? 0 : quoted.userId))) {
				State.Message message = MessageService.tell(state, to, 27, userId, note.id, note.title, reply.content);
				if (message != null) {
					message.replyId = reply.id;
				}
			}
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("pk", reply.id);
			row.put("score", 0);
			rows.add(row);
		}
		return Reply.gzip(rows);
	}

	/** queryExperienceReply/user/pk/offset/limit: the note's replies, the latest first, with what each quotes. */
	static Reply replies(State state, Request request) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (NoteReply reply : state.noteReplies.values()) {
			if (reply.noteId == request.argInt(1)) {
				User user = state.users.get(reply.userId);
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("pk", reply.id);
				row.put("userId", reply.userId);
				row.put("userName", user.name);
				row.put("userPicture", user.picture);
				row.put("content", reply.content);
				row.put("createTimeDisplayString", reply.time.substring(0, 16));
				NoteReply quoted = state.noteReplies.get(reply.quoteReplyId);
				if (quoted != null) {
					row.put("atUserName", state.users.get(quoted.userId).name);
					row.put("atContent", quoted.content);
				}
				rows.add(0, row);
			}
		}
		return Reply.gzip(BookService.page(rows, request.argInt(2), request.argInt(3)));
	}

	/** deleteExperienceReply/user/pk: the replier or the note's writer takes a reply away. J 1, -1 when not allowed. */
	static Reply deleteReply(State state, Request request) {
		NoteReply reply = state.noteReplies.get(request.argInt(1));
		Note note = reply == null ? null : state.notes.get(reply.noteId);
		int userId = request.argInt(0);
		if (reply == null || (reply.userId != userId && (note == null || note.userId != userId))) {
			return Reply.value(-1);
		}
		state.noteReplies.remove(reply.id);
		return Reply.value(1);
	}

	/** getMyExperienceRelatedCount/user: one row with publishCount and draftCount. */
	static Reply myCounts(State state, Request request) {
		int published = 0;
		int drafts = 0;
		for (Note note : state.notes.values()) {
			if (note.userId == request.argInt(0)) {
				published += note.published;
				drafts += 1 - note.published;
			}
		}
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("publishCount", published);
		row.put("draftCount", drafts);
		return Reply.gzip(List.of(row));
	}

	/** The user's notes of one kind (user/offset/limit), the last saved first. */
	static Reply myNotes(State state, Request request, Predicate<Note> kind) {
		return Reply.gzip(BookService.page(noteRows(state, 0, kind), request.argInt(1), request.argInt(2)));
	}

	/** The note categories: the latest and the hot ones. */
	static Reply categories(State state, Request request) {
		return Reply.gzip(List.of(Map.of("pk", LATEST, "name", "最新"), Map.of("pk", HOT, "name", "最热")));
	}

	/** queryExperienceByCategoryV2/user/category/offset/limit: everyone's published notes, latest or hot. */
	static Reply notesByCategory(State state, Request request) {
		int category = request.argInt(1);
		List<Map<String, Object>> rows = category == LATEST || category == HOT
				? noteRows(state, category == HOT ? BY_VOTES : 0, n -> n.published == 1) : List.of();
		return Reply.gzip(BookService.page(rows, request.argInt(2), request.argInt(3)));
	}

	/** queryExperienceByLabel/user/label/offset/limit: the published notes of a label (a special topic that took them in). */
	static Reply notesByLabel(State state, Request request) {
		Column column = state.columns.get(request.argInt(1));
		List<Map<String, Object>> rows = noteRows(state, 0, n -> column != null && column.userId == 0 && shown(column, n));
		return Reply.gzip(BookService.page(rows, request.argInt(2), request.argInt(3)));
	}

	/** exists…ColumnSubmission/user: how many published notes the user has to put in a column; -1 for no such user. */
	static Reply publishedCount(State state, Request request) {
		int userId = request.argInt(0);
		if (!state.users.containsKey(userId)) {
			return Reply.value(-1);
		}
		return Reply.value(state.notes.values().stream().filter(n -> n.userId == userId && n.published == 1).count());
	}

	/**
	 * personalColumnSubmission or publicColumnSubmission/user/column/note/action: action 1 puts the
	 * writer's published note in the own column (or submits it to the public one), 2 takes it out
	 * (or withdraws a waiting submission). J 1, else 0.
	 */
	static Reply putInColumn(State state, Request request, boolean isPublic) {
		int userId = request.argInt(0);
		Column column = state.columns.get(request.argInt(1));
		Note note = state.notes.get(request.argInt(2));
		if (column == null || note == null || note.userId != userId || note.published != 1
				|| (isPublic ? column.userId != 0 : column.userId != userId)) {
			return Reply.value(0);
		}
		if (request.argInt(3) == 1) {
			column.notes.putIfAbsent(note.id, isPublic ? WAITING : 1);
		} else if (!isPublic || Integer.valueOf(WAITING).equals(column.notes.get(note.id))) {
			column.notes.remove(note.id);
		} else {
			return Reply.value(0);
		}
		return Reply.value(1);
	}

	/** The owner takes the notes experienceIds ("3,5") out of the column columnId. J 1, else 0. */
	static Reply removeFromColumn(State state, Request request) {
		Column column = state.columns.get(request.integer("columnId"));
		if (column == null || column.userId == 0 || column.userId != request.integer("userId")) {
			return Reply.value(0);
		}
		for (String id : request.text("experienceIds").split(",")) {
			column.notes.remove(id.isBlank() ? 0 : Integer.parseInt(id.trim()));
		}
		return Reply.value(1);
	}

	/**
	 * The user's published notes whose title holds search, to put in columnId: inColumn 1 in it, 0 not
	 * (personal); or 1-3 its state there, 4 not submitted (public). J: userId, columnId, search, offset, limit.
	 */
	static Reply notesForColumn(State state, Request request, boolean isPublic) {
		Column column = state.columns.get(request.integer("columnId"));
		int userId = request.integer("userId");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Note note : sorted(state, 0, n -> n.userId == userId && n.published == 1 && n.title.contains(request.text("search")))) {
			Integer inColumn = column == null ? null : column.notes.get(note.id);
			Map<String, Object> row = noteRow(state, note);
			row.put("inColumn", inColumn != null ? inColumn : isPublic ? NOT_SUBMITTED : 0);
			rows.add(row);
		}
		return Reply.gzip(BookService.page(rows, request.integer("offset"), request.integer("limit")));
	}

	/**
	 * The columns whose name holds search to put experienceId in: the user's own, with
	 * isArticleInThisColumn 1 or 0; or the public ones, with submissionStatus 1-3 its state there or 4.
	 * J: userId, experienceId, search, offset, limit.
	 */
	static Reply columnsForNote(State state, Request request, boolean isPublic) {
		int userId = request.integer("userId");
		int noteId = request.integer("experienceId");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Column column : state.columns.values()) {
			if ((isPublic ? column.userId == 0 : column.userId == userId) && column.name.contains(request.text("search"))) {
				Map<String, Object> row = columnRow(state, column, userId);
				Integer in = column.notes.get(noteId);
				if (isPublic) {
					row.put("submissionStatus", in == null ? NOT_SUBMITTED : in);
				} else {
					row.put("isArticleInThisColumn", in == null ? 0 : 1);
				}
				rows.add(row);
			}
		}
		return Reply.gzip(BookService.page(rows, request.integer("offset"), request.integer("limit")));
	}

	/**
	 * Makes a column of the user's (pk absent) or changes one (pk): name, description and, when
	 * sent, its picture (picture_file_name, picture_data Base64). J the column's pk, 0 when refused.
	 */
	static Reply saveColumn(State state, Request request) {
		int userId = request.integer("userId");
		Column column = request.integer("pk") > 0 ? state.columns.get(request.integer("pk")) : null;
		if (!state.users.containsKey(userId) || request.text("name").isBlank()
				|| (request.integer("pk") > 0 && (column == null || column.userId != userId))) {
			return Reply.value(0);
		}
		if (column == null) {
			column = new Column(state.newId(), userId);
			state.columns.put(column.id, column);
		}
		column.name = request.text("name");
		column.description = request.text("description");
		if (!request.text("picture_file_name").isEmpty()) {
			column.picture = userId + "/Column/" + request.text("picture_file_name");
			state.files.put(column.picture, Base64.getMimeDecoder().decode(request.text("picture_data")));
		}
		return Reply.value(column.id);
	}

	/** deletePersonalColumn/user/pk: the owner deletes the column; its notes stay. J 1, else 0. */
	static Reply deleteColumn(State state, Request request) {
		Column column = state.columns.get(request.argInt(1));
		if (column == null || column.userId == 0 || column.userId != request.argInt(0)) {
			return Reply.value(0);
		}
		state.columns.remove(column.id);
		return Reply.value(1);
	}

	/** get…ColumnInfo/user/pk: the column as one row; none for no such column of that kind. */
	static Reply columnInfo(State state, Request request, boolean isPublic) {
		Column column = state.columns.get(request.argInt(1));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (column != null && (column.userId == 0) == isPublic) {
			rows.add(columnRow(state, column, request.argInt(0)));
		}
		return Reply.gzip(rows);
	}

	/** queryExperienceIn…/user/pk/sort/offset/limit: the column's shown notes by votes (1), time (2) or views (3). */
	static Reply notesInColumn(State state, Request request, boolean isPublic) {
		Column column = state.columns.get(request.argInt(1));
		List<Map<String, Object>> rows = column != null && (column.userId == 0) == isPublic
				? noteRows(state, request.argInt(2), n -> shown(column, n)) : List.of();
		List<Map<String, Object>> page = BookService.page(rows, request.argInt(3), request.argInt(4));
		if (!page.isEmpty()) {
			page.get(0).put("isFirst", 1);
			page.get(page.size() - 1).put("isLast", 1);
		}
		return Reply.gzip(page);
	}

	/** follow…Column/user/pk/on: 1 follows the column, 0 stops. J 1, -1 for no such column or user. */
	static Reply follow(State state, Request request, boolean isPublic) {
		Column column = state.columns.get(request.argInt(1));
		int userId = request.argInt(0);
		if (column == null || (column.userId == 0) != isPublic || !state.users.containsKey(userId)) {
			return Reply.value(-1);
		}
		if (request.argInt(2) == 1) {
			column.followers.add(userId);
			MessageService.tell(state, column.userId, 36, userId, column.id, column.name, "");
		} else {
			column.followers.remove(userId);
		}
		return Reply.value(1);
	}

	/** Columns that match (viewer/…/offset/limit: the last two parts page), the newest first. */
	static Reply userColumns(State state, Request request, Predicate<Column> match) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Column column : state.columns.values()) {
			if (match.test(column)) {
				rows.add(0, columnRow(state, column, request.argInt(0)));
			}
		}
		int n = request.args.size();
		return Reply.gzip(BookService.page(rows, request.argInt(n - 2), request.argInt(n - 1)));
	}

	/** Whether a column shows the note: published, and in a public column taken in or approved. */
	private static boolean shown(Column column, Note note) {
		Integer in = column.notes.get(note.id);
		return in != null && note.published == 1 && (column.userId != 0 || in < WAITING);
	}

	/** The rows of the notes that match, in {@link #sorted} order. */
	private static List<Map<String, Object>> noteRows(State state, int sort, Predicate<Note> match) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Note note : sorted(state, sort, match)) {
			rows.add(noteRow(state, note));
		}
		return rows;
	}

	/** The notes that match, by votes (1), views (3) or else the last saved first. */
	static List<Note> sorted(State state, int sort, Predicate<Note> match) {
		List<Note> notes = new ArrayList<>();
		for (Note note : state.notes.values()) {
			if (match.test(note)) {
				notes.add(0, note);
			}
		}
		Comparator<Note> order = Comparator.comparing(n -> n.updateTime, Comparator.reverseOrder());
		if (sort == BY_VOTES) {
			order = Comparator.<Note>comparingInt(n -> n.votes.size() + replyCount(state, n)).reversed().thenComparing(order);
		} else if (sort == BY_VIEWS) {
			order = Comparator.<Note>comparingInt(n -> n.viewCount).reversed().thenComparing(order);
		}
		notes.sort(order);
		return notes;
	}

	private static int replyCount(State state, Note note) {
		return (int) state.noteReplies.values().stream().filter(r -> r.noteId == note.id).count();
	}

	/** A note as the lists show it: its text as a plain summary, its first picture, its counts. */
	static Map<String, Object> noteRow(State state, Note note) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("pk", note.id);
		MessageService.putUser(row, state, note.userId);
		row.put("title", note.title);
		String text = note.content.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
		row.put("summary", text.length() > 100 ? text.substring(0, 100) : text);
		row.put("isPublished", note.published);
		row.put("updateTime", note.updateTime);
		row.put("viewCount", note.viewCount);
		row.put("voteCount", note.votes.size());
		row.put("replyCount", replyCount(state, note));
		List<String> images = images(note);
		if (!images.isEmpty()) {
			row.put("firstPictureUrl", images.get(0));
			row.put("firstSquarePictureUrl", images.get(0) + (images.get(0).contains("?") ? "" : "?w=200&h=200"));
		}
		return row;
	}

	private static List<String> images(Note note) {
		List<String> images = new ArrayList<>();
		Matcher m = IMAGE.matcher(note.content);
		while (m.find()) {
			images.add(m.group(1));
		}
		return images;
	}

	/** A column as the lists show it; type 1 public, 2 personal; follow whether viewer follows it. */
	static Map<String, Object> columnRow(State state, Column column, int viewer) {
		User owner = state.users.get(column.userId);
		List<Note> notes = sorted(state, 0, n -> shown(column, n));
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("pk", column.id);
		row.put("type", column.userId == 0 ? 1 : 2);
		row.put("userId", column.userId);
		row.put("userName", owner == null ? "" : owner.name);
		row.put("name", column.name);
		row.put("description", column.description);
		row.put("picture", column.picture);
		row.put("poster", column.picture);
		row.put("articleCount", notes.size());
		row.put("experienceCount", notes.size());
		row.put("articleTitle", notes.isEmpty() ? "" : notes.get(0).title);
		row.put("follow", column.followers.contains(viewer) ? 1 : 0);
		return row;
	}
}
