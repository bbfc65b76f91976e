/*
 * Drives the news home and one news category, checking how many rows each lists, the detail screen
 * a tapped row opens, where the drawer items lead, and what happens when the backend cannot be
 * reached. The tap helper turns a list click into the built detail activity, so each check reads
 * the detail title rather than the raw intent. The third test depends on order: both screens first
 * load online and write their lists to the AJ_PREF preferences, and only then does the block under
 * Net.unreachable expect those cached lists together with the timeout error.
 */
package com.ixrato;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news home and the news of one category. */
public class NewsListsTest extends AppTest {

    /**
     * One shared intent naming the national category through EXTRA_NEWS_TYPE, used to build
     * NewsListActivity in two tests so the category screen sees the same extra each time.
     */
    private static final Intent NATIONAL = new Intent().putExtra(NewsListActivity.EXTRA_NEWS_TYPE, "national");

    /** Taps the item at position; the title of the detail screen the tap opens. */
    private static String tap(android.app.Activity activity, ListView list, int position) {
        // Only the position matters here: the click goes to the list's item listener with a null
        // view and id 0, and the intent it starts is read back from the shadow on the next line.
        list.performItemClick(null, position, 0);
        // getNextStartedActivity consumes the intent the click started, and setup() runs create,
        // start and resume so the title view is filled before it is read.
        NewsDetail detail = Robolectric.buildActivity(NewsDetail.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        return ((TextView) detail.findViewById(R.id.news_detail_title)).getText().toString();
    }

    @Test
    public void newsHomeListsTheNewsAndOpensTheTappedItem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.newsListView);
        SwipeRefreshLayout swipe = main.findViewById(R.id.main_swipe_refreshLayout);
        // The home starts loading during setup; waiting for the spinner to stop makes the count of
        // 6 reflect a finished load rather than an empty list.
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals(6, list.getCount());

        // The refresh menu item must turn the spinner on at once, which is checked before waiting
        // for the reload to finish.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertTrue(swipe.isRefreshing());
        waitUntil(() -> !swipe.isRefreshing());
        // Position 2 is the third row, and its detail title is compared.
        assertEquals("Monsoon expected on time this year", tap(main, list, 2));

        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The drawer handler is called directly, without opening the drawer; each call starts one
        // activity, which the following getNextStartedActivity consumes, so every selection must
        // be followed by its own check.
        main.onNavigationItemSelected(drawer.findItem(R.id.privacy_policy));
        // The privacy item opens its page by data URI, while the wallet and advertiser items start
        // those activities by component name.
        assertEquals("http://www.citysite.example/privacypolicy.html", shadowOf(main).getNextStartedActivity().getDataString());
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_wallet));
        assertEquals(WalletActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_advertiser));
        assertEquals(AdvertiserLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoryListsItsOwnNewsAndOpensTheTappedItem() {
        NewsListActivity national = Robolectric.buildActivity(NewsListActivity.class, NATIONAL).setup().get();
        // The expected title comes from the category's label resource, so the check follows that
        // string.
        assertEquals(app.getString(R.string.label_national_news), national.getTitle().toString());
        ListView list = national.findViewById(R.id.newsListView);
        // Waits for any rows to arrive, then expects exactly 2; position 1 is the second row.
        waitUntil(() -> list.getCount() > 0);
        assertEquals(2, list.getCount());
        assertEquals("New trains announced for the western line", tap(national, list, 1));
    }

    @Test
    public void backendUnreachableShowsTheCachedNewsAndTheError() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(NewsListActivity.class, NATIONAL).setup();
        // Both screens are built once online so their loads store AJ_NEWS and AJ_NATIONAL_NEWS;
        // waiting for both keys before cutting the backend is what gives the offline pass a cache
        // to show.
        waitUntil(() -> app.getSharedPreferences("AJ_PREF", 0).contains("AJ_NEWS")
                && app.getSharedPreferences("AJ_PREF", 0).contains("AJ_NATIONAL_NEWS"));
        String error = app.getString(R.string.network_timeout_error);
        Net.unreachable(() -> {
            // the news home: its cached list, and an alert whose OK stops the spinner
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            SwipeRefreshLayout swipe = main.findViewById(R.id.main_swipe_refreshLayout);
            // The count is read right after setup without waiting, so the cached list must be on
            // screen before the failed request is reported.
            assertEquals(6, ((ListView) main.findViewById(R.id.newsListView)).getCount());
            // On the home the failure arrives as an AlertDialog whose message is the timeout
            // string.
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(error, ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            // Pressing OK and then idling the main looper runs the button's handler, which must
            // stop the spinner.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(swipe.isRefreshing());

            // a category: its own cached list, and a toast
            NewsListActivity national = Robolectric.buildActivity(NewsListActivity.class, NATIONAL).setup().get();
            // The category shows its own 2 cached rows, and it reports the same error as a toast
            // rather than a dialog.
            assertEquals(2, ((ListView) national.findViewById(R.id.newsListView)).getCount());
            waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        });
    }
}
