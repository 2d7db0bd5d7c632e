/*
 * Sends the broadcasts the JPush library would send and checks what the app's receiver does with
 * each payload. Depending on the payload, the receiver opens the named discussion or book list,
 * counts an operator push's view on the server, or routes through the launcher when no main screen
 * exists. It can also post a notification, or show a dialog while the app is open. The helpers
 * create topics in server state, broadcast an intent from the application and let it settle. They
 * also start whatever activity the receiver or a notification asked the application to start.
 */
package com.zensavia.readingclub.jpush;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.LauncherActivity;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.activity.tabreading.ReadingReportNotificationActivity;
import com.zensavia.readingclub.server.State;
import com.zensavia.readingclub.server.WebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyReceiverTest extends AppTestBase {

	/** The push service's broadcast of that action (a notification came, or the user tapped it) for that payload. */
	private static void push(String action, String extra) throws InterruptedException {
		// A notification, whether received or opened, carries its JSON under EXTRA_EXTRA; custom
		// messages use the three-argument form with EXTRA_MESSAGE.
		push(action, JPushInterface.EXTRA_EXTRA, extra);
	}

	/** The push service's broadcast of that action with the payload under that key (EXTRA_MESSAGE for a custom message). */
	private static void push(String action, String key, String payload) throws InterruptedException {
		Intent intent = new Intent(action);
		intent.putExtra(key, payload);
		// The broadcast goes through the application, so it reaches the receiver the manifest
		// registers, as a real push would.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Settling lets the receiver's work and anything it posts to the main looper finish before
		// the test looks.
		settle();
	}

	private static State.Topic topic(String title) {
		// Each call adds a new author and a topic by that author, with the lock held so the server
		// sees both at once.
		synchronized (WebServer.state()) {
			State.User author = WebServer.state().addUser("发帖人");
			return WebServer.state().addTopic(author.id, title, "大家有什么办法？");
		}
	}

	@Test
	public void aPushNamingADiscussionOpensIt() throws Exception {
		Activity main = signIn("推送读者");
		State.Topic topic = topic("孩子不爱读书怎么办");
		// The payload names a discussion by its TopicId under the type RecommendReadingBbsTopic.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"Type\":\"RecommendReadingBbsTopic\",\"TopicId\":" + topic.id + "}");

		Activity details = next(main);
		assertTrue(details instanceof DiscussDetailsActivity);
		assertTrue(texts(details).toString(), texts(details).contains("孩子不爱读书怎么办"));
	}

	@Test
	public void anOperatorPushCountsItsViewAndOpensWhatItNames() throws Exception {
		Activity main = signIn("运营推送读者");
		State.Topic topic = topic("暑假读什么");
		push(JPushInterface.ACTION_NOTIFICATION_OPENED,
				"{\"Type\":\"Push\",\"Id\":" + topic.id + ",\"ObjectType\":3,\"ObjectId\":" + topic.id + "}");

		assertTrue(texts(next(main)).contains("暑假读什么"));
		synchronized (WebServer.state()) {
			// The server must count exactly one view under the push's Id.
			assertEquals(Integer.valueOf(1), WebServer.state().pushViews.get(topic.id));
		}
	}

	@Test
	public void whileTheAppIsClosedATappedPushOpensThroughTheLauncher() throws Exception {
		signIn("关闭应用读者");
		// Clearing the static main-screen reference is how the test makes the receiver treat the
		// app as closed, while the sign-in data is kept.
		MainActivity.mainActivity = null; // the app's screens are gone; the user stays signed in
		State.Topic topic = topic("绘本推荐");
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"Type\":\"RecommendReadingBbsTopic\",\"TopicId\":" + topic.id + "}");

		// With no main screen, the receiver starts the launcher through the application context,
		// so the intent sits on the application's shadow and not on an activity's.
		Activity launcher = nextStarted();
		assertTrue(launcher instanceof LauncherActivity);
		// The launcher leads on to the main screen, which then opens the discussion the push
		// named.
		Activity main = next(launcher);
		assertTrue(texts(next(main)).contains("绘本推荐"));
	}

	@Test
	public void whileTheAppIsClosedAReadingReportPushPostsANotificationThatOpensTheReport() throws Exception {
		signIn("报告读者");
		MainActivity.mainActivity = null;
		// A received notification, not an opened one, of type ReadingReport; its Name becomes the
		// notification text.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"Type\":\"ReadingReport\",\"Name\":\"你的阅读报告出来了\"}");

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the fixed id it is posted under.
		Notification notification = shadowOf(notifications).getNotification(525462539);
		assertEquals("你的阅读报告出来了", shadowOf(notification).getContentText());
		// Sending the content intent queues its activity start on the application, where
		// nextStarted picks it up.
		notification.contentIntent.send();
		Activity notice = nextStarted();
		assertTrue(notice instanceof ReadingReportNotificationActivity);
		// The report screen leads to a page naming the signed-in user's child, which the expected
		// text builds as the sign-in name followed by "的孩子".
		assertTrue(texts(next(notice)).contains("报告读者的孩子"));
	}

	@Test
	public void aMessageWhileTheAppIsOpenShowsADialogThatOpensWhatItNames() throws Exception {
		Activity main = signIn("在线读者");
		State.Topic topic = topic("睡前读什么");
		// A custom message arrives while the main screen exists, so it is shown as a dialog rather
		// than a notification.
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE,
				"{\"Type\":\"RecommendReadingBbsTopic\",\"TopicId\":" + topic.id + ",\"Name\":\"这个帖子值得一看\"}");

		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's title comes from the message type, while its message comes from the
		// payload's Name.
		assertEquals("推荐帖子", ((TextView) dialog.findViewById(R.id.xdialog_title)).getText().toString());
		assertEquals("这个帖子值得一看", ((TextView) dialog.findViewById(R.id.xdialog_message)).getText().toString());
		// Tapping the positive button opens what the message named, started from the main screen.
		dialog.findViewById(R.id.xdialog_positive).performClick();
		assertTrue(texts(next(main)).contains("睡前读什么"));
	}

	@Test
	public void aBookListMessageWhileTheAppIsOpenOpensThatList() throws Exception {
		Activity main = signIn("书单消息读者");
		State.BookList list;
		synchronized (WebServer.state()) {
			list = WebServer.state().addBookList(State.BookList.OFFICIAL, 0, "推送来的书单");
		}
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE,
				"{\"Type\":\"PublishBooklist\",\"Id\":" + list.id + ",\"Name\":\"新书单推荐成功\"}");
		ShadowDialog.getLatestDialog().findViewById(R.id.xdialog_positive).performClick();
		Activity page = next(main);
		// The book list page must stay open and not finish itself once started.
		assertFalse(page.isFinishing());
		assertTrue(texts(page).toString(), texts(page).contains("推送来的书单"));
	}

	/** Starts the screen that something outside an activity (the receiver, a notification) started. */
	private static Activity nextStarted() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The class is loaded from the intent's component name, and the intent is handed to the
		// activity; setup runs it through create, start and resume.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		settle();
		return activity;
	}
}
