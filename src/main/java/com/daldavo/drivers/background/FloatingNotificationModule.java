/*
 * Exposes promise-based calls to JavaScript under the name FloatingNotificationModule. They pass
 * notification data to FloatingNotificationService, and they check or request the overlay
 * permission through OverlayPermissionHelper. Both show methods build a JSON string with title,
 * body, orderId, notifyId, sound and vibrate. Each puts that string in the intent extra
 * notification_data and starts the service. Every method catches its exceptions and reports them
 * by rejecting with code ERROR, so nothing is thrown back to JavaScript.
 */
package com.daldavo.drivers.background;

import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;

public class FloatingNotificationModule extends ReactContextBaseJavaModule {
    private static final String TAG = "FloatingNotificationModule";

    public FloatingNotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks up this module by the returned string, so changing it changes the name
        // seen on the JS side.
        return "FloatingNotificationModule";
    }

    @ReactMethod
    public void showNotification(ReadableMap data, Promise promise) {
        // Any exception raised in this block, whether from reading a key of the map or from
        // starting the service, rejects the promise instead of reaching the bridge.
        try {
            // Convert the ReadableMap to JSON string
            JSONObject jsonData = new JSONObject();

            // Set default title and body
            jsonData.put("title",
                    data.hasKey("title") ? data.getString("title") : "New Notification");
            // The body field comes from the map's message key, not a body key; a map without
            // message gets the fixed fallback text.
            jsonData.put("body",
                    data.hasKey("message") ? data.getString("message") : "You have a new notification");
            // A missing orderId or notifyId becomes an empty string, so the JSON always carries
            // all four text fields.
            jsonData.put("orderId",
                    data.hasKey("orderId") ? data.getString("orderId") : "");
            jsonData.put("notifyId",
                    data.hasKey("notifyId") ? data.getString("notifyId") : "");

            // Default values for optional properties
            jsonData.put("sound", "default");
            jsonData.put("vibrate", true);

            // Start the floating notification service
            Intent serviceIntent = new Intent(getReactApplicationContext(), FloatingNotificationService.class);
            // The payload reaches the service as one serialized string; both show methods use this
            // same extra name and field set.
            serviceIntent.putExtra("notification_data", jsonData.toString());
            getReactApplicationContext().startService(serviceIntent);

            // Resolving only means startService returned; it says nothing about whether the
            // service went on to display anything.
            promise.resolve("Notification shown");
            Log.d(TAG, "Floating notification triggered with data: " + jsonData.toString());
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to show notification: " + e.getMessage());
            Log.e(TAG, "Error showing notification", e);
        }
    }

    @ReactMethod
    public void showTestNotification(Promise promise) {
        try {
            // Generate unique IDs for the test notification
            long timestamp = System.currentTimeMillis();
            // Both IDs share one millisecond timestamp: a timestamp of 42 gives TEST42 and
            // test_notification_42. Repeated tests get distinct IDs unless two calls fall in the
            // same millisecond.
            String uniqueOrderId = "TEST" + timestamp;
            String uniqueNotifyId = "test_notification_" + timestamp;

            // Create a test notification JSON
            String testNotificationJson = "{\n" +
                    "  \"title\": \"Test Notification\",\n" +
                    "  \"body\": \"This is a test floating notification\",\n" +
                    "  \"orderId\": \"" + uniqueOrderId + "\",\n" +
                    "  \"notifyId\": \"" + uniqueNotifyId + "\",\n" +
                    "  \"sound\": \"default\",\n" +
                    "  \"vibrate\": true\n" +
                    "}";

            // Start the floating notification service with test data
            Intent serviceIntent = new Intent(getReactApplicationContext(), FloatingNotificationService.class);
            // The JSON is built by concatenation, which works here because the inserted IDs
            // contain only letters, digits and underscores, none of which need escaping.
            serviceIntent.putExtra("notification_data", testNotificationJson);
            getReactApplicationContext().startService(serviceIntent);

            promise.resolve("Test notification shown with unique ID: " + uniqueOrderId);
            Log.d(TAG, "Test floating notification triggered with unique IDs: " + uniqueOrderId);
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to show test notification: " + e.getMessage());
            Log.e(TAG, "Error showing test notification", e);
        }
    }
    @ReactMethod
    public void checkOverlayPermission(Promise promise) {
        try {
            boolean hasPermission = OverlayPermissionHelper.hasOverlayPermission(getReactApplicationContext());
            // Resolves with the boolean itself, so JavaScript receives true or false rather than a
            // message string.
            promise.resolve(hasPermission);
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to check overlay permission: " + e.getMessage());
        }
    }

    @ReactMethod
    public void requestOverlayPermission(Promise promise) {
        try {
            OverlayPermissionHelper.requestOverlayPermissionFromService(getReactApplicationContext());
            // Resolves with a fixed string as soon as the helper returns, so the user's decision
            // is not reported here; checkOverlayPermission reads the current state.
            promise.resolve("Permission request initiated");
        } catch (Exception e) {
            promise.reject("ERROR", "Failed to request overlay permission: " + e.getMessage());
        }
    }
}
