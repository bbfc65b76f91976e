package com.ixrato;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {

    @Test
    public void launcherMovesOnToHome() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ShadowActivity splash = shadowOf(controller.get());
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = splash.getNextStartedActivity()) != null);
        assertEquals(TabbedActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(IMEI, SharedPreferencesHelper.getSharedPreferenceString(app, "AJ_IMEI", null));
    }
}
