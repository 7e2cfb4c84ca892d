package com.daldavo.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.daldavo.drivers.background.MyTaskService;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.soloader.SoLoader;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * React Native's JavaScript engine is native code that cannot load on this JVM: these tests follow
 * each job up to the point where it hands its task, event or component to React Native.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Test
    public void javaScriptStartsAndStopsTheBackgroundService() throws Exception {
        BackgroundAppModule module = (BackgroundAppModule) JsSide.modules(app, JsSide.context(app)).get("BackgroundApp");
        JsSide.Answer running = new JsSide.Answer();
        module.isBackgroundServiceRunning(running.promise);
        assertEquals(false, running.resolved);

        module.startBackgroundService(new JsSide.Answer().promise);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundAppService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getExtras() != null);

        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = start.getComponent();
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(info));
        running = new JsSide.Answer();
        module.isBackgroundServiceRunning(running.promise);
        assertEquals(true, running.resolved);

        module.stopBackgroundService(new JsSide.Answer().promise);
        assertEquals(start.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void backgroundServiceRunsWaitOrdersBackgroundInTheForeground() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("driverId", "driver-1");
        ServiceController<BackgroundAppService> controller = Robolectric.buildService(BackgroundAppService.class).create();
        BackgroundAppService service = controller.get();
        HeadlessJsTaskConfig config = service.getTaskConfig(new Intent().putExtras(extras));

        assertEquals("waitOrdersBackground", JsSide.call(config, "getTaskKey"));
        assertEquals("driver-1", ((ReadableMap) JsSide.call(config, "getData")).getString("driverId"));
        assertEquals(8L * 60 * 60 * 1000, JsSide.call(config, "getTimeout"));
        assertEquals(true, JsSide.call(config, "isAllowedInForeground"));
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("You are looking for a order", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(new ComponentName(app, MainActivity.class), shadowOf(foreground.contentIntent).getSavedIntent().getComponent());
        assertNull(service.getTaskConfig(new Intent()));
        // The task goes to React Native through MainApplication's host; running it needs the engine.
        assertSame(app.getReactNativeHost(), JsSide.call(service, "getReactNativeHost"));
    }

    @Test
    public void myTaskServiceTellsJavaScriptOnceTheReactContextExists() throws Exception {
        // The engine cannot load here: SoLoader's test mode lets MainApplication's host build its
        // instance manager, and the context that the engine would create is JsSide's.
        SoLoader.setInTestMode();
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(manager, JsSide.context(app));

        ServiceController<MyTaskService> service = Robolectric.buildService(MyTaskService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("MyBackgroundTask"), JsSide.events.stream().map(e -> e[0]).collect(java.util.stream.Collectors.toList()));
        assertEquals("its headless task is started too", List.of("MyBackgroundTask"), JsSide.tasks);
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel("MyTaskServiceChannel") != null);
        assertEquals(R.drawable.ic_notification, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());

        // What is left on the main looper after a restart and the destroy is the tasks' 1 minute timeouts (React Native's).
        service.startCommand(0, 2).destroy();
        assertTrue("none of its 5 s timers is left", shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                > SystemClock.uptimeMillis() + 5000);
    }

    @Test
    public void launcherOpensMainActivityWithItsComponentFromMainApplication() {
        // The activity resumes with its root view; the engine is the boundary: Hermes then fails on its
        // own create_react_context thread, as native code can't load here (SoLoader's test mode).
        SoLoader.setInTestMode();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getMainComponentName(), root.getJSModuleName());
        assertSame(app.getReactNativeHost().getReactInstanceManager(), root.getReactInstanceManager());
    }
}
