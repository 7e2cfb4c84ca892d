/*
 * Runs the JavaScript headless task "waitOrdersBackground" inside a foreground service. For each
 * start intent, getTaskConfig turns the extras into task arguments and, on O and later, ensures
 * the notification channel exists. It then posts an ongoing notification via startForeground
 * before returning the config, and tapping that notification opens MainActivity.
 */
package com.daldavo.drivers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class BackgroundAppService: HeadlessJsTaskService()
{
  private val CHANNEL_ID = "my_service_channel"
  override fun getTaskConfig(intent: Intent): HeadlessJsTaskConfig?
  {
    val extras=intent.extras

    val headlessJsTaskConfig =
      if (extras != null)
        // Timeout is 8 × 60 × 60 × 1000 = 28,800,000 ms, or eight hours; true lets the task run
        // while the app is in the foreground.
        HeadlessJsTaskConfig(
          "waitOrdersBackground",
          Arguments.fromBundle(extras),
          8L * 60 * 60 * 1000,
          true
        )
      else
        null

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val serviceChannel = NotificationChannel(
        CHANNEL_ID,
        "My Service Channel",
        NotificationManager.IMPORTANCE_DEFAULT
      )
      val manager = getSystemService(NotificationManager::class.java)
      manager.createNotificationChannel(serviceChannel)
    }

    val notificationIntent = Intent(this, MainActivity::class.java)
    // CLEAR_TASK with NEW_TASK discards the existing activity stack, so MainActivity starts fresh.
    notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
    val pendingIntent = PendingIntent.getActivity(
      this,
      0,
      notificationIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    // NotificationCompat takes the channel id on every version; below O it is ignored.
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("You are looking for a order")
      .setContentText("This is a foreground service")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentIntent(pendingIntent)
      .setAutoCancel(false)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build()
    // The notification id must be non-zero.
    startForeground(1, notification)
    return headlessJsTaskConfig
  }
}
