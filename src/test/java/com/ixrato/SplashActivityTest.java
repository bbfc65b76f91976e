/*
 * Covers the launcher's splash. The application start creates two notification channels; the
 * splash reads the IMEI under READ_PHONE_STATE, registers the phone with the backend and opens
 * TabbedActivity. Each test varies one input: the permission granted or denied, the platform
 * refusing the IMEI, the backend unreachable, or an empty ANDROID_ID. In every case except the
 * denial, home is expected to open; on a denial the splash simply finishes. Where the splash
 * cannot read the IMEI itself, the test stores it under AJ_IMEI first, so the backend step can
 * still run.
 */
package com.ixrato;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {

    /**
     * The intent the launcher sends when the app icon is tapped.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void launcherMovesOnToHome() {
        // the application's start made the notification channels
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The channel named apna_jalore has high importance, and its silent twin has low
        // importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("apna_jalore").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("apna_jalore_silent").getImportance());

        // A unique ANDROID_ID per run makes the phone new to the backend, so the phone count must
        // grow.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "splash-" + System.nanoTime());
        int phones = Net.count("phones");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, LAUNCHER).setup();
        ShadowActivity splash = shadowOf(controller.get());
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so each poll keeps what it read in next[0],
        // and the array lets the lambda write to it.
        waitUntil(() -> (next[0] = splash.getNextStartedActivity()) != null);
        assertEquals(TabbedActivity.class.getName(), next[0].getComponent().getClassName());
        // The splash stored the test's IMEI constant under AJ_IMEI.
        assertEquals(IMEI, SharedPreferencesHelper.getSharedPreferenceString(app, "AJ_IMEI", null));
        assertTrue(Net.count("phones") > phones);
    }

    @Test
    public void deniedPhoneStateClosesAndNoBackendStillMovesOn() {
        SplashActivity asking = Robolectric.buildActivity(SplashActivity.class, LAUNCHER).setup().get();
        // Without the grant, setup asks for READ_PHONE_STATE; the request itself is the started
        // activity consumed on the next line.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(asking).getNextStartedActivity(); // the permission request
        // The denial is delivered by hand with request code 101; the splash must finish and open
        // nothing.
        asking.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(asking.isFinishing());
        assertNull(shadowOf(asking).getNextStartedActivity());

        // a known IMEI and no backend: a toast, then home
        SharedPreferencesHelper.setSharedPreferenceString(app, "AJ_IMEI", IMEI);
        Net.unreachable(() -> {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, LAUNCHER).setup().get();
            waitUntil(() -> splash.isFinishing());
            assertEquals(TabbedActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertEquals(app.getString(R.string.network_timeout_error), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void refusedImeiAndRefusedPhoneStillMoveOn() {
        // the platform refuses the IMEI though the permission was granted
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The app holds the permission but the shadowed TelephonyManager refuses it, and the
        // splash finishes and opens home during setup, without any wait.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        SplashActivity refused = Robolectric.buildActivity(SplashActivity.class, LAUNCHER).setup().get();
        assertTrue(refused.isFinishing());
        assertEquals(TabbedActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());

        // the backend turns the phone down (it has no ANDROID_ID): a toast, then home
        SharedPreferencesHelper.setSharedPreferenceString(app, "AJ_IMEI", IMEI);
        // An empty ANDROID_ID makes the backend turn the phone down; the toast is then
        // unknown_error rather than the timeout text.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, LAUNCHER).setup().get();
        waitUntil(splash::isFinishing);
        assertEquals(TabbedActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
    }
}
