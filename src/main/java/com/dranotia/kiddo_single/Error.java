package com.dranotia.kiddo_single;

import com.facebook.react.bridge.WritableNativeMap;

/**
 * Error handed to JS as a callback's first argument: a map with code, message and, for a band,
 * device. Empty code and message mean success.
 */
public class Error extends WritableNativeMap {

    public Error(String code, String message) {
        putString("code", code);
        putString("message", message);
    }
}
