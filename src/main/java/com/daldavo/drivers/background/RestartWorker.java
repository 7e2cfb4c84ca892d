/*
 * Runs as a WorkManager job that restarts MQTTService with the connection settings saved in
 * JSONSettings, but only while MyMQTT.isRunning reports true. It reads the client id, session id
 * and location flag and copies them into the service intent as extras. This way the restarted
 * service gets the same parameters it had before. Every path returns success, so WorkManager never
 * retries the job.
 */
package com.daldavo.drivers.background;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class RestartWorker extends Worker {
    private static final String TAG = "MQTTService";

    public RestartWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        // Check if MQTT service is running
        if (!MyMQTT.isRunning(context)) {
            Log.d(TAG, "RestartWorker -> MQTT Service is not running. No action needed.");
            // Nothing needs doing here, so this still counts as success and WorkManager won't
            // schedule a retry.
            return Result.success();
        }
        Log.d(TAG, "Restarting MQTT Service...");

        // Get saved parameters
        String mqttClientId = JSONSettings.getString(context, "mqttClientId", null);
        String sessionId = JSONSettings.getString(context, "sessionId", null);
        boolean sendLocation = JSONSettings.getBoolean(context, "sendLocation", true);
        // The session id is logged only as set or null, never by value.
        Log.d(TAG, "RestartWorker -> Retrieved parameters: userId=" + mqttClientId + ", sessionId=" + (sessionId != null ? "<set>" : "null") + ", sendLocation=" + sendLocation);
        Intent serviceIntent = new Intent(context, MQTTService.class);
        // Unsaved ids are left out as extras. sendLocation is always sent and defaults to true
        // when not saved.
        if (mqttClientId != null) {
            serviceIntent.putExtra("mqttClientId", mqttClientId);
        }
        if (sessionId != null) {
            serviceIntent.putExtra("sessionId", sessionId);
        }
        serviceIntent.putExtra("sendLocation", sendLocation);

        Log.d(TAG, "RestartWorker -> Starting MQTT Service with parameters");
        context.startService(serviceIntent);

        return Result.success();
    }
}
