/*
 * Plays a notification sound on a loop as a foreground service until told to stop. An intent whose
 * "action" extra is "stop" ends playback and the service. An intent with a sound URI shows a
 * foreground notification, replaces any current player and starts a new looping one. The single
 * mediaPlayer field is shared by onStartCommand, stopSound and onDestroy. Each path that releases
 * it also sets it to null.
 */
package com.daldavo.drivers.background;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.daldavo.drivers.R;

public class SoundService extends Service {
    private static final String TAG = "SoundService";
    private static final int FOREGROUND_NOTIFICATION_ID = 2002;
    private MediaPlayer mediaPlayer;

    public static final String EXTRA_SOUND_URI = "soundUri";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Bildirimi durdurma komutu
            if ("stop".equals(intent.getStringExtra("action"))) {
                // The notification id is only logged, and shows -1 when the extra is missing.
                Log.d(TAG, "Received stop command for notification ID: " + intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1));
                stopSound();
                stopSelf();
                // START_NOT_STICKY keeps the system from recreating the service after an explicit
                // stop.
                return START_NOT_STICKY;
            }

            // Bildirim sesini başlatma
            String soundUri = intent.getStringExtra(EXTRA_SOUND_URI);
            if (soundUri != null) {
                // MyNotification starts the loop with startForegroundService on O+, so the service
                // goes foreground at once, on the foreground channel that MyNotification creates.
                startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(this, MyNotification.FOREGROUND_CHANNEL_ID)
                        .setContentTitle("New order")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .build());
                Uri uri = Uri.parse(soundUri);
                Log.d(TAG, "Starting sound loop for notification ID: " + intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1));
                // The old player is released first, so two loops never overlap and the field can
                // be reassigned.
                stopSound(); // Önceki sesi durdur

                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(this, uri);
                    mediaPlayer.setLooping(true);
                    // prepare() runs synchronously on the calling thread, so start() only begins
                    // once the source is ready.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    Log.d(TAG, "Sound loop started successfully");
                } catch (Exception e) {
                    Log.e(TAG, "Error playing sound", e);
                    // A player that failed to open or prepare can't be stopped, only released.
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
        // If the process is killed, START_STICKY makes the system recreate the service with a null
        // intent. That intent skips both branches and plays nothing.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopSound();
        super.onDestroy();
    }

    private void stopSound() {
        if (mediaPlayer != null) {
            // The field is set to null afterwards, so a second call, for example from onDestroy
            // after a stop, does nothing.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        return null;
    }
}
