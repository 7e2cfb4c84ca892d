/*
 * Registers this app's native modules with React Native. createNativeModules builds
 * BackgroundAppModule and SystemOverlayPermissionModule on the same context, and the package
 * contributes no view managers or JavaScript modules.
 */
package com.daldavo.drivers

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class BackgroundAppPackage : ReactPackage {

    /**
     * Exposes BackgroundAppModule to JavaScript under the name "BackgroundApp", and
     * SystemOverlayPermissionModule under "SystemOverlayPermission".
     */
    override fun createNativeModules(
        reactContext: ReactApplicationContext
    ): List<NativeModule> = Arrays.asList<NativeModule>(
        BackgroundAppModule(reactContext), SystemOverlayPermissionModule(reactContext))

    fun createJSModules(): List<Class<out JavaScriptModule?>> = emptyList<Class<out JavaScriptModule?>>()

    /**
     * No native UI components are registered, so nothing here can be used as a view.
     */
    override fun createViewManagers(
        reactContext: ReactApplicationContext
    ): List<ViewManager<*, *>> = emptyList<ViewManager<*, *>>()
}
