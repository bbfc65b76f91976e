/*
 * Exercises the bus screens. BusListActivity loads buses from the backend and opens
 * BusTrackingActivity for a tapped row; that screen subscribes over MQTT and moves a single map
 * marker as location packets arrive. Packets either come live or are injected through
 * messageArrived, after which the test idles the main looper so the marker animation and the text
 * updates finish. Tests set a fresh ANDROID_ID first because it becomes the MQTT client id. Before
 * ending, they drain the AsyncTask serial executor so a late connect cannot pick up a later test's
 * id. Private helpers reach the map through its fragment and the client through reflection.
 */
package com.ixrato;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.ixrato.models.AJBus;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BusTest extends AppTest {

    @Test
    public void listTapAndTrackLiveBus() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "h9-bus-" + System.nanoTime());
        BusListActivity list = Robolectric.buildActivity(BusListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.busListRV);
        // Waits until the backend's two buses are bound; each row is a plain TextView.
        waitUntil(() -> rv.getChildCount() == 2);
        assertEquals("Hospital - College", ((TextView) rv.getChildAt(1)).getText().toString());
        TextView row = (TextView) rv.getChildAt(0);
        assertEquals("Station - Bus Stand", row.getText().toString());
        row.performClick();

        // The tap only records the start intent; the tracking screen is built from that intent, so
        // it gets the tapped bus's extras.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(BusTrackingActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<BusTrackingActivity> controller = Robolectric.buildActivity(BusTrackingActivity.class, started).setup();
        BusTrackingActivity tracking = controller.get();
        assertEquals("Station - Bus Stand", tracking.getTitle().toString());

        GoogleMap map = map(tracking);
        TextView speed = tracking.findViewById(R.id.speedTv);
        TextView lastSeen = tracking.findViewById(R.id.lastSeenTv);
        // the device stand-in publishes on the bus's IMEI every 3 s
        waitUntil(() -> map.getMarkers().size() == 1);
        // The speed text is the speed string resource formatted with the packet's speed, here 30.
        assertEquals(app.getString(R.string.speed, 30), speed.getText().toString());
        // A same-day packet shows a clock time such as two digits, colon, two digits, colon, two
        // digits, then the AM/PM marker.
        assertTrue(lastSeen.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d \\S+"));
        Marker marker = map.getMarkers().get(0);
        double lat = marker.getPosition().latitude, lng = marker.getPosition().longitude;
        // Each round moves the main looper's clock 100 ms so the animation steps run; the loop
        // ends once a later packet has moved the marker.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return marker.getPosition().latitude != lat || marker.getPosition().longitude != lng;
        });
        // Later packets move the same marker instead of adding a new one.
        assertEquals(1, map.getMarkers().size());

        MqttClient client = mqttClient(tracking);
        assertTrue(client.isConnected());
        // Pausing queues the disconnect on the serial executor, so the check waits for that task
        // first.
        controller.pause();
        DiscussionsTest.awaitMqttTasks();
        assertFalse(client.isConnected());

        // a pause while the connect still waits closes the client that connect makes
        whileConnectWaits(() -> controller.resume().pause());
        // Drains the connect queued by resume and then the disconnect queued by pause before the
        // client is checked.
        DiscussionsTest.awaitMqttTasks();
        // Reads the field again instead of reusing client, and treats a null field as not
        // connected.
        assertFalse(connected(tracking));
        controller.stop().destroy();
    }

    @Test
    public void olderPacketIsDroppedAndLastSeenShowsDateForEarlierDay() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "h9-order-" + System.nanoTime());
        String imei = "h9-" + System.nanoTime();
        AJBus bus = new Gson().fromJson("{\"busName\":\"Test bus\",\"busImei\":\"" + imei + "\"}", AJBus.class);
        ActivityController<BusTrackingActivity> controller = Robolectric.buildActivity(BusTrackingActivity.class,
                new Intent(app, BusTrackingActivity.class).putExtra(BusTrackingActivity.EXTRA_BUS, bus)).setup();
        BusTrackingActivity tracking = controller.get();
        GoogleMap map = map(tracking);
        TextView speed = tracking.findViewById(R.id.speedTv);
        TextView lastSeen = tracking.findViewById(R.id.lastSeenTv);
        long now = System.currentTimeMillis();

        // 2 * 24 * 3600 * 1000 ms = 172,800,000 ms; the L makes the last multiplication long.
        long twoDaysAgo = now - 2 * 24 * 3600 * 1000L;
        packet(tracking, imei, 25.30, 72.60, 20, twoDaysAgo);
        assertEquals(app.getString(R.string.speed, 20), speed.getText().toString());
        // A packet from an earlier day shows the date and 24-hour time (dd-MMM HH:mm) instead of
        // the clock time.
        assertEquals(new SimpleDateFormat("dd-MMM HH:mm").format(new Date(twoDaysAgo)), lastSeen.getText().toString());

        packet(tracking, imei, 25.31, 72.61, 30, now);
        assertEquals(new SimpleDateFormat("hh:mm:ss a").format(new Date(now)), lastSeen.getText().toString());

        // A timestamp 1000 ms older than the last accepted packet is dropped. The speed stays 30
        // and the marker stays at 25.31, 72.61.
        packet(tracking, imei, 25.32, 72.62, 40, now - 1000);
        assertEquals(app.getString(R.string.speed, 30), speed.getText().toString());
        Marker marker = map.getMarkers().get(0);
        // The 1e-9 tolerance means the animation must have ended exactly on the accepted point
        // within packet's 3 s idle.
        assertEquals(25.31, marker.getPosition().latitude, 1e-9);
        assertEquals(72.61, marker.getPosition().longitude, 1e-9);

        // the two-minute interstitial waits while the screen is paused, then comes once
        controller.pause();
        // 121 s is just past two minutes, once while paused and once after resume. A log count of
        // 1 rules out both a show while paused and a repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(1, ShadowLog.getLogsForTag("BUS_TRACKING").stream().filter(l -> "showing full screen ad".equals(l.msg)).count());
        controller.pause().stop().destroy();
        // a connect run after the test would take a later test's ANDROID_ID as client id
        DiscussionsTest.awaitMqttTasks();
    }

    @Test
    public void brokerOutOfReachIsTold() {
        AJBus bus = new Gson().fromJson("{\"busName\":\"Test bus\",\"busImei\":\"h9-none\"}", AJBus.class);
        // The screen is built and waited on inside the block, so its broker connect runs under
        // Net.unreachable. The test passes once the timeout toast's text appears.
        Net.unreachable(() -> {
            Robolectric.buildActivity(BusTrackingActivity.class,
                    new Intent(app, BusTrackingActivity.class).putExtra(BusTrackingActivity.EXTRA_BUS, bus)).setup();
            waitUntil(() -> app.getString(R.string.network_timeout_error).equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    @Test
    @Config(instrumentedPackages = "com.ixrato.utils", shadows = BackendAnswer.class)
    public void noBusAndFailedFetchAlertsCloseOnOk() {
        // Every request made while this answer is set gets an empty bus list back.
        BackendAnswer.sAnswer = "{\"status\":\"ok\",\"response\":[]}";
        ActivityController<BusListActivity> controller = Robolectric.buildActivity(BusListActivity.class).setup();
        closeAlert(app.getString(R.string.label_no_bus_available));

        BackendAnswer.sAnswer = "{\"status\":\"error\",\"errormsg\":\"bus service down\"}";
        // The test relies on a pause and resume making the list screen fetch again, this time with
        // the new answer.
        controller.pause().resume();
        closeAlert("bus service down");

        // null makes BackendAnswer report a VolleyError.
        BackendAnswer.sAnswer = null;
        controller.pause().resume();
        closeAlert(app.getString(R.string.error_fetching_bus));
    }

    private static void closeAlert(String message) {
        // Idling delivers the posted answer, so the alert is up before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(message, ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // OK must close the alert; the check comes after the work the click posted has run.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }

    /** Hands the packet to the activity as its MQTT client does, then lets its marker animation finish. */
    private static void packet(BusTrackingActivity tracking, String imei, double lat, double lng, int speed, long timestamp)
            throws Exception {
        String json = "{\"latitude\":" + lat + ",\"longitude\":" + lng + ",\"heading\":45,\"speed\":" + speed
                + ",\"timestamp\":" + timestamp + "}";
        tracking.messageArrived(imei, new MqttMessage(json.getBytes()));
        // Three seconds of looper time lets the marker animation finish before the caller reads
        // the marker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static GoogleMap map(BusTrackingActivity tracking) {
        // map[0] holds the map only if getMapAsync ran the callback before returning; otherwise
        // null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) tracking.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static MqttClient mqttClient(Activity screen) throws Exception {
        // Looks up mMqttClient by name on the screen's own class, so a screen without that field
        // throws NoSuchFieldException.
        Field field = screen.getClass().getDeclaredField("mMqttClient");
        field.setAccessible(true);
        return (MqttClient) field.get(screen);
    }

    static boolean connected(Activity screen) {
        try {
            MqttClient client = mqttClient(screen);
            // A null client counts as not connected.
            return client != null && client.isConnected();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the step while a task ahead of the app's MQTT connects holds their serial executor. */
    static void whileConnectWaits(Runnable step) {
        // The latch keeps this first task busy until the step has run, so anything the step queues
        // on the same serial executor waits behind it.
        CountDownLatch stepDone = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                stepDone.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        step.run();
        // Releasing the latch ends the blocking task, and the work the step queued then runs in
        // order.
        stepDone.countDown();
    }
}
