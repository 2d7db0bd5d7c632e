/*
 * Drives the start of the app against the test WebServer: registering, a wrong password, an
 * account without a child, a first sign-in through tvWechat, and the location upload from the main
 * screen. Each test starts from launchApp and clicks through screens by their view ids. Where an
 * outcome shows up later, waitFor polls the next started activity, a toast or the server's State.
 * The helpers account and logIn put a childless user straight into the server state and then type
 * its credentials into the login screen.
 */
package com.zensavia.readingclub.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabmy.MyChildListActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.utils.Const;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.zensavia.readingclub.Steps.pickDate;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

	@Test
	public void aNewUserRegistersAddsAChildAndLandsOnTheFourTabs() throws Exception {
		Activity login = launchApp();
		login.findViewById(R.id.tvToRegister).performClick();
		((EditText) login.findViewById(R.id.etRegAccount)).setText("newreader@example.com");
		((EditText) login.findViewById(R.id.etRegName)).setText("新读者");
		((EditText) login.findViewById(R.id.etRegPassword)).setText("secret1");
		login.findViewById(R.id.tvRegister).performClick();
		// The register click leads on only after the server has answered, so the test waits for
		// another screen to be started before next takes it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

		Activity addChild = next(login);
		assertTrue(addChild instanceof RegisterNextTwoActivity);
		((EditText) addChild.findViewById(R.id.etNickname)).setText("小明");
		addChild.findViewById(R.id.tvBirthday).performClick();
		// pickDate answers the date picker that tvBirthday opened, giving the child a birthday.
		pickDate(2016, 3, 8);
		addChild.findViewById(R.id.title_right_tv).performClick();
		waitFor(() -> shadowOf(addChild).peekNextStartedActivity() != null);

		Activity children = next(addChild);
		assertTrue(children instanceof MyChildListActivity);
		// The child list fills in from the server, so the test waits for the new child's name
		// before going on to the main screen.
		waitFor(() -> texts(children).contains("小明"));
		children.findViewById(R.id.title_right_tv).performClick();
		Activity main = next(children);
		assertTrue(main instanceof MainActivity);
		assertTrue(texts(main).containsAll(List.of("首页", "阅读", "讨论", "我的")));

		// Started again, the app remembers the signed-in user.
		assertTrue(launchApp() instanceof MainActivity);
	}

	@Test
	public void aWrongPasswordIsToldAndTheLoginScreenStays() throws Exception {
		Activity login = logIn(account("忘记密码的人"), "wrong12");
		// The refusal shows only as a toast: the login screen stays open and starts nothing else.
		waitFor(() -> "密码不正确".equals(toast()));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void aUserWithoutAChildIsAskedForOneEachStartUntilAdded() throws Exception {
		Activity login = logIn(account("没有孩子的人"), "secret1");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(next(login) instanceof RegisterNextTwoActivity);
		// A second launch asks for a child again, because the account still has none.
		assertTrue(launchApp() instanceof RegisterNextTwoActivity);
	}

	@Test
	public void aFirstWechatSignInMakesAnAccountThatAddsItsChild() throws Exception {
		Activity login = launchApp();
		login.findViewById(R.id.tvWechat).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(next(login) instanceof RegisterNextTwoActivity);
		// The tvWechat sign-in must have created an account on the server under the name 微信用户.
		assertNotNull(WebServer.state().findByName("微信用户"));
	}

	@Test
	public void theMainScreenUploadsWhereTheDeviceIs() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Location permission is granted, the GPS provider is enabled and a fix is simulated, all
		// before signing in, so the main screen has a position as soon as it starts.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(121.47);
		here.setLatitude(31.23);
		shadowOf(locationManager).simulateLocation(here);

		signIn("在上海的人");
		State.User user = WebServer.state().findByName("在上海的人");
		// Comparing with == holds only if the server stores the very doubles simulated above,
		// 121.47 and 31.23.
		waitFor(() -> user.longitude == 121.47 && user.latitude == 31.23);
	}

	/** An account with that name and the password secret1, with no child; returns its account name. */
	private static String account(String name) {
		// The user is set up while holding the lock on the shared server state, so code
		// synchronizing on the same object never sees it half filled in.
		synchronized (WebServer.state()) {
			State.User user = WebServer.state().addUser(name);
			// The account name is built from the new id, so each call gives a distinct login.
			user.account = user.id + "@example.com";
			// The stored password is the Const.getMD5Str of secret1, while logIn types the plain
			// secret1. A sign-in therefore succeeds only if the app hashes what is typed in the
			// same way.
			user.password = Const.getMD5Str("secret1");
			return user.account;
		}
	}

	/** Starts the app and signs in on its login screen; returns that screen. */
	private static Activity logIn(String account, String password) throws Exception {
		Activity login = launchApp();
		((EditText) login.findViewById(R.id.etAccount)).setText(account);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		// Only clicks tvLogin; callers wait themselves for whatever the click leads to.
		login.findViewById(R.id.tvLogin).performClick();
		return login;
	}
}
