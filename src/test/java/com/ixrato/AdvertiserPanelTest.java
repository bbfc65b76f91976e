/*
 * Walks the advertiser flow from the home drawer. While logged out, the drawer item opens login;
 * login checks its fields in order and stores the advertiser id. After that, the same item opens
 * the panel, which lists this advertiser's ads and shows one ad's images, counts and click chart.
 * Logging out clears the stored login and sends the drawer back to login. A second test
 * round-trips an advertiser profile through preferences.
 */
package com.ixrato;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.github.mikephil.charting.charts.LineChart;
import com.ixrato.models.AJAd;
import com.ixrato.models.Advertiser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The advertiser panel, opened from the home drawer. */
public class AdvertiserPanelTest extends AppTest {

    @Test
    public void advertiserLogsInSeesOwnAdStatsAndLogsOut() {
        TabbedActivity home = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        MenuItem panel = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_advertiser);
        home.onNavigationItemSelected(panel);
        AdvertiserLoginActivity login = Robolectric.buildActivity(AdvertiserLoginActivity.class,
                started(home, AdvertiserLoginActivity.class)).setup().get();

        // An empty email is caught before the password, and both checks show an alert without a
        // request, so they are asserted without waiting.
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals("Please enter email address", alertMessage());
        ((EditText) login.findViewById(R.id.email)).setText("anil@mail.example");
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals("Please enter password", alertMessage());
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.loginBtn).performClick();
        // A wrong password fails only after the server replies, hence the wait.
        waitUntil(() -> "Invalid email or password".equals(alertMessage()));
        ((EditText) login.findViewById(R.id.password)).setText("secret2");
        login.findViewById(R.id.loginBtn).performClick();
        // A successful login finishes the login screen, must have gone over HTTPS, starts the
        // panel and leaves advertiser id "2" in preferences.
        waitUntil(login::isFinishing);
        assertTrue(Net.askedOverHttps("api.adsapp.example/webservices/loginAdvertiser.php"));
        started(login, AdvertiserMainActivity.class);
        assertEquals("2", prefs().getString("AJ_advertiser_id", null));

        // logged in, the drawer item opens the panel itself
        home.onNavigationItemSelected(panel);
        AdvertiserMainActivity main = Robolectric.buildActivity(AdvertiserMainActivity.class,
                started(home, AdvertiserMainActivity.class)).setup().get();
        ListView list = main.findViewById(R.id.advertises_list);
        // The adapter appears once the ads request returns, and only the one ad owned by this
        // advertiser is listed.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Birthday cakes", ((AJAd) list.getAdapter().getItem(0)).getAdTitle());
        // Clicking the built row starts the ad's stats screen, which is then created from that
        // started intent.
        list.getAdapter().getView(0, null, list).performClick();

        AdvertisementAdDetailActivity stats = Robolectric.buildActivity(AdvertisementAdDetailActivity.class,
                started(main, AdvertisementAdDetailActivity.class)).setup().get();
        ViewPagerEx pager = stats.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        InfinitePagerAdapter slides = (InfinitePagerAdapter) pager.getAdapter();
        // The stats slider holds both of the ad's images in order; getRealCount ignores the
        // infinite adapter's repeated pages.
        assertEquals(2, slides.getRealCount());
        assertEquals("http://app.localportal.example/images/purple.png", slides.getRealAdapter().getSliderView(0).getUrl());
        assertEquals("http://app.localportal.example/images/blue.png", slides.getRealAdapter().getSliderView(1).getUrl());
        // The counts are checked as lower bounds, since other runs and tests also add views and
        // clicks to the same backend data.
        assertTrue(Integer.parseInt(((TextView) stats.findViewById(R.id.viewCounttv)).getText().toString()) >= 25);
        assertTrue(Integer.parseInt(((TextView) stats.findViewById(R.id.clickCounttv)).getText().toString()) >= 5);
        // the chart keeps the click log's order: 2024-04-27 (1 click), 2024-04-28 (4), then any clicks of today
        LineChart chart = stats.findViewById(R.id.clickcountChart);
        // The chart data arrives after a request, so the test waits before reading its first two
        // points.
        waitUntil(() -> chart.getData() != null);
        assertEquals(1f, chart.getData().getDataSetByIndex(0).getValues().get(0).getY(), 0);
        assertEquals(4f, chart.getData().getDataSetByIndex(0).getValues().get(1).getY(), 0);

        // Logout starts MainActivity, finishes the panel and removes both login keys rather than
        // setting them to false.
        shadowOf(main).clickMenuItem(R.id.advertiser_logout);
        started(main, MainActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(prefs().contains("AJ_ADVERTISER_LOGGED_IN"));
        assertFalse(prefs().contains("AJ_advertiser_id"));
        // With the keys gone, the drawer item falls back to the login screen.
        home.onNavigationItemSelected(panel);
        started(home, AdvertiserLoginActivity.class);
    }

    @Test
    public void advertiserProfileIsSavedAndRetrieved() {
        // processJSON reads a flat login reply. saveInPref must report success and set the
        // logged-in flag, and retrieveAdvertiser must give back all eight fields unchanged.
        Advertiser saved = Advertiser.processJSON("{\"status\":\"ok\",\"advertiser_id\":\"5\",\"user_id\":\"105\",\"name\":\"N\","
                + "\"email\":\"e@mail.example\",\"mobile\":\"98\",\"landline\":\"02\",\"address\":\"A\",\"company\":\"C\"}");
        assertTrue(saved.saveInPref(app));
        assertTrue(prefs().getBoolean("AJ_ADVERTISER_LOGGED_IN", false));
        Advertiser read = Advertiser.retrieveAdvertiser(app);
        assertEquals(Arrays.asList("5", "105", "N", "e@mail.example", "98", "02", "A", "C"),
                Arrays.asList(read.getAdvertiserid(), read.getUserid(), read.getName(), read.getEmail(),
                        read.getMobile(), read.getLandline(), read.getAddress(), read.getCompany()));
        // Unparseable input gives null rather than throwing.
        assertNull(Advertiser.processJSON("not json"));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
    }

    /** The activity's next started activity, which must be of the given class. */
    private static Intent started(android.app.Activity activity, Class<?> expected) {
        // Each call consumes the next started intent, so successive calls check started activities
        // in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String alertMessage() {
        // Returns null while no alert is showing, so waitUntil can poll it before the dialog
        // exists.
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) return null;
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
