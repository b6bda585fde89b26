/*
 * Writes the SDK's messages under one tag. Verbose output appears only in debug mode or in a
 * debuggable app, and errors always appear.
 */
package io.jalvato.internal.log;

import android.util.Log;

import io.jalvato.JalvaTo;

public class Logger {
    private static final String TAG = "JalvaTo";

    public static void v(String format, Object... args) {
        if (JalvaTo.isDebugMode || JalvaTo.isAppDebuggable) {
            // Formatting happens only when logging is on; a format that does not match its
            // arguments throws here.
            Log.v(TAG, String.format(format, args));
        }
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void wtf(String message, Throwable throwable) {
        Log.wtf(TAG, message, throwable);
    }
}
