package com.lib.kiddoble.util;

/**
 * Every method here does nothing while LOG is false, and that includes BluetoothUtils.log. The ""
 * + message concatenation turns a null message into the text "null".
 */
public class Log {
    static final boolean LOG = false;

    // LOG is a compile-time constant, so when it is false the
    // logging calls below are compiled out entirely.
    public static void v(String logTag, String message) {
        if (LOG) {
            android.util.Log.v(logTag, "" + message);
        }
    }

    public static void i(String logTag, String message) {
        if (LOG) {
            android.util.Log.i(logTag, "" + message);
        }
    }

    public static void d(String logTag, String message) {
        if (LOG) {
            android.util.Log.d(logTag, "" + message);
        }
    }

    public static void w(String logTag, String message) {
        if (LOG) {
            android.util.Log.w(logTag, "" + message);
        }
    }

    public static void e(String logTag, String message) {
        if (LOG) {
            android.util.Log.e(logTag, "" + message);
        }
    }

}
