/*
 * Forwards any broadcast it receives to CoreService as ACTION_NOTI, which posts the daily reading
 * reminder.
 */
package com.zensavia.readingclub.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TipsReceiver extends BroadcastReceiver {
	// 当广播执行时，执行核心服务
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w("sp_dayread_tipson_new", "TipsReceiver onReceive");
		CoreService.setNotiTips(context);
	}
}
