/*
 * Exposes location tracking to React Native JavaScript through promise-returning methods that
 * start, stop, trigger and query a single LocationService. The service's callbacks are turned into
 * device events. The first startLocationTracking call creates the service, with one anonymous
 * callback, and the module keeps that instance for its whole life. So stop, immediate-update and
 * status calls only act on a service after a start has run. Callback data reaches JavaScript
 * through sendEvent, which emits onLocationUpdated, onLocationUpdateSent and onLocationError on
 * the device event emitter.
 */
package com.daldavo.drivers;

import android.location.Location;
import android.util.Log;

import com.daldavo.drivers.background.LocationService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class LocationModule extends ReactContextBaseJavaModule {
    private static final String TAG = "LocationModule";
    /**
     * Null until the first startLocationTracking and never reset to null, so it survives
     * stopLocationTracking and later starts reuse it.
     */
    private LocationService locationService;
    /**
     * Kept to construct the service and to reach the JavaScript event emitter in sendEvent.
     */
    private ReactApplicationContext reactContext;

    public LocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        Log.d(TAG, "LocationModule initialized");
        
        // Test LocationService class
        LocationService.testLog();
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this exact string, so renaming it breaks the
        // JavaScript callers.
        return "LocationModule";
    }

    @ReactMethod
    public void testLocationService(Promise promise) {
        try {
            Log.d(TAG, "testLocationService called from React Native");
            LocationService.testLog();
            promise.resolve("LocationService test successful");
        } catch (Exception e) {
            Log.e(TAG, "Error testing LocationService: " + e.getMessage(), e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void startLocationTracking(String userId, String sessionId, Promise promise) {
        try {
            Log.d(TAG, "startLocationTracking called with userId: " + userId + ", sessionId: " + sessionId);
            
            // Only the first call builds the service, so the callback below is bound once; a later
            // call with another userId and sessionId passes them to the existing instance instead.
            if (locationService == null) {
                locationService = new LocationService(reactContext, new LocationService.LocationUpdateCallback() {
                    @Override
                    public void onLocationUpdated(Location location) {
                        Log.d(TAG, "Location updated in callback: " + location.getLatitude() + ", " + location.getLongitude());
                        
                        // Send event to React Native
                        WritableMap params = Arguments.createMap();
                        params.putDouble("latitude", location.getLatitude());
                        params.putDouble("longitude", location.getLongitude());
                        params.putDouble("accuracy", location.getAccuracy());
                        params.putString("provider", location.getProvider());
                        // For example latitude 48.85, longitude 2.35, accuracy 12.0 and the
                        // provider string arrive in JavaScript as one onLocationUpdated object.
                        sendEvent("onLocationUpdated", params);
                    }

                    @Override
                    public void onLocationUpdateSent(boolean success, String response) {
                        Log.d(TAG, "Location update sent: " + success + ", response: " + response);
                        
                        // Send event to React Native
                        WritableMap params = Arguments.createMap();
                        params.putBoolean("success", success);
                        params.putString("response", response);
                        // Lets JavaScript see whether a location send succeeded, with the response
                        // text passed through unchanged.
                        sendEvent("onLocationUpdateSent", params);
                    }

                    @Override
                    public void onLocationError(String error) {
                        Log.e(TAG, "Location error: " + error);
                        
                        // Send event to React Native
                        WritableMap params = Arguments.createMap();
                        params.putString("error", error);
                        sendEvent("onLocationError", params);
                    }
                });
            }

            // A false return becomes a rejection with a fixed message, which differs from thrown
            // exceptions, whose rejection carries the exception message.
            boolean started = locationService.startLocationTracking(userId, sessionId);
            if (started) {
                promise.resolve("Location tracking started successfully");
            } else {
                promise.reject("ERROR", "Failed to start location tracking");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting location tracking: " + e.getMessage(), e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void stopLocationTracking(Promise promise) {
        try {
            Log.d(TAG, "stopLocationTracking called");
            
            // Stopping before any start is not an error and resolves with its own message; the
            // service field is kept, so status queries still reach the stopped instance.
            if (locationService != null) {
                locationService.stopLocationTracking();
                promise.resolve("Location tracking stopped");
            } else {
                promise.resolve("Location tracking was not running");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping location tracking: " + e.getMessage(), e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void sendImmediateLocationUpdate(Promise promise) {
        try {
            Log.d(TAG, "sendImmediateLocationUpdate called");
            
            // Unlike stop, calling this before the first start rejects, because there is no
            // service to ask.
            if (locationService != null) {
                locationService.sendImmediateLocationUpdate();
                promise.resolve("Immediate location update sent");
            } else {
                promise.reject("ERROR", "Location service not initialized");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error sending immediate location update: " + e.getMessage(), e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getLocationStatus(Promise promise) {
        try {
            // Resolves with isTracking, userId and sessionId; lastLocation is added as a nested
            // latitude/longitude/accuracy map only when the service has one, so JavaScript must
            // handle its absence.
            if (locationService != null) {
                WritableMap status = Arguments.createMap();
                status.putBoolean("isTracking", locationService.isTracking());
                status.putString("userId", locationService.getCurrentUserId());
                status.putString("sessionId", locationService.getCurrentSessionId());
                
                Location lastLocation = locationService.getLastKnownLocation();
                if (lastLocation != null) {
                    WritableMap locationMap = Arguments.createMap();
                    locationMap.putDouble("latitude", lastLocation.getLatitude());
                    locationMap.putDouble("longitude", lastLocation.getLongitude());
                    locationMap.putDouble("accuracy", lastLocation.getAccuracy());
                    status.putMap("lastLocation", locationMap);
                }
                
                promise.resolve(status);
            } else {
                // Before the first start this still resolves rather than rejects, with isTracking
                // false and an error string, so callers must read the error field instead of
                // catching.
                WritableMap status = Arguments.createMap();
                status.putBoolean("isTracking", false);
                status.putString("error", "Location service not initialized");
                promise.resolve(status);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting location status: " + e.getMessage(), e);
            promise.reject("ERROR", e.getMessage());
        }
    }

    /**
     * Drops the event without queueing when the React instance is not active, so callbacks fired
     * in that window never reach JavaScript; listeners subscribe by the same event name.
     */
    private void sendEvent(String eventName, WritableMap params) {
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }
}
