/*
 * Bridges React Native calls to a single Paho MQTT client, gated by a persisted "isMqttRunning"
 * flag in JSONSettings. The start methods set the flag and launch MQTTService, and stopService
 * clears it and cancels the restart alarm and worker. connect refuses to open a connection while
 * the flag is false. Otherwise connect builds the client from stored settings, secures the socket
 * with the bundled CA, connects and subscribes to a fixed topic list, while the promise methods
 * wrap connect, disconnect, subscribe and publish and report back to JavaScript.
 */
package com.daldavo.drivers.background;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.work.WorkManager;

import com.daldavo.drivers.R;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MyMQTT extends ReactContextBaseJavaModule {

    private static final String TAG = "MyMQTT";
    // The default broker; the "mqttBrokerUrl" setting overrides it.
    private static final String BROKER_URL = "ssl://203.0.113.10:8883";
    /**
     * The one client this instance uses; connect replaces it whenever it is null or not connected,
     * and subscribe and publish reject while it is absent or disconnected.
     */
    private MqttClient mqttClient;
    private Context context;
    /**
     * Kept across reconnects: connect overwrites it only when given a non-null callback, so the
     * React connect, which passes null, reuses whatever callback was registered earlier.
     */
    private MqttCallback mqttCallback;

    // React Native constructor
    public MyMQTT(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        MQTTService.setReactContext(reactContext);
    }

    // Service constructor
    public MyMQTT(Context context) {
        // Passes null to the base module, so this instance has only the plain context for
        // settings, services and resources.
        super(null); // No React context for service
        this.context = context;
    }

    @Override
    public String getName() {
        return "MyMQTT";
    }

    @ReactMethod
    public void isRunning(Promise promise) {
        // Reads the persisted flag, not the service's real state, so it keeps reporting true after
        // startService, even if the service has since stopped, until stopService clears it.
        if (JSONSettings.getBoolean(context, "isMqttRunning", false)) {
            showToast("MQTT Service is running");
            promise.resolve(true);
        } else {
            showToast("MQTT Service is not running");
            promise.resolve(false);
        }
    }

    /**
     * Static form for callers without a module instance, such as NetworkReceiver, reading the same
     * flag.
     */
    public static boolean isRunning(Context context) {
        return JSONSettings.getBoolean(context, "isMqttRunning", false);
    }

    @ReactMethod
    public void startService() {
        // The flag is written before the service starts so that connect, run for the service,
        // finds it set and does not bail out.
        JSONSettings.putBoolean(context, "isMqttRunning", true);

        context.startService(new Intent(context, MQTTService.class));
    }

    @ReactMethod
    public void startServiceWithUID(String uid, String sessionId, Boolean sendLocation) {
        Log.d(TAG, "startServiceWithUID called with uid: " + uid + ", sessionId: " + sessionId + ", sendLocation: " + sendLocation);

        // Set default value to true if sendLocation is null
        boolean sendLocationValue = (sendLocation != null) ? sendLocation : true;
        Log.d(TAG, "sendLocationValue resolved to: " + sendLocationValue);

        // These settings outlive the intent: connect reads "mqttClientId" both as the client ID
        // and for the per-client topic, so uid "abc" yields the topic "notifications/abc".
        JSONSettings.putBoolean(context, "isMqttRunning", true);
        JSONSettings.putBoolean(context, "sendLocation", sendLocationValue);
        JSONSettings.putString(context, "mqttClientId", uid);
        
        // Store the sessionId for later retrieval
        if (sessionId != null) {
            JSONSettings.putString(context, "sessionId", sessionId);
            Log.d(TAG, "Stored sessionId: " + sessionId);
        }

        // The same values also travel as extras, so the service gets them with its start intent;
        // sessionId may be null here.
        Intent intent = new Intent(context, MQTTService.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("sendLocation", sendLocationValue);
        intent.putExtra("mqttClientId", uid);
        context.startService(intent);
        Log.d(TAG, "MQTTService started with Intent");
    }

    @ReactMethod
    public void stopService() {
        // Clearing the flag first means a later network broadcast handled by NetworkReceiver, or a
        // later connect call, won't bring the connection back.
        JSONSettings.putBoolean(context, "isMqttRunning", false);
        context.stopService(new Intent(context, MQTTService.class));
        RestartReceiver.cancelAppRestart(context);
        // The job is cancelled by its unique name, which must match the name it was enqueued with.
        WorkManager.getInstance(context).cancelUniqueWork("mqtt_restart_worker");
    }

    @ReactMethod
    public void initialize(Promise promise) {
        try {
            // Starts the service without setting the flag, so unless startService or
            // startServiceWithUID set it earlier, connect will return false.
            context.startService(new Intent(context, MQTTService.class));
            promise.resolve("MQTT Service started");
        } catch (Exception e) {
            promise.reject("INIT_ERROR", "Failed to initialize MQTT: " + e.getMessage());
        }
    }

    @ReactMethod
    public void connect(ReadableMap mqttConfig, Promise promise) {
        try {
            // The map is not read; all settings come from JSONSettings, and passing null keeps any
            // stored callback.
            boolean result = connect(null);
            if (result) {
                promise.resolve("Connected to MQTT broker");
            } else {
                promise.reject("CONNECT_ERROR", "Failed to connect to MQTT broker");
            }
        } catch (Exception e) {
            promise.reject("CONNECT_ERROR", "Error connecting to MQTT: " + e.getMessage());
        }
    }

    @ReactMethod
    public void disconnect(Promise promise) {
        try {
            // disconnect logs and swallows MqttException, so this resolves even when the
            // disconnect itself failed.
            disconnect();
            promise.resolve("Disconnected from MQTT broker");
        } catch (Exception e) {
            promise.reject("DISCONNECT_ERROR", "Error disconnecting from MQTT: " + e.getMessage());
        }
    }

    @ReactMethod
    public void isConnected(Promise promise) {
        promise.resolve(isConnected());
    }

    @ReactMethod
    public void subscribe(String topic, int qos, Promise promise) {
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                // Paho exceptions here become SUBSCRIBE_ERROR; the fixed notification topics are
                // already subscribed in connect.
                mqttClient.subscribe(topic, qos);
                promise.resolve("Subscribed to " + topic);
            } else {
                promise.reject("NOT_CONNECTED", "MQTT client is not connected");
            }
        } catch (Exception e) {
            promise.reject("SUBSCRIBE_ERROR", "Error subscribing to topic: " + e.getMessage());
        }
    }

    @ReactMethod
    public void publish(String topic, String message, int qos, Boolean retained, Promise promise) {
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                // A null retained flag from JavaScript means the message is not retained.
                boolean shouldRetain = retained != null ? retained.booleanValue() : false;
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                mqttClient.publish(topic, message.getBytes(), qos, shouldRetain);
                promise.resolve("Message published to " + topic);
            } else {
                promise.reject("NOT_CONNECTED", "MQTT client is not connected");
            }
        } catch (Exception e) {
            promise.reject("PUBLISH_ERROR", "Error publishing message: " + e.getMessage());
        }
    }

    /**
     * Returns true when newly or already connected, and false when the running flag is off or any
     * step throws; errors are logged and never rethrown. When already connected it returns at once
     * without storing the given callback.
     */
    public boolean connect(MqttCallback callback) {
        try {
            if (!isRunning(context)) {
                Log.d(TAG, "MyMQTT -> MQTT Service is not running. No action needed.");
                return false;
            }
            if (mqttClient == null || !mqttClient.isConnected()) {
                if (callback != null) {
                    mqttCallback = callback;
                }

                // Get client ID from preferences or fall back to the Android ID
                String clientId = JSONSettings.getString(context, "mqttClientId", null);
                // A missing or empty stored ID falls back to the device's ANDROID_ID, which then
                // also names the per-client topic.
                if (clientId == null || clientId.isEmpty()) {
                    clientId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }

                // The dropped or disconnected client is closed before it is replaced, so its
                // resources go with it.
                if (mqttClient != null) {
                    mqttClient.close();
                }
                mqttClient = new MqttClient(JSONSettings.getString(context, "mqttBrokerUrl", BROKER_URL), clientId, null);
                MqttConnectOptions options = new MqttConnectOptions();
                // The broker account comes from the "mqttUserName" and "mqttPassword" settings; the
                // built-in account stays their default.
                options.setUserName(JSONSettings.getString(context, "mqttUserName", "mqtt_user"));
                options.setPassword(JSONSettings.getString(context, "mqttPassword", "YOUR_MQTT_PASSWORD").toCharArray());
                // Paho will not reconnect by itself; a new connect call is needed, for example
                // after NetworkReceiver restarts the service.
                options.setAutomaticReconnect(false);
                // With a persistent session the broker keeps this client ID's subscriptions and
                // queued QoS 1 and 2 messages while it is offline, so messages sent during a drop
                // arrive after reconnecting.
                options.setCleanSession(false);
                options.setKeepAliveInterval(10); // 10-second keep-alive

                // Must run before connect because the socket factory is used when the connection
                // opens; if setup fails it only logs, and the connect attempt goes on with the
                // options as they were.
                setupSSL(options);

                // Set before connecting so messages delivered right after the session resumes
                // reach the callback.
                if (mqttCallback != null) {
                    mqttClient.setCallback(mqttCallback);
                }

                mqttClient.connect(options);
                
                // Explicitly subscribe to topics after successful connection
                String[] topics = {
                    "notifications/global", 
                    "notifications/drivers", 
                    "notifications/drivers/stop",
                    "notifications/" + clientId,
                    "updates/system"
                };
                // One QoS per topic, matched by index, so this array must keep the same length as
                // topics; 2 requests exactly-once delivery.
                int[] qosLevels = {2, 2, 2, 2, 2};
                mqttClient.subscribe(topics, qosLevels);
                
                Log.d(TAG, "MQTT Connected and subscribed to topics");
                showToast("MQTT Connected!");
                return true;
            } else {
                Log.d(TAG, "MQTT already connected");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "MQTT Connection Error", e);
            showToast("MQTT Connection Error: " + e.getMessage());
            return false;
        }
    }

    public void disconnect() {
        // A null or already disconnected client is left alone; the client object is not closed
        // here, and connect closes it when replacing it.
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.disconnect();
                Log.d(TAG, "MQTT Disconnected");
            } catch (MqttException e) {
                Log.e(TAG, "Error disconnecting MQTT", e);
            }
        }
    }

    public boolean isConnected() {
        return mqttClient != null && mqttClient.isConnected();
    }

    /**
     * Trusts just the CA certificate bundled as R.raw.ca. The key store starts empty and the
     * system CAs are not consulted, so the broker's certificate chain must lead to that CA.
     */
    private void setupSSL(MqttConnectOptions options) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty in-memory key store, to which the CA is then
            // added.
            keyStore.load(null, null);
            try (InputStream caInput = context.getResources().openRawResource(R.raw.ca)) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca = cf.generateCertificate(caInput);
                keyStore.setCertificateEntry("ca", ca);
            }
            tmf.init(keyStore);
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            options.setSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            Log.e(TAG, "SSL Setup Failed", e);
        }
    }

    // Toasts are disabled
    private void showToast(String message) {
    }
}
