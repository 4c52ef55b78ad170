/*
 * Thin static wrappers over android.util.Log, one per level, plus two for exceptions with their
 * stack traces.
 */
package prirelor.gmmp.util;

import android.util.Log;

/**
 * The app's log: every message goes to the Android log under the caller's tag.
 */
public class Logger
{
    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logException(String tag, Throwable t) {
        // String.valueOf turns a null exception message into the text "null"; the throwable's
        // stack trace is logged with it.
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
