/*
 * Checks the update check made at sign-in. A release with a version above the app's shows the
 * update hint, and confirming it downloads the package to the SD-card directory. A package not
 * signed like the app is then discarded. A release with the app's own version shows no hint.
 * publish sets the server's release and prepares the external storage together. The @After method
 * puts back a version-1 release so later tests see no update.
 */
package com.zensavia.readingclub.network;

import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;
import com.zensavia.readingclub.widget.UpdateHint;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateManagerTest extends AppTestBase {

	/** Puts that release on the server's update page, with the SD card the download goes to in place. */
	private static void publish(State.Release release) {
		synchronized (WebServer.state()) {
			WebServer.state().release = release;
		}
		// The download is only written when external storage reports as mounted, and
		// MyConfig.DIR's parent is created so the file has a directory to go in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(MyConfig.DIR).getParentFile().mkdirs();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@After
	public void unpublish() {
		// Version 1 is the app's own version, as the last test shows, so no hint follows in later
		// tests.
		publish(new State.Release(1, "", false, new byte[0]));
	}

	@Test
	public void aNewerVersionBringsTheUpdateDialogAndTheDownload() throws Exception {
		// The build's resource package is a real archive file, read relative to the working
		// directory, that serves as the download's bytes.
		byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
		publish(new State.Release(2, "书架可以排序了", false, apk));
		signIn("更新读者");
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint instanceof UpdateHint && hint.isShowing());
		assertEquals("书架可以排序了", text(hint, R.id.dialog_notice_text));
		// The cancel button reads "以后再说" for a release that is not marked forced.
		assertEquals("以后再说", text(hint, R.id.cancel_btn_text));

		// Confirming the hint replaces it with the download progress dialog.
		hint.findViewById(R.id.dialog_hint_refresh).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof UpdateManager.UpdateProgress && progress.isShowing());
		// the download runs on its own thread; the main looper, which would install it, waits
		File file = new File(MyConfig.DIR, UpdateManager.name);
		// The file is polled for up to 10 seconds until it reaches the package's full length;
		// after a timeout the array comparison reports the difference.
		long end = System.currentTimeMillis() + 10000;
		while (file.length() < apk.length && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

		// a package not signed like the installed app is discarded, not installed
		settle();
		assertFalse(progress.isShowing());
		assertFalse(file.exists());
		// No installer activity was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theAppsOwnVersionBringsNoDialog() throws Exception {
		publish(new State.Release(1, "当前版本", false, new byte[0]));
		signIn("已是新版读者");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof UpdateHint);
		}
	}
}
