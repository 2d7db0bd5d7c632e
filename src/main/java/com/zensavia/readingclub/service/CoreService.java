/*
 * Runs a started service that schedules and posts a daily reading-reminder notification.
 * setAlarmTips and setNotiTips send ACTION_SETALARM or ACTION_NOTI, and onStartCommand routes them
 * to startAlarm or notiTips. startAlarm reads the on/off flag and the HH:mm time from the
 * application's shared preferences, then cancels or sets a daily RTC_WAKEUP alarm. That alarm
 * restarts this service with ACTION_NOTI, which posts the notification. onCreate sends itself
 * ACTION_SETALARM, so the alarm is set again whenever the service is created.
 */
package com.zensavia.readingclub.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.LauncherActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CoreService extends Service {
	private NotificationManager manager;
	/**
	 * The same request code is used for the cancel and set PendingIntents, so both refer to one
	 * alarm.
	 */
	private final int alarmnum = 1001;
	/**
	 * One day in milliseconds (86,400,000), used both to push the first trigger forward and as the
	 * repeat interval.
	 */
	private final long DAY = 1000 * 60 * 60 * 24;
	public final static String ACTION_SETALARM = "com.zensavia.readingclub.service.dayread_tips_action_SETALARM";
	public final static String ACTION_NOTI = "com.zensavia.readingclub.service.dayread_tips_action_NOTI";
	private final int NOTIFICATION_ID = 3010;

	// 激活服务
	public static void setAlarmTips(Context cxt) {
		Intent intent = new Intent(cxt, CoreService.class);
		intent.setAction(ACTION_SETALARM);
		cxt.startService(intent);
	}

	// 显示提示
	public static void setNotiTips(Context cxt) {
		Intent intent = new Intent(cxt, CoreService.class);
		intent.setAction(ACTION_NOTI);
		cxt.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 启动定时器
		Intent intent = new Intent(CoreService.this, CoreService.class);
		intent.setAction(ACTION_SETALARM);
		this.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_SETALARM.equals(intent.getAction())) {
				startAlarm();
			} else if (ACTION_NOTI.equals(intent.getAction())) {
				notiTips();
			}
		}
		// The system may restart a sticky service with a null intent, which the check above
		// ignores.
		return START_STICKY;
	}

	// 当定时器执行时，通过此方法显示提示
	private void notiTips() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.outHeight = 140;
		options.outWidth = 140;
		Notification notification = new NotificationCompat.Builder(this)
				.setLargeIcon(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.app_logo, options))
				.setSmallIcon(R.drawable.exchange_my_comment).setTicker("每日读书提醒")
				.setContentTitle("小花生").setContentText("今天读书了吗？别忘了哦，加油！")
				.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
				// 点击提醒打开应用
				.setContentIntent(PendingIntent.getActivity(this, 0,
						new Intent(this, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
						PendingIntent.FLAG_UPDATE_CURRENT))
				.getNotification();
		manager.notify(NOTIFICATION_ID, notification);
	}

	// 启动定时器
	private void startAlarm() {
		// The flag defaults to true, so reminders stay on unless the preference was stored as
		// false.
		if (MyApplication.getApplication().sp.getBoolean("sp_dayread_tipson_new",
				true) == false) {
			// 关闭定时器
			Intent intent = new Intent(CoreService.this, CoreService.class);
			intent.setAction(ACTION_NOTI);
			PendingIntent pintent = PendingIntent.getService(
					CoreService.this, alarmnum, intent, 0);
			AlarmManager alarmManager = (AlarmManager) this
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pintent);
			Log.v("sp_dayread_tipson_new", "读书提醒 关闭");
			return;
		}
		String tipstime = MyApplication.getApplication().sp.getString(
				"sp_dayread_tipstime", "21:00");
		// Falls back to 21:00 when the stored time is empty or does not split into exactly two
		// parts; parts that are not integers make parseInt throw.
		if (TextUtils.isEmpty(tipstime) || tipstime.split(":").length != 2) {
			tipstime = "21:00";
		}
		long triggerTime;
		Calendar cur_calendar = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		// Only hour and minute are replaced; seconds and milliseconds keep the current time's
		// values.
		calendar.set(Calendar.HOUR_OF_DAY,
				Integer.parseInt(tipstime.split(":")[0]));
		calendar.set(Calendar.MINUTE, Integer.parseInt(tipstime.split(":")[1]));

		triggerTime = calendar.getTimeInMillis();
		// Example: at 22:30 with 21:00 stored, today's 21:00 has passed, so the trigger moves to
		// 21:00 tomorrow; at 20:00 it stays today.
		if (calendar.getTimeInMillis() < cur_calendar.getTimeInMillis()) {
			triggerTime = triggerTime + DAY;
		}

		// 启动定时器
		Intent intent = new Intent(CoreService.this, CoreService.class);
		intent.setAction(ACTION_NOTI);
		Log.v("sp_dayread_tipson_new",
				"读书提醒 打开 提醒 时间="
						+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(triggerTime)));
		PendingIntent pintent = PendingIntent.getService(CoreService.this,
				alarmnum, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		// The alarm fires at triggerTime and then every DAY, replacing any earlier alarm with a
		// matching PendingIntent.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, DAY,
				pintent);
	}
}
