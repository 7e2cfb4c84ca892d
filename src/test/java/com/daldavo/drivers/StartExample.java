/*
 * Runs the app from end to end in one test, printing each step instead of asserting it:
 * MainActivity opens from the launcher, the device is prepared, the native modules are called as
 * JavaScript would call them after sign-in, and the MQTT service that this starts is run. An order
 * published on the broker is then followed to a shown notification, events to JavaScript, a record
 * on the fleet server and an overlay. Any await that times out fails the test.
 */
package com.daldavo.drivers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.daldavo.drivers.background.FloatingNotificationService;
import com.daldavo.drivers.background.JSONSettings;
import com.daldavo.drivers.background.MQTTService;
import com.daldavo.drivers.background.MyMQTT;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.soloader.SoLoader;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;

import stubs.FleetApi;
import stubs.LocalBroker;

/**
 * Starts the app in its host: Robolectric creates MainApplication from the manifest and opens
 * MainActivity from the launcher, and this example does the JavaScript side's part after sign-in,
 * against the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The launcher opens MainActivity; its engine, Hermes, is native code (SoLoader's test mode here).
        SoLoader.setInTestMode();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so its root view is
        // attached when the next line reads it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Screen: " + activity.getTitle() + " shows a ReactRootView for the JavaScript component \"" + root.getJSModuleName() + "\"");
        LocalBroker broker = new LocalBroker();
        FleetApi fleet = new FleetApi();
        // The device: WorkManager's start-up provider, the driver's permissions and a GPS fix.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Robolectric's Choreographer is paused, so its frame callbacks do not run by themselves
        // while the looper is idled.
        ShadowChoreographer.setPaused(true);
        // Granting overlay drawing lets canDrawOverlays, which OverlayPermissionHelper checks,
        // return true.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.75);
        fix.setLongitude(3.06);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The broker's address is stored in settings before the MQTT service is created below.
        JSONSettings.putString(app, "mqttBrokerUrl", broker.url());
        fleet.signIn("driver-1", "session-1");

        // JavaScript, after sign-in.
        Map<String, NativeModule> modules = JsSide.modules(app, JsSide.context(app));
        System.out.println("Native modules: " + modules.keySet());
        ((MyMQTT) modules.get("MyMQTT")).startServiceWithUID("driver-1", "session-1", true);
        ((BackgroundAppModule) modules.get("BackgroundApp")).startBackgroundService(new JsSide.Answer().promise);

        // Android runs the MQTT service that JavaScript started.
        Intent start = shadowOf(app).getNextStartedService();
        // MQTTService's intent is the first one started, because MyMQTT is called before
        // BackgroundApp; Robolectric only records it, so the test creates and starts the service
        // from it.
        Robolectric.buildService(MQTTService.class, start).create().startCommand(0, 1);
        JsSide.await("the broker connection", () -> broker.isConnected("driver-1"));
        System.out.println("MQTT: connected to " + broker.url() + " as driver-1");
        JsSide.await("a location update", () -> !fleet.locationUpdates.isEmpty());
        System.out.println("Fleet API: location of driver-1 " + fleet.locationUpdates.get(0));

        // The order goes to the driver's notifications topic, and its notifyId sets the
        // notification's id.
        broker.publish("notifications/driver-1", "{\"title\":\"New order\",\"body\":\"2 pizzas\",\"clientName\":\"Amina\","
                + "\"notifyId\":\"ord-1\",\"sound\":\"new_order_notification_sound\",\"loopSound\":true}");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification id is Math.abs of notifyId's hashCode, which is how the test finds the
        // order's notification.
        JsSide.await("the order", () -> shadowOf(notifications).getNotification(Math.abs("ord-1".hashCode())) != null);
        Notification shown = shadowOf(notifications).getNotification(Math.abs("ord-1".hashCode()));
        System.out.println("Notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        // Waits until an ActiveNotificationsUpdated event names ord-1 and the fleet holds exactly
        // one notification record.
        JsSide.await("the events", () -> JsSide.events("ActiveNotificationsUpdated").toString().contains("ord-1") && fleet.notificationRecords.size() == 1);
        System.out.println("Events to JavaScript: " + JsSide.events("ActiveNotificationsUpdated"));
        // Takes each service started since then, runs the floating overlay from its intent, and
        // only reports BackgroundAppService, whose task needs the engine.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            if (next.getComponent().getClassName().equals(FloatingNotificationService.class.getName())) {
                Robolectric.buildService(FloatingNotificationService.class, next).create().startCommand(0, 1);
                System.out.println("Overlay: shown for " + next.getStringExtra("notifyId"));
            } else if (next.getComponent().getClassName().equals(BackgroundAppService.class.getName())) {
                System.out.println("Background service: started; its headless task waits for the JavaScript engine");
            }
        }
        broker.stop();
        fleet.stop();
    }
}
