package com.zensavia.readingclub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): runs the app from its launcher against the web-server stand-in, prints
 * the texts of the screen it lands on and writes that screen's picture to target/screens/.
 * Left out of the test run; `mvn -B -q test -Dtest=AppStart` runs it. Only Robolectric's native
 * graphics draw, and they exist for x86-64 machines (not Linux on Arm): the pom's start profile
 * turns them on there; elsewhere the start prints the texts alone.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity screen = launchApp();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : texts(screen)) {
			System.out.println("  " + text);
		}
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
			System.out.println("Picture: " + picture(screen));
		} else {
			System.out.println("Picture: none (Robolectric draws only with its native graphics, which this machine lacks)");
		}
	}

	/** Draws the screen into target/screens/<screen>.png and returns that file. */
	static File picture(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", screen.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
