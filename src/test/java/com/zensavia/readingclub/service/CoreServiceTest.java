/*
 * Checks the daily reading reminder. The time stored in shared preferences makes CoreService set a
 * daily repeating alarm at that time, and firing the alarm posts a notification that opens the
 * launcher. After a boot, a time already passed today is set for tomorrow, and turning the switch
 * off removes the alarm. runStartedService stands in for Android delivering startService calls,
 * which Robolectric only queues.
 */
package com.zensavia.readingclub.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zensavia.readingclub.AppTestBase;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.activity.LauncherActivity;
import com.zensavia.readingclub.config.DataStruct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CoreServiceTest extends AppTestBase {

	/**
	 * Kept across calls so later starts reach the same service instance, as with Android's single
	 * running service.
	 */
	private ServiceController<CoreService> service;

	/** Hands every start of the service since the last call to the one running service, as Android would. */
	private void runStartedService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains every queued start; the service is created only on the first, and each start then
		// gets its own onStartCommand.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(CoreService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
		// Fails when nothing has started the service since the test began.
		assertNotNull("no service started", service);
	}

	@Test
	public void theTipFiresAtTheSetTimeAndOpensTheApp() throws Exception {
		Calendar set = Calendar.getInstance();
		// One hour ahead means today's time has not passed yet; near midnight it rolls to the next
		// day, but the hour and minute checked below still match.
		set.add(Calendar.HOUR_OF_DAY, 1);
		MyApplication.getApplication().sp.edit()
				.putString(DataStruct.SP.SP_DAYREADTIPS_TIME, new SimpleDateFormat("HH:mm").format(set.getTime())).commit();
		signIn("提醒读者");
		runStartedService();

		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(set.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
		assertEquals(set.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		// The alarm repeats once a day.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

		// Firing the alarm sends its PendingIntent, which starts the service again, so those
		// starts are delivered next.
		shadowOf(alarms).fireAlarm(alarm);
		runStartedService();
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification tip = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("今天读书了吗？别忘了哦，加油！", shadowOf(tip).getContentText());
		tip.contentIntent.send();
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void afterABootAPassedTimeIsSetForTomorrowAndTheSwitchCancelsIt() throws Exception {
		SharedPreferences sp = MyApplication.getApplication().sp;
		// HH:mm drops the seconds. Set at 10:15:40, the time stored is "10:14", the next alarm is
		// tomorrow at 10:14:00, and the wait is one day less 100 seconds.
		String aMinuteAgo = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() - 60000));
		sp.edit().putString(DataStruct.SP.SP_DAYREADTIPS_TIME, aMinuteAgo).commit();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
		settle();
		runStartedService();

		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		long wait = shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		// So the wait lies between one day less 120 seconds and one day less 60 seconds, inside
		// the window checked.
		assertTrue(String.valueOf(wait), wait > AlarmManager.INTERVAL_DAY - 2 * 60000 && wait <= AlarmManager.INTERVAL_DAY);

		sp.edit().putBoolean(DataStruct.SP.SP_DAYREADTIPS_ON_NEW, false).commit();
		// Turning the switch off and rescheduling starts the service again, which must leave no
		// alarm scheduled.
		CoreService.setAlarmTips(RuntimeEnvironment.getApplication());
		runStartedService();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}
}
