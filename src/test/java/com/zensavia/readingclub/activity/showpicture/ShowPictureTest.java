/*
 * Covers the picture-story walls: publishing a gallery picture with text to the recent wall and to
 * an activity's wall, replying, liking and following the author. Each result is checked by opening
 * the first story again. publish drives the whole flow through Robolectric shadows: it taps the
 * popup's album entry, answers the pick intent with a PNG written to a temp file through ImageIO,
 * fills in the publish screen, and waits until it finishes before settling the wall.
 */
package com.zensavia.readingclub.activity.showpicture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowPictureTest extends AppTestBase {

	/** Signs in and opens the recent wall from the home tab's 晒图 entry. */
	private static Activity openRecentWall(String name) throws Exception {
		Activity main = signIn(name);
		main.findViewById(R.id.tvShowPicture).performClick();
		return next(main);
	}

	/** On a wall, taps 我要晒图, picks a picture from the gallery and publishes it with that text. */
	private static void publish(Activity wall, String text) throws Exception {
		wall.findViewById(R.id.tvAddShowPictrue).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvAlbum)
				.performClick();
		// The album entry starts a pick for a result. Its intent is answered below with the temp
		// file's URI.
		Intent pick = shadowOf(wall).getNextStartedActivityForResult().intent;
		File picture = File.createTempFile("story", ".png");
		// A blank 80 by 60 RGB PNG serves as the picture.
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", picture);
		shadowOf(wall).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Activity publish = next(wall);
		((EditText) publish.findViewById(R.id.etInput)).setText(text);
		publish.findViewById(R.id.title_right_tv).performClick();
		// Publishing finishes the screen only after the server answers, so the test waits for that
		// before reading the wall.
		waitFor(publish::isFinishing);
		settle();
	}

	/** The first shown view of the tree that shows that text. */
	private static View withText(View view, String text) {
		// The search is depth-first with children in order, so the first match in tree order is
		// returned, or null when none matches.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String firstStory(Activity wall) {
		// findViewById returns the first news_title in the tree, which the test reads as the top
		// story.
		return ((TextView) wall.findViewById(R.id.news_title)).getText().toString();
	}

	/** Opens the first story of the wall. */
	private static Activity openFirstStory(Activity wall) throws Exception {
		wall.findViewById(R.id.news_pic).performClick();
		return next(wall);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void publishedStoryShowsFirstOnTheRecentWallAndOpensWithItsTextAndReplies() throws Exception {
		Activity wall = openRecentWall("晒图妈妈");
		publish(wall, "我们在公园读《野兽国》");

		assertEquals("我们在公园读《野兽国》", firstStory(wall));
		Activity story = openFirstStory(wall);
		assertTrue(texts(story).contains("我们在公园读《野兽国》"));
		((EditText) story.findViewById(R.id.etContent)).setText("真好看");
		story.findViewById(R.id.btnComment).performClick();
		settle();

		// The story is opened again to fetch it fresh, so after one reply its counter reads 1.
		Activity again = openFirstStory(wall);
		assertEquals("1", text(again, R.id.tvReply));
		assertTrue(rowTexts((ListView) again.findViewById(R.id.lv_listview)).contains("真好看"));
	}

	@Test
	public void aLikeAndAFollowOfTheAuthorShowWhenTheStoryOpensAgain() throws Exception {
		synchronized (WebServer.state()) {
			State state = WebServer.state();
			// Another user's story is seeded before the wall opens, so it is the first story, and
			// the like and follow act on its author.
			State.ShowPicture other = new State.ShowPicture(state.newId(), state.addUser("别人家的妈妈").id, 0, "一起读《猜猜我有多爱你》",
					"", 80, 60, "2026-01-01 10:00:00");
			state.showPictures.put(other.id, other);
		}
		Activity wall = openRecentWall("点赞爸爸");
		Activity story = openFirstStory(wall);
		story.findViewById(R.id.tvRate).performClick();
		settle();
		story.findViewById(R.id.btnAttion).performClick();
		settle();

		Activity again = openFirstStory(wall);
		assertEquals("1", text(again, R.id.tvRate));
		assertEquals("已关注", text(again, R.id.btnAttion));
	}

	@Test
	public void storyPublishedInAnActivityShowsFirstOnItsWall() throws Exception {
		Activity recent = openRecentWall("活动爸爸");
		// The activity's entry is found by its text among the wall's views.
		withText(recent.getWindow().getDecorView(), "亲子共读时光").performClick();
		Activity wall = next(recent);
		// The activity wall shows its description before anything is published.
		assertTrue(texts(wall).contains("晒一张一家人一起读书的照片，分享你们的共读方法。"));
		publish(wall, "睡前一起读绘本");

		assertEquals("睡前一起读绘本", firstStory(wall));
	}
}
