package com.zensavia.readingclub;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavia.readingclub.activity.bookcase.DeleteMyShareBooksActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendGroupsActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendsInfoActivity;
import com.zensavia.readingclub.activity.bookfriend.LibraryActivity;
import com.zensavia.readingclub.activity.bookfriend.SearchLibraryBooksActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertTrue;

public class LibraryTest extends FriendTestBase {

	/** The library of the user's group of that name, from the My tab. */
	private static LibraryActivity library(Activity main, String group) throws Exception {
		BookFriendGroupsActivity mine = groups(main, R.id.tvItem1);
		tapRow(mine, group);
		BookFriendsInfoActivity page = next(mine);
		page.findViewById(R.id.vLib).performClick();
		return next(page);
	}

	@Test
	public void aBookSharedFromTheBookcaseShowsInTheLibraryAndInItsSearch() throws Exception {
		Activity main = signIn("藏书人");
		group(me(), "邻里图书馆");
		own(me(), "9780333710937");
		LibraryActivity library = library(main, "邻里图书馆");
		library.findViewById(R.id.title_right).performClick();
		choose("共享图书");
		choose("从我家书房选取");
		DeleteMyShareBooksActivity pick = next(library);
		ListView books = list(pick);
		books.getAdapter().getView(0, null, books).findViewById(R.id.v1).performClick();
		pick.findViewById(R.id.title_right_tv).performClick();
		waitFor(pick::isFinishing);
		waitFor(() -> rowTexts(list(library)).containsAll(List.of("The Gruffalo", "藏书人")));

		library.findViewById(R.id.title_search).performClick();
		SearchLibraryBooksActivity search = next(library);
		((EditText) search.findViewById(R.id.et)).setText("gruffalo");
		waitFor(() -> rowTexts(list(search)).containsAll(List.of("The Gruffalo", "藏书人")));
		((EditText) search.findViewById(R.id.et)).setText("hobbit");
		waitFor(() -> !rowTexts(list(search)).contains("The Gruffalo"));
	}
}
