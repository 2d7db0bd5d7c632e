/*
 * Checks the score screen's paging and its two tabs. Twenty-five earned entries and one exchange
 * are written straight into the in-process server state. The list first shows 20 entries, newest
 * first, and loads the remaining 5 when scrolled to the bottom. The exchange tab then lists only
 * the exchange.
 */
package com.zensavia.readingclub.fragment;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.widget.BottomLoadListView;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static com.zensavia.readingclub.Steps.openFromMyTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScoreFragmentTest extends AppTestBase {

	@Test
	public void pointsComeTwentyAPageAndExchangesOnTheirOwnTab() throws Exception {
		Activity main = signIn("攒积分的人");
		State state = WebServer.state();
		int userId = Integer.parseInt(MainActivity.userId);
		// The server state is locked while it is written, because the server reads it from its own
		// threads.
		synchronized (state) {
			// Entries are added with values 1 to 25 in that order, so "发表书评25" is the newest.
			for (int i = 1; i <= 25; i++) {
				state.addScore(userId, "发表书评" + i, i, false);
			}
			state.addScore(userId, "兑换图书", 100, true);
		}
		Activity score = openFromMyTab(main, R.id.vScore);

		BottomLoadListView list = score.findViewById(R.id.lv_listview);
		waitFor(() -> rows(list).getCount() == 20);
		// The first row is the newest entry, so the list is ordered newest first.
		assertEquals("发表书评25", ((Map<?, ?>) rows(list).getItem(0)).get("source"));
		// Selecting the last row and then reporting an idle scroll state is what makes the
		// bottom-loading list ask for the next page.
		list.setSelection(list.getCount() - 1);
		settle();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 20 rows from the first page plus the 5 left over gives 25.
		waitFor(() -> rows(list).getCount() == 25);
		// The last row is the oldest entry, "发表书评1".
		assertEquals("发表书评1", ((Map<?, ?>) rows(list).getItem(24)).get("source"));

		score.findViewById(R.id.rbScoreExchange).performClick();
		settle();
		ListView exchanges = score.findViewById(R.id.lv_listview);
		waitFor(() -> rows(exchanges).getCount() == 1);
		// The single exchange row shows the "福利" label, its source and its 100 points.
		assertTrue(texts(score).containsAll(List.of("福利", "兑换图书", "100")));
	}

	/** The list's own rows, without its header and footer. */
	private static ListAdapter rows(ListView list) {
		// The cast holds only while the list has a header or footer view, since only then does
		// ListView wrap its adapter in a HeaderViewListAdapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}
}
