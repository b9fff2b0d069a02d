/*
 * Sends messages to the Android log under one fixed tag, mapping its own level codes to Android
 * priorities; debug applies String.format only when arguments are passed.
 */
package cn.aldevia.tools;

import android.util.Log;

public class XLog {
	
	public static int INFO = 2;
	public static int DEBUG = 1;
	public static int ERROR = 3;

	public static void log(int type, String msg) {
		Log.println(type == DEBUG ? Log.DEBUG : type == INFO ? Log.INFO : Log.ERROR, "WEBVIEW", msg);
	}

	public static void debug(String msg, Object... objs) {
		if (objs.length != 0)
			msg = String.format(msg, objs);
		log(DEBUG, msg);
	}
}
