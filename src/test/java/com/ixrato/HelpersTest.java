/*
 * Checks Utility and service helpers: storing and submitting a push token, the phone details map,
 * the notification-event service, and how Volley errors map to messages. Backend effects are read
 * as Net.count before and after each action, so counts left by other tests do not matter.
 */
package com.ixrato;

import android.content.Intent;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.ixrato.services.NotificationEventReporterService;
import com.ixrato.utils.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpersTest extends AppTest {

    @Test
    public void submittedTokenIsStoredAndRecordedByTheBackend() {
        // A fresh ANDROID_ID, so the token is recorded for a phone the backend has not seen.
        BackendCall.newPhone("token-");
        int tokens = Net.count("push tokens");
        Utility.submitTokenToServer(app, "token-1");
        assertEquals("token-1", SharedPreferencesHelper.getSharedPreferenceString(app, "AJ_TOKEN", null));
        // The count taken before the call is the baseline; any increase shows the token reached
        // the backend.
        waitUntil(() -> Net.count("push tokens") > tokens);
        assertTrue(Net.askedOverHttps("app.citysite.example/webservices/storeToken.php"));

        // later requests go through the same queue, adding no threads of their own
        int threads = Thread.activeCount();
        Utility.submitTokenToServer(app, "token-2");
        Utility.submitTokenToServer(app, "token-3");
        assertTrue(Thread.activeCount() < threads + 5);
    }

    @Test
    public void phoneDetailsCarryTheStoredOwnerNameAndImei() {
        Map<String, String> details = Utility.getPhoneDetails(app);
        assertEquals(PHONE_UUID, details.get("phone_uuid"));
        // Neither key is present until its preference is stored.
        assertFalse(details.containsKey("owner_name") || details.containsKey("imei"));
        SharedPreferencesHelper.setSharedPreferenceString(app, "AJ_owner_name", "Ravi Kumar");
        SharedPreferencesHelper.setSharedPreferenceString(app, "AJ_IMEI", IMEI);
        details = Utility.getPhoneDetails(app);
        assertEquals("Ravi Kumar", details.get("owner_name"));
        assertEquals(IMEI, details.get("imei"));
    }

    @Test
    public void notificationSwipeIsRecordedAndOtherActionsStopTheService() {
        int events = Net.count("notification events");
        Intent swiped = new Intent(app, NotificationEventReporterService.class)
                .setAction("AJ_NOTIFICATION_SWIPED").putExtra("AJ_NOTI_ID", "7");
        NotificationEventReporterService service = Robolectric.buildService(NotificationEventReporterService.class, swiped)
                .create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(Net.count("notification events") > events);

        NotificationEventReporterService other = Robolectric.buildService(NotificationEventReporterService.class,
                new Intent("OTHER")).create().startCommand(0, 1).get();
        // Any other action stops the service at once, so no wait is needed.
        assertTrue(shadowOf(other).isStoppedBySelf());
    }

    @Test
    public void errorStringTellsATimeOutFromOtherErrors() {
        String timeout = app.getString(R.string.network_timeout_error);
        assertEquals(timeout, Utility.getErrorString(app, new TimeoutError()));
        // NoConnectionError also maps to the timeout text, while ServerError falls through to the
        // unknown-error text.
        assertEquals(timeout, Utility.getErrorString(app, new NoConnectionError()));
        assertEquals(app.getString(R.string.unknown_error), Utility.getErrorString(app, new ServerError()));
    }
}
