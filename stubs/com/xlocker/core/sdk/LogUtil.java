/*
 * Stand-in for the lock-screen host app's SDK class of the same name, which the host provides at run
 * time and which is not to be had here: it writes to android.util.Log.
 */
package com.xlocker.core.sdk;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
