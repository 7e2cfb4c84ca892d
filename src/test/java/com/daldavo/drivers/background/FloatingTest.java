/*
 * Tests the floating order overlay and the sound that goes with it, all on Robolectric shadows:
 * the JavaScript modules that send orders and handle the overlay permission,
 * FloatingNotificationService as it lists orders, loops the sound and reacts to buttons, volume
 * keys, stops and its timeout, and SoundService on its own. Orders reach the service only as start
 * intents. show() and stop() deliver them to one service instance. The shadow window manager, the
 * created MediaPlayers and the app's recorded starts are read back to check the result. The main
 * looper's clock is advanced by hand, because the choreographer is paused.
 */
package com.daldavo.drivers.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.daldavo.drivers.JsSide;
import com.daldavo.drivers.MainApplication;
import com.daldavo.drivers.SystemOverlayPermissionModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class FloatingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during a test, in creation order, filled by the create listener
     * set in setUp; the last entry is the sound in use at that moment.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Reassigned by each show(), so stop() and the later checks act on the service built most
     * recently.
     */
    private ServiceController<FloatingNotificationService> overlay;

    @Before
    public void setUp() {
        // The overlay's endless animation would otherwise run frames, and the clock, forever.
        ShadowChoreographer.setPaused(true);
        // Lets the service add its overlay window; the timeout test turns this off again for its
        // second half.
        ShadowSettings.setCanDrawOverlays(true);
        // Gives every data source a 500 ms length with no preparation delay, so the shadow player
        // can open whatever URI the service picks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Builds the start intent the overlay service reads, with one order as JSON under
     * notification_data.
     */
    private static Intent order(String json) {
        return new Intent(RuntimeEnvironment.getApplication(), FloatingNotificationService.class).putExtra("notification_data", json);
    }

    /**
     * Creates the service with the first order as startId 1, then hands each further order to the
     * same instance as startId 2, 3 and so on, as repeated startService calls would; at least one
     * order must be passed, since orders[0] is always read.
     */
    private void show(String... orders) {
        overlay = Robolectric.buildService(FloatingNotificationService.class, order(orders[0])).create().startCommand(0, 1);
        for (int i = 1; i < orders.length; i++) {
            overlay.withIntent(order(orders[i])).startCommand(0, i + 1);
        }
    }

    /**
     * Sends the stop action for one notifyId to the current service instance.
     */
    private void stop(String notifyId) {
        overlay.withIntent(new Intent(app, FloatingNotificationService.class).putExtra("action", "stop").putExtra("notifyId", notifyId)).startCommand(0, 9);
    }

    /**
     * Returns the window view added last, or null once the service has removed all of its windows.
     */
    private View shownView() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /**
     * Walks the tree depth-first in child order and gathers each TextView, Buttons included
     * because Button extends TextView; the exact-list assertions rely on this order being the
     * layout order.
     */
    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private List<String> texts() {
        List<TextView> views = new ArrayList<>();
        collect(shownView(), views);
        List<String> texts = new ArrayList<>();
        views.forEach(v -> texts.add(v.getText().toString()));
        return texts;
    }

    /**
     * Returns the first Button whose label matches exactly; if none matches, get() throws and the
     * test fails, which is how a missing or relabelled button shows up.
     */
    private Button button(String text) {
        List<TextView> views = new ArrayList<>();
        collect(shownView(), views);
        return (Button) views.stream().filter(v -> v instanceof Button && v.getText().toString().equals(text)).findFirst().get();
    }

    /**
     * sendAt is in seconds and set 125 s before the class loads, so the row shows 125 / 60 = 2
     * whole minutes, i.e. " • 2m ago".
     */
    private static final String AMINA = "{\"title\":\"New order\",\"body\":\"2 pizzas\",\"clientName\":\"Amina\",\"notifyId\":\"ord-1\",\"sendAt\":\""
            + (System.currentTimeMillis() / 1000 - 125) + "\"}";
    /**
     * Has no clientName and no sendAt, so its row shows only the body and the ID.
     */
    private static final String SALAD = "{\"title\":\"New order\",\"body\":\"1 salad\",\"notifyId\":\"ord-2\"}";

    @Test
    public void javaScriptShowsOrdersAndAsksForOverlayPermission() throws Exception {
        // Builds the React Native modules as the app registers them, then picks the two that
        // JavaScript calls by name.
        Map<String, NativeModule> modules = JsSide.modules((MainApplication) app, JsSide.context(app));
        FloatingNotificationModule floating = (FloatingNotificationModule) modules.get("FloatingNotificationModule");
        SystemOverlayPermissionModule permission = (SystemOverlayPermissionModule) modules.get("SystemOverlayPermission");

        JavaOnlyMap data = new JavaOnlyMap();
        data.putString("message", "3 burgers");
        data.putString("notifyId", "ord-5");
        floating.showNotification(data, new JsSide.Answer().promise);
        // getNextStartedService removes the intent it returns, so the second call below gets the
        // test notification's intent and not this one again.
        JSONObject sent = new JSONObject(shadowOf(app).getNextStartedService().getStringExtra("notification_data"));
        // orderId is sent as an empty string, hence two spaces after the body: "New Notification"
        // + " " + "3 burgers" + " " + "" + " " + "ord-5".
        assertEquals("New Notification 3 burgers  ord-5", sent.getString("title") + " " + sent.getString("body") + " "
                + sent.getString("orderId") + " " + sent.getString("notifyId"));
        floating.showTestNotification(new JsSide.Answer().promise);
        assertEquals("Test Notification", new JSONObject(shadowOf(app).getNextStartedService().getStringExtra("notification_data")).getString("title"));

        // With overlays refused, both permission checks must resolve false, and both request paths
        // must open the system overlay screen for this package.
        ShadowSettings.setCanDrawOverlays(false);
        JsSide.Answer floatingCheck = new JsSide.Answer();
        floating.checkOverlayPermission(floatingCheck.promise);
        JsSide.Answer canDraw = new JsSide.Answer();
        permission.canDrawOverlays(canDraw.promise);
        assertEquals(List.of(false, false), List.of(floatingCheck.resolved, canDraw.resolved));
        floating.requestOverlayPermission(new JsSide.Answer().promise);
        permission.openOverlaySettings(new JsSide.Answer().promise);
        // The two settings activities come out in the order they were requested, one from each
        // module.
        for (int i = 0; i < 2; i++) {
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
            assertEquals("package:com.daldavo.drivers", settings.getDataString());
        }
    }

    @Test
    public void overlayListsTheOrdersLoopsTheSoundAndItsButtonsAct() {
        show(AMINA, SALAD);
        List<String> texts = texts();
        // Two orders give the plural header; the rows carry the client name and the age derived
        // from AMINA's sendAt.
        assertEquals("You have 2 new orders", texts.get(0));
        assertTrue(texts.containsAll(List.of("Amina", "2 pizzas", "ID: ord-1", " \u2022 2m ago", "1 salad", "ID: ord-2")));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) shownView().getLayoutParams()).type);
        MediaPlayer sound = players.get(players.size() - 1);
        assertTrue(sound.isPlaying() && sound.isLooping());

        View shown = shownView();
        // The window view gets a size and focus first, so that it can take focus and the volume
        // key event reaches its key handling.
        shown.layout(0, 0, 1080, 600);
        shown.requestFocus();
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse("the volume keys silence it", button("Sound Stopped").isEnabled());
        // END is the shadow player's state after release(), so the volume key frees the player
        // rather than pausing it.
        assertEquals("released", "END", shadowOf(sound).getState().name());

        // A further order starts a new player, so the last entry in players is the one checked
        // from here on.
        overlay.withIntent(order(SALAD)).startCommand(0, 3);
        assertTrue(players.get(players.size() - 1).isPlaying());
        button("Stop Sound").performClick();
        assertFalse(button("Sound Stopped").isEnabled());
        assertFalse(players.get(players.size() - 1).isPlaying());

        // Strips the "ID: " prefix from the first row to get the order that View Order should
        // open.
        String firstRowId = texts().stream().filter(t -> t.startsWith("ID: ")).findFirst().get().substring(4);
        button("View Order").performClick();
        assertEquals("best_drivers://app/orders?id=" + firstRowId, shadowOf(app).getNextStartedActivity().getDataString());
        // Opening the order also removes the overlay and makes the service stop itself.
        assertNull(shownView());
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
    }

    @Test
    public void stoppingAnOlderOrderKeepsTheSoundTheCurrentOneSilencesItAndTheLastTearsItDown() {
        show(AMINA, SALAD);
        // ord-1 is the older order: stopping it keeps the sound playing, and the list shrinks to
        // ord-2 in layout order.
        stop("ord-1");
        assertEquals(List.of("You have 1 new order", "Stop Sound", "1 salad", "View Order", "ID: ord-2"), texts());
        assertTrue(players.get(players.size() - 1).isPlaying());

        stop("ord-2");
        assertNull(shownView());
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());

        // A new service is built; this time the newest order, ord-2, is stopped, which releases
        // the sound and brings back the one-order list for ord-1.
        show(AMINA, SALAD);
        stop("ord-2");
        assertEquals("END", shadowOf(players.get(players.size() - 1)).getState().name());
        assertTrue("the order left is listed again", texts().containsAll(List.of("You have 1 new order", "ID: ord-1")));
    }

    @Test
    public void overlayHidesAfter80SecondsAndNeedsThePermission() {
        show(SALAD);
        // The timeout runs on the main looper's clock: at 79 s the overlay is still up, and one
        // more second reaches 80 s and hides it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(79));
        assertNotNull(shownView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shownView());
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        overlay.destroy();

        ShadowSettings.setCanDrawOverlays(false);
        // A 100 s sound outlasts the 80 s timeout, so the self-stop checked below has to come from
        // the timer and not from the sound ending.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
        show(SALAD);
        // Without the permission no window is added, but the service still runs its timer.
        assertNull(shownView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
        assertTrue("the sound ends with the service all the same", shadowOf(overlay.get()).isStoppedBySelf());
    }

    @Test
    public void soundServiceLoopsReplacesAndStops() {
        // Each startCommand hands SoundService one URI; the indexes 0, 1 and 2 into players hold
        // because each start here creates exactly one player.
        ServiceController<SoundService> sound = Robolectric.buildService(SoundService.class,
                new Intent().putExtra(SoundService.EXTRA_SOUND_URI, "android.resource://com.daldavo.drivers/2131689495")).create().startCommand(0, 1);
        MediaPlayer first = players.get(0);
        assertTrue(first.isPlaying() && first.isLooping());
        assertNotNull("started with startForegroundService, it goes foreground", shadowOf(sound.get()).getLastForegroundNotification());

        // A second URI replaces the first: the old player ends released and the new one plays.
        sound.withIntent(new Intent().putExtra(SoundService.EXTRA_SOUND_URI, "content://settings/system/notification_sound")).startCommand(0, 2);
        assertEquals("END", shadowOf(first).getState().name());
        assertTrue(players.get(1).isPlaying());

        // Makes setDataSource throw IOException for this URI, so the third start cannot open its
        // sound.
        ShadowMediaPlayer.addException(DataSource.toDataSource("content://media/gone"), new IOException("gone"));
        sound.withIntent(new Intent().putExtra(SoundService.EXTRA_SOUND_URI, "content://media/gone")).startCommand(0, 3);
        assertEquals("END", shadowOf(players.get(1)).getState().name());
        assertEquals("a sound that can't be opened is released", "END", shadowOf(players.get(2)).getState().name());

        // The stop action ends the service through stopSelf.
        sound.withIntent(new Intent().putExtra("action", "stop")).startCommand(0, 4);
        assertTrue(shadowOf(sound.get()).isStoppedBySelf());
    }
}
