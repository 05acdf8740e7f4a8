// Stand-in for React Native's Arguments: factories for the writable containers.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
