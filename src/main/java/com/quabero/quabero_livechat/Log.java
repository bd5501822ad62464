/*
 * Wraps the platform logger so that one switch controls every call.
 */
package com.quabero.quabero_livechat;

public class Log {
    /**
     * This is a compile-time constant false, so every method here discards its message and the
     * guarded platform calls never run. Setting it to true sends messages to android.util.Log.
     */
    static final boolean LOG = false;

    public static void i(String tag, String string) {
        if (LOG) {
            android.util.Log.i(tag, string);
        }
    }

    public static void e(String tag, String string) {
        if (LOG) {
            android.util.Log.e(tag, string);
        }
    }

    public static void d(String tag, String string) {
        if (LOG) {
            android.util.Log.d(tag, string);
        }
    }

    public static void v(String tag, String string) {
        if (LOG) {
            android.util.Log.v(tag, string);
        }
    }

    public static void w(String tag, String string) {
        if (LOG) {
            android.util.Log.w(tag, string);
        }
    }
}
