/*
 * Drives the home screen, TabbedActivity, under Robolectric against the backend. It covers the
 * banners and the update alert, the tiles, drawer items and tabs, and lists whose requests fail or
 * are turned down. Two helpers walk a slider's banners and read what a screen asked to start.
 * Robolectric records started activities rather than launching them, and each read consumes the
 * next recorded intent, so clicks and reads must stay in the same order. Net checks that endpoints
 * were asked over HTTPS and can cut the network for one step.
 */
package com.ixrato;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.ixrato.fragments.AdvertisementsFragement;
import com.ixrato.fragments.DiscussionTopicsFragment;
import com.ixrato.fragments.JobsFragment;
import com.ixrato.fragments.NewsFragment;
import com.ixrato.fragments.ThoughtsFragment;
import com.ixrato.models.AJBanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen. */
public class HomeTest extends AppTest {

    /**
     * The form opened() gives for the store intent: action and data joined by a space. Rate-us,
     * the update alert's positive button and the update-from-notification start are all expected
     * to produce exactly this.
     */
    private static final String STORE = "android.intent.action.VIEW market://details?id=com.ixrato";

    /** The shop names of the slider's banners, sorted. */
    static List<String> banners(SliderLayout slider) {
        // Auto-cycling would move the slider on its own between reads, which could skip or repeat
        // a banner before the walk gets back to its start.
        slider.stopAutoCycle();
        List<String> names = new ArrayList<>();
        // The walk ends when the current slide is this same object again, so each banner is read
        // once whatever slide the slider started on. On a slider without banners the current slide
        // is null and the first getBundle call fails.
        BaseSliderView first = slider.getCurrentSlider();
        do {
            names.add(((AJBanner) slider.getCurrentSlider().getBundle().getSerializable("banner")).getShopName());
            slider.moveNextPosition(false);
            // Idling lets any work the move posted run before the next getCurrentSlider read.
            ShadowLooper.idleMainLooper();
        } while (slider.getCurrentSlider() != first);
        // Sorting makes the result independent of the starting slide, so it can be compared with a
        // fixed list.
        names.sort(null);
        return names;
    }

    /** What the activity opened last: its class, or its action and data. */
    private static String opened(ShadowActivity activity) {
        // Takes and removes the oldest recorded start, so successive calls see successive starts.
        // It is null when nothing was started, and the next line then throws.
        Intent next = activity.getNextStartedActivity();
        // An explicit intent yields its short class name, e.g. ".WalletActivity". An implicit one
        // yields action and data, with "null" when there is no data, as for the contact-us
        // chooser.
        return next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction() + " " + next.getData();
    }

