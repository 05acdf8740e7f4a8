/*
 * Registers RNKiddoBLEModule with React Native. createNativeModules builds a new list holding one
 * module instance tied to the supplied application context, and createViewManagers adds no native
 * views.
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

public class RNKiddoBLEPackage implements ReactPackage
{

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext)
    {
        List<NativeModule> modules = new ArrayList<>();
        // A fresh module is built on each call, so it is bound to whichever context React Native
        // passes in.
        modules.add(new RNKiddoBLEModule(reactContext));
        return modules;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext)
    {
        // Returning an empty list means the package adds no native UI components.
        return Collections.emptyList();
    }
}
