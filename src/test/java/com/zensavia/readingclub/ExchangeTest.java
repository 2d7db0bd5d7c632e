/*
 * Drives the exchange screens through Robolectric against the in-process WebServer state, covering
 * publishing, replies, closing and reopening, who may see an exchange, search, the
 * who-has-this-book count and neighbour suggestions. Each test signs in, then seeds
 * WebServer.state() directly, always inside a block synchronized on that state, or builds data
 * through the screens with publish. It then checks list rows or the state objects themselves.
 * exchangeNews and toggle wrap navigation and confirmation steps that tests repeat, and offer
 * seeds one exchange with chosen audiences for the visibility test.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offering books for exchange from the My tab's 换书借书, and talking about them. */
public class ExchangeTest extends BookTestBase {
	/**
	 * ISBNs passed to bookId; HOLES backs three tests, while LORAX, GIVING_TREE and GRINCH each
	 * back only one.
	 */
	private static final String HOLES = "9780374332655", LORAX = "9780394823379", GIVING_TREE = "9780060256654",
			GRINCH = "9780394800790";

	/** The exchange news, opened from the My tab. */
	static Activity exchangeNews(Activity main) throws Exception {
		// tvItem4 is the exchange entry; the news is the second of the activities openFromExchange
		// returns.
		return BorrowTest.openFromExchange(main, R.id.tvItem4)[1];
	}

	/** Publishes the first book of the user's bookcase for exchange at that price, from the news. */
	static void publish(Activity news, String price, String content) throws Exception {
		// The news's right title button opens the publish screen.
		news.findViewById(R.id.title_right_tv).performClick();
		Activity publish = next(news);
		// Choosing a book goes from publish through a picker (its llItem1) into the bookcase list,
		// and the list's title button returns to publish.
		publish.findViewById(R.id.book_ll).performClick();
		Activity picker = next(publish);
		picker.findViewById(R.id.llItem1).performClick();
		Activity store = next(picker);
		// Marks the first bookcase row, so the caller must have put the wanted book in the
		// bookcase first.
		BorrowTest.clickInRow(store.findViewById(R.id.lv_listview), 0, R.id.v1);
		store.findViewById(R.id.title_right_tv).performClick();
		publish.findViewById(R.id.rlPrice).performClick();
		Activity priceScreen = next(publish);
		((EditText) priceScreen.findViewById(R.id.etPrice)).setText(price);
		// tv2 is the one choice tapped on the price screen; the first test expects "较新" beside the
		// price.
		priceScreen.findViewById(R.id.tv2).performClick();
		EditText shipment = priceScreen.findViewById(R.id.etShipment);
		String shipped = shipment.getText().toString();
		// "5,5" is tried first and the screen must stay open, so this value is rejected; the
		// field's earlier value is then restored so the second confirm goes through.
		shipment.setText("5,5");
		priceScreen.findViewById(R.id.title_right_tv).performClick();
		assertFalse(priceScreen.isFinishing());
		shipment.setText(shipped);
		priceScreen.findViewById(R.id.title_right_tv).performClick();
		((EditText) publish.findViewById(R.id.etContent)).setText(content);
		// Sends the exchange; settle lets the request finish before returning to the news.
		publish.findViewById(R.id.title_right_tv).performClick();
		settle();
		// Back on the news so the caller reads the refreshed list.
		Steps.returnTo(news, publish);
	}

