package com.dranotia.kiddo_single.util;

import com.dranotia.kiddo_single.Error;

/**
 * Builds the error maps the bridge modules pass to JS. getError("", "") is the success value.
 */
public class ErrorUtil {

    public static Error getError(String code, String message) {
        return new Error(code, message);
    }

    public static Error getError(String code, String message, String device) {
        Error error = new Error(code, message);
        error.putString("device", device);
        return error;
    }
}
