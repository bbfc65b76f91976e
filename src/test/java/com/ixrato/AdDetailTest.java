/*
 * Drives the ad detail screen from both of its entry points, the home banner slider and the
 * drawer's ad list, using a real home activity and backend data. Both tests check the shown
 * fields, the call permission flow and the share chooser through the shared callAndShare helper.
 * Another test covers the screen's exits when no ad or an unknown id is given, and the last checks
 * AJAd's three JSON parsers directly.
 */
package com.ixrato;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.ixrato.fragments.AdvertisementsFragement;
import com.ixrato.models.AJAd;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Banner and ad detail and the ads list from the home drawer. */
public class AdDetailTest extends AppTest {

    @Test
    public void bannerFromHomeSliderShowsCallsAndShares() {
        TabbedActivity home = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        SliderLayout slider = home.findViewById(R.id.slider);
        // The test waits for both the cached banner list and a rendered slide, since a click
        // before the slider is filled would find no current slider.
        waitUntil(() -> SharedPreferencesHelper.getSharedPreferenceString(app, "AJ_BANNERS", null) != null
                && slider.getCurrentSlider() != null);
        // Position 0 is forced so the click lands on the first banner, whose shop the asserts
        // below expect, whatever slide was showing.
        slider.setCurrentPosition(0);
        slider.getCurrentSlider().getView().performClick();
        // The intent started by the click is reused to build the detail screen, so the banner
        // reaches that screen only through this intent.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), started.getComponent().getClassName());

        // Title, content and owner are asserted straight after setup, unlike in the ad-list case
        // below, which waits for its title.
        AdDetailActivity detail = Robolectric.buildActivity(AdDetailActivity.class, started).setup().get();
        assertEquals("Sharma General Store", detail.getTitle().toString());
        assertEquals("Groceries at best prices. Free delivery in the town.", text(detail, R.id.ad_detail_content));
        assertEquals("Mahesh Sharma", text(detail, R.id.ad_detail_ownername));
        assertEquals("Mahesh Sharma - 9876500011", text(detail, R.id.ad_mobile));
        ImageView image = detail.findViewById(R.id.ad_imageview);
        // The image loads asynchronously, so the test waits for a drawable instead of checking
        // right away.
        waitUntil(() -> image.getDrawable() != null);
        callAndShare(detail, "tel:9876500011", "Sharma General Store");
    }

    @Test
    public void adsListFromDrawerOpensAdDetail() {
        TabbedActivity home = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_ads));
        // A one-element array lets the lambda keep the list it finds, since a captured local must
        // be effectively final.
        ListView[] list = new ListView[1];
        waitUntil(() -> {
            // The fragment is searched on every poll because its view exists only once the
            // fragment transaction has run.
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof AdvertisementsFragement && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.advertiseslistview);
                }
            }
            // Ready means the adapter holds all three ads, not merely that it exists.
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() == 3;
        });
        ListAdapter adapter = list[0].getAdapter();
        assertEquals("Summer sale", ((AJAd) adapter.getItem(0)).getAdTitle());
        // Row 2 is built fresh with getView, and its click opens the detail, so the third ad's id
        // "3" must travel as AJ_AD_ID.
        View row = adapter.getView(2, null, list[0]);
        assertEquals("Birthday cakes", ((TextView) row.findViewById(R.id.advertise_title)).getText().toString());
        row.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("3", started.getStringExtra("AJ_AD_ID"));

        AdDetailActivity detail = Robolectric.buildActivity(AdDetailActivity.class, started).setup().get();
        // Only the id arrives here, so the detail screen fetches the ad itself and the title is
        // awaited before the rest is checked.
        waitUntil(() -> "Birthday cakes".contentEquals(detail.getTitle()));
        assertEquals("Order a day ahead.", text(detail, R.id.ad_detail_content));
        assertEquals("Anil Jain", text(detail, R.id.ad_detail_ownername));
        assertEquals("Anil Jain - 9876500013", text(detail, R.id.ad_mobile));
        ImageView image = detail.findViewById(R.id.ad_imageview);
        waitUntil(() -> image.getDrawable() != null);
        callAndShare(detail, "tel:9876500013", "Fresh Bakery");
    }

    @Test
    public void adDetailWithoutAdOrWithUnknownAdLeaves() {
        // With no extras at all, the activity finishes during setup.
        AdDetailActivity empty = Robolectric.buildActivity(AdDetailActivity.class, new Intent(app, AdDetailActivity.class)).setup().get();
        assertTrue(empty.isFinishing());

        Intent intent = new Intent(app, AdDetailActivity.class).putExtra("AJ_AD_ID", "999");
        AdDetailActivity detail = Robolectric.buildActivity(AdDetailActivity.class, intent).setup().get();
        // For an id the backend does not know, an alert names the id; confirming it must start the
        // home screen and finish the detail.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("no ad with id 999", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button click's effects run before the started activity
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TabbedActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void adReadsItsThreeJsonShapes() throws Exception {
        // In the nested shape the ad sits under "ad", the first relative image path becomes a full
        // URL, and each line break, \r\n or \n, becomes <br />.
        AJAd nested = AJAd.generateAd(new JSONObject(
                "{\"ad\":{\"ad_id\":\"7\",\"ad_image\":[\"images/a.png\",\"images/b.png\"],\"ad_content\":\"a\\r\\nb\\nc\"}}"));
        assertEquals("http://app.localportal.example/images/a.png", nested.getAdImageURL());
        assertEquals("a<br />b<br />c", nested.getAdContent());
        // Without the "ad" wrapper, generateAd returns null rather than reading the top level.
        assertNull(AJAd.generateAd(new JSONObject("{\"ad_id\":\"7\",\"ad_image\":[\"images/a.png\"]}")));

        // The flat shape takes a single image string and also keeps shareLink; without ad_id it
        // returns null.
        AJAd flat = AJAd.generateAdWithOneImage(new JSONObject(
                "{\"ad_id\":\"8\",\"ad_image\":\"images/c.png\",\"shareLink\":\"http://s/8\"}"));
        assertEquals("http://app.localportal.example/images/c.png", flat.getAdImageURL());
        assertEquals("http://s/8", flat.getShareLink());
        assertNull(AJAd.generateAdWithOneImage(new JSONObject("{\"ad_image\":\"images/c.png\"}")));

        // The list shape keeps every image in order and the counts as strings; with no ad_image it
        // returns null.
        AJAd withImages = AJAd.generateAdWithImages(new JSONObject("{\"ad_id\":\"9\",\"ad_image\":[\"images/d.png\",\"images/e.png\"],"
                + "\"ad_view_count\":\"4\",\"ad_click_count\":\"2\"}"));
        assertEquals(Arrays.asList("http://app.localportal.example/images/d.png", "http://app.localportal.example/images/e.png"),
                withImages.getAdImagesList());
        assertEquals("4", withImages.getViewCount());
        assertEquals("2", withImages.getClickCount());
        assertNull(AJAd.generateAdWithImages(new JSONObject("{\"ad_id\":\"9\"}")));
    }

    /** Call asks for CALL_PHONE first and calls once it is granted; share sends the shop's name. */
    private void callAndShare(Activity detail, String tel, String shop) {
        // The first click must only request CALL_PHONE, not call. After the grant, the permission
        // callback is invoked by hand with the same request code.
        ShadowActivity shadow = shadowOf(detail);
        detail.findViewById(R.id.ad_detail_call_btn).performClick();
        assertNotEquals(Intent.ACTION_CALL, shadow.getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(tel, call.getDataString());

        detail.findViewById(R.id.ad_detail_share_btn).performClick();
        // Share goes through a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(shop + " "));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
