/*
 * Registers RNKiddoFileModule with React Native so that JavaScript can reach it as FileBridge.
 * createNativeModules returns a new list with one module bound to the given context, and
 * createViewManagers returns an empty list.
 */
package com.dranotia.kiddo_single;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class RNKiddoFilePackage implements ReactPackage{

    public RNKiddoFilePackage(){}

    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext){
        List<NativeModule> modules = new ArrayList<>();
        // A new module is built for each context React Native supplies.
        modules.add(new RNKiddoFileModule(reactContext));
        return modules;
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext)
    {
        return Collections.emptyList();
    }
}
