/*
 * Registers RNKiddoDataBridgeModule with React Native so that JavaScript can reach it as
 * DataBridge. createNativeModules returns a new list holding one module bound to the given
 * application context, and createViewManagers returns an empty list, so no native views are added.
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

public class RNKiddoDataBridgePackage implements ReactPackage
{

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext)
    {
        List<NativeModule> modules = new ArrayList<>();
        // A new module is built for each context React Native supplies. Instances are never shared
        // across contexts.
        modules.add(new RNKiddoDataBridgeModule(reactContext));
        return modules;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext)
    {
        // No view managers are needed because the module offers only methods and constants.
        return Collections.emptyList();
    }
}
