/*
 * With enableLog set to false, each method here does nothing, and w returns 0 instead of Log.w's
 * result.
 */
package com.cyvivo.gwlite;

import android.util.Log;

@SuppressWarnings("ALL")

/**
 * Wrapper around android.util.Log that can be switched off with enableLog.
 */
public class GPLog {

    /**
     * Turning this to true enables all output; as a static final constant it cannot be changed at
     * run time.
     */
    protected static final boolean enableLog = false;

    public static void d(String tag, String msg) {
        if (enableLog) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enableLog) {
            Log.e(tag, msg);
        }
    }

    public static int w(String tag, String msg) {
        if (enableLog) {
            return Log.w(tag, msg);
        }
        else {
            return 0;
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (enableLog) {
            Log.d(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg, Exception e) {
        if (enableLog) {
            Log.e(tag, msg, e);
        }
    }

}
