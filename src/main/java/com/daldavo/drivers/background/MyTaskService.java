package com.daldavo.drivers.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.daldavo.drivers.R;
import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * A headless JS service that also emits the "MyBackgroundTask" device event once a React context
 * exists.
 */
public class MyTaskService extends HeadlessJsTaskService {

    private static final String CHANNEL_ID = "MyTaskServiceChannel";
    private ReactInstanceManager mReactInstanceManager;
    private Handler handler;
    private Runnable runnable;
    private ReactInstanceManager.ReactInstanceEventListener contextListener;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "My Task Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Channel for My Task Service");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize React Native context and invoke JS task
        mReactInstanceManager = ((ReactApplication) getApplication())
                .getReactNativeHost().getReactInstanceManager();

        ReactContext reactContext = mReactInstanceManager.getCurrentReactContext();
        if (reactContext != null) {
            invokeJsTask(reactContext);
        } else {
            contextListener = new ReactInstanceManager.ReactInstanceEventListener() {
                @Override
                public void onReactContextInitialized(ReactContext context) {
                    invokeJsTask(context);
                    // The listener is removed after the first init so a later context reload
                    // doesn't emit the event again.
                    mReactInstanceManager.removeReactInstanceEventListener(this);
                }
            };
            mReactInstanceManager.addReactInstanceEventListener(contextListener);
            // The listener is registered before the context build starts so the init callback
            // can't be missed.
            mReactInstanceManager.createReactContextInBackground();
        }
    }

    private void invokeJsTask(ReactContext context) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("MyBackgroundTask", null);
    }

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        // "MyBackgroundTask" must match the name in your JS side
        // true = allowed in the foreground, timeout in ms
        // React Native copies the task's data when it starts it, so the task gets an empty map.
        return new HeadlessJsTaskConfig(
                "MyBackgroundTask",
                Arguments.createMap(),
                60000,  // 1 minute
                true    // can run in foreground
        );
    }

    private Notification buildForegroundNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("My Task Service Running")
                .setContentText("Performing background task...")
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IMPORTANT: Use a notification the user can see
        Notification notification = buildForegroundNotification();

        // Start foreground immediately
        startForeground(1, notification);
        // Starts the headless JS task from getTaskConfig
        super.onStartCommand(intent, flags, startId);

        // Start the timer
        // A restart replaces the running timer instead of adding another
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Reposts itself, so it runs every 5 s on the main looper.
                handler.postDelayed(this, 5000); // Run again in 5 seconds
            }
        };
        handler.post(runnable);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The timer and a listener still waiting for the React context go with the service
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (contextListener != null) {
            mReactInstanceManager.removeReactInstanceEventListener(contextListener);
        }
        super.onDestroy();
    }
}
