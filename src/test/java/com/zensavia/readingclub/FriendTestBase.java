package com.zensavia.readingclub;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendGroupsActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** Steps of the book-friend tests: users and groups near one place, the group lists, popups. */
@Config(shadows = FriendTestBase.ShanghaiGeocoder.class)
public abstract class FriendTestBase extends AppTestBase {
	/** Where the device is: Shanghai, and a place 2 km from it. */
	static final double LONGITUDE = 121.47, LATITUDE = 31.23, NEAR_LATITUDE = 31.248;

	/** The device's geocoder: every place is in the city of Shanghai. */
	@Implements(Geocoder.class)
	public static class ShanghaiGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.CHINA);
			address.setAdminArea("上海");
			address.setLocality("上海市");
			return List.of(address);
		}
	}

	/** The device knows where it is (Shanghai), and the app may ask. */
	static void locateDevice() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(LONGITUDE);
		location.setLatitude(LATITUDE);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setLocationEnabled(true);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	static int me() {
		return Integer.parseInt(MainActivity.userId);
	}

	/** Another user, at latitude (0 for one whose device never told where it is). */
	static State.User user(String name, double latitude) {
		synchronized (WebServer.state()) {
			State.User user = WebServer.state().addUser(name);
			user.longitude = latitude == 0 ? 0 : LONGITUDE;
			user.latitude = latitude;
			return user;
		}
	}

	/** A group the user started, meeting near the device. */
	static State.FriendGroup group(int creatorId, String name) {
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			State.FriendGroup group = new State.FriendGroup(state.newId(), creatorId);
			group.name = name;
			group.description = "交换孩子看过的书";
			group.locateSwitch = 1;
			group.longitude = LONGITUDE;
			group.latitude = NEAR_LATITUDE;
			state.friendGroups.put(group.id, group);
			return group;
		}
	}

	/** The catalogue's book of that ISBN, put in the user's bookcase. */
	static State.Book own(int userId, String isbn) {
		synchronized (WebServer.state()) {
			State.Book book = WebServer.state().bookByIsbn(isbn);
			WebServer.state().userBooks.add(new State.UserBook(userId, book.id, System.currentTimeMillis()));
			return book;
		}
	}

	/** The My tab's book-friend groups, on that tab of them (R.id.tvItem1…3). */
	static BookFriendGroupsActivity groups(Activity main, int tab) throws Exception {
		BookFriendGroupsActivity groups = Steps.openFromMyTab(main, R.id.vBookFriend);
		groups.findViewById(tab).performClick();
		settle();
		return groups;
	}

	static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.lv_listview);
	}

	/** Taps the list's row that shows the text, as the row's own click listener takes it. */
	static void tapRow(Activity screen, String text) {
		tapRow(screen.getWindow().getDecorView(), text);
	}

	/** Taps the row that shows the text in the list (R.id.lv_listview) inside view. */
	static void tapRow(View view, String text) {
		ListView list = view.findViewById(R.id.lv_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, text) != null) {
				View item = row.findViewById(R.id.view_item);
				(item != null ? item : row).performClick();
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Taps the item with that text in the popup menu showing last. */
	static void choose(String item) throws InterruptedException {
		find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item).performClick();
		settle();
	}

	/** The text view in view that shows the text; null if none. */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
