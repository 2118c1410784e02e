/*
 * Sends messages to Android's logcat under a tag built from the caller's class, but only while a
 * process-wide static flag is on. The convenience methods each fix a level and forward to one of
 * the two Log overloads, which pick Log.d, Log.w or Log.e from that level.
 */
package com.talrarel.time.studio.EL;

import android.util.Log;

public final class Debug {
	public enum LogType {
		DEBUG,
		WARNING,
		ERROR,
	}
	
	private static final String TAG_FORMAT = "EL[%s]";
	/**
	 * Starts false, so every Log call returns at once until SetDebug(true) has been called.
	 */
	private static boolean sIsDebug = false;
	
	public static void SetDebug(boolean iIsDebug) {
		sIsDebug = iIsDebug;
	}
	
	public static boolean IsDebug() {
		return sIsDebug;
	}
	
	public static void Log(LogType iLogType, Class<?> iClass, String iMessage) {
		if (IsDebug() == false) {
			return;
		}
		
		// For example LogError(Result.class, msg) gives the tag "EL[Result]"; Log.d, Log.w and
		// Log.e here name android.util.Log, since a method name does not hide the imported type.
		String aTag = String.format(TAG_FORMAT, iClass.getSimpleName());
		switch (iLogType) {
		case DEBUG:
			Log.d(aTag, iMessage);
			break;
			
		case WARNING:
			Log.w(aTag, iMessage);
			break;
			
		case ERROR:
			Log.e(aTag, iMessage);
			break;
		}
	}
	
	public static void Log(LogType iLogType, Class<?> iClass, String iMessage, Throwable iException) {
		if (IsDebug() == false) {
			return;
		}
		
		String aTag = String.format(TAG_FORMAT, iClass.getSimpleName());
		switch (iLogType) {
		case DEBUG:
			Log.d(aTag, iMessage, iException);
			break;
			
		case WARNING:
			Log.w(aTag, iMessage, iException);
			break;
			
		case ERROR:
			Log.e(aTag, iMessage, iException);
			break;
		}
	}
	
	public static void LogDebug(Class<?> iClass, String iMessage) {
		Log(LogType.DEBUG, iClass, iMessage);
	}
	
	public static void LogWarning(Class<?> iClass, String iMessage) {
		Log(LogType.WARNING, iClass, iMessage);
	}
	
	public static void LogError(Class<?> iClass, String iMessage) {
		Log(LogType.ERROR, iClass, iMessage);
	}
	
	public static void LogDebug(Class<?> iClass, String iMessage, Throwable iException) {
		Log(LogType.DEBUG, iClass, iMessage, iException);
	}
	
	public static void LogWarning(Class<?> iClass, String iMessage, Throwable iException) {
		Log(LogType.WARNING, iClass, iMessage, iException);
	}
	
	public static void LogError(Class<?> iClass, String iMessage, Throwable iException) {
		Log(LogType.ERROR, iClass, iMessage, iException);
	}
}
