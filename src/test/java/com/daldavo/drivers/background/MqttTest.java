package com.daldavo.drivers.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.daldavo.drivers.JsSide;
import com.daldavo.drivers.MainApplication;
import com.facebook.react.bridge.JavaOnlyMap;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

import stubs.FleetApi;
import stubs.LocalBroker;

@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalBroker broker;
    private FleetApi fleet;
    private MyMQTT js;
    private ServiceController<MQTTService> service;

    @Before
    public void setUp() throws Exception {
        // Starts each test from empty settings, so a running flag or values saved by an earlier
        // test cannot leak in.
        JsSide.resetSettings();
        // Installs the test WorkManager, which has to be in place before any code enqueues the
        // restart worker.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ShadowSettings.setCanDrawOverlays(true);
        broker = new LocalBroker();
        fleet = new FleetApi();
        // Points the app at the local broker by saving its URL in JSONSettings before the modules
        // are built.
        JSONSettings.putString(app, "mqttBrokerUrl", broker.url());
        js = (MyMQTT) JsSide.modules((MainApplication) app, JsSide.context(app)).get("MyMQTT");
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        broker.stop();
        fleet.stop();
    }

    /**
     * Lists, in order, every service start recorded so far for one class; unlike
     * getNextStartedService it removes nothing, so it can be called repeatedly.
     */
    private List<Intent> started(Class<?> type) {
        return shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(type.getName())).collect(Collectors.toList());
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Counts how many of the given notifyIds have a posted notification, using
     * Math.abs(notifyId.hashCode()) as the notification id.
     */
    private int shown(String... notifyIds) {
        return (int) Arrays.stream(notifyIds).filter(id -> shadowOf(notifications()).getNotification(Math.abs(id.hashCode())) != null).count();
    }

    /** JavaScript's start after sign-in, and the service that it starts. */
    private void startService() throws Exception {
        js.startServiceWithUID("driver-7", "session-1", false);
        // The service is built from the intent that startServiceWithUID recorded and started with
        // startId 1.
        service = Robolectric.buildService(MQTTService.class, started(MQTTService.class).get(0)).create().startCommand(0, 1);
        // The connection is made off the test thread, so the test polls until the broker sees a
        // client named by the UID.
        JsSide.await("the connection", () -> broker.isConnected("driver-7"));
    }

    @Test
    public void startedServiceConnectsAndShowsAnOrderEverywhere() throws Exception {
        startService();
        assertEquals("Admin Running", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("mqtt_restart_worker").get().get(0).getState());
        // The second MQTTService start must carry the saved UID, session and location flag;
        // getBooleanExtra defaults to true, so "false" only passes if the flag was really sent.
        Intent restart = started(MQTTService.class).get(1);
        assertEquals("the worker restarts with the saved values", "driver-7 session-1 false", restart.getStringExtra("mqttClientId")
                + " " + restart.getStringExtra("sessionId") + " " + restart.getBooleanExtra("sendLocation", true));

        broker.publish("notifications/driver-7", "{\"title\":\"New order\",\"body\":\"2 pizzas\",\"notifyId\":\"ord-1\","
                + "\"sound\":\"new_order_notification_sound\",\"importance\":4,\"priority\":\"max\",\"loopSound\":true}");
        int id = Math.abs("ord-1".hashCode());
        JsSide.await("the notification", () -> shadowOf(notifications()).getNotification(id) != null);
        Notification shown = shadowOf(notifications()).getNotification(id);
        assertEquals("2 pizzas", shown.extras.getString(Notification.EXTRA_TEXT));
        // The channel id joins the sound name with the importance, here
        // "new_order_notification_sound" and 4, and importance 4 is IMPORTANCE_HIGH.
        assertEquals("new_order_notification_sound_mqqt_4", shown.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications().getNotificationChannel(shown.getChannelId()).getImportance());
        assertEquals(Notification.PRIORITY_MAX, shown.priority);
        // The sound starts after the notification is posted, on the broker's thread.
        JsSide.await("the sound", () -> !started(SoundService.class).isEmpty());
        // The sound is resolved to an android.resource URI built from the raw resource id.
        assertEquals("android.resource://com.daldavo.drivers/" + com.daldavo.drivers.R.raw.new_order_notification_sound,
                started(SoundService.class).get(0).getStringExtra(SoundService.EXTRA_SOUND_URI));
        JsSide.await("the overlay", () -> !started(FloatingNotificationService.class).isEmpty());
        assertEquals("ord-1", started(FloatingNotificationService.class).get(0).getStringExtra("notifyId"));
        JsSide.await("the record", () -> fleet.notificationRecords.size() == 1);
        assertTrue(fleet.notificationRecords.get(0).get("data").contains("\"ord-1\""));
        JsSide.await("the event", () -> "{\"activeNotificationIds\":[\"ord-1\"],\"count\":1}"
                .equals(JsSide.lastEvent("ActiveNotificationsUpdated")));
    }

    @Test
    public void stopsByJsonBareIdOrLegacyMessageAndDropsWhatIsNotJson() throws Exception {
        startService();
        // Sends three orders on the shared drivers topic; each must get its own notification
        // before any stop is sent.
        for (String id : new String[]{"ord-1", "ord-2", "ord-3"}) {
            broker.publish("notifications/drivers", "{\"title\":\"Order\",\"body\":\"" + id + "\",\"notifyId\":\"" + id + "\"}");
        }
        JsSide.await("three notifications", () -> shown("ord-1", "ord-2", "ord-3") == 3);
        // Each message below takes a different path: non-JSON on the global topic, a JSON stop, a
        // stop that is just the bare id, and a message holding only notifyId on the orders topic.
        broker.publish("notifications/global", "not json");
        broker.publish("notifications/drivers/stop", "{\"notifyId\":\"ord-1\"}");
        broker.publish("notifications/drivers/stop", "ord-2");
        broker.publish("notifications/drivers", "{\"notifyId\":\"ord-3\"}");
        JsSide.await("three stops", () -> JsSide.events("NotificationStopped").size() == 3);

        // Exactly three stop events, in publish order, also shows that "not json" produced none.
        assertEquals(List.of("ord-1", "ord-2", "ord-3"), JsSide.events("NotificationStopped"));
        assertEquals(0, shown("ord-1", "ord-2", "ord-3"));
        // The record requests complete on other threads, so their count is polled rather than read
        // at once.
        JsSide.await("three records, sent on their own threads", () -> fleet.notificationRecords.size() == 3);
        List<Intent> overlay = started(FloatingNotificationService.class);
        // The last overlay intent is a stop for ord-3, so the overlay also hears of a stop sent on
        // the orders topic.
        assertEquals("stop", overlay.get(overlay.size() - 1).getStringExtra("action"));
        assertEquals("ord-3", overlay.get(overlay.size() - 1).getStringExtra("notifyId"));
        JsSide.await("the emptied list", () -> JsSide.lastEvent("ActiveNotificationsUpdated").toString().contains("\"count\":0"));
    }

    @Test
    public void reconnectsAfterTheConnectionIsLost() throws Exception {
        startService();
        // Dropping the client makes the service schedule a reconnect on the main looper; the await
        // passes once a task sits more than 10 s ahead.
        broker.dropClient("driver-7");
        JsSide.await("a reconnection 20 s later", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                > SystemClock.uptimeMillis() + 10_000);
        // Advancing the clock 21 s runs the reconnect that was scheduled 20 s out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        JsSide.await("the reconnection", () -> broker.isConnected("driver-7"));
        broker.publish("notifications/driver-7", "{\"title\":\"Again\",\"body\":\"b\",\"notifyId\":\"ord-9\"}");
        JsSide.await("an order after the reconnection", () -> service.get().getActiveNotificationIds().contains("ord-9"));
    }

    @Test
    public void javaScriptConnectsSubscribesPublishesAndStops() throws Exception {
        // connect() below gets an empty map, and the broker then sees a client named by
        // ANDROID_ID, so that id is set to a known value first.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        JsSide.Answer running = new JsSide.Answer();
        js.isRunning(running.promise);
        assertEquals(false, running.resolved);
        JsSide.Answer refused = new JsSide.Answer();
        // While the running flag is off, connect rejects its promise.
        js.connect(new JavaOnlyMap(), refused.promise);
        assertNotNull("no connect while the flag is off", refused.rejected);

        // startService sets the flag and records one service start.
        js.startService();
        assertEquals(1, started(MQTTService.class).size());
        JsSide.Answer connected = new JsSide.Answer();
        js.connect(new JavaOnlyMap(), connected.promise);
        assertEquals("Connected to MQTT broker", connected.resolved);
        JsSide.Answer isConnected = new JsSide.Answer();
        js.isConnected(isConnected.promise);
        assertEquals(true, isConnected.resolved);
        JsSide.Answer subscribed = new JsSide.Answer();
        js.subscribe("updates/drivers", 1, subscribed.promise);
        assertEquals("Subscribed to updates/drivers", subscribed.resolved);
        js.publish("updates/drivers", "hello", 1, false, new JsSide.Answer().promise);
        // The broker logs each publication as "topic payload".
        JsSide.await("the publication", () -> broker.published.contains("updates/drivers hello"));
        assertTrue("ANDROID_ID names the client", broker.isConnected("device-42"));
        js.disconnect(new JsSide.Answer().promise);
        assertFalse(js.isConnected());
        // initialize starts the service again, giving a second recorded start.
        js.initialize(new JsSide.Answer().promise);
        assertEquals(2, started(MQTTService.class).size());

        // An alarm is scheduled first, so the checks below show that stopService cancels it,
        // clears the flag and stops the service.
        RestartReceiver.scheduleAppRestart(app);
        js.stopService();
        assertFalse(MyMQTT.isRunning(app));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertEquals(MQTTService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
