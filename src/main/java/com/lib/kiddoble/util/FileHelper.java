/*
 * Writes data into the app's private internal-storage files. saveDataToFile replaces a file's
 * contents, while saveByteArrayToFile appends to it. Neither method passes an IOException to the
 * caller: each one is printed and swallowed, so a failed write looks the same as a successful one.
 */
package com.lib.kiddoble.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
    public static void saveDataToFile(Context context, String data, String filename) {
        FileOutputStream fos = null;

        try {
            // MODE_PRIVATE truncates any existing file of this name before writing.
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fos.write(data.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // fos stays null when openFileOutput itself threw, so there is nothing to close.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void saveByteArrayToFile(Context context, String filename, byte[] data) {
        FileOutputStream fos = null;

        try {
            // MODE_APPEND keeps earlier bytes, so repeated calls add to one growing file.
            fos = context.openFileOutput(filename, Context.MODE_APPEND);
            fos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
