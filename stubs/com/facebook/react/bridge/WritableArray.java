// Stand-in for React Native's WritableArray.
package com.facebook.react.bridge;

/**
 * An array that native code appends JS values to, one push per element.
 */
public interface WritableArray extends ReadableArray {
    void pushNull();

    void pushBoolean(boolean value);

    void pushInt(int value);

    void pushDouble(double value);

    void pushString(String value);

    void pushMap(ReadableMap map);

    void pushArray(ReadableArray array);
}
