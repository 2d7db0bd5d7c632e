package com.zensavia.readingclub;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavia.readingclub.activity.LauncherActivity;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DateUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a test in the app under Robolectric with the web-server stand-in started and every
 * plain-http request pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startServer() {
		WebServer.start();
	}

	/**
	 * The app keeps its signed-in user and its open screens in statics, which outlast a test in the
	 * same class loader: each test starts signed out with no screen open, as a new process would.
	 */
	@Before
	public void startSignedOut() throws Exception {
		MainActivity.userId = "0";
		MyApplication.mUserInfo = null;
		Path classes = Paths.get("target/classes");
		try (Stream<Path> files = Files.walk(classes.resolve("com/zensavia/readingclub"))) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
				String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
				for (Field field : Class.forName(name, false, getClass().getClassLoader()).getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
							&& (Activity.class.isAssignableFrom(field.getType()) || Fragment.class.isAssignableFrom(field.getType()))) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		}
	}

	/** Runs the main looper until done holds, as the app waits for its server's replies. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Lets the app's pending server calls answer and the main looper run dry. */
	protected static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that from started last, as Android would, and waits for its first replies. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started no screen", intent);
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Starts the app from its launcher and follows it to the screen where it stays. */
	protected static Activity launchApp() throws Exception {
		Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		settle();
		while (activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() != null) {
			activity = next(activity);
		}
		return activity;
	}

	/**
	 * Signs in as a new user of that name (account name@example.com, also its e-mail, password secret1),
	 * with one child born 2015-06-01, through the login screen, as a user who
	 * has registered before; returns the main screen it lands on.
	 */
	protected static Activity signIn(String name) throws Exception {
		State.User user;
		synchronized (WebServer.state()) {
			user = WebServer.state().addUser(name);
			user.account = name + "@example.com";
			user.email = user.account;
			user.password = Const.getMD5Str("secret1");
			WebServer.state().addChild(user.id, name + "的孩子").birthday = "2015-06-01";
		}
		Activity login = launchApp();
		((EditText) login.findViewById(R.id.etAccount)).setText(user.account);
		((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
		login.findViewById(R.id.tvLogin).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login);
	}

	/** The age of {@link #signIn}'s child as the screens show it ("11岁"). */
	protected static String childAge() {
		return DateUtils.calculateReadingChildAge((int) ChronoUnit.MONTHS.between(LocalDate.of(2015, 6, 1), LocalDate.now()));
	}

	/** The texts a user sees on the screen: every shown text view's text, in layout order. */
	protected static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	/** The page the web view loaded last, as the server serves it. */
	protected static String page(WebView view) throws Exception {
		return new String(new URL(shadowOf(view).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The text of the toast shown last (the app shows one toast at a time), once the main looper has run; null before any. */
	protected static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_tv)).getText().toString();
	}

	/** The texts of every row the list's adapter holds, laid out or not, in order (headers and footers included). */
	protected static List<String> rowTexts(AdapterView<?> list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
			collectAll(row, texts);
		}
		return texts;
	}

	private static void collectAll(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectAll(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
