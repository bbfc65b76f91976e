/*
 * Builds the app's home screen: a toolbar with a navigation drawer, a three-page view pager, a
 * banner slider, tiles that open the news, bus, thoughts, discussion and offers screens, and an ad
 * banner. onCreate wires the views and at once shows banners cached in shared preferences under
 * "AJ_BANNERS". Each onResume then loads the ad, asks the server for the latest version code and
 * fetches the banners again. The banner callback overwrites the cache and rebuilds the slider
 * through initBanners, so the cached list is what the next launch shows first. Drawer items start
 * activities, swap fragments into the container, or open store and mail intents.
 */
package com.ixrato;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.ixrato.fragments.AdvertisementsFragement;
import com.ixrato.fragments.JobsFragment;
import com.ixrato.models.AJAd;
import com.ixrato.models.AJBanner;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the drawer's item listener in onCreate, so onNavigationItemSelected receives
 * every drawer tap.
 */
public class TabbedActivity extends AppCompatActivity implements JaloreConstants,NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "TAB_ACTIVITY";
    /**
     * Created in onCreate and used by both banner loaders to turn the JSON array into a
     * List<AJBanner>, so it must be set before loadSavedBanners runs at the end of onCreate.
     */
    private Gson mGson;
    /**
     * Assigned in onCreate before loadSavedBanners reads preferences through it; if that order
     * changes, the cached banners are read with a null context.
     */
    private Context mContext;

    /**
     * Assigned in onCreate; initBanners clears and fills it, so it must exist before any banner
     * list arrives.
     */
    private SliderLayout mSlider;
    /**
     * One listener is shared by every slide. It finds the clicked banner in the slide's Bundle
     * under the key "banner", which initBanners writes, so the two keys must stay the same.
     */
    private BaseSliderView.OnSliderClickListener mSliderClickListener = new BaseSliderView.OnSliderClickListener() {
        @Override
        public void onSliderClick(BaseSliderView slider) {
            Bundle b = slider.getBundle();
            // Slides without a bundle or without the "banner" key are ignored silently.
            if(b!=null && b.containsKey("banner")){
                AJBanner banner = (AJBanner)b.getSerializable("banner");
                if (banner != null){
                    Utility.LOG(TAG,"bannerClick = "+banner.getShopName());
                    Intent intent = new Intent(TabbedActivity.this,AdDetailActivity.class);
                    // Hands the whole serialized banner to AdDetailActivity under the extra "AD".
                    intent.putExtra("AD", banner);
                    startActivity(intent);

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below, or those lookups return null.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utility.LOG(TAG,"Enter onCreate");

        setTitle(getString(R.string.app_name));

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's menu icon. syncState makes the icon match the drawer's
        // current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

       mContext = this;
       mGson = new Gson();

       mSlider = (SliderLayout)findViewById(R.id.slider);
        ((ViewPager) findViewById(R.id.pager)).setAdapter(new PagerAdapter(getSupportFragmentManager(), 3));

        // 1: extract data from intent
        Intent intentData = getIntent();
        // 2: check the notification flag and the update flag from data
        if( intentData.getBooleanExtra("AJ_FROM_NOTIFICATION", false) && intentData.getBooleanExtra("AJ_UPDATE_APP", false) ){
            // 3: Goto market place using market scheme
            Intent intent = null;
            // Reached only when both extras are true; a launch from a notification without
            // AJ_UPDATE_APP goes straight on to the normal screen.
            final String appPackageName = getPackageName();
            try {
                // The market scheme opens the Play Store app. If no activity handles it, the
                // ActivityNotFoundException sends the same package id to the web store page
                // instead.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                startActivity(intent);
            }
        }

        ((RelativeLayout)findViewById(R.id.rel_local_news)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TabbedActivity.this,NewsListActivity.class);
                // Both news tiles open the same activity; only the NEWS_TYPE value, "local" or
                // "national", tells them apart.
                intent.putExtra("com.ixrato.extra.NEWS_TYPE","local");
                startActivity(intent);
            }
        });

        ((RelativeLayout)findViewById(R.id.rel_national_news)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TabbedActivity.this,NewsListActivity.class);
                intent.putExtra("com.ixrato.extra.NEWS_TYPE","national");
                startActivity(intent);
            }
        });
        ((RelativeLayout)findViewById(R.id.rel_bus)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TabbedActivity.this,BusListActivity.class);
                startActivity(intent);
            }
        });
        ((RelativeLayout)findViewById(R.id.rel_thoughts)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TabbedActivity.this,ThoughtsListActivity.class);
                startActivity(intent);
            }
        });
        ((RelativeLayout)findViewById(R.id.rel_discussion)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TabbedActivity.this,DiscussionListActivity.class);
                startActivity(intent);
            }
        });
        ((RelativeLayout)findViewById(R.id.rel_offers)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TabbedActivity.this,OffersActivity.class);
                startActivity(intent);
            }
        });

        // Shows cached banners at once so the slider is not empty while onResume's network request
        // is pending. On a first launch nothing is cached and the slider stays empty until that
        // response.
        loadSavedBanners();
    }


    @Override
    protected void onPause() {
        super.onPause();
        Utility.LOG(TAG,"onPause");
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and again on every return to this screen, so the ad load, the
        // version check and the banner fetch repeat each time.
        super.onResume();
        Utility.LOG(TAG, "Enter onResume");
        loadGoogleAd();
        getAppVc();
        loadBanners();

    }


    /**
     * Sends the phone details plus the action GET_BANNERS_FOR_APP. The slider changes only when
     * the status equals "ok" in any case and the array is non-empty. An empty array keeps the old
     * cache and the old slides.
     */
    private void loadBanners(){
        try{
            LinkedHashMap<String,String> info = Utility.getPhoneDetails(this);
            info.put("action","GET_BANNERS_FOR_APP");
            Utility.httpRequest(this, "https://app.backend.example/ServiceBanner", info, new VolleyResponseListner() {
                @Override
                public void onError(VolleyError error) {
                }

                @Override
                public void onResponse(String response) {
                    try{
                        Utility.LOG(TAG,response);
                        JSONObject responseObj = new JSONObject(response);
                        if("ok".equalsIgnoreCase(responseObj.getString("status"))) {
                            JSONArray bannersArr = responseObj.getJSONArray("response");
                            if(bannersArr!=null && bannersArr.length() > 0){
                                // Saves the raw array before parsing it, so the next onCreate
                                // starts from this latest list.
                                SharedPreferencesHelper.setSharedPreferenceString(mContext,"AJ_BANNERS",bannersArr.toString());
                                List<AJBanner> listBanners = mGson.fromJson(bannersArr.toString(),new TypeToken<List<AJBanner>>(){}.getType());
                                initBanners(listBanners);
                            }
                        }
                    }catch(Exception e){
                        Utility.LOG(TAG,e);
                    }
                }
            });
        }catch(Exception e){
            Utility.LOG(TAG,e);
        }
    }

    /**
     * Reads the list saved by loadBanners. The null default means nothing has been cached yet, and
     * then the slider is left untouched.
     */
    private void loadSavedBanners(){
        try{
            Utility.LOG(TAG,"loadSavedBanners");
            String banners = SharedPreferencesHelper.getSharedPreferenceString(mContext,"AJ_BANNERS",null);
            if(banners!=null){
                // Malformed cached JSON throws here and is caught and logged, leaving the slider
                // as it was.
                List<AJBanner> listBanners = mGson.fromJson(banners,new TypeToken<List<AJBanner>>(){}.getType());
                initBanners(listBanners);
            }
        }catch(Exception e){
            Utility.LOG(TAG,e);
        }
    }

    /**
     * Clears the slider before adding, so the two calls per launch (cache, then network) replace
     * the slides instead of appending. For example, 3 cached banners followed by a server list of
     * 4 show 4 slides, not 7. A null list throws at the size log and is caught, leaving the slider
     * unchanged.
     */
    private void initBanners(List<AJBanner> listBanners){
        try{
            Utility.LOG(TAG,"initBanners, listBanners#size = "+listBanners.size());
            mSlider.removeAllSliders();
            for (AJBanner banner : listBanners) {
                    DefaultSliderView defaultSliderView = new DefaultSliderView(this);
                    defaultSliderView.image(banner.getBannerUrl());
                    Bundle b = new Bundle();
                    // The banner rides in the slide's own bundle so the shared click listener can
                    // recover it without keeping a separate list.
                    b.putSerializable("banner", banner);
                    defaultSliderView.bundle( b );
                    defaultSliderView.setOnSliderClickListener(mSliderClickListener);

                    mSlider.addSlider(defaultSliderView);
            }
        }catch(Exception e){
            Utility.LOG(TAG,e);
        }

    }

    /**
     * Sends GET_LATEST_VERSION and compares the returned app_vc with 23. For example, app_vc 24
     * shows the update prompt, while 23 or lower shows nothing. Both app_vc and new_updates must
     * be present, or getString throws before the comparison and no prompt appears.
     */
    private void getAppVc(){
        try{
            LinkedHashMap<String,String> info = Utility.getPhoneDetails(this);
            info.put("action","GET_LATEST_VERSION");
            Utility.httpRequest(this, "https://app.backend.example/ServiceAppUpdate", info, new VolleyResponseListner() {
                @Override
                public void onError(VolleyError error) {
                }

                @Override
                public void onResponse(String response) {
                    try{
                        JSONObject responseObj = new JSONObject(response);
                        if("ok".equalsIgnoreCase(responseObj.getString("status"))){
                            int appVc = responseObj.getInt("app_vc");
                            String newUpdates = responseObj.getString("new_updates");

                            // 23 is the version code of this build
                            if(appVc > 23){
                                handleNewUpdateAvailable(newUpdates);
                            }
                        }

                    }catch(Exception e){

                    }
                }
            });
        }catch(Exception e){
            Utility.LOG("TAB_ACTIVITY",e);
        }
    }

    /**
     * Shows a two-button alert. OK opens the store page with the same market-then-web fallback
     * used in onCreate.
     */
    private void handleNewUpdateAvailable(String newUpdates){
        Utility.showAlert(this, getString(R.string.app_name), getString(R.string.new_update_available),
                getString(R.string.label_do_update), true, getString(R.string.label_cancel), new AlertCallBack() {
                    @Override
                    public void onOkClick() {
                        String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                    @Override
                    public void onCancelClick() {

                    }
                });
    }

    /**
     * Each id is tested in its own if. The ids are distinct resources, so at most one branch runs.
     * Any id that matches none of them only closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_contactus) {

            try {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/plain");
                // EXTRA_EMAIL takes an array of recipient addresses. The chooser lets the user
                // pick a mail app, and any failure to start it is logged instead of crashing the
                // screen.
                email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example",  });

                startActivity(Intent.createChooser(email,"Contact us"));
            }catch(Exception e){
                Utility.LOG(TAG,e);
            }

        }

        if (id == R.id.nav_rate_us) {
            try {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // These flags open the store in its own task and keep it off the history stack, so
                // returning leaves the store rather than stacking it under this screen.
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    // Fallback to the web page when no app handles the market scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }catch(Exception e){
                Utility.LOG(TAG,e);
            }
        }

        if(id == R.id.privacy_policy){
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.portal.example/privacypolicy.html")));
        }

        if(id == R.id.nav_wallet){
            startActivity(new Intent(TabbedActivity.this, WalletActivity.class));
        }

        if(id== R.id.nav_refer){
            startActivity(new Intent(TabbedActivity.this, ReferFriendActivity.class));
        }

        if (id == R.id.nav_offer){
            Intent intent = new Intent(TabbedActivity.this,OffersActivity.class);
            startActivity(intent);
        }

        if (id == R.id.nav_jobs) {
            // Replaces whatever is in R.id.container and records the change on the back stack, so
            // Back removes the fragment and restores the previous content.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new JobsFragment()).addToBackStack(null).commit();
        }

        if (id == R.id.nav_ads) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new AdvertisementsFragement()).addToBackStack(null).commit();
        }

        if (id == R.id.nav_advertiser) {
            navigateToAdvertisePanel();
        }

        if (id == R.id.nav_contacts) {
            startActivity(new Intent(TabbedActivity.this, ContactsActivity.class));
        }

        // Closes the drawer after any item. Returning true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Picks the screen from the boolean "AJ_ADVERTISER_LOGGED_IN" in the private "AJ_PREF"
     * preferences. It defaults to false, so a fresh install always goes to the login screen.
     */
    private void navigateToAdvertisePanel(){
        Utility.LOG(TAG, "Enter navigateToAdvertisePanel");
        boolean isLoggedin = getSharedPreferences("AJ_PREF",Context.MODE_PRIVATE).getBoolean("AJ_ADVERTISER_LOGGED_IN", false);
        if(isLoggedin){
            Utility.LOG(TAG, "advertiser is logged in already");
            Intent intent = new Intent(TabbedActivity.this, AdvertiserMainActivity.class);
            startActivity(intent);
        }else{
            Utility.LOG(TAG, "advertiser is not logged in");
            Intent intent = new Intent(TabbedActivity.this, AdvertiserLoginActivity.class);
            startActivity(intent);
        }
    }

    private void fetchAd(){
        Utility.LOG("TAB_ACTIVITY","FetcheAd: Enter");
        Utility.httpRequest(mContext,"http://app.backend.example/webservices/getAd.php", Utility.getPhoneDetails(mContext), new VolleyResponseListner() {
            @Override
            public void onError(VolleyError error) {
                Utility.LOG("TAB_ACTIVITY","AlarmReceiver, httprequest error");
            }

            @Override
            public void onResponse(String response) {
                handleAdResponse(response);
            }
        });
    }

    private void handleAdResponse(String response){
        Utility.LOG("TAB_ACTIVITY","Enter handleAdResponse");
        try{
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if("ok".equals(status)){
                JSONObject adObj = jsonObject.getJSONObject("response");
                AJAd ad = AJAd.generateAdWithImages(adObj);
                if(ad!=null){
                    // update ad
                    ad.updateViewCount(mContext);
                }

            }else{
                Utility.LOG("TAB_ACTIVITY","handleAdResponse, status not ok");
            }
        }catch(Exception e){
            Utility.LOG("TAB_ACTIVITY",e);
        }
    }

    private void checkOverlayPermission() {
        Utility.LOG("TAB_ACTIVITY", "Enter checkoverlaypermission");
        if (Build.VERSION.SDK_INT < 23 || !Settings.canDrawOverlays(mContext)) {

            Utility.LOG("TAB_ACTIVITY", "No overlay permission given. ");

            Utility.showAlert(mContext, getString(R.string.app_name), getString(R.string.label_overlay_permission), getString(R.string.ok_label), true, getString(R.string.cancel_label), new AlertCallBack() {
                @Override
                public void onOkClick() {
                    Utility.LOG("TAB_ACTIVITY", "ok clicked");
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 0);
                }

                @Override
                public void onCancelClick() {
                    Utility.LOG("TAB_ACTIVITY", "cancel clicked");

                }
            });

        }
    }

    /**
     * Initializes the Mobile Ads SDK and loads a new request into the adView on every resume. Any
     * failure is logged, and the rest of onResume still runs.
     */
    private void loadGoogleAd(){
        try{
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }catch(Exception e){
            try{
                Utility.LOG(TAG,e);
            }catch (Exception ie){
                Utility.LOG(TAG,ie);
            }
        }

    }

}
