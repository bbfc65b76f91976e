/*
 * Checks the alarm end to end against a live backend. It sums every ad's view count, fires the
 * receiver directly with a fresh device id, and waits until the sum rises. Because it compares
 * totals, any increase passes, whichever ad was counted.
 */
package com.ixrato;

import android.content.Intent;
import android.provider.Settings;

import com.ixrato.services.AlarmReceiver;

import org.json.JSONArray;
import org.junit.Test;

/** The ad alarm: on its broadcast AlarmReceiver fetches an ad and the backend counts its view. */
public class AdAlarmTest extends AppTest {

    @Test
    public void alarmFetchesAnAdAndCountsItsView() throws Exception {
        // a new phone, so its view is a new one for the backend
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "alarm-" + System.nanoTime());
        // The total is read before the broadcast, so the wait below needs only a strict increase
        // over it.
        int before = adViews();
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        waitUntil(() -> adViews() > before);
    }

    /** All the ads' view counts added up, as the backend's ad list tells them. */
    private static int adViews() {
        try {
            JSONArray ads = BackendCall.post("webservices/getAllAdvertises.php").getJSONArray("response");
            int views = 0;
            for (int i = 0; i < ads.length(); i++) {
                // getInt also accepts numeric strings, so a count sent as "4" still adds 4.
                views += ads.getJSONObject(i).getInt("ad_view_count");
            }
            return views;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
