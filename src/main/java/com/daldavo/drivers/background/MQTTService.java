/*
 * Runs an Android foreground service that keeps an MQTT subscription alive, turns incoming
 * messages into system and overlay notifications, and reports the open notification ids to the
 * React Native layer. onStartCommand saves the ids from the start intent to JSONSettings and may
 * start location tracking. startTheService, when MyMQTT.isRunning allows it, then takes a wake
 * lock, schedules a periodic restart worker, posts the foreground notification and connects with a
 * callback. That callback feeds handleMessage, which either processes a stop or records, shows and
 * overlays a new notification, keeping activeNotificationIds in step. Lost connections are retried
 * on a main-thread handler, and onDestroy undoes the setup and sends a restart broadcast.
 */
package com.daldavo.drivers.background;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.daldavo.drivers.MainActivity;
import com.daldavo.drivers.R;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class MQTTService extends Service {
  private static final int FOREGROUND_NOTIFICATION_ID = 1; // Fixed ID for foreground

  private static final String TAG = "MQTTService";
  private static final String FOREGROUND_CHANNEL_ID = "mqtt_foreground";
  private static final String CHANNEL_ID = "mqtt_notifications";

  // Written on the MQTT callback thread and read or cleared on the main thread.
  private Set<String> activeNotificationIds = ConcurrentHashMap.newKeySet();

  // Track current service instance to prevent multiples.
  private static MQTTService currentInstance = null;
  /**
   * Guards currentInstance in onCreate and onDestroy so the check-and-replace of the single live
   * instance happens as one step.
   */
  private static final Object instanceLock = new Object();


  /**
   * Created on the main looper in startTheService and null before it, so scheduleReconnect may
   * only run after startTheService has set it up; connectionLost is registered there, which keeps
   * that order.
   */
  private Handler reconnectHandler;
  /**
   * One fixed Runnable instance, so removeCallbacks in scheduleReconnect and onDestroy can find
   * and drop a pending reconnect by identity.
   */
  private final Runnable reconnectRunnable = this::reconnectMQTT;
  private MqttClient mqttClient;

  /**
   * Built in startTheService; handleStopNotification checks it for null because a stop can be
   * processed before or without that setup.
   */
  private MyNotification notificationManager;
  /**
   * Kept across starts: onStartCommand tests it to decide whether startTheService must run again,
   * and reconnectMQTT reuses it.
   */
  private MyMQTT mqttManager;
  private PowerManager.WakeLock wakeLock;
  /**
   * Static and shared by every instance, set from outside through setReactContext; while it is
   * null, each event to React Native is logged and dropped.
   */
  private static ReactApplicationContext reactContext;

  // Location service integration
  private LocationService locationService;
  /**
   * Filled from the start intent and then read back from JSONSettings in startTheService, so it
   * keeps the last stored value when a later intent carries no id.
   */
  private String currentUserId;
  private String currentSessionId;

  public static void setReactContext(ReactApplicationContext context) {
    reactContext = context;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "Service Created");

    // Prevent multiple instances of MQTTService from running.
    synchronized (instanceLock) {
      // When the system has created a new instance while an older one is still registered, the old
      // one is asked to stop and this thread sleeps 500 ms before taking over the reference.
      if (currentInstance != null && currentInstance != this) {
        Log.w(TAG, "Another MQTTService instance is running, stopping it");
        try {
          // Stop the previous instance.
          currentInstance.stopSelf();
          // Give it a moment to stop.
          Thread.sleep(500);
        } catch (Exception e) {
          Log.e(TAG, "Error stopping previous instance", e);
        }
      }
      currentInstance = this;
      Log.d(TAG, "Set current instance to this service");
    }

    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    // Opens the system screen that asks to exempt the app from battery optimization; a service has
    // no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to launch it.
    if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
      Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      intent.setData(Uri.parse("package:" + getPackageName()));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }

    if (!OverlayPermissionHelper.hasOverlayPermission(this)) {
      Log.w(TAG, "Overlay permission not granted, requesting permission");
      OverlayPermissionHelper.requestOverlayPermissionFromService(this);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "Service onStartCommand called");

    // With START_STICKY the system may restart the service with a null intent; then nothing new is
    // stored, location is not started here, and startTheService falls back to the ids saved in
    // JSONSettings earlier.
    if (intent != null) {
      String userId = intent.getStringExtra("mqttClientId");
      String sessionId = intent.getStringExtra("sessionId");
      // An absent extra counts as true, so location is sent unless the caller passes false
      // explicitly.
      boolean sendLocation = intent.getBooleanExtra("sendLocation", true);

      Log.d(TAG, "Intent parameters: userId=" + userId +
              ", sessionId=" + sessionId +
              ", sendLocation=" + sendLocation);

      if (userId != null) {
        // Stored before startTheService runs because that method reads the ids back from
        // JSONSettings instead of from the intent.
        JSONSettings.putString(getApplicationContext(), "mqttClientId", userId);
        this.currentUserId = userId;
        Log.d(TAG, "Updated stored userId: " + userId);
      }

      if (sessionId != null) {
        JSONSettings.putString(getApplicationContext(), "sessionId", sessionId);
        this.currentSessionId = sessionId;
        Log.d(TAG, "Updated stored sessionId: " + sessionId);
      }


      JSONSettings.putBoolean(getApplicationContext(), "sendLocation", sendLocation);
      Log.d(TAG, "Updated sendLocation: " + sendLocation);

      if (sendLocation && currentUserId != null && !currentUserId.isEmpty()) {
        startLocationService();
      }
    }

    // Skips setup while a connected manager exists, so repeated start commands do not reconnect or
    // post the foreground notification again.
    if (mqttManager == null || !mqttManager.isConnected()) {
      this.startTheService();
    }

    return START_STICKY;
  }

  private void startLocationService() {
    try {
      // The LocationService instance is reused across start commands, and each call starts
      // tracking again with the current user and session ids; any exception is logged so a
      // location failure never stops the MQTT setup.
      if (locationService == null) {
        locationService = new LocationService(this);
      }

      if (currentUserId != null && !currentUserId.isEmpty()) {
        boolean success = locationService.startLocationTracking(currentUserId, currentSessionId);
        if (success) {
          Log.d(TAG, "Location service started successfully for user: " + currentUserId);
        } else {
          Log.w(TAG, "Failed to start location service for user: " + currentUserId);
        }
      } else {
        Log.w(TAG, "Cannot start location service - no userId available");
      }
    } catch (Exception e) {
      Log.e(TAG, "Error starting location service", e);
    }
  }

  public void startTheService() {
    // A false result from MyMQTT.isRunning returns before the wake lock, worker, foreground
    // notification or connection are set up.
    boolean isRunning = MyMQTT.isRunning(getApplicationContext());
    if (!isRunning) {
      Log.d(TAG, "MQTTService onCreate -> MQTT Service is not running. No action needed.");
      return;
    }
    reconnectHandler = new Handler(Looper.getMainLooper());
    acquireWakeLock();
    // Schedules the worker before the connection is made, so a restart stays queued even if
    // connect fails.
    scheduleServiceRestart();

    notificationManager = new MyNotification(this);
    notificationManager.createNotificationChannels();

    startForegroundService();

    // Get user and session details
    currentUserId = JSONSettings.getString(getApplicationContext(), "mqttClientId", null);
    currentSessionId = JSONSettings.getString(getApplicationContext(), "sessionId", null);

    if (currentUserId != null && !currentUserId.isEmpty()) {
      Log.d(TAG, "User ID found: " + currentUserId);
    } else {
      Log.w(TAG, "No user ID found in JSON settings");
    }

    if (currentSessionId != null && !currentSessionId.isEmpty()) {
      Log.d(TAG, "Session ID found: " + currentSessionId);
    } else {
      Log.w(TAG, "No session ID found in JSON settings");
    }

    // A start while disconnected reuses the manager, whose connect closes the old client.
    if (mqttManager == null) {
      mqttManager = new MyMQTT(this);
    }
    // The callback runs on the MQTT client thread, so handleMessage and the set updates it makes
    // happen off the main thread, while reconnects are moved back to the main looper through
    // scheduleReconnect.
    mqttManager.connect(new MqttCallback() {
      @Override
      public void connectionLost(Throwable cause) {
        Log.e(TAG, "MQTT Connection Lost!", cause);
        scheduleReconnect();
      }

      @Override
      public void messageArrived(String topic, MqttMessage message) {
        // Decodes the payload bytes with the platform default charset.
        String msg = new String(message.getPayload());
        Log.d(TAG, "Received MQTT Message on topic: " + topic + " with payload: " + msg);
        try {
          MQTTService.this.handleMessage(topic, msg);
        } catch (Exception e) {
          Log.e(TAG, "Error handling notification", e);
        }
      }

      @Override
      public void deliveryComplete(IMqttDeliveryToken token) {
        Log.d(TAG, "MQTT Message Delivered");
      }
    });

    // Initialize active notifications list
    activeNotificationIds.clear();
    Log.d(TAG, "Initialized active notifications list");

    // Send empty active notifications list to React Native
    sendActiveNotificationsToReactNative();
  }

  private void acquireWakeLock() {
    // A start while disconnected releases the lock that the previous start acquired.
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":WakeLock");
    // The lock is acquired with a timeout of 10 × 60 × 1000 = 600000 ms, after which it releases
    // itself; each run of startTheService renews it.
    wakeLock.acquire(10 * 60 * 1000L /* 10 minutes */);
  }

  /**
   * A private no-argument overload; the one-argument startForegroundService(Intent) called in
   * showFloatingNotification is the Context method, not this one.
   */
  private void startForegroundService() {
    Intent notificationIntent = new Intent(this, MainActivity.class);
    // FLAG_IMMUTABLE with request code 0, so tapping the ongoing notification opens MainActivity
    // and the intent cannot be changed by the receiver.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

    Notification notification;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notification = new Notification.Builder(this, FOREGROUND_CHANNEL_ID)
              .setContentTitle("Admin Running")
              .setContentText("Listening for Notifications...")
              .setSmallIcon(R.mipmap.ic_launcher)
              .setContentIntent(pendingIntent)
              .setOngoing(true) // Makes it persistent
              .build();
    } else {
      // Create NotificationCompat.Builder for older versions and set lower priority.
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
              .setContentTitle("Admin Running")
              .setContentText("Listening for Notifications...")
              .setSmallIcon(R.mipmap.ic_launcher)
              .setContentIntent(pendingIntent)
              .setPriority(NotificationCompat.PRIORITY_LOW) // Lower priority for older versions
              .setOngoing(true); // Make it persistent

      notification = notificationBuilder.build();
    }

    // Always use FOREGROUND_NOTIFICATION_ID
    startForeground(FOREGROUND_NOTIFICATION_ID, notification);
  }

  private void handleMessage(String topic, String msg) {
    try {
      // Handle stop notification events from MQTT topics
      if ("notifications/drivers/stop".equals(topic)) {
        Log.d(TAG, "Received stop notification from topic: " + topic + " with payload: " + msg);
        handleStopNotificationFromTopic(msg);
        return;
      }

      // Only JSON payloads are handled
      // Only the leading "{" is checked. Malformed JSON that starts with it throws in the
      // JSONObject constructor and ends in the catch.
      if (!msg.trim().startsWith("{")) {
        Log.e(TAG, "Invalid JSON format: " + msg);
        return;
      }

      JSONObject jsonObject = new JSONObject(msg);
      String notifyId = jsonObject.optString("notifyId", "");
      String title = jsonObject.optString("title", "");
      String body = jsonObject.optString("body", "");

      // Handle legacy stop notification removal
      // This handles old-style stop messages that contain only notifyId
      if ((title == null || title.trim().isEmpty()) &&
              (body == null || body.trim().isEmpty()) &&
              !notifyId.isEmpty()) {
        Log.d(TAG, "Received legacy stop notification for order: " + notifyId);
        handleStopNotification(notifyId);
        return;
      }

      // Add notifyId to active notifications set
      if (!notifyId.isEmpty()) {
        activeNotificationIds.add(notifyId);
        Log.d(TAG, "Added notifyId to active list: " + notifyId + ". Total active: " + activeNotificationIds.size());

        // Send active notifications list to React Native
        sendActiveNotificationsToReactNative();
      }

      // The order is: report the raw payload to the server in the background, post the system
      // notification, then start the overlay.
      sendNotificationRecord(msg);
      notificationManager.showNotificationFromPayload(msg);
      showFloatingNotification(msg, notifyId);
    } catch (Exception e) {
      Log.e(TAG, "Error processing message", e);
    }
  }

  private void handleStopNotificationFromTopic(String msg) {
    try {
      String notifyId;

      // Parse as JSON when the payload looks like JSON
      if (msg.trim().startsWith("{")) {
        JSONObject jsonObject = new JSONObject(msg);
        notifyId = jsonObject.optString("notifyId", "");
        if (!notifyId.isEmpty()) {
          handleStopNotification(notifyId);
        } else {
          Log.w(TAG, "Stop notification payload missing notifyId: " + msg);
        }
      } else {
        // If not JSON, treat the entire message as notifyId
        notifyId = msg.trim();
        if (!notifyId.isEmpty()) {
          handleStopNotification(notifyId);
        } else {
          Log.w(TAG, "Stop notification payload is empty");
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error processing stop notification from topic", e);
    }
  }

  private void handleStopNotification(String notifyId) {
    Log.d(TAG, "Handling stop notification for order: " + notifyId);

    try {
      // Remove from active notifications
      boolean wasRemoved = activeNotificationIds.remove(notifyId);
      if (wasRemoved) {
        Log.d(TAG, "Removed notifyId from active list: " + notifyId + ". Remaining active: " + activeNotificationIds.size());

        // Send updated active notifications list to React Native
        sendActiveNotificationsToReactNative();
      } else {
        Log.w(TAG, "NotifyId not found in active list: " + notifyId);
      }

      // Cancel any existing notifications with this notifyId
      if (notificationManager != null) {
        notificationManager.cancelNotificationByNotifyId(notifyId);
      }

      // Stop the floating notification service
      Intent stopIntent = new Intent(this, FloatingNotificationService.class);
      stopIntent.putExtra("action", "stop");
      stopIntent.putExtra("notifyId", notifyId);
      startService(stopIntent);

      // Send event to React Native to display stopped notification
      sendEventToReactNative("NotificationStopped", notifyId);

      Log.d(TAG, "Stop notification processed for order: " + notifyId);
    } catch (Exception e) {
      Log.e(TAG, "Error handling stop notification", e);
    }
  }

  private void sendEventToReactNative(String eventName, String data) {
    if (reactContext != null) {
      // Deliver the event after a short delay
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, data);
      }, 1000); // 1 second delay
    } else {
      Log.e(TAG, "React Context is null, cannot send event.");
    }
  }

  private void sendActiveNotificationsToReactNative() {
    try {
      // Convert Set to JSON array for React Native
      List<String> activeIdsList = new ArrayList<>(activeNotificationIds);
      JSONObject activeNotificationsData = new JSONObject();
      activeNotificationsData.put("activeNotificationIds", new JSONArray(activeIdsList));
      activeNotificationsData.put("count", activeIdsList.size());

      // The string is built now and emitted 500 ms later, so the event holds the set as it was at
      // call time, not at delivery.
      String eventData = activeNotificationsData.toString();
      Log.d(TAG, "Sending active notifications to React Native: " + eventData);

      // Send event to React Native
      if (reactContext != null) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit("ActiveNotificationsUpdated", eventData);
        }, 500); // 500ms delay
      } else {
        Log.e(TAG, "React Context is null, cannot send active notifications.");
      }
    } catch (Exception e) {
      Log.e(TAG, "Error sending active notifications to React Native", e);
    }
  }

  // Method to get active notification IDs (for external access)
  public Set<String> getActiveNotificationIds() {
    // Returns a copy so callers cannot change the tracked set.
    return new HashSet<>(activeNotificationIds);
  }

  private void scheduleConnectionCheck() {
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (mqttManager != null && !mqttManager.isConnected()) {
        Log.d(TAG, "Connection check failed, reconnecting...");
        reconnectMQTT();
      }
      scheduleConnectionCheck();
    }, 10000); // Check every 10 seconds
  }

  private void scheduleReconnect() {
    // Dropping any pending attempt first means repeated connection losses collapse into one
    // attempt, 20000 ms after the latest loss.
    reconnectHandler.removeCallbacks(reconnectRunnable);
    reconnectHandler.postDelayed(reconnectRunnable, 20000);
  }

  private void reconnectMQTT() {
    // Does nothing when already connected; a connect that throws schedules another try, so
    // attempts repeat every 20 seconds until one succeeds.
    if (mqttManager != null && !mqttManager.isConnected()) {
      Log.d(TAG, "Attempting MQTT Reconnection...");
      try {
        mqttManager.connect(null);
        Log.d(TAG, "MQTT Reconnected!");
      } catch (Exception e) {
        Log.e(TAG, "MQTT Reconnection Failed", e);
        scheduleReconnect();
      }
    }
  }

  private void scheduleServiceRestart() {
    boolean isRunning = MyMQTT.isRunning(getApplicationContext());
    if (!isRunning) {
      Log.d(TAG, "MQTTService -> MQTT Service is not running. No action needed.");
      return;
    }

    // Cancel any existing work first
    WorkManager.getInstance(this).cancelUniqueWork("mqtt_restart_worker");

    Log.d(TAG, "Scheduling Service Restart Work");
    PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(RestartWorker.class, 1, TimeUnit.MINUTES)
            .build();

    // Use REPLACE policy to ensure only one worker is active
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "mqtt_restart_worker",
            ExistingPeriodicWorkPolicy.REPLACE,
            workRequest);
  }

  private void sendNotificationRecord(String notificationData) {
    // Each message gets its own single-thread executor; shutdown right after execute still lets
    // the queued request finish and then ends the thread.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
      HttpURLConnection connection = null;
      try {
        // The raw message and the device model are URL-encoded into the query string of a GET with
        // 5000 ms connect and read timeouts; the response body is read only for status 200 and is
        // only logged.
        String encodedData = URLEncoder.encode(notificationData, StandardCharsets.UTF_8.toString());
        String encodedDeviceName = URLEncoder.encode(Build.MODEL, StandardCharsets.UTF_8.toString());

        String urlStr = "https://app.delivery-service.example/notificationRecord?data=" + encodedData +
                "&deviceName=" + encodedDeviceName + "&orderId=&appType=admin";

        URL url = new URL(urlStr);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);

        int responseCode = connection.getResponseCode();
        Log.d(TAG, "Notification record HTTP response: " + responseCode);

        if (responseCode == 200) {
          BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
          String inputLine;
          StringBuilder response = new StringBuilder();

          while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
          }
          in.close();
          Log.d(TAG, "Response: " + response.toString());
        }
      } catch (IOException e) {
        Log.e(TAG, "Error sending notification record", e);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    });
    executor.shutdown();
  }

  private void showFloatingNotification(String notificationData, String notifyId) {
    try {

      // Without overlay permission the request is repeated and the overlay is skipped, while the
      // system notification from handleMessage has already been posted.
      if (!OverlayPermissionHelper.hasOverlayPermission(this)) {
        Log.w(TAG, "Overlay permission not granted, requesting permission");
        OverlayPermissionHelper.requestOverlayPermissionFromService(this);
        return;
      }

      Intent serviceIntent = new Intent(this, FloatingNotificationService.class);
      serviceIntent.putExtra("notification_data", notificationData);
      serviceIntent.putExtra("notifyId", notifyId);

      // From Android 8 on, the floating service is started as a foreground service through the
      // Context method.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(serviceIntent);
      } else {
        startService(serviceIntent);
      }

      Log.d(TAG, "Floating notification service started with notifyId: " + notifyId);
    } catch (Exception e) {
      Log.e(TAG, "Error starting floating notification service", e);
    }
  }

  private boolean hasLocationPermissions() {
    if (locationService != null) {
      return locationService.hasLocationPermissions();
    }
    return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "Service Destroyed");

    // Clear current instance reference
    synchronized (instanceLock) {
      if (currentInstance == this) {
        currentInstance = null;
        Log.d(TAG, "Cleared current instance reference");
      }
    }

    // Stop location service
    if (locationService != null) {
      locationService.stopLocationTracking();
    }

    // The restart worker is cancelled before the MQTT client disconnects; the broadcast at the end
    // is what asks any receiver registered for that action to bring the service back.
    WorkManager.getInstance(this).cancelUniqueWork("mqtt_restart_worker");

    // Clear active notifications list
    if (activeNotificationIds != null) {
      Log.d(TAG, "Clearing " + activeNotificationIds.size() + " active notifications");
      activeNotificationIds.clear();
    }

    if (mqttManager != null) {
      mqttManager.disconnect();
    }

    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }

    // Removes a pending reconnect so it cannot run against the manager that was just disconnected.
    if (reconnectHandler != null) {
      reconnectHandler.removeCallbacks(reconnectRunnable);
    }

    Intent restartIntent = new Intent("com.example.drivers.RESTART_MQTT_SERVICE");
    sendBroadcast(restartIntent);
    super.onDestroy();
  }

  private void initializeLocationService() {
    if (currentUserId != null && !currentUserId.isEmpty()) {
      Log.d(TAG, "Initializing location service for user: " + currentUserId);

      locationService = new LocationService(this, new LocationService.LocationUpdateCallback() {
        @Override
        public void onLocationUpdated(Location location) {
          Log.d(TAG, "Location callback - Location updated: " + location.getLatitude() + ", " + location.getLongitude());
        }

        @Override
        public void onLocationUpdateSent(boolean success, String message) {
          if (success) {
            Log.d(TAG, "Location callback - Location update sent successfully" +
                    (currentSessionId != null ? " (Session: " + currentSessionId + ")" : ""));
          } else {
            Log.w(TAG, "Location callback - Location update failed: " + message);
          }
        }

        @Override
        public void onLocationError(String error) {
          Log.e(TAG, "Location callback - Error: " + error);
        }
      });

      if (locationService.hasLocationPermissions()) {
        Log.d(TAG, "Location permissions granted, starting location tracking");
        boolean started = locationService.startLocationTracking(currentUserId, currentSessionId);
        if (started) {
          Log.d(TAG, "Location tracking started successfully" +
                  (currentSessionId != null ? " (Session: " + currentSessionId + ")" : ""));
        } else {
          Log.w(TAG, "Failed to start location tracking");
        }
      } else {
        Log.w(TAG, "Location permissions not granted, location tracking disabled");
      }
    } else {
      Log.w(TAG, "Cannot initialize location service: no user ID available");
    }
  }

  private void showToast(String message) {}
}
