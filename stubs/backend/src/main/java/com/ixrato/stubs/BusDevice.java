package com.ixrato.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the GPS unit fitted in a bus: an MQTT client of its own that drives along the
 * bus's route from the data file (out to the last point and back again) at the bus's speed, and
 * every 3 seconds publishes where it is, as the JSON packet the app reads
 * ({"latitude", "longitude", "heading" in degrees from north, "speed" in km/h, "timestamp" in epoch
 * ms}), on the bus's IMEI as topic.
 */
public class BusDevice {

    private static final String BROKER_URL = "tcp://127.0.0.1:" + Broker.PORT;
    private static final long PERIOD_MS = 3000;
    private static final double EARTH_RADIUS_M = 6371000;

    private final String mImei;
    private final double[][] mRoute;
    private final double mSpeedKmh;
    /** length of each leg of the route, and of the whole route, in metres */
    private final double[] mLengths;
    private final double mRouteLength;
    /** metres travelled along the route and back, so far */
    private double mTravelled;
    private MqttClient mClient;
    private ScheduledExecutorService mTimer;

    public BusDevice(JsonObject bus) {
        mImei = bus.get("busImei").getAsString();
        mSpeedKmh = bus.get("speed_kmh").getAsDouble();
        JsonArray route = bus.getAsJsonArray("route");
        mRoute = new double[route.size()][];
        for (int i = 0; i < route.size(); i++) {
            JsonObject point = route.get(i).getAsJsonObject();
            mRoute[i] = new double[]{point.get("lat").getAsDouble(), point.get("lng").getAsDouble()};
        }
        mLengths = new double[mRoute.length - 1];
        double routeLength = 0;
        for (int i = 0; i < mLengths.length; i++) {
            mLengths[i] = distance(mRoute[i], mRoute[i + 1]);
            routeLength += mLengths[i];
        }
        mRouteLength = routeLength;
    }

    public void start() throws MqttException {
        mClient = new MqttClient(BROKER_URL, "bus-" + mImei, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        mClient.connect(options);
        mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "bus-" + mImei);
            thread.setDaemon(true);
            return thread;
        });
        mTimer.scheduleAtFixedRate(() -> {
            try {
                // QoS 0: a lost position is replaced 3 s later (and see Broker.publish)
                mClient.publish(mImei, nextPacket().toString().getBytes(StandardCharsets.UTF_8), 0, false);
            } catch (Exception e) {
                System.out.println("bus " + mImei + ": publish failed: " + e);
            }
        }, 0, PERIOD_MS, TimeUnit.MILLISECONDS);
        System.out.println("bus " + mImei + ": publishing every " + PERIOD_MS / 1000 + " s on topic " + mImei);
    }

    public void stop() {
        mTimer.shutdownNow();
        try {
            mClient.disconnect();
            mClient.close();
        } catch (MqttException e) {
            System.out.println("bus " + mImei + ": " + e);
        }
    }

    /** Moves on by one period and reports the position, heading and speed there. */
    private JsonObject nextPacket() {
        // position on the way out (0 .. route length) or on the way back
        double along = mTravelled % (2 * mRouteLength);
        boolean back = along > mRouteLength;
        if (back) {
            along = 2 * mRouteLength - along;
        }
        int segment = 0;
        while (segment < mLengths.length - 1 && along > mLengths[segment]) {
            along -= mLengths[segment];
            segment++;
        }
        double[] from = mRoute[segment];
        double[] to = mRoute[segment + 1];
        double f = mLengths[segment] == 0 ? 0 : Math.min(1, along / mLengths[segment]);
        double lat = from[0] + (to[0] - from[0]) * f;
        double lng = from[1] + (to[1] - from[1]) * f;
        double heading = back ? bearing(to, from) : bearing(from, to);

        JsonObject packet = new JsonObject();
        packet.addProperty("latitude", lat);
        packet.addProperty("longitude", lng);
        packet.addProperty("heading", Math.round(heading * 10) / 10.0);
        packet.addProperty("speed", mSpeedKmh);
        packet.addProperty("timestamp", System.currentTimeMillis());

        mTravelled += mSpeedKmh / 3.6 * PERIOD_MS / 1000;
        return packet;
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

    /** Initial bearing from a to b, degrees clockwise from north in [0, 360). */
    private static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
