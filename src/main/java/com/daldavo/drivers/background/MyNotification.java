/*
 * Turns MQTT notification payloads into Android notifications. showNotificationFromPayload parses
 * the JSON, fills defaults for missing fields and passes the values to showEnhancedNotification.
 * On Android O and later that method creates a channel per sound and importance, then builds a
 * notification that opens a deep link carrying the notifyId and can start SoundService to loop the
 * sound. The notification ID comes from the notifyId's hash, and cancelNotificationByNotifyId
 * recomputes it the same way to cancel the notification and stop its loop.
 */
package com.daldavo.drivers.background;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.daldavo.drivers.R;

import org.json.JSONObject;

public class MyNotification {

    private static final String TAG = "MyNotification";
    /**
     * Package-visible ID of the low-importance channel created in createNotificationChannels.
     */
    static final String FOREGROUND_CHANNEL_ID = "mqtt_foreground";
    /**
     * General message channel; payload notifications themselves are posted on the per-sound
     * channels built in showEnhancedNotification, not on this one.
     */
    private static final String CHANNEL_ID = "mqtt_notifications";
    private Context context;

    public MyNotification(Context context) {
        this.context = context;
    }

    public void createNotificationChannels() {
        // Channels exist from Android O on; below that this does nothing, and the settings go on
        // each notification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);

            // Foreground service channel
            NotificationChannel foregroundChannel = new NotificationChannel(
                    FOREGROUND_CHANNEL_ID,
                    "MQTT Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            foregroundChannel.setDescription("Shows when the MQTT service is running");
            // Creating a channel whose ID already exists does not change its importance, sound or
            // vibration, so repeated calls are harmless but edits to those settings won't reach
            // devices that already have the channel.
            manager.createNotificationChannel(foregroundChannel);

            // Notification channel
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "MQTT Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            notificationChannel.setDescription("Shows notifications for MQTT messages");
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            notificationChannel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    audioAttributes
            );

            manager.createNotificationChannel(notificationChannel);
        }
    }

    public void showNotificationFromPayload(String payloadJson) {
        try {
            JSONObject json = new JSONObject(payloadJson);

            // Every field has a default, so the payload "{}" yields title "MQTT Notification",
            // text "New notification received", default sound, vibration on, white LED, high
            // priority and importance 3.
            String title = json.optString("title", "MQTT Notification");
            
            // Handle both 'message' and 'body' fields for compatibility
            String message;
            // When both fields are present, "body" wins over "message".
            if (json.has("body")) {
                message = json.getString("body");
            } else {
                message = json.optString("message", "New notification received");
            }
            
            String sound = json.optString("sound", "default");
            boolean vibrate = json.optBoolean("vibrate", true);
            String ledColorHex = json.optString("ledColor", "#FFFFFF");
            String priority = json.optString("priority", "high");
            boolean ongoing = json.optBoolean("ongoing", false);
            boolean loopSound = json.optBoolean("loopSound", false);
            int importance = json.optInt("importance", 3);
            // An empty notifyId, the default, leads to a clock-based notification ID and a
            // PendingIntent request code of 0, and such notifications cannot be cancelled by
            // notifyId.
            String notifyId = json.optString("notifyId", "");

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Makes sure the general channel exists even if createNotificationChannels never
                // ran; the notification itself goes to the channel built in
                // showEnhancedNotification.
                NotificationChannel existingChannel = manager.getNotificationChannel(CHANNEL_ID);
                if (existingChannel == null) {
                    NotificationChannel channel = new NotificationChannel(
                            CHANNEL_ID,
                            "MQTT Notifications",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    channel.setDescription("Shows notifications for MQTT messages");
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    channel.setSound(
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                            audioAttributes
                    );
                    manager.createNotificationChannel(channel);
                }
            }

            // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws on anything
            // else; the catch turns that into a log entry, and no notification is shown.
            int ledColor = Color.parseColor(ledColorHex);
            showEnhancedNotification(title, message, sound, vibrate, ledColor, priority, ongoing, loopSound, importance, notifyId);

        } catch (Exception e) {
            Log.e(TAG, "Error parsing notification JSON", e);
        }
    }

    /**
     * On O and later the channel carries sound, vibration, lights and importance, and the
     * builder's sound, vibrate, lights and priority settings matter only below O. The channel ID
     * is computed twice below and both must stay identical.
     */
    public void showEnhancedNotification(String title, String message, String sound,
                                         boolean vibrate, int ledColor, String priority,
                                         boolean ongoing, boolean loopSound, int importance, String notifyId) {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Convert importance to NotificationManager importance for Android O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int notificationImportance;
            // Maps the payload's 1 to 5 scale onto channel importance; any other value falls back
            // to default importance but still appears in the channel ID, so 9 gives
            // "default_mqqt_9".
            switch (importance) {
                case 1:
                    notificationImportance = NotificationManager.IMPORTANCE_MIN;
                    break;
                case 2:
                    notificationImportance = NotificationManager.IMPORTANCE_LOW;
                    break;
                case 3:
                    notificationImportance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case 4:
                    notificationImportance = NotificationManager.IMPORTANCE_HIGH;
                    break;
                case 5:
                    notificationImportance = NotificationManager.IMPORTANCE_MAX;
                    break;
                default:
                    notificationImportance = NotificationManager.IMPORTANCE_DEFAULT;
            }

            // One channel per sound and importance level
            String channelIdWithImportance = sound + "_mqqt_" + importance;
            // The ID encodes sound and importance because Android fixes those once a channel
            // exists. Sound "alarm" with importance 4 gives "alarm_mqqt_4" at high importance, and
            // a later payload with the same pair reuses that channel unchanged, even with a
            // different LED color or vibration choice.
            NotificationChannel channel = new NotificationChannel(
                    channelIdWithImportance,
                    "MQTT Notifications (Priority " + importance + ")",
                    notificationImportance
            );

            channel.enableLights(true);
            channel.setLightColor(ledColor);

            if (vibrate) {
                channel.enableVibration(true);
                // Timings in milliseconds: wait 0, vibrate 500, pause 200, vibrate 500.
                channel.setVibrationPattern(new long[]{0, 500, 200, 500});
            }

            Log.d(TAG, "Sound ----> "+sound);
            
            if (!sound.equals("default")) {
                // Looks the name up among raw resources; 0 means none exists, and the channel then
                // keeps the default notification sound.
                int soundResourceId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
                if (soundResourceId != 0) {
                    Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResourceId);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    channel.setSound(soundUri, audioAttributes);
                }
            }

            manager.createNotificationChannel(channel);
        }

        // Create intent to open the notification screen
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The notifyId is appended as is; an empty one leaves the query as "notifyId=".
        intent.setData(Uri.parse("best_delivery_admin://app/notification?notifyId=" + notifyId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code per notifyId so each notification keeps its own deep link
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notifyId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Sound URI for fallback (API < O)
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Resolves the same raw resource again because the URI is also needed below O and for the
        // sound loop; a missing resource keeps the default ringtone URI.
        if (!sound.equals("default")) {
            int soundResourceId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            if (soundResourceId != 0) {
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResourceId);
            }
        }
        Log.d(TAG, "Sound URI: " + soundUri);

        // Map string priority to valid NotificationCompat priority
        int notificationPriority;
        // Matching ignores case, so "HIGH" counts as high; unknown strings get default priority.
        if ("high".equalsIgnoreCase(priority)) {
            notificationPriority = NotificationCompat.PRIORITY_HIGH;
        } else if ("low".equalsIgnoreCase(priority)) {
            notificationPriority = NotificationCompat.PRIORITY_LOW;
        } else if ("max".equalsIgnoreCase(priority)) {
            notificationPriority = NotificationCompat.PRIORITY_MAX;
        } else if ("min".equalsIgnoreCase(priority)) {
            notificationPriority = NotificationCompat.PRIORITY_MIN;
        } else {
            notificationPriority = NotificationCompat.PRIORITY_DEFAULT;
        }

        // Create and configure notification
        String channelIdToUse = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? sound + "_mqqt_" + importance
                : sound + "_mqqt";
        // Auto-cancel is the inverse of ongoing: an ongoing notification stays until code cancels
        // it, for example cancelNotificationByNotifyId.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelIdToUse)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(!ongoing)
                .setOngoing(ongoing)
                .setContentIntent(pendingIntent)
                .setPriority(notificationPriority);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(soundUri);
        }

        if (vibrate && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setVibrate(new long[]{0, 500, 200, 500});
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setLights(ledColor, 1000, 1000);
        }

        int notificationId;
        if (!notifyId.isEmpty()) {
            // Same formula as cancelNotificationByNotifyId, which lets a later cancel find this
            // notification; a repeated notifyId replaces the earlier notification instead of
            // adding a new one.
            notificationId = Math.abs(notifyId.hashCode());
        } else {
            // Without a notifyId the ID comes from the truncated clock, so successive
            // notifications normally don't replace each other.
            notificationId = Math.abs((int) System.currentTimeMillis());
        }
        manager.notify(notificationId, builder.build());

        if (loopSound) {
            // SoundService gets the resolved URI and the notification ID, so a later stop request
            // with the same ID can end the loop.
            startSoundLoopService(soundUri, notificationId);
        }
    }

    /**
     * Cancel a notification by its notifyId
     * @param notifyId The notify ID from the notification payload
     */
    public void cancelNotificationByNotifyId(String notifyId) {
        if (notifyId != null && !notifyId.isEmpty()) {
            try {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Recomputes the ID exactly as showEnhancedNotification does for a non-empty
                // notifyId.
                int notificationId = Math.abs(notifyId.hashCode());
                manager.cancel(notificationId);
                Log.d(TAG, "Cancelled notification for notifyId: " + notifyId + " (ID: " + notificationId + ")");
                
                // The stop request is sent even when no loop was started for this ID.
                stopSoundLoopService(notificationId);
            } catch (Exception e) {
                Log.e(TAG, "Error cancelling notification for notifyId: " + notifyId, e);
            }
        } else {
            Log.w(TAG, "Cannot cancel notification: notifyId is null or empty");
        }
    }

    private void stopSoundLoopService(int notificationId) {
        try {
            Intent stopIntent = new Intent(context, SoundService.class);
            stopIntent.putExtra("action", "stop");
            stopIntent.putExtra("notificationId", notificationId);
            context.startService(stopIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping sound loop service", e);
        }
    }

    private void startSoundLoopService(Uri soundUri, int notificationId) {
        Intent serviceIntent = new Intent(context, SoundService.class);
        serviceIntent.putExtra("soundUri", soundUri.toString());
        serviceIntent.putExtra("notificationId", notificationId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, this starts a foreground service, which must then call startForeground
            // promptly.
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
