package com.zensavia.readingclub.activity.note;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.tabmy.MyNoteActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.FileOutputStream;
import java.time.LocalDateTime;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the note and column screens that their tests share. */
public abstract class NoteTestBase extends AppTestBase {

	/** Signs in and opens the entry of the My tab with that id; returns the screen it opens. */
	protected static <T extends Activity> T openFromMyTab(String name, int entry) throws Exception {
		Activity main = signIn(name);
		main.findViewById(R.id.rbMy).performClick();
		settle();
		main.findViewById(entry).performClick();
		return next(main);
	}

	/** Opens the entry of the My tab with that id on the main screen; returns the screen it opens. */
	protected static <T extends Activity> T openFromMyTab(int entry) throws Exception {
		MainActivity.mainActivity.findViewById(entry).performClick();
		return next(MainActivity.mainActivity);
	}

	/** Opens the note in row position of my notes, the list pulled fresh. */
	protected static WebNoteActivity open(MyNoteActivity notes, int position) throws Exception {
		notes.onRefresh();
		settle();
		row((ListView) notes.findViewById(R.id.lv_listview), position).performClick();
		return next(notes);
	}

	/** The signed-in user's account on the server. */
	protected static State.User me() {
		return WebServer.state().users.get(Integer.parseInt(MainActivity.userId));
	}

	/** A published note of that user, as the editor would have stored it. */
	protected static State.Note note(State.User user, String title, String text) {
		synchronized (WebServer.state()) {
			State.Note note = new State.Note(WebServer.state().newId(), user.id);
			note.title = title;
			note.content = "<p>" + text + "</p>";
			note.published = 1;
			note.updateTime = LocalDateTime.of(2016, 3, 1, 10, 0).plusSeconds(note.id).toString().replace('T', ' ');
			WebServer.state().notes.put(note.id, note);
			return note;
		}
	}

	/** Writes a new note from my notes' 写日志, as {@link #write}. */
	protected static WebWriteArticleFinishActivity writeNew(MyNoteActivity notes, String title, String text,
			boolean picture) throws Exception {
		notes.findViewById(R.id.tvRight).performClick();
		return write(next(notes), title, text, picture);
	}

	/**
	 * Writes a note in the editor as its page hands the text over: with a picture taken by the
	 * camera when picture holds; returns the finish screen that 继续 opens.
	 */
	protected static WebWriteArticleFinishActivity write(WebWriteArticleActivity write, String title, String text,
			boolean picture) throws Exception {
		String html = "<div>" + text + "</div>";
		if (picture) {
			// The page reports the text's focus, which lets the picture buttons work.
			write.setKeyBoardPictrueEnable(1);
			settle();
			write.findViewById(R.id.ivCamera).performClick();
			Intent camera = shadowOf(write).getNextStartedActivity();
			Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
			try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			shadowOf(write).receiveResult(camera, Activity.RESULT_OK, null);
			settle();
			// The page puts the picture it is told to insert into the text.
			String js = shadowOf((WebView) write.findViewById(R.id.webView)).getLastLoadedUrl();
			html += "<div><img src=\"" + js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")) + "\"></div><div><br></div>";
		}
		// 继续: the page answers with its title and text.
		write.findViewById(R.id.title_right_tv).performClick();
		write.setHTMLToTitleContent(title, html, 2);
		return next(write);
	}

	/** The WebView tells its client that its page has loaded. */
	protected static void loaded(WebView page) {
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
	}

	/** The row view at position (headers counted) of a list on the screen. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the item with that text in the popup menu showing last. */
	protected static void choose(String item) throws InterruptedException {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no popup", popup);
		tap(popup.getContentView(), item);
	}

	/** Taps the positive button of the dialog showing last. */
	protected static void confirm() throws InterruptedException {
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		settle();
	}

	/** Lets a screen that has finished go, as Android destroys it. */
	protected static void close(Activity... activities) {
		for (Activity activity : activities) {
			if (activity.isFinishing() && !activity.isDestroyed()) {
				ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
			}
		}
	}

	/** Taps the text shown in root, as the view around it that takes the tap gets it. */
	protected static void tap(View root, String text) throws InterruptedException {
		View view = find(root, text);
		assertNotNull("no " + text, view);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		settle();
	}

	/** The shown view holding that text, or null. */
	protected static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
