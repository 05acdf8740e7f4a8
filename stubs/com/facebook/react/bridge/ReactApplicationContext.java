// Stand-in for React Native's ReactApplicationContext: the Android application context, plus the
// JS modules the host hands in (React Native would proxy them to JavaScript).
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<Class<?>, JavaScriptModule> jsModules = new HashMap<>();

    public ReactApplicationContext(Context base) {
        super(base.getApplicationContext());
    }

    public <T extends JavaScriptModule> void setJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return type.cast(jsModules.get(type));
    }
}
