/*
 * Reacts to boot, shutdown, connectivity-change and screen-on broadcasts by asking CoreService to
 * schedule its daily reading reminder. It does this only when no running service's class name
 * contains CoreService's simple name. The isdoing flag makes onReceive return at once while it is
 * set, and any exception from the running-service lookup is printed and swallowed.
 */
package com.zensavia.readingclub.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class BootReceiver extends BroadcastReceiver {
	private boolean isdoing = false;

	// 通过相关操作启动core_service
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (isdoing) {
			return;
		}
		isdoing = true;
		if ("android.intent.action.BOOT_COMPLETED".equals(action)
				|| "android.intent.action.ACTION_SHUTDOWN".equals(action)
				|| "android.net.conn.CONNECTIVITY_CHANGE".equals(action)
				|| "android.intent.action.SCREEN_ON".equals(action)) {
			try {
				if (!isServiceRunning(context,
						CoreService.class.getSimpleName())) {
					CoreService.setAlarmTips(context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				isdoing = false;
			}
		}
	}

	/**
	 * Asks ActivityManager for at most 100 running services and matches by substring, so any
	 * service whose class name contains className counts; a null or empty list gives false.
	 */
	private boolean isServiceRunning(Context context, String className)
			throws Exception {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(100);
		if (serviceList == null || serviceList.size() < 1) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().contains(className) == true) {
				isRunning = true;
				break;
			}
		}
		Log.i(context.getPackageName(), className+" isRunning =  "+ isRunning);
		return isRunning;
	}
}
