/*
 * Declares a React Native module exposed to JavaScript as TrackEventBridge, with sendEvent and
 * setDistinctID methods that take one string each; both bodies are empty, so calls return without
 * effect.
 */
package com.dranotia.kiddo_single;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class RNKiddoTrackEventBridgeModule extends ReactContextBaseJavaModule {

    private static final String TAG = "TrackEventsBridge";

    public RNKiddoTrackEventBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "TrackEventBridge";
    }

    @ReactMethod
    public void sendEvent(String s) {
    }

    @ReactMethod
    public void setDistinctID(String s) {
    }
}
