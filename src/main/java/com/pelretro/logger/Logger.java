/*
 * Static logging entry points for debug, info, warning and error messages, with a boolean flag per
 * level. Each method body is empty, so every call returns without producing output.
 */
package com.pelretro.logger;

public class Logger {
	final static boolean mIsDebugMsg = true;
	final static boolean mIsInfoMsg = true;
	final static boolean mIsErrorMsg = true;
	final static boolean mIsWarnMsg = true;
	
	public static void debug(String TAG, String string) {
	}

	public static void info(String TAG, String string) {
	}

	public static void error(String TAG, String string, Exception e) {
	}
	
	public static void warn(String TAG, String message) {
	}

    public static void error(final String channelName, final CharSequence message) {

    }
    private static void writeToFile(final String message) {

    }
}
