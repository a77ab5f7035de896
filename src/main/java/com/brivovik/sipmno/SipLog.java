/*
 * A static logger. Each call writes to logcat at its own level (info for messages, debug for
 * traces and data, verbose for method names, error for errors) and then passes the same arguments
 * to one static listener. The listener is a single slot: setting a new one replaces the old, and
 * setting null stops forwarding.
 */
package com.brivovik.sipmno;

import android.util.Log;

/**
 * The library's log. Each line goes to logcat and, when a listener is set, to the listener.
 */
public class SipLog {
    private static final String TAG = "SipLog";
    private static SipLogListener listener;

    public static void setListener(SipLogListener logListener) {
        listener = logListener;
    }

    public static void message(String message) {
        // String.valueOf turns a null message into "null" for logcat; the listener still gets the
        // raw null.
        Log.i(TAG, String.valueOf(message));
        if (listener != null) {
            listener.message(message);
        }
    }

    public static void sipTrace(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        if (listener != null) {
            listener.sipTrace(tag, message);
        }
    }

    public static void method(Object c, String methodName) {
        // The tag is the caller's simple class name, so c must not be null.
        Log.v(c.getClass().getSimpleName(), String.valueOf(methodName));
        if (listener != null) {
            listener.method(c, methodName);
        }
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
        // Calls the String overload, so the listener's error(Object) is never reached from SipLog.
        if (listener != null) {
            listener.error(message);
        }
    }

    public static void data(Object data) {
        Log.d(TAG, String.valueOf(data));
        if (listener != null) {
            listener.data(data);
        }
    }
}