    @Test
    public void showsTheBannersAndRaisesTheUpdateAlert() {
        TabbedActivity home = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        SliderLayout slider = home.findViewById(R.id.slider);
        // an empty slider can't tell its current slide: wait for the banners the answer stores
        waitUntil(() -> SharedPreferencesHelper.getSharedPreferenceString(app, "AJ_BANNERS", null) != null
                && slider.getCurrentSlider() != null && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The wait above needed all three: the stored banners, a current slide and the update
        // alert. The banners are compared by shop name after banners() sorts them.
        assertEquals(List.of("Fresh Bakery", "Sharma General Store"), banners(slider));
        // Each endpoint must have been asked over HTTPS and never over plain HTTP since
        // Net.record(); one plain request for either one fails this.
        assertTrue(Net.askedOverHttps("app.backend.example/ServiceBanner") && Net.askedOverHttps("app.backend.example/ServiceAppUpdate"));

        // the data's version is above this build's 23
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alert's text is read from the AlertDialog's standard message view and compared with
        // the app's own string resource.
        assertEquals(app.getString(R.string.new_update_available),
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        // Idling lets the click's queued work run before opened() reads the recorded start.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(STORE, opened(shadowOf(home)));

        // Whichever banner is current gets clicked. The detail intent must carry that same banner
        // under the AD extra, compared by shop name.
        BaseSliderView banner = slider.getCurrentSlider();
        banner.getView().performClick();
        Intent ad = shadowOf(home).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(((AJBanner) banner.getBundle().getSerializable("banner")).getShopName(),
                ((AJBanner) ad.getSerializableExtra("AD")).getShopName());

        // the next start shows the cached banners before it asks the backend
        TabbedActivity next = Robolectric.buildActivity(TabbedActivity.class).create().get();
        // This activity is only created, never started or resumed, and no wait comes before this
        // read. The banners must therefore come from what the first run stored, not from a new
        // answer.
        assertEquals(List.of("Fresh Bakery", "Sharma General Store"), banners(next.findViewById(R.id.slider)));

        // With both notification extras, create alone is expected to send the user straight to the
        // store.
        TabbedActivity notified = Robolectric.buildActivity(TabbedActivity.class, new Intent()
                .putExtra("AJ_FROM_NOTIFICATION", true).putExtra("AJ_UPDATE_APP", true)).create().get();
        assertEquals(STORE, opened(shadowOf(notified)));
    }

    @Test
    public void anErrorAfterAListClosedIsDropped() {
        // Everything inside runs while Net.unreachable routes connections away from the backend,
        // so every request the lists send fails.
        Net.unreachable(() -> {
            TabbedActivity home = Robolectric.buildActivity(TabbedActivity.class).setup().get();
            Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
            for (int item : new int[]{R.id.nav_jobs, R.id.nav_ads}) {
                // Each drawer item puts its list fragment in the container. Running the pending
                // transaction makes that fragment exist, and able to send its request, before Back
                // removes it again.
                home.onNavigationItemSelected(drawer.findItem(item));
                home.getSupportFragmentManager().executePendingTransactions();
                home.onBackPressed();
            }
            // No assertion follows: the test fails only if the failed answers, arriving after
            // their fragments left, throw on the way in. waitForAnswers is given the endpoints of
            // the two lists just closed.
            waitForAnswers("getJobsList.php", "getAllAdvertises.php");

            // the tabs' lists, left before their answers came
            for (Fragment tab : new Fragment[]{new NewsFragment(), new ThoughtsFragment(), new DiscussionTopicsFragment()}) {
                // Each tab fragment is added without a container or tag and then removed.
                // commitNow runs both steps synchronously, so the removal is done before the wait
                // on the answers begins.
                home.getSupportFragmentManager().beginTransaction().add(tab, null).commitNow();
                home.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
            }
            // These are the three tabs' endpoints. The test again passes only if nothing throws
            // when their failures come in.
            waitForAnswers("sample-host.example/ServiceNews", "sample-host.example/ServiceThought", "app.example/ServiceDiscussion");
        });
    }

    @Test
    @Config(instrumentedPackages = "com.ixrato.utils", shadows = BackendAnswer.class)
    public void listsTheBackendTurnsDownStopTheirSpinnerWithAMessage() {
        // Set before any screen is built. The body says status error and carries its own errormsg,
        // yet each list is expected to toast the generic unknown_error string, not that message.
        BackendAnswer.sAnswer = "{\"status\":\"error\",\"errormsg\":\"try later\"}";
        String told = app.getString(R.string.unknown_error);
        Intent national = new Intent().putExtra(NewsListActivity.EXTRA_NEWS_TYPE, "national");
        for (Class<? extends Activity> list : List.of(NewsListActivity.class, ThoughtsListActivity.class, DiscussionListActivity.class)) {
            // Reset for each screen, so the toast checked is the one this screen raised and not
            // the previous one's.
            ShadowToast.reset();
            // One intent serves all three classes; the extra is keyed by the news list's constant.
            // The checks run right after setup() with no wait, so the answer must already be
            // handled by the time resume returns.
            Activity shown = Robolectric.buildActivity(list, national).setup().get();
            assertFalse(((SwipeRefreshLayout) shown.findViewById(R.id.main_swipe_refreshLayout)).isRefreshing());
            assertEquals(told, ShadowToast.getTextOfLatestToast());
        }

        // the discussion topics tab
        TabbedActivity home = Robolectric.setupActivity(TabbedActivity.class);
        // Cleared first, so the wait below can only end on a toast raised after the pager moves.
        ShadowToast.reset();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        // Index 2 is the discussion topics tab, the third of the three pages checked in the drawer
        // test.
        waitUntil(() -> told.equals(ShadowToast.getTextOfLatestToast()));
        // The tab's fragment is found by type among those the manager holds. Its root view is
        // expected to be the SwipeRefreshLayout itself.
        Fragment topics = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DiscussionTopicsFragment).findFirst().get();
        assertFalse(((SwipeRefreshLayout) topics.getView()).isRefreshing());
    }

    @Test
    public void tilesDrawerItemsAndTabsOpenTheirScreens() {
        TabbedActivity home = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        // Each tile's recorded start becomes the short class name, a space, then the news type.
        // String concatenation turns a missing extra into "null", which every tile except the two
        // news tiles expects.
        int[] tiles = {R.id.rel_local_news, R.id.rel_national_news, R.id.rel_bus, R.id.rel_thoughts,
                R.id.rel_discussion, R.id.rel_offers};
        List<String> screens = new ArrayList<>();
        for (int tile : tiles) {
            home.findViewById(tile).performClick();
            Intent next = shadow.getNextStartedActivity();
            screens.add(next.getComponent().getShortClassName() + " " + next.getStringExtra(NewsListActivity.EXTRA_NEWS_TYPE));
        }
        assertEquals(List.of(".NewsListActivity local", ".NewsListActivity national", ".BusListActivity null",
                ".ThoughtsListActivity null", ".DiscussionListActivity null", ".OffersActivity null"), screens);

        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        screens.clear();
        // Eight drawer items, each read with opened(). The expected list follows the same order,
        // with implicit intents given as action and data.
        for (int item : new int[]{R.id.nav_contactus, R.id.nav_rate_us, R.id.privacy_policy, R.id.nav_wallet, R.id.nav_refer, R.id.nav_offer, R.id.nav_advertiser, R.id.nav_contacts}) {
            home.onNavigationItemSelected(drawer.findItem(item));
            screens.add(opened(shadow));
        }
        assertEquals(List.of(Intent.ACTION_CHOOSER + " null", STORE, "android.intent.action.VIEW http://www.portal.example/privacypolicy.html",
                ".WalletActivity", ".ReferFriendActivity", ".OffersActivity", ".AdvertiserLoginActivity", ".ContactsActivity"), screens);
        // With the advertiser flag saved, the same item leads to the advertiser's main screen
        // instead of its login.
        SharedPreferencesHelper.setSharedPreferenceBoolean(app, "AJ_ADVERTISER_LOGGED_IN", true);
        home.onNavigationItemSelected(drawer.findItem(R.id.nav_advertiser));
        assertEquals(".AdvertiserMainActivity", opened(shadow));

        // jobs and ads over the home content; Back returns
        home.onNavigationItemSelected(drawer.findItem(R.id.nav_jobs));
        // Idling runs each queued fragment transaction, so ads ends up above jobs in the
        // container.
        ShadowLooper.idleMainLooper();
        home.onNavigationItemSelected(drawer.findItem(R.id.nav_ads));
        ShadowLooper.idleMainLooper();
        assertEquals(AdvertisementsFragement.class, home.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        // Each Back pops one fragment: first ads, then jobs, after which the container holds none.
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(JobsFragment.class, home.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.container));

        // the tabs: news (the backend's), thoughts, discussion topics
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
        // The pager holds three pages, and the news tab's list must reach six rows.
        ListView news = home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof NewsFragment)
                .findFirst().get().getView().findViewById(R.id.newsListView);
        waitUntil(() -> news.getCount() == 6);
    }
}