	@Test
	public void aBookPublishedForExchangeShowsToAFanWhoseReplyShowsToTheOwner() throws Exception {
		Activity main = signIn("换书人");
		int owner = userId();
		synchronized (WebServer.state()) {
			// Puts HOLES in the owner's bookcase so publish's first-row pick selects it.
			WebServer.state().userBooks.add(new State.UserBook(owner, bookId(HOLES), System.currentTimeMillis()));
		}
		Activity news = exchangeNews(main);
		publish(news, "12", "九成新，想换一本绘本");
		// Row texts are joined with "|" so one contains check can span a row's fields.
		String row = String.join("|", rowTexts(news.findViewById(R.id.lv_listview)));
		// The price "12" entered in publish shows as "12元/较新".
		assertTrue(row, row.contains("九成新，想换一本绘本") && row.contains("12元/较新"));
		synchronized (WebServer.state()) {
			// The owner's transfer must hold exactly the picked book.
			assertEquals(List.of(bookId(HOLES)), WebServer.state().bookTransfers.values().stream()
					.filter(t -> t.userId == owner).findFirst().get().bookIds);
		}

		ConversationTest.signOut();
		Activity fan = signIn("想换书的人");
		synchronized (WebServer.state()) {
			// The fan follows the owner so the exchange reaches the fan's news.
			WebServer.state().follows.computeIfAbsent(userId(), k -> new LinkedHashSet<>()).add(owner);
		}
		ListView list = exchangeNews(fan).findViewById(R.id.lv_listview);
		assertTrue(String.join("|", rowTexts(list)).contains("九成新，想换一本绘本"));
		// Row 0 of these lists holds the search box (the search test taps searchET there), so row
		// 1 is the first exchange; tvAddReply opens its single page.
		BorrowTest.clickInRow(list, 1, R.id.tvAddReply);
		Activity single = next((Activity) list.getContext());
		EditText input = single.findViewById(R.id.etContent);
		input.setText("我有《小王子》，换吗？");
		single.findViewById(R.id.btnComment).performClick();
		settle();
		assertTrue(String.join("|", rowTexts(single.findViewById(R.id.lv_listview))).contains("我有《小王子》，换吗？"));

		// Back as the owner, the reply must show among the messages of the rbMsg tab and on the
		// single page of the owner's own exchange, with the replier's name.
		Activity again = ConversationTest.signInAgain("换书人");
		assertTrue(texts(ConversationTest.messages(again, R.id.rbMsg)).contains("我有《小王子》，换吗？"));
		// vExchange on the My tab lists the signed-in user's own exchanges.
		ListView mine = Steps.<Activity>openFromMyTab(again, R.id.vExchange).findViewById(R.id.lv_listview);
		BorrowTest.clickInRow(mine, 1, R.id.tvAddReply);
		row = String.join("|", rowTexts(next((Activity) mine.getContext()).findViewById(R.id.lv_listview)));
		assertTrue(row, row.contains("想换书的人") && row.contains("我有《小王子》，换吗？"));
	}

	/** Taps the 关闭/发布 of the first of my exchanges and confirms, as the owner does. */
	private static void toggle(ListView mine) throws Exception {
		// tvClose toggles: it closes an open exchange and republishes a closed one, each after the
		// confirm dialog.
		BorrowTest.clickInRow(mine, 1, R.id.tvClose);
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		settle();
		// Advances the clock 300 ms so delayed work posted on the main looper runs, then settles
		// again for any request it starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		settle();
	}

	@Test
	public void myExchangeClosesReopensAndSavesItsEdit() throws Exception {
		Activity main = signIn("改换书的人");
		State.BookTransfer transfer;
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			// Seeded in state rather than published, so the edit screen starts from known content
			// and one book.
			transfer = new State.BookTransfer(state.newId(), userId());
			transfer.content = "旧的说明";
			transfer.fansVisible = true;
			transfer.bookIds = List.of(bookId(HOLES));
			state.bookTransfers.put(transfer.id, transfer);
		}
		ListView mine = Steps.<Activity>openFromMyTab(main, R.id.vExchange).findViewById(R.id.lv_listview);
		toggle(mine);
		// The asserts read the seeded transfer object itself: status 1 is closed and the row gains
		// "(已关闭)", status 0 is open again.
		assertEquals(1, transfer.status);
		assertTrue(String.join("|", rowTexts(mine)).contains("(已关闭)"));
		toggle(mine);
		assertEquals(0, transfer.status);

