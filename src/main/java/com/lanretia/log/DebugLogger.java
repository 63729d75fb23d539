/*
 * Sends messages, stack traces, or both to android.util.Log.println. The two-argument form always
 * logs at WARN under the DebugLogger tag.
 */
package com.lanretia.log;

import android.util.Log;

/**
 * 调试日志，写入 android.util.Log
 */
public final class DebugLogger {
    private static final String TAG = "DebugLogger";

    private DebugLogger() {
    }

    public static void log(String msg, Throwable e) {
        log(Log.WARN, TAG, msg, e);
    }

    public static void log(int level, String tag, String msg) {
        Log.println(level, tag, msg);
    }

    public static void log(int level, String tag, String msg, Throwable e) {
        // The message and the stack trace go out as a single println entry, with a newline between
        // them.
        Log.println(level, tag, msg + '\n' + Log.getStackTraceString(e));
    }

    public static void log(int level, String tag, Throwable e) {
        Log.println(level, tag, Log.getStackTraceString(e));
    }
}
