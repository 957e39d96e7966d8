/*
 * Forwards info messages to android.util.Log with the same tag and text.
 */
package com.dordevo.csipsimple.utils;

public class Log {
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