		// tvModify opens the edit screen filled with the stored content.
		BorrowTest.clickInRow(mine, 1, R.id.tvModify);
		Activity edit = next((Activity) mine.getContext());
		EditText content = edit.findViewById(R.id.etContent);
		assertEquals("旧的说明", content.getText().toString());
		content.setText("新的说明");
		edit.findViewById(R.id.title_right_tv).performClick();
		settle();
		assertEquals("新的说明", transfer.content);
		// Editing the text leaves the book list as it was.
		assertEquals(List.of(bookId(HOLES)), transfer.bookIds);
		assertTrue(String.join("|", rowTexts(mine)).contains("新的说明"));
	}

	/** An exchange of Holes that a new user offers with that text, shown to fans, group members or neighbours. */
	private static State.User offer(String name, String content, boolean fans, boolean members, boolean neighbours) {
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			// Each offer gets a new owner, so offers differ by owner and each audience flag is
			// tested on its own.
			State.User owner = state.addUser(name);
			State.BookTransfer transfer = new State.BookTransfer(state.newId(), owner.id);
			transfer.content = content;
			transfer.bookIds = List.of(bookId(HOLES));
			transfer.fansVisible = fans;
			transfer.groupMemberVisible = members;
			transfer.neighborVisible = neighbours;
			state.bookTransfers.put(transfer.id, transfer);
			return owner;
		}
	}

	@Test
	public void theNewsAndItsSearchShowOpenExchangesOnlyToThoseTheyAreShownTo() throws Exception {
		Activity main = signIn("看换书的人");
		// One offer per case: fans-only from a followed user (shown), fans and members from a
		// stranger (hidden, neither applies), members-only from a group creator (shown),
		// neighbours-only nearby (shown), and a closed one (hidden).
		State.User followed = offer("关注的人", "给粉丝看", true, false, false);
		offer("陌生人", "只给粉丝和组员看", true, true, false);
		State.User member = offer("组员", "给组员看", false, true, false);
		State.User neighbour = offer("邻居", "给邻居看", false, false, true);
		State.User closing = offer("关了的人", "已经换掉了", true, false, true);
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			// A group started by member with the signed-in user added makes that user a group
			// member.
			State.FriendGroup group = new State.FriendGroup(state.newId(), member.id);
			group.members.put(userId(), LocalDateTime.now());
			state.friendGroups.put(group.id, group);
			for (State.User owner : List.of(followed, closing)) {
				state.follows.computeIfAbsent(userId(), k -> new LinkedHashSet<>()).add(owner.id);
			}
			state.users.get(userId()).latitude = 31.2304;
			state.users.get(userId()).longitude = 121.4737;
			// 0.01 degrees of latitude apart at one longitude is about 1.1 km.
			neighbour.latitude = closing.latitude = 31.2404;
			neighbour.longitude = closing.longitude = 121.4737;
			// Closing this exchange keeps it hidden even though its owner is followed and near.
			state.bookTransfers.values().stream().filter(t -> t.userId == closing.id).findFirst().get().status = 1;
		}
		Activity news = exchangeNews(main);
		String rows = String.join("|", rowTexts(news.findViewById(R.id.lv_listview)));
		assertTrue(rows, rows.contains("给粉丝看") && rows.contains("给组员看") && rows.contains("给邻居看"));
		assertFalse(rows, rows.contains("只给粉丝和组员看") || rows.contains("已经换掉了"));

		// Row 0's searchET opens the search screen.
		BorrowTest.clickInRow(news.findViewById(R.id.lv_listview), 0, R.id.searchET);
		Activity search = next(news);
		EditText word = search.findViewById(R.id.et);
		// Every offer is of HOLES, so "holes" matches all of them and the search must apply the
		// same visibility rules as the news.
		word.setText("holes");
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		rows = String.join("|", rowTexts(search.findViewById(R.id.lv_listview)));
		assertTrue(rows, rows.contains("给粉丝看") && rows.contains("给组员看") && rows.contains("给邻居看"));
		assertFalse(rows, rows.contains("只给粉丝和组员看") || rows.contains("已经换掉了"));
	}

	@Test
	public void theBookPageCountsWhoElseHasTheBookAndListsThem() throws Exception {
		Activity main = signIn("找书的人");
		BorrowTest.bookFriend("有这本书的书友", LORAX);
		long others;
		synchronized (WebServer.state()) {
			WebServer.state().userBooks.add(new State.UserBook(userId(), bookId(LORAX), System.currentTimeMillis()));
			// Counted from state after adding the user's own copy and excluding the user, so the
			// number is right whatever other LORAX holders the state has.
			others = WebServer.state().userBooks.stream().filter(own -> own.bookId == bookId(LORAX) && own.userId != userId()).count();
		}
		BookInfoActivity.launch(main, bookId(LORAX));
		Activity book = next(main);
		// Both the book page label and the holders' title use this count.
		assertTrue(texts(book).contains("谁有这本书(" + others + ")"));
		book.findViewById(R.id.rlHasUser).performClick();
		Activity who = next(book);
		assertEquals(others + "人有《The Lorax》", ((TextView) who.findViewById(R.id.title_txt)).getText().toString());
		// The holders list shows the book friend's name together with "好友".
		assertTrue(rowTexts(who.findViewById(R.id.lv_listview)).containsAll(List.of("有这本书的书友", "好友")));
	}

	/**
	 * Users with a book no other test uses, on the wish list of a new user: the holder who lives near
	 * is suggested as a neighbour, the one whose place is not known is not suggested.
	 */
	@Test
	public void aUserSeesTheNeighbourWhoHoldsABookOnTheirWishListAndOpensTheSuggestions() throws Exception {
		Activity main = signIn("想读书的人");
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			State.User neighbour = state.addUser("有书的邻居");
			// Two holders, of which only the first is given coordinates below.
			for (State.User holder : List.of(neighbour, state.addUser("不知在哪的人"))) {
				state.userBooks.add(new State.UserBook(holder.id, bookId(GIVING_TREE), System.currentTimeMillis()));
			}
			state.wishes.add(new State.Wish(userId(), bookId(GIVING_TREE), System.currentTimeMillis()));
			state.users.get(userId()).latitude = 31.2304;
			neighbour.latitude = 31.2404;
			// Same longitude, 0.01 degrees of latitude apart (about 1.1 km), inside the "5公里内邻居"
			// label.
			state.users.get(userId()).longitude = neighbour.longitude = 121.4737;
		}
		Activity exchange = Steps.openFromMyTab(main, R.id.vExchange);
		// tab_who_has lists users holding books on the user's wish list.
		exchange.findViewById(R.id.tab_who_has).performClick();
		settle();
		ListView list = exchange.findViewById(R.id.lv_listview);
		String rows = String.join("|", rowTexts(list));
		assertTrue(rows, rows.contains("有书的邻居|有1本我想读的书|5公里内邻居"));
		assertFalse(rows, rows.contains("不知在哪的人"));
		// Row 1's exchange_books opens the suggestions, whose row 0 head opens the holder's
		// profile.
		BorrowTest.clickInRow(list, 1, R.id.exchange_books);
		Activity suggest = next(exchange);
		rows = String.join("|", rowTexts(suggest.findViewById(R.id.lv_listview)));
		assertTrue(rows, rows.contains("有书的邻居有1本我想读的书"));
		BorrowTest.clickInRow(suggest.findViewById(R.id.lv_listview), 0, R.id.ivHead);
		Activity person = next(suggest);
		assertTrue(person instanceof OtherPersonActivity);
		assertTrue(texts(person).toString(), texts(person).contains("有书的邻居"));
	}

	@Test
	public void theNeighbourWhoWantsMyBookOpensFromTheirPicture() throws Exception {
		Activity main = signIn("有书的主人");
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			State.User wisher = state.addUser("想读我书的邻居");
			state.userBooks.add(new State.UserBook(userId(), bookId(GRINCH), System.currentTimeMillis()));
			state.wishes.add(new State.Wish(wisher.id, bookId(GRINCH), System.currentTimeMillis()));
			// Owner and wisher share one point, so the wisher counts as a neighbour.
			for (State.User user : List.of(state.users.get(userId()), wisher)) {
				user.latitude = 31.2304;
				user.longitude = 121.4737;
			}
		}
		Activity exchange = Steps.openFromMyTab(main, R.id.vExchange);
		// tab_who_wants lists users who wish for the user's books.
		exchange.findViewById(R.id.tab_who_wants).performClick();
		settle();
		ListView list = exchange.findViewById(R.id.lv_listview);
		assertTrue(rowTexts(list).toString(), rowTexts(list).contains("想读我书的邻居"));
		// Row 1's picture opens the wisher's profile.
		BorrowTest.clickInRow(list, 1, R.id.ivHead);
		Activity person = next(exchange);
		assertTrue(person instanceof OtherPersonActivity);
		assertTrue(texts(person).toString(), texts(person).contains("想读我书的邻居"));
	}
}
