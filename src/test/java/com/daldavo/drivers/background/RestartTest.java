/*
 * Tests what brings the MQTT service back: the boot receiver and the repeating status check it
 * schedules, connectivity changes, and RestartWorker. All of these act only while the saved
 * running flag is on. Broadcasts are delivered by idling the main looper. Results are read from
 * the shadow alarm manager, recorded service and activity starts, and WorkManager.
 */
package com.daldavo.drivers.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.daldavo.drivers.JsSide;
import com.daldavo.drivers.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the saved settings, so the running flag starts off, and installs the test
        // WorkManager that RestartWorker and the unique-work check need.
        JsSide.resetSettings();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    /**
     * sendBroadcast only queues delivery; idling the main looper runs the receivers before the
     * test checks anything.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes and removes the oldest recorded service start, or null when none is left, so each call
     * sees the next one.
     */
    private Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootSchedulesTheCheckThatRelaunchesTheAppOrRestartsTheService() {
        JSONSettings.putBoolean(app, "isMqttRunning", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The status check repeats every 30 s.
        assertEquals(30_000, alarm.getIntervalMs());
        // Unwraps the alarm's PendingIntent into the broadcast it will send, so the check can be
        // fired by hand.
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.daldavo.drivers.CHECK_APP_STATUS", check.getAction());

        // With the process list Robolectric reports by default, the app counts as running, so only
        // the service is restarted.
        broadcast(check);
        assertEquals("the app runs: the service is restarted", MQTTService.class.getName(), nextStartedService().getComponent().getClassName());

        // The only process now is named with a ":remote" suffix and does not match the package
        // name, so the app counts as gone and MainActivity is launched.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.processName = app.getPackageName() + ":remote";
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(other));
        broadcast(check);
        assertEquals("the app is gone: it is relaunched", MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiOrCellularRestartsTheService() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // One capabilities object is registered and then changed below; transports add up, so the
        // second broadcast sees ethernet and wifi together.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        JSONSettings.putBoolean(app, "isMqttRunning", true);

        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull("ethernet does not count", nextStartedService());

        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(MQTTService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void withTheRunningFlagOffNothingConnectsOrRestarts() throws Exception {
        // A settings file cut off part way counts as no settings.
        Files.writeString(new File(app.getFilesDir(), "settings.json").toPath(), "{\"isMqttRunning\": tr");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The worker still reports success when it has nothing to restart.
        ListenableWorker.Result result = TestWorkerBuilder.from(app, RestartWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
        assertEquals(ListenableWorker.Result.success(), result);
        // A service started with an empty intent while the flag is off must not go foreground.
        ServiceController<MQTTService> service = Robolectric.buildService(MQTTService.class, new Intent()).create().startCommand(0, 1);

        // None of the four entry points left an alarm, a service start, a foreground notification
        // or queued restart work.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertNull(nextStartedService());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("mqtt_restart_worker").get().isEmpty());
        service.destroy();
    }
}
