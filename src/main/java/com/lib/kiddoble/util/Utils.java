/*
 * Small platform helpers: checks on the running Android API level and a Base64 decoder.
 */
package com.lib.kiddoble.util;

import android.os.Build;
import android.util.Base64;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    public static boolean checkIfVersionIsLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean checkIfVersionIsOreoOrAbove(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static byte[] base64Decode(String string) {
        // Base64.DEFAULT accepts standard Base64 text; malformed input throws
        // IllegalArgumentException.
        return Base64.decode(string, Base64.DEFAULT);
    }

}
