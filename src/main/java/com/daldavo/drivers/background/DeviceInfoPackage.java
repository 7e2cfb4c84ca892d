/*
 * Supplies React Native with this package's native modules. Each call builds one DeviceInfoModule,
 * one MyMQTT and one FloatingNotificationModule, all sharing the given application context, and
 * the package contributes no view managers.
 */
package com.daldavo.drivers.background;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class DeviceInfoPackage implements ReactPackage{

    @Override
    public @Nonnull List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new DeviceInfoModule(reactContext));
        modules.add(new MyMQTT(reactContext));
        modules.add(new FloatingNotificationModule(reactContext));
        return modules;
    }
    @Override
    public @Nonnull List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // The immutable empty list means this package adds no native UI components.
        return Collections.emptyList();
    }
}
