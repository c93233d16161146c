// Stand-in for the SafeDK logger that the host app's build provides; it writes the line to Android's log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
