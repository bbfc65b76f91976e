/*
 * Shows a news list on the main screen, with a navigation drawer, a pull-to-refresh spinner and a
 * banner ad. Each resume first fills the list from the JSON reply cached under AJ_NEWS in the
 * AJ_PREF preferences, then asks the news service for a fresh list. A reply with status "ok"
 * replaces both mNewsArrList and the adapter and overwrites that cache, so the next resume starts
 * from the latest copy. The item click handler and the adapter both index mNewsArrList by
 * position. Drawer items open a contact chooser, the store page, the privacy page, the wallet, or
 * an advertiser screen chosen by a saved login flag.
 */
package com.ixrato;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixrato.models.AJAd;
import com.ixrato.models.News;
import com.ixrato.services.AlarmReceiver;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JaloreConstants is implemented so its constants, such as AD_ALARM_TIME_INTERVAl used by
 * setAlarm, can be reached from here.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        JaloreConstants {

    private static final String TAG = "MainActivity";


    /**
     * Set in onCreate and used by the network callbacks, the adapter and Glide as the context for
     * requests, views and preferences.
     */
    private Context mContext;
    /**
     * Replaced as a whole by each cache read or successful fetch. The same list object is handed
     * to each new adapter, so the adapter rows and the click positions line up with it.
     */
    private ArrayList<News> mNewsArrList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mNewsListView;
    private NewsAdapter mNewsAdapter;
    private ImageView adImageView;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        Utility.LOG(TAG,"Enter onCreate");

        setTitle(getString(R.string.app_name));

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Matches the toolbar's drawer icon to whether the drawer is open or closed right now.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mContext = this;

        mNewsListView = (ListView) findViewById(R.id.newsListView);
        mNewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position indexes mNewsArrList directly, which is the same list the adapter
                // shows.
                News news = mNewsArrList.get(position);

                Intent intent = new Intent(MainActivity.this,NewsDetail.class);
                // Only the news id is passed, under AJ_NEWS_ID, so the detail screen looks the
                // item up by id.
                intent.putExtra("AJ_NEWS_ID",news.getNewsid());
                startActivity(intent);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.main_swipe_refreshLayout);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The pull gesture has already turned the spinner on. loadNews turns it
                        // off on success, or when the user taps OK on the error alert.
                        loadNews();
                    }
                }
        );

        // The spinner starts on. onResume, which runs after onCreate, sends the request whose
        // reply turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
    }



    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // One try covers all three steps, so an exception is logged and the steps after the
        // failing one are skipped for this resume.
        try
        {
            Utility.LOG(TAG, "Enter onResume");

            // The cache is read before the request is sent, so stored items are on screen while
            // the fresh list loads.
            loadSavedNews();
            loadNews();

            loadGoogleAd();


        }
        catch(Exception e)
        {
            Utility.LOG(TAG,e);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_refresh)
        {
            // The menu refresh has no pull gesture behind it, so the spinner is turned on here
            // before the same load runs.
            mSwipeRefreshLayout.setRefreshing(true);
            loadNews();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_contactus)
        {
            try
            {
                // ACTION_SEND with plain text and a fixed recipient. The chooser lets the user
                // pick a mail app, and any failure is only logged.
                Intent mIntent = new Intent(Intent.ACTION_SEND);
                mIntent.setType("text/plain");
                mIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@mail.example"});

                startActivity(Intent.createChooser(mIntent, "Contact us"));
            }
            catch (Exception e)
            {
                Utility.LOG(TAG, e);
            }
        }

        if (id == R.id.nav_rate_us)
        {
            try {
                // The market: scheme is tried first so an installed store app handles the page for
                // this package.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it as its own task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // When no app handles market: links, the same page is opened over HTTP in a
                    // browser.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            } catch (Exception e) {
                Utility.LOG(TAG, e);
            }
        }

        if (id == R.id.privacy_policy)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.citysite.example/privacypolicy.html")));
        }

        if (id == R.id.nav_wallet) {
            Intent intent = new Intent(this,WalletActivity.class);
            startActivity(intent);
        }

        if (id == R.id.nav_advertiser)
        {
            navigateToAdvertisePanel();
        }

        // The drawer closes after any item, including ids matched by none of the branches above,
        // and returning true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }





    /**
     * Parses the raw reply that loadNews cached and shows its "response" array in a new adapter.
     * It does not touch the spinner. A missing key, a null value or bad JSON leaves the current
     * list and adapter as they were.
     */
    private void loadSavedNews()
    {
        Utility.LOG(TAG,"Enter loadSavedNews");

        SharedPreferences prefs =
                getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);

        if(prefs.contains("AJ_NEWS")) {

            String newsStr = prefs.getString("AJ_NEWS", null);
            if (newsStr != null) {

                try {
                    JSONObject jsonObject = new JSONObject(newsStr);
                    JSONArray newsArr = jsonObject.getJSONArray("response");
                    mNewsArrList = News.getNewsList(newsArr);

                    //populate into listview
                    mNewsAdapter = new NewsAdapter(mContext, R.layout.news_item_layout, mNewsArrList);
                    mNewsListView.setAdapter(mNewsAdapter);
                }
                catch(Exception e)
                {
                    Utility.LOG(TAG,e);
                }
            }
            else
            {
                Utility.LOG(TAG, "News str is null in shared preferences");
            }
        }
        else
        {
            Utility.LOG(TAG, "NO news found in shared preferences");
        }
    }




    /**
     * Parameters start from the phone details given by Utility, and "action" is added to them.
     * Only status "ok" updates the list and the cache. Any other status is handled as an error.
     */
    private void loadNews()
    {
        Utility.LOG(TAG, "Enter loadNews");
        // The base parameters come from the phone details, and "action" selects the operation. If
        // the map already holds "action", put overwrites it.
        LinkedHashMap<String, String> paramMap = Utility.getPhoneDetails(mContext);
        paramMap.put("action", "GET_NEWS_FOR_APP");

        String url = "https://app.newsapp.example/ServiceNews";
        Utility.httpRequest(mContext, url, paramMap,
                new VolleyResponseListner() {
                    @Override
                    public void onResponse(String response) {
                        Utility.LOG(TAG, "response = " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            // On "ok" the list is rebuilt and shown before the cache write. The
                            // whole raw reply is stored rather than just the array, because
                            // loadSavedNews reads the "response" array back out of it.
                            if ("ok".equals(status)) {

                                JSONArray newsArr = jsonObject.getJSONArray("response");
                                mNewsArrList = News.getNewsList(newsArr);
                                afterLoadingNews();

                                SharedPreferences.Editor editor =
                                        getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE).edit();
                                editor.putString("AJ_NEWS", response);
                                // commit writes synchronously, and its success flag is not
                                // checked.
                                editor.commit();
                            } else
                                onError(new VolleyError(response));
                        } catch (Exception e) {
                            Utility.LOG(TAG, e);
                            // Parse failures, such as a missing "status" or a non-array
                            // "response", are wrapped in a VolleyError and take the same path as
                            // network errors.
                            onError(new VolleyError(e));
                        }
                    }

                    @Override
                    public void onError(VolleyError error)
                    {

                        // On error, or a status other than ok, the spinner stops only when the user
                        // taps OK on the alert.
                        String message = Utility.getErrorString(mContext, error);
                        Utility.showAlert(mContext, getString(R.string.app_name), message,
                                getString(R.string.ok_label), false, null,new AlertCallBack(){
                                    @Override
                                    public void onOkClick()
                                    {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }

                                    @Override
                                    public void onCancelClick()
                                    {

                                    }
                                });
                    }

                });

    }


    /**
     * Builds a new adapter over the current mNewsArrList instead of updating the old one, then
     * stops the spinner.
     */
    private void afterLoadingNews()
    {
        Utility.LOG(TAG, "Enter afterLoadingNews");

        //populate into listview
        mNewsAdapter = new NewsAdapter(mContext, R.layout.news_item_layout, mNewsArrList);
        mNewsListView.setAdapter(mNewsAdapter);
        mSwipeRefreshLayout.setRefreshing(false);
    }



    /**
     * Raw ArrayAdapter whose getView reads rows from the outer mNewsArrList field rather than from
     * its own items. It is correct only because each instance is built over that same list.
     */
    private class NewsAdapter extends ArrayAdapter
    {
        @SuppressWarnings("unchecked")
        public NewsAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused. Only a null convertView causes a new row to be inflated.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_item_layout, null);

            ImageView newsImage = (ImageView) convertView.findViewById(R.id.news_image);
            TextView newsTitle = (TextView) convertView.findViewById(R.id.news_title);
            TextView newsDatetime = (TextView) convertView.findViewById(R.id.news_datetime);

            News news = mNewsArrList.get(position);

            Utility.LOG(TAG,"Image URL "+news.getNewsImageURL());

            // Glide loads and centre-crops the image asynchronously, cross-fades it in, and shows
            // the dummy drawable until it arrives. A new load into a recycled ImageView replaces
            // the earlier request on it.
            Glide.with(mContext)
                    .load(news.getNewsImageURL())
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.dummy)
                    .into(newsImage);

            // Titles may contain HTML, so they are rendered as styled text.
            newsTitle.setText(Html.fromHtml(news.getNewsTitle()));
            newsDatetime.setText(news.getNewsPostDate());

            return (convertView);
        }
    }



    /**
     * Schedules a wake-up broadcast to AlarmReceiver one AD_ALARM_TIME_INTERVAl from now. Request
     * code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new set replaces any pending
     * alarm. AJ_ad_alarm records that an alarm was scheduled, and AJ_ad_trigger records when it
     * fires.
     */
    private void setAlarm()
    {
        Utility.LOG(TAG, "In setAlarm");

        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences prefs =
                getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);


        if(prefs.getBoolean("AJ_ad_alarm",false)) {
            Utility.LOG(TAG, "alarm already set");
            // A missing trigger reads as 0, which is always in the past, so it leads to a
            // reschedule.
            long alarm_time = prefs.getLong("AJ_ad_trigger", 0);

            // Only a trigger that has already passed is rescheduled. For example, with an interval
            // of 60000 ms and a current time of 5000, the next trigger is 65000. A trigger still
            // in the future is left as it is.
            if(alarm_time <= System.currentTimeMillis()){

                AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                long millis = System.currentTimeMillis() + JaloreConstants.AD_ALARM_TIME_INTERVAl;
                manager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("AJ_ad_alarm",true);
                editor.putLong("AJ_ad_trigger", millis);
                editor.commit();
            }

            return;
        }

        Utility.LOG(TAG, "Setting alarm");

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long millis = System.currentTimeMillis() + JaloreConstants.AD_ALARM_TIME_INTERVAl;
        manager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("AJ_ad_alarm",true);
        editor.putLong("AJ_ad_trigger", millis);
        editor.commit();

    }


    /**
     * AJ_ADVERTISER_LOGGED_IN defaults to false, so a missing flag sends the user to the login
     * screen.
     */
    private void navigateToAdvertisePanel()
    {
        Utility.LOG(TAG, "Enter navigateToAdvertisePanel");

        SharedPreferences prefs =
                getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
        if(prefs.getBoolean("AJ_ADVERTISER_LOGGED_IN",false))
        {
            Utility.LOG(TAG,"advertiser is logged in already");

            //start advertiser main activity;
            Intent intent = new Intent(MainActivity.this,AdvertiserMainActivity.class);
            startActivity(intent);
        }
        else
        {
            Utility.LOG(TAG,"advertiser is not logged in");
            Intent intent = new Intent(MainActivity.this,AdvertiserLoginActivity.class);
            startActivity(intent);
        }
    }


    private void checkOverlayPermission()
    {
        Utility.LOG(TAG,"Enter checkoverlaypermission");



    }


    /**
     * Requests an ad using only the phone detail parameters, with no "action". The raw reply goes
     * to handleAdResponse, and errors are only logged.
     */
    private void fetchAd()
    {
        Utility.LOG(TAG, "FetcheAd: Enter");

        String url = "https://app.newsapp.example/webservices/getAd.php";

        LinkedHashMap<String, String> paramMap = Utility.getPhoneDetails(mContext);

        Utility.httpRequest(mContext, url, paramMap,
                new VolleyResponseListner() {
                    @Override
                    public void onResponse(String response) {

                        handleAdResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Utility.LOG(TAG, "AlarmReceiver, httprequest error");
                    }

                });
    }



    /**
     * Expects a single ad object under "response". generateAdWithImages may return null, in which
     * case nothing is drawn or counted.
     */
    private void handleAdResponse(String response)
    {
        Utility.LOG(TAG,"Enter handleAdResponse");

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if ("ok".equals(status)) {
                JSONObject adObj = jsonObject.getJSONObject("response");
                AJAd ad = AJAd.generateAdWithImages(adObj);

                if (ad != null) {

                    // The ad is drawn before its view is counted.
                    drawAd(ad);

                    //update the ad views to web server.
                    ad.updateViewCount(mContext);
                }


            }
            else
            {
                Utility.LOG(TAG,"handleAdResponse, status not ok");
            }
        }
        catch(Exception e)
        {
            Utility.LOG(TAG,e);
        }
    }


    private void drawAd(AJAd ad)
    {
        Utility.LOG(TAG,"Enter drawAd");

        ArrayList<String> adsURLList = ad.getAdImagesList();

        // The first image URL is the banner. An empty list throws here, and handleAdResponse's
        // catch logs it.
        String bannerURL =  adsURLList.get(0);
        Glide.with(mContext)
                .load(bannerURL)
                .into(adImageView);

        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Utility.LOG(TAG,"adImageview clicked");

                dismissAd();

                Intent intent = new Intent(mContext, AdDetailActivity.class);
                // The ad detail screen receives only the ad id, under AJ_AD_ID.
                intent.putExtra("AJ_AD_ID",ad.getAdID());

                mContext.startActivity(intent);
            }
        });

    }

    private void dismissAd()
    {
        Utility.LOG(TAG,"Dismiss Ad");

    }





    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Utility.LOG(TAG,"on requestpermissionresult");
        // Only request code 1 is handled, and the outcome is only logged.
        if (requestCode == 1) {
            // results are empty when the request was cancelled
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utility.LOG(TAG,"contact permission granted");
            } else {
                Utility.LOG(TAG,"contact permission denied.");
            }
        }
    }



    private void loadGoogleAd()
    {
        try {

            // The Mobile Ads SDK is initialised with the app id before the banner request is made.
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

            // The banner view is looked up and a new default request is loaded on every resume.
            mAdView = (AdView) findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad for the view.
            mAdView.loadAd(adRequest);
        }
        catch(Exception e)
        {
            try {
                Utility.LOG(TAG, e);
            }
            catch(Exception ex){
                Utility.LOG(TAG,ex);
            }
        }
    }


}
