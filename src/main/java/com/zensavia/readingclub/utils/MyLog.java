/*
 * Wraps android.util.Log at five levels behind one static switch that starts on; openLog and
 * closeLog flip it for the whole process.
 */
package com.zensavia.readingclub.utils;

import android.util.Log;

/**
 * 日志管理器
 * 
 * 控制是否要打印;
 */
public class MyLog {
	private static boolean log=true;
	
	public static void openLog(){
		log=true;
	}
	
	public static void closeLog(){
		log=false;
	}

	public static void v(String tag, String log) {
		// The parameter named log shadows the flag, so the flag is read as MyLog.log.
		if (MyLog.log)
			Log.v(tag, log);
	}

	public static void e(String tag, String log) {
		if (MyLog.log)
			Log.e(tag, log);
	}

	public static void d(String tag, String log) {
		if (MyLog.log)
			Log.d(tag, log);
	}

	public static void w(String tag, String log) {
		if (MyLog.log)
			Log.w(tag, log);
	}

	public static void i(String tag, String log) {
		if (MyLog.log)
			Log.i(tag, log);
	}

}
