package com.daldavo.drivers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.daldavo.drivers.background.JSONSettings;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.mockito.Mockito;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the JavaScript side, whose engine cannot load on this JVM: builds the React context from
 * MainApplication's packages, answers promises and records the events emitted to JavaScript.
 */
public final class JsSide {
    /** Each event as {name, data}. */
    public static final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());
    /** The keys of the headless tasks that JavaScript's AppRegistry was asked to start. */
    public static final List<String> tasks = Collections.synchronizedList(new ArrayList<>());

    /** Arguments' maps need JNI; the Java-only ones behave the same for the app's code. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }

        @Implementation
        protected static WritableArray createArray() {
            return new JavaOnlyArray();
        }
    }

    public static final class Answer {
        public volatile Object resolved;
        public volatile String rejected;
        public final Promise promise = Mockito.mock(Promise.class, call -> {
            Object[] args = call.getArguments();
            if (call.getMethod().getName().equals("resolve")) {
                resolved = args[0];
            } else if (call.getMethod().getName().equals("reject")) {
                rejected = args[0] + ": " + (args.length > 1 ? args[1] : "");
            }
            return null;
        });
    }

    /** The context JavaScript runs in, with a bridge that records what is emitted to it. */
    public static ReactApplicationContext context(Application app) {
        events.clear();
        tasks.clear();
        ReactApplicationContext context = new ReactApplicationContext(app);
        Object emitter = Mockito.mock(DeviceEventManagerModule.RCTDeviceEventEmitter.class, call -> {
            if (call.getMethod().getName().equals("emit")) {
                events.add(new Object[]{call.getArgument(0), call.getArgument(1)});
            }
            return null;
        });
        Object registry = Mockito.mock(AppRegistry.class, call -> {
            if (call.getMethod().getName().equals("startHeadlessTask")) {
                tasks.add(call.getArgument(1));
            }
            return null;
        });
        MessageQueueThread thread = Mockito.mock(MessageQueueThread.class, call -> {
            if (call.getMethod().getName().equals("runOnQueue")) {
                call.<Runnable>getArgument(0).run();
            }
            return call.getMethod().getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
        ReactQueueConfiguration queues = Mockito.mock(ReactQueueConfiguration.class, call -> thread);
        // Mocks, not proxies: a proxy would initialise the bridge's JNI classes that CatalystInstance names.
        context.initializeWithInstance(Mockito.mock(CatalystInstance.class, call -> {
            switch (call.getMethod().getName()) {
                case "getReactQueueConfiguration": return queues;
                case "getJSModule": return call.getArgument(0) == AppRegistry.class ? registry : emitter;
                default: return call.getMethod().getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        }));
        return context;
    }

    /** Every native module that MainApplication's packages create, by its JavaScript name. */
    @SuppressWarnings("unchecked")
    public static Map<String, NativeModule> modules(MainApplication app, ReactApplicationContext context) throws Exception {
        Method getPackages = app.getReactNativeHost().getClass().getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (ReactPackage pkg : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
            // React Native's own package makes its modules one by one, as JavaScript asks for them.
            if (!(pkg instanceof com.facebook.react.shell.MainReactPackage)) {
                for (NativeModule module : pkg.createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
            }
        }
        return modules;
    }

    /** The events of one name that have reached JavaScript, their data in order. */
    public static List<Object> events(String name) {
        List<Object> data = new ArrayList<>();
        synchronized (events) {
            for (Object[] e : events) {
                if (e[0].equals(name)) {
                    data.add(e[1]);
                }
            }
        }
        return data;
    }

    /** The data of the last event of that name to reach JavaScript, or null before any. */
    public static Object lastEvent(String name) {
        List<Object> data = events(name);
        return data.isEmpty() ? null : data.get(data.size() - 1);
    }

    /** Calls a method that React Native keeps to its own package or subclasses. */
    public static Object call(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) {
                    m.setAccessible(true);
                    return m.invoke(target);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** JSONSettings keeps a static cache; each test starts from an empty settings file. */
    public static void resetSettings() throws Exception {
        Field loaded = JSONSettings.class.getDeclaredField("isLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        Field cache = JSONSettings.class.getDeclaredField("settingsCache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, Object>());
    }

    /**
     * Runs the main looper, 100 ms of its clock a step, until the condition holds, while other
     * threads do their part.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    private JsSide() {
    }
}
