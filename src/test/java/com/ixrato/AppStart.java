/*
 * Runs the launch path as a smoke check that prints results rather than asserting them. Splash is
 * built as the launcher would build it, and its next started intent is used to build the home
 * screen. The test waits until the banners are cached, a slide is shown and a dialog is up, then
 * prints the title, the banner list and the version message.
 */
package com.ixrato;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.daimajia.slider.library.SliderLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (see README): plays the phone's part (the user grants READ_PHONE_STATE on the
 * first launch; the device's ANDROID_ID and IMEI), starts SplashActivity as the launcher does,
 * follows the app to its home screen and prints what that screen shows.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        // The permission is granted before splash starts, so the first-launch prompt is already
        // answered.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent[] next = new Intent[1];
        // The assignment inside the lambda keeps the intent found by the successful poll for use
        // below.
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        System.out.println("splash opened " + next[0].getComponent().getShortClassName());

        TabbedActivity home = Robolectric.buildActivity(TabbedActivity.class, next[0]).setup().get();
        SliderLayout slider = home.findViewById(R.id.slider);
        waitUntil(() -> SharedPreferencesHelper.getSharedPreferenceString(app, "AJ_BANNERS", null) != null
                && slider.getCurrentSlider() != null && ShadowDialog.getLatestDialog() != null);
        System.out.println("home screen: " + home.getTitle());
        System.out.println("banners: " + HomeTest.banners(slider));
        // The latest dialog is cast to AlertDialog so its message view can be read.
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("version check: "
                + ((android.widget.TextView) update.findViewById(android.R.id.message)).getText());
    }
}
