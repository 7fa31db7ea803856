package com.nordeno.ra45;

import android.util.Log;

/**
 * Writes to android.util.Log, only while ConfigSmartLog.DEBUG_MODE is set.
 */
public class DebugLog {
	public static void d(String tag, String msg) {
		if (ConfigSmartLog.DEBUG_MODE)
			Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (ConfigSmartLog.DEBUG_MODE)
			Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (ConfigSmartLog.DEBUG_MODE)
			Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (ConfigSmartLog.DEBUG_MODE)
			Log.e(tag, msg);
	}

	/**
	 * Warning with the calling line's position, " (File.java:N)", so that a log view links to it.
	 */
	public static void linkMsg(String tag, String msg) {
		if (ConfigSmartLog.DEBUG_MODE) {
			// Frame 0 is linkMsg itself, so frame 1 is the line that called it. Calling through
			// another helper would link that helper instead.
			StackTraceElement caller = new Throwable().getStackTrace()[1];
			Log.w(tag, msg + " (" + caller.getFileName() + ":"
					+ caller.getLineNumber() + ")");
		}
	}
}
