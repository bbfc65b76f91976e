package com.ixrato.stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The backend's MQTT broker (part of the backend stand-in), on port 1883 of every local address,
 * anonymous clients allowed, nothing persisted. The app subscribes to a bus's IMEI for its
 * position packets and to a discussion topic's id for its messages; the backend publishes the
 * messages with publish(), the bus devices connect as clients.
 */
public class Broker {

    public static final int PORT = 1883;
    private static final String CLIENT_ID = "backend";

    private final Server mServer = new Server();

    public void start() throws IOException {
        Properties props = new Properties();
        props.setProperty("host", "0.0.0.0");
        props.setProperty("port", String.valueOf(PORT));
        props.setProperty("allow_anonymous", "true");
        // sessions and subscriptions in memory only: no files
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("use_metrics", "false");
        props.setProperty("use_bugsnag", "false");
        mServer.startServer(new MemoryConfig(props));
    }

    /**
     * Publishes at QoS 0, as the bus devices do: moquette 0.17 ends one of its session threads when
     * a subscriber acknowledges a QoS 1 message whose buffer it already freed, and every client that
     * thread serves then hangs.
     */
    public void publish(String topic, String payload) {
        mServer.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8)))
                .build(), CLIENT_ID);
    }

    public void stop() {
        mServer.stopServer();
    }
}
