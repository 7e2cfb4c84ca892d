/*
 * Stand-in for the app's MQTT broker: Moquette (a served package) in this process, SSL only, on a
 * free loopback port. Its certificate (subject alternative name IP 127.0.0.1) is signed by the CA
 * that the app trusts in res/raw/ca; the keystore and the CA key live beside it in stubs/broker.
 */
package stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class LocalBroker {
    private final Server server = new Server();
    private final int port;
    /** Every message that a client published, as "topic payload". */
    public final List<String> published = Collections.synchronizedList(new ArrayList<>());

    public LocalBroker() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "disabled");
        p.setProperty("ssl_port", String.valueOf(port));
        p.setProperty("jks_path", System.getProperty("user.dir") + "/stubs/broker/broker.p12");
        p.setProperty("key_store_type", "pkcs12");
        p.setProperty("key_store_password", "broker-pass");
        p.setProperty("key_manager_password", "broker-pass");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.epoll", "false");
        server.startServer(new MemoryConfig(p), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "published";
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                published.add(msg.getTopicName() + " " + msg.getPayload().toString(StandardCharsets.UTF_8));
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
    }

    /** The URL the app's "mqttBrokerUrl" setting takes. */
    public String url() {
        return "ssl://127.0.0.1:" + port;
    }

    /** Publishes as the fleet's back end does, QoS 2. */
    public void publish(String topic, String payload) {
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .qos(MqttQoS.EXACTLY_ONCE)
                .retained(false)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8))
                .build(), "fleet-backend");
    }

    public boolean isConnected(String clientId) {
        return server.listConnectedClients().stream().anyMatch(c -> c.getClientID().equals(clientId));
    }

    /** Drops a client's connection, as a network loss does. */
    public void dropClient(String clientId) {
        server.disconnectClient(clientId);
    }

    public void stop() {
        server.stopServer();
    }
}
