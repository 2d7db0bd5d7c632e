/*
 * Checks choosing pictures for a head picture and for a new topic, answering the device's camera,
 * crop and gallery requests by hand through ShadowActivity. picture writes real PNG files with
 * ImageIO wherever the app expects output, and crop plays the crop screen. Gallery serves the
 * media store that the picker and ChoosePictureActivity query, so Gallery.open runs before
 * pictures are added. Results are checked on the WebServer's State, whose files map holds uploaded
 * bytes by file name.
 */
package com.zensavia.readingclub.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabdiscuss.PublishTopicActivity;
import com.zensavia.readingclub.activity.tabmy.AccountSettingsActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing pictures: the camera, the crop screen and the gallery are the device's, answered here as they would. */
public class ChoosePhotoTest extends AppTestBase {

	/** Writes a picture of that size to path, as a camera or crop screen does. */
	static String picture(String path, int width, int height) throws Exception {
		// Creating the parent folders lets callers name any path under the cache dir.
		File file = new File(path);
		file.getParentFile().mkdirs();
		// A fresh TYPE_INT_RGB image is all black, which is enough for a picture of exactly width
		// by height.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.getPath();
	}

	/** Taps an item of the choose-photo popup the screen shows. */
	private static void choose(Activity screen, int item) {
		// The popup is read from the application's shadow as the latest one, so this must follow
		// the tap that opened it.
		shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	/** The crop screen the app asks for: writes the cropped picture where it is told and answers OK. */
	private static Uri crop(Activity screen, int size) throws Exception {
		// The app must have asked for the crop action with an output uri. The cropped picture is
		// written there as a square of size pixels before RESULT_OK is delivered. The uri that was
		// to be cropped is returned so the caller can compare it.
		ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Uri output = crop.intent.getParcelableExtra("output");
		picture(output.getPath(), size, size);
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
		return crop.intent.getData();
	}

	@Test
	public void photoTakenOrPickedReachesTheScreenThatAskedForIt() throws Exception {
		Activity main = signIn("换头像的家长");
		State.User user = WebServer.state().findByName("换头像的家长");
		// The gallery is opened first so its content provider is registered before the album path
		// queries it.
		Gallery.open();
		main.findViewById(R.id.rbMy).performClick();
		settle();
		main.findViewById(R.id.vHead).performClick();
		AccountSettingsActivity settings = next(main);

		settings.findViewById(R.id.vHead).performClick();
		choose(settings, R.id.tvCamera);
		// The camera is answered as a camera would: a 640 by 480 picture is written to the
		// EXTRA_OUTPUT uri the app supplied, then RESULT_OK comes back with no data.
		ShadowActivity.IntentForResult camera = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri taken = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(taken.getPath(), 640, 480);
		shadowOf(settings).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The crop request must be for the very file the camera wrote.
		assertEquals(taken, crop(settings, 200));
		// The upload lands later. user.picture turns non-empty once the server has the new
		// picture, and its bytes are kept to compare with the second choice.
		waitFor(() -> !user.picture.isEmpty());
		byte[] first = WebServer.state().files.get(user.picture);
		assertTrue(first.length > 0);

		settings.findViewById(R.id.vHead).performClick();
		choose(settings, R.id.tvAlbum);
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The answer carries the picked picture's content uri as data, as a picker returns it. On
		// the freshly opened gallery Gallery.add gives it id 1.
		Uri picked = Gallery.add(picture(settings.getCacheDir() + "/gallery/a.png", 300, 300));
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, crop(settings, 120));
		// Different bytes under user.picture show that the picked picture replaced the one taken.
		waitFor(() -> !Arrays.equals(first, WebServer.state().files.get(user.picture)));
		settle();
	}

	@Test
	public void picturesChosenInTheGalleryReachTheTopic() throws Exception {
		Activity main = signIn("发帖的家长");
		Gallery.open();
		for (String name : new String[] { "a", "b", "c" }) {
			Gallery.add(picture(main.getCacheDir() + "/gallery/" + name + ".png", 320, 240));
		}
		PublishTopicActivity.launch(main, 7, 1);
		PublishTopicActivity publish = next(main);
		publish.findViewById(R.id.picture_ll).performClick();
		choose(publish, R.id.tvAlbum);
		// The request intent is kept because the chooser's result has to be handed back against it
		// by hand.
		Intent asked = shadowOf(publish).peekNextStartedActivityForResult().intent;
		ChoosePictureActivity chooser = next(publish);

		GridView grid = (GridView) chooser.findViewById(R.id.gridview);
		// Gallery.open cleared the pictures of earlier tests, so the grid holds just the three
		// added here.
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertTrue(texts(chooser).contains("完成(2/3)"));
		chooser.findViewById(R.id.title_right_tv).performClick();
		assertTrue(chooser.isFinishing());
		// The chooser's result code and intent are delivered to the publish screen by hand,
		// against the intent it was started with.
		shadowOf(publish).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

		ListAdapter pictures = ((GridView) publish.findViewById(R.id.gridview)).getAdapter();
		assertEquals(View.VISIBLE, publish.findViewById(R.id.gridview).getVisibility());
		// The two pictures, and the cell that adds more.
		assertEquals(3, pictures.getCount());
		// The items are file paths, and the files must exist for the upload that follows.
		assertTrue(new File((String) pictures.getItem(0)).exists());
		assertTrue(new File((String) pictures.getItem(1)).exists());

		((android.widget.EditText) publish.findViewById(R.id.tvTitle)).setText("晒晒孩子最近画的读书画");
		((android.widget.EditText) publish.findViewById(R.id.tvIntro)).setText("两张画");
		publish.findViewById(R.id.title_right_tv).performClick();
		// Passes once any topic on the server has two pictures, each with non-empty stored bytes.
		waitFor(() -> WebServer.state().topics.values().stream().anyMatch(topic -> topic.pictures.size() == 2
				&& topic.pictures.stream().allMatch(picture -> WebServer.state().files.get(picture.fileName).length > 0)));
	}

	@Test
	public void pictureChooserKeepsToItsLimit() throws Exception {
		Activity main = signIn("选图的家长");
		Gallery.open();
		Gallery.add(picture(main.getCacheDir() + "/gallery/d.png", 100, 100));
		Gallery.add(picture(main.getCacheDir() + "/gallery/e.png", 100, 100));
		// Launched so that only one picture may be chosen, as the 完成(1/1) count below shows.
		ChoosePictureActivity.launchForResult(main, 1, 9);
		ChoosePictureActivity chooser = next(main);
		GridView grid = (GridView) chooser.findViewById(R.id.gridview);

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// A second pick past the limit is refused with a toast and leaves the count at one. settle
		// lets the toast show before it is read.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		settle();
		assertEquals("最多只能选择1张图片", toast());
		assertTrue(texts(chooser).contains("完成(1/1)"));
		// Tapping the chosen cell again unpicks it. With nothing picked, the finish button does
		// not close the chooser.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(texts(chooser).contains("完成(0/1)"));
		chooser.findViewById(R.id.title_right_tv).performClick();
		assertFalse(chooser.isFinishing());
	}
}
