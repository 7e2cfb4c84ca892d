/*
 * Drives LocationModule as JavaScript would, through the promises and events that JsSide records,
 * on a device with fine location granted, GPS and network enabled and a last known GPS fix, while
 * FleetApi collects what is sent. The tests cover the answers before a start, the fields of sent
 * updates, the delay and dropping of queued updates, how the session on record and a failing
 * server stop tracking, the checks a start makes, and MQTTService starting the same tracking from
 * its intent. setUp resets JSONSettings' cache before it builds the module, and tearDown stops
 * tracking and the fleet server after each test.
 */
package com.daldavo.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.daldavo.drivers.background.MQTTService;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.ReadableMap;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import stubs.FleetApi;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager gps;
    private FleetApi fleet;
    private LocationModule js;

    @Before
    public void setUp() throws Exception {
        // The settings cache is static, so without this reset a value stored in an earlier test
        // would reach this test's module.
        JsSide.resetSettings();
        fleet = new FleetApi();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // This fix, 36.75 and 3.06, is what a start reports first: both the first
        // onLocationUpdated event and the first sent update carry it.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(36.75, 3.06));
        // A new JsSide context also clears the recorded events and tasks, so each test sees only
        // its own.
        js = (LocationModule) JsSide.modules((MainApplication) app, JsSide.context(app)).get("LocationModule");
    }

    @After
    public void tearDown() {
        // Stop resolves even when nothing is tracking, as the first test shows, so this is called
        // whatever the test did.
        stop();
        fleet.stop();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time, like a fix just taken.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private JsSide.Answer start(String userId, String sessionId) {
        JsSide.Answer answer = new JsSide.Answer();
        js.startLocationTracking(userId, sessionId, answer.promise);
        return answer;
    }

    private JsSide.Answer stop() {
        JsSide.Answer answer = new JsSide.Answer();
        js.stopLocationTracking(answer.promise);
        return answer;
    }

    private ReadableMap status() {
        JsSide.Answer answer = new JsSide.Answer();
        js.getLocationStatus(answer.promise);
        // Reads resolved straight after the call, so this needs getLocationStatus to resolve
        // before it returns.
        return (ReadableMap) answer.resolved;
    }

    private JsSide.Answer sendNow() {
        JsSide.Answer answer = new JsSide.Answer();
        js.sendImmediateLocationUpdate(answer.promise);
        return answer;
    }

    private boolean tracking() {
        return status().getBoolean("isTracking");
    }

    private String lastError() {
        // Only valid after an onLocationError event: lastEvent returns null before one, and this
        // line then throws.
        return ((ReadableMap) JsSide.lastEvent("onLocationError")).getString("error");
    }

    @Test
    public void javaScriptTracksTheDriverAndGetsItsEvents() throws Exception {
        // Before any start, the status carries an error, an immediate send is rejected and a stop
        // still resolves with a message.
        assertEquals("Location service not initialized", status().getString("error"));
        assertTrue(sendNow().rejected.contains("not initialized"));
        assertEquals("Location tracking was not running", stop().resolved);
        JsSide.Answer test = new JsSide.Answer();
        js.testLocationService(test.promise);
        assertEquals("LocationService test successful", test.resolved);
        // The fleet now has session-1 on record for driver-1, the same session that the start
        // passes.
        fleet.signIn("driver-1", "session-1");

        assertEquals("Location tracking started successfully", start("driver-1", "session-1").resolved);
        // This event is already recorded when start returns, with no idling, because it comes from
        // the last known fix.
        assertEquals(36.75, ((ReadableMap) JsSide.events("onLocationUpdated").get(0)).getDouble("latitude"), 0);
        // The first update goes out only after the main looper's clock passes a delay, so this
        // waits by advancing that clock.
        JsSide.await("the first update", () -> !JsSide.events("onLocationUpdateSent").isEmpty());
        Map<String, String> sent = fleet.locationUpdates.get(0);
        assertEquals("36.75 3.06 driver-1 session-1", sent.get("latitude") + " " + sent.get("longitude") + " " + sent.get("userId") + " " + sent.get("sessionId"));
        assertTrue(((ReadableMap) JsSide.events("onLocationUpdateSent").get(0)).getBoolean("success"));

        // The new fix reaches the module only once the main looper has run, and the status then
        // shows latitude 36.8.
        gps.simulateLocation(fix(36.80, 3.10));
        shadowOf(Looper.getMainLooper()).idle();
        ReadableMap status = status();
        assertEquals("driver-1 session-1 36.8", status.getString("userId") + " " + status.getString("sessionId") + " "
                + status.getMap("lastLocation").getDouble("latitude"));
        // The immediate send carries the newest fix, 36.8, as the second update.
        sendNow();
        JsSide.await("the immediate update", () -> fleet.locationUpdates.size() == 2);
        assertEquals("36.8", fleet.locationUpdates.get(1).get("latitude"));

        assertEquals("Location tracking stopped", stop().resolved);
        assertFalse(tracking());
    }

    @Test
    public void everyTenSecondsTheNewestFixGoesOutAfterFiveAndAStopDropsTheQueuedOne() throws Exception {
        // Trace: a start at 0 s queues the 36.75 fix and a stop at 1 s drops it. A restart with
        // 36.90 as the last fix sends nothing in 4 s, then sends only 36.9.
        start("driver-1", "session-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(36.90, 3.20));
        start("driver-1", "session-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue("debounced", fleet.locationUpdates.isEmpty());
        JsSide.await("the debounced update", () -> fleet.locationUpdates.size() == 1);
        assertEquals("the one queued before the stop never goes out", "36.9", fleet.locationUpdates.get(0).get("latitude"));

        gps.simulateLocation(fix(37.00, 3.30));
        // A later fix of 37.0 goes out on the following tick as the second update.
        JsSide.await("the next tick", () -> fleet.locationUpdates.size() == 2);
        assertEquals("37.0", fleet.locationUpdates.get(1).get("latitude"));
    }

    @Test
    public void theSessionOnRecordDecidesWhetherTrackingGoesOn() throws Exception {
        start("driver-1", "session-1");
        // No session is on record for driver-1 yet, so the reply to this update carries none.
        JsSide.await("an update with no session on record", () -> !JsSide.events("onLocationUpdateSent").isEmpty());
        assertTrue("a reply without a sessionId leaves tracking on", tracking());

        // With session-2 on record, the reply no longer matches session-1, so tracking stops with
        // an error event and no stop call reaches the fleet.
        fleet.signIn("driver-1", "session-2");
        JsSide.await("the stop on another session", () -> !JsSide.events("onLocationError").isEmpty());
        assertFalse(tracking());
        assertTrue(lastError().startsWith("SessionId mismatch"));
        assertTrue(fleet.stoppedDrivers.isEmpty());

        // A recorded session of offline counts as invalid: tracking stops and a stop call for
        // driver-1 reaches the fleet.
        fleet.signIn("driver-1", "offline");
        start("driver-1", "session-1");
        JsSide.await("the stop when offline", () -> !tracking() && fleet.stoppedDrivers.contains("driver-1"));
        assertEquals("LocationService stopped due to invalid sessionId: offline", lastError());

        fleet.stoppedDrivers.clear();
        // A start with the session not-provided is rejected, yet a stop call for driver-2 still
        // goes out.
        assertTrue(start("driver-2", "not-provided").rejected != null);
        JsSide.await("the stop call", () -> fleet.stoppedDrivers.contains("driver-2"));
    }

    @Test
    public void anErrorWithoutABodyIsAFailedUpdateAndALoggedStopCall() throws Exception {
        // From here each fleet call answers 500, so the update is reported with success false.
        fleet.failing = 500;
        start("driver-1", "session-1");
        JsSide.await("the failed update", () -> JsSide.lastEvent("onLocationUpdateSent") != null);
        assertFalse(((ReadableMap) JsSide.lastEvent("onLocationUpdateSent")).getBoolean("success"));
        stop();
        // The not-provided start makes the stop call, whose 500 only appears in the log under the
        // LocationService tag.
        start("driver-2", "not-provided");
        JsSide.await("the stop call's failure in the log", () -> ShadowLog.getLogsForTag("LocationService").stream()
                .anyMatch(log -> log.msg.startsWith("willStopDriverLocation API call failed with response code: 500")));
    }

    @Test
    public void noUserOrNoPermissionMeansNoStart() throws Exception {
        // An empty user id rejects the start and also sends the reason to JavaScript as an
        // onLocationError event.
        assertTrue(start("", "session-1").rejected != null);
        assertEquals("User ID is required", lastError());
        // With fine location denied, an otherwise valid start is rejected, and neither rejected
        // start leaves tracking on.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(start("driver-1", "session-1").rejected != null);
        assertEquals("Location permissions not granted", lastError());
        assertFalse(tracking());
    }

    @Test
    public void mqttServiceTracksItsDriverWhenAskedToSendLocation() throws Exception {
        // The driver id travels as mqttClientId; with sendLocation true, the service sends updates
        // under that id and session3 by itself.
        Intent start = new Intent(app, MQTTService.class).putExtra("mqttClientId", "driver-3")
                .putExtra("sessionId", "session-3").putExtra("sendLocation", true);
        ServiceController<MQTTService> service = Robolectric.buildService(MQTTService.class, start).create().startCommand(0, 1);
        JsSide.await("the service's update", () -> !fleet.locationUpdates.isEmpty());
        assertEquals("driver-3 session-3", fleet.locationUpdates.get(0).get("userId") + " " + fleet.locationUpdates.get(0).get("sessionId"));
        service.destroy();
    }
}
