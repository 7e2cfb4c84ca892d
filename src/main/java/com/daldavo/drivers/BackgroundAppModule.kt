/*
 * Exposes native calls to JavaScript that start, stop and query BackgroundAppService. Start and
 * stop send an explicit Intent through the application context. They resolve their promise with an
 * empty string once the request is handed to the system, not once the service has actually changed
 * state.
 */
package com.daldavo.drivers

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class BackgroundAppModule internal constructor(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    private val reactContext: ReactApplicationContext = context

    override fun getName(): String = "BackgroundApp"

    @ReactMethod
    fun startBackgroundService(promise: Promise) {
        val serviceIntent = Intent(reactContext.applicationContext, BackgroundAppService::class.java)
        // An empty Bundle still makes the intent's extras non-null, which the service needs before
        // it will build a headless task config.
        serviceIntent.putExtras(Bundle())
        // From Android O, startForegroundService obliges the service to call startForeground;
        // BackgroundAppService does so in getTaskConfig.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reactContext.applicationContext.startForegroundService(serviceIntent)
        } else {
            reactContext.applicationContext.startService(serviceIntent)
        }
        promise.resolve("")
    }

    @ReactMethod
    fun stopBackgroundService(promise: Promise) {
        val intent = Intent(reactContext.applicationContext, BackgroundAppService::class.java)
        reactContext.applicationContext.stopService(intent)
        promise.resolve("")
    }

    @ReactMethod
    fun isBackgroundServiceRunning(promise: Promise): Boolean {
        val manager = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for every running service; the first class-name match resolves
        // true, otherwise false.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BackgroundAppService::class.java.name == service.service.className) {
                promise.resolve(true)
                return true
            }
        }
        promise.resolve(false)
        return false
    }

    private fun sendEvent(eventName: String) {
        val params = Arguments.createMap()
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
}
