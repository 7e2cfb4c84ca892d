/*
 * Keeps the app and MQTTService up through boot and periodic check broadcasts, but only while
 * MyMQTT.isRunning reports true. On boot it arms a repeating alarm with scheduleAppRestart. Each
 * alarm sends CHECK_APP_STATUS back into this receiver. If no process with the package name is
 * listed, the receiver launches the app; otherwise it starts MQTTService. scheduleAppRestart and
 * cancelAppRestart build the same intent (component, action, request code 0), so the cancel
 * matches the scheduled alarm.
 */
package com.daldavo.drivers.background;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class RestartReceiver extends BroadcastReceiver {

    private static final String TAG = "RestartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // This check runs before anything else, so when it fails even the boot broadcast is
        // ignored and the alarm is not re-armed after a reboot.
        if (!MyMQTT.isRunning(context)) {
            Log.d(TAG, "RestartReceiver -> MQTT Service is not running. No action needed.");
            return;
        }

        Log.d(TAG, "Received Broadcast: " + intent.getAction());

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(TAG, "Boot Completed - Rescheduling App Restart Alarm");
            scheduleAppRestart(context);
        }

        // An intent carries one action, so at most one of these two branches runs.
        if ("com.daldavo.drivers.CHECK_APP_STATUS".equals(intent.getAction())) {
            if (!isAppRunning(context)) {
                Log.d(TAG, "App is NOT running. Restarting...");
                restartApp(context);
            } else {
                Log.d(TAG, "App is running. No action needed.");

                // Uygulama zaten çalışıyor, servisin de aktif olduğundan emin olalım
                Intent serviceIntent = new Intent(context, MQTTService.class);
                // If the service is already running, startService creates no second instance; it
                // only delivers another onStartCommand.
                context.startService(serviceIntent);
            }
        }
    }

    private boolean isAppRunning(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;

        for (ActivityManager.RunningAppProcessInfo processInfo :
                activityManager.getRunningAppProcesses()) {
            // The match is exact, so a process named with a suffix such as the package plus
            // ":remote" does not count as the app running.
            if (processInfo.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private void restartApp(Context context) {
        // This returns null for a package with no launcher activity, and then nothing is started.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // The receiver's context is not an activity, so the activity has to be started in a
            // new task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    public static void scheduleAppRestart(Context context) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context, RestartReceiver.class);
        alarmIntent.setAction("com.daldavo.drivers.CHECK_APP_STATUS");

        // With FLAG_UPDATE_CURRENT and fixed request code 0, calling this again reuses the same
        // PendingIntent, so a later setRepeating replaces the earlier alarm instead of adding a
        // second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        if (alarmManager != null) {
            // The first check fires 30 000 ms after now, then every 30 000 ms on the
            // time-since-boot clock, waking the device; since API 19 repeating alarms are inexact
            // and may be batched.
            alarmManager.setRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 30 * 1000,
                    30 * 1000,
                    pendingIntent
            );
            Log.d(TAG, "App Restart Alarm Scheduled");
        } else {
            Log.d(TAG, "Alarm Manager is null");
        }
    }

    public static void cancelAppRestart(Context context) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, RestartReceiver.class);
        alarmIntent.setAction("com.daldavo.drivers.CHECK_APP_STATUS");
        Log.d(TAG, "Cancelling App Restart Alarm");
        // Cancelling finds the alarm by intent equality of action, component and request code;
        // extras are not compared.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            Log.d(TAG, "App Restart Alarm Cancelled");
        } else {
            Log.d(TAG, "Alarm Manager is null");
        }
    }
}
