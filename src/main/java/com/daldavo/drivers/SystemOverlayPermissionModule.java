/*
 * Lets JavaScript check and request the Android permission to draw over other apps, under the
 * module name SystemOverlayPermission. Each method resolves with a boolean, or rejects with ERROR
 * and the caught exception.
 */
package com.daldavo.drivers;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SystemOverlayPermissionModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public SystemOverlayPermissionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "SystemOverlayPermission";
    }

    @ReactMethod
    public void canDrawOverlays(Promise promise) {
        try {
            boolean canDraw = Settings.canDrawOverlays(reactContext);
            promise.resolve(canDraw);
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to check overlay permission", e);
        }
    }

    @ReactMethod
    public void openOverlaySettings(Promise promise) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The package: URI opens the settings page for this app rather than the list of all
            // apps.
            intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
            // Required because the activity is started from the application context, not from an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            // Resolves true once the screen is launched, not when the user grants anything, so
            // callers must recheck with canDrawOverlays.
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to open overlay settings", e);
        }
    }
}
