package com.zensavia.readingclub;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;

import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Offering books for exchange from the My tab's 换书借书, and talking about them. */
public class ExchangeTest extends BookTestBase {
	private static final String HOLES = "9780374332655";

	/** The exchange news, opened from the My tab. */
	static Activity exchangeNews(Activity main) throws Exception {
		Activity exchange = Steps.openFromMyTab(main, R.id.vExchange);
		exchange.findViewById(R.id.tvItem4).performClick();
		return next(exchange);
	}

	/** Publishes the first book of the user's bookcase for exchange at that price, from the news. */
	static void publish(Activity news, String price, String content) throws Exception {
		news.findViewById(R.id.title_right_tv).performClick();
		Activity publish = next(news);
		publish.findViewById(R.id.book_ll).performClick();
		Activity picker = next(publish);
		picker.findViewById(R.id.llItem1).performClick();
		Activity store = next(picker);
		BorrowTest.clickInRow(store.findViewById(R.id.lv_listview), 0, R.id.v1);
		store.findViewById(R.id.title_right_tv).performClick();
		publish.findViewById(R.id.rlPrice).performClick();
		Activity price2 = next(publish);
		((EditText) price2.findViewById(R.id.etPrice)).setText(price);
		price2.findViewById(R.id.tv2).performClick();
		price2.findViewById(R.id.title_right_tv).performClick();
		((EditText) publish.findViewById(R.id.etContent)).setText(content);
		publish.findViewById(R.id.title_right_tv).performClick();
		settle();
		Steps.returnTo(news, publish);
	}

	@Test
	public void aBookPublishedForExchangeShowsToAFanWhoseReplyShowsToTheOwner() throws Exception {
		Activity main = signIn("换书人");
		int owner = userId();
		synchronized (WebServer.state()) {
			WebServer.state().userBooks.add(new State.UserBook(owner, bookId(HOLES), System.currentTimeMillis()));
		}
		Activity news = exchangeNews(main);
		publish(news, "12", "九成新，想换一本绘本");
		String row = String.join("|", rowTexts(news.findViewById(R.id.lv_listview)));
		assertTrue(row, row.contains("九成新，想换一本绘本") && row.contains("12元/较新"));
		synchronized (WebServer.state()) {
			assertEquals(List.of(bookId(HOLES)), WebServer.state().bookTransfers.values().iterator().next().bookIds);
		}

		ConversationTest.signOut();
		Activity fan = signIn("想换书的人");
		synchronized (WebServer.state()) {
			WebServer.state().follows.computeIfAbsent(userId(), k -> new LinkedHashSet<>()).add(owner);
		}
		ListView list = exchangeNews(fan).findViewById(R.id.lv_listview);
		assertTrue(String.join("|", rowTexts(list)).contains("九成新，想换一本绘本"));
		BorrowTest.clickInRow(list, 1, R.id.tvAddReply);
		Activity single = next((Activity) list.getContext());
		EditText input = single.findViewById(R.id.etContent);
		input.setText("我有《小王子》，换吗？");
		single.findViewById(R.id.btnComment).performClick();
		settle();
		assertTrue(String.join("|", rowTexts(single.findViewById(R.id.lv_listview))).contains("我有《小王子》，换吗？"));

		Activity again = ConversationTest.signInAgain("换书人");
		assertTrue(texts(ConversationTest.messages(again, R.id.rbMsg)).contains("我有《小王子》，换吗？"));
		ListView mine = Steps.<Activity>openFromMyTab(again, R.id.vExchange).findViewById(R.id.lv_listview);
		BorrowTest.clickInRow(mine, 1, R.id.tvAddReply);
		row = String.join("|", rowTexts(next((Activity) mine.getContext()).findViewById(R.id.lv_listview)));
		assertTrue(row, row.contains("想换书的人") && row.contains("我有《小王子》，换吗？"));
	}
}
