/*
 * Shows one news item in full and lets the reader like it, share it, open its image full screen,
 * read its comments and post a new comment. onCreate reads the item id from the launching intent.
 * On a normal launch it looks the item up locally through NewsHelper; on a launch from a
 * notification it fetches the item from the news service instead. Both paths end in
 * handleNewsSuccess, which fills the views and then asks the server whether the item is liked.
 * mNews and mNewsID are the state every handler reads, and a view counter in the AJ_PREF
 * preferences, raised in onCreate and checked in onResume, decides when an interstitial ad is
 * requested.
 */
package com.ixrato;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.models.AJAd;
import com.ixrato.models.Comment;
import com.ixrato.models.News;
import com.ixrato.services.NotificationEventReporterService;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.NewsHelper;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.ixrato.utils.Utility.LOG;
import static com.ixrato.utils.Utility.getPhoneDetails;
import static com.ixrato.utils.Utility.httpRequest;
import static com.ixrato.utils.Utility.showAlert;

/**
 * Implementing JaloreConstants lets constants such as REQUIRED_TIME_DIFF_FOR_AD be used here
 * without qualification.
 */
public class NewsDetail extends AppCompatActivity implements JaloreConstants {

    private static final String TAG = "NewsDetail";
    /**
     * Content layout bound in initializeViews; popupAd centers its ad popup over it, so it must be
     * bound before that runs.
     */
    private RelativeLayout mRootView;
    /**
     * Item being shown. It is set in onCreate from the local lookup or in loadNewsDetail from the
     * server response, and every click handler reads it, so on the notification path it stays null
     * until that response arrives.
     */
    private News mNews;
    /**
     * Ad shown by popupAd and opened by showAdDetail; popupAd logs and skips the popup while it is
     * null.
     */
    private AJAd mAJAd;
    private Context mContext;
    private TextView mNewsDetailTitleTV;
    private TextView mNewsDetailContentTV;
    private TextView mNewsDetailPostedByTV;
    private TextView mNewsDetailPostDateTV;
    private ImageButton mNewsDetailShareBtn;
    private ImageButton mNewsDetailLikeBtn;
    private ImageView mNewsDetailImageView;
    /**
     * Id taken from the AJ_NEWS_ID extra, sent as news_id with the view-count, liked-state, detail
     * and comment requests.
     */
    private String mNewsID;


    private AdView mAdView;
    /**
     * Most recent comments popup, kept so the back arrow and handleAddComment can dismiss it; each
     * handleCommentsResponse call replaces it with a new window.
     */
    private PopupWindow commentsPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_news_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A failure while enabling the up arrow is only logged, so the screen still opens without
        // it.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){
            LOG(TAG, e);
        }

        // Kept so anonymous listeners and callbacks can reach the activity, where this would refer
        // to the listener itself.
        mContext = this;


        Intent intent = getIntent();
        mNewsID = intent.getStringExtra("AJ_NEWS_ID");
        boolean fromNotification = intent.getBooleanExtra("AJ_FROM_NOTIFICATION", false);

        // This runs before the id check, so a notification tap clears notifications and reports
        // the click even when the intent carries no id.
        if (fromNotification) {
            //User clicked on notification event, need to clear notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only the one that was
            // tapped.
            notificationManager.cancelAll();
            // Reports the tap to NotificationEventReporterService by starting it with the
            // AJ_NOTIFICATION_CLICKED action.
            Intent i = new Intent(NewsDetail.this, NotificationEventReporterService.class);
            i.setAction("AJ_NOTIFICATION_CLICKED");
            startService(i);
        }

        if (mNewsID == null) {
            //No valid id specified, take user to home activity
            startActivity(new Intent(this, TabbedActivity.class));
            finish();
            return;
        }

        // On a normal launch the item must already exist in local data, looked up by id together
        // with the optional NEWS_TYPE extra.
        if(!fromNotification) {
            String type = intent.getStringExtra("com.ixrato.extra.NEWS_TYPE");
            mNews = NewsHelper.getNewsByID(mContext, mNewsID, type);

            // An id that is not found locally is handled like a missing id: the user goes to
            // TabbedActivity and this screen closes.
            if(mNews == null) {
                startActivity(new Intent(this, TabbedActivity.class));
                finish();
                return;
            }


            // Only the locally loaded path reports a view here; the notification path never calls
            // updateViewCount.
            updateViewCount();
        } else {
            // On the notification path the item is fetched from the server, and the views are
            // filled later from that response.
            loadNewsDetail();
        }

        // The flag tells initializeViews whether mNews can be displayed right away. Views are
        // bound here in both cases, which handleNewsSuccess needs whenever it later runs.
        initializeViews(fromNotification);

        try {

            // Counts detail views for the interstitial rule in loadGoogleAd. onCreate runs before
            // onResume, so the view being opened is already counted. Example: a stored 2 becomes 3
            // here, and the onResume that follows requests an interstitial. The redirect paths
            // above return first and are never counted.
            SharedPreferences sharedPreferences = getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
            int currentCount = sharedPreferences.getInt("AJ_NEWS_VIEW_FOR_AD", 0);
            currentCount = currentCount + 1;
            LOG(TAG, "currentCount = " + currentCount);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("AJ_NEWS_VIEW_FOR_AD", currentCount);
            // commit writes synchronously, so loadGoogleAd sees the new value on the following
            // onResume.
            editor.commit();
        } catch (Exception e) {
            LOG(TAG, e);
        }
    }

    /**
     * Asks the server whether this device has liked the item and sets the like icon to match. Only
     * the exact string "true" under isNewsLiked marks the item liked; any other value clears the
     * flag, and a response without that key leaves both flag and icon unchanged. The update is
     * skipped while mNews is null, and errors are only logged.
     */
    private void getNewsLiked() {
        LOG(TAG, "Enter getNewsLiked ");
        // Every request in this class starts from the device details map returned by
        // Utility.getPhoneDetails and then adds its own keys.
        LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
        params.put("news_id", mNewsID);
        String url = "http://app.localnews.example/webservices/getNewsLiked.php";
        Utility.httpRequest(mContext, url, params, new VolleyResponseListner() {
            @Override
            public void onResponse(String result) {
                LOG(TAG, "isNewsLiked response");
                LOG(TAG, "response = " + result);



                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if(jsonObject.has("isNewsLiked")) {
                        String isLiked = jsonObject.getString("isNewsLiked");
                        if("true".equals(isLiked)) {
                            if(mNews != null) {
                                // The icon is chosen from the flag just stored, so the button and
                                // mNews always agree after this callback.
                                mNews.setNewsLiked(true);
                                //update UI
                                if(mNews.isNewsLiked()) {
                                    mNewsDetailLikeBtn.setImageDrawable(getResources().getDrawable(R.drawable.like_filled));
                                } else {
                                    mNewsDetailLikeBtn.setImageDrawable(getResources().getDrawable(R.drawable.like_not_filled));
                                }

                            }
                        } else {
                            if(mNews != null) {
                                mNews.setNewsLiked(false);
                                //update UI
                                if(mNews.isNewsLiked()) {
                                    mNewsDetailLikeBtn.setImageDrawable(getResources().getDrawable(R.drawable.like_filled));
                                } else {
                                    mNewsDetailLikeBtn.setImageDrawable(getResources().getDrawable(R.drawable.like_not_filled));
                                }

                            }
                        }

                    }
                } catch (Exception e) {
                    LOG(TAG, e);
                }

            }

            @Override
            public void onError(VolleyError result) {
                LOG(TAG, "isNewsLiked error response");
            }
        });
    }

    /**
     * Reports one view of the item with action UPDATE_VIEW_COUNT. The response is only logged and
     * errors are ignored, so a failed count never changes what the screen shows.
     */
    private void updateViewCount() {
        LOG(TAG, "in UpdateViewCOunt");
        LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
        params.put("news_id", mNewsID);
        params.put("action", "UPDATE_VIEW_COUNT");

        Utility.httpRequest(mContext, "http://app.localnews.example/ServiceNews", params, false, getString(R.string.loading_news_detail), new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                try {
                    LOG(TAG, "Enter onResponse, "+response);
                } catch (Exception e) {
                    LOG(TAG, e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                LOG(TAG, "Enter onError");

            }
        });
    }

    private void initializeViews(boolean fromNotification) {
        LOG(TAG, "Enter initializeViews");
        // Binds all view fields first; handleNewsSuccess and the click handlers read them, so this
        // must run before either.
        mNewsDetailImageView = (ImageView) findViewById(R.id.news_detail_image);
        mNewsDetailContentTV = (TextView) findViewById(R.id.news_detail_content);
        mNewsDetailPostDateTV = (TextView) findViewById(R.id.news_detail_date);
        mNewsDetailPostedByTV = (TextView) findViewById(R.id.news_detail_posted_by);
        mNewsDetailTitleTV = findViewById(R.id.news_detail_title);
        mNewsDetailLikeBtn = (ImageButton) findViewById(R.id.news_detail_like_btn);
        mNewsDetailShareBtn = (ImageButton) findViewById(R.id.news_detail_share_btn);

        mRootView = (RelativeLayout) findViewById(R.id.content_news_details);
        try {
            // Like and share share one listener, mOnClickListner, which tells the buttons apart by
            // view id.
            mNewsDetailLikeBtn.setOnClickListener(mOnClickListner);
            mNewsDetailShareBtn.setOnClickListener(mOnClickListner);
        } catch (Exception e) {
            LOG(TAG, e);
        }

        final ImageButton fullScreenBtn = (ImageButton) findViewById(R.id.news_detail_fullscreenbtn);
        // The full-screen button uses that same listener and its own id branch.
        fullScreenBtn.setOnClickListener(mOnClickListner);

        // Views are filled here only when mNews is already known; otherwise loadNewsDetail's
        // callback fills them once the server answers.
        if (!fromNotification) {
            handleNewsSuccess();
        }

        RelativeLayout relComments = findViewById(R.id.relComments);
        // Comments are fetched from the server on every tap instead of being loaded with the item.
        relComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadComments();
            }

        });

    }

    /**
     * Fetches the item with action GET_NEWS_DETAIL. A status of ok means the item sits under
     * response and is turned into mNews by News.generateNews. Any other status, a malformed body,
     * a missing key or a network error all lead to handleNewsError, whose retry calls this method
     * again.
     */
    private void loadNewsDetail() {
        LOG(TAG, "Enter loadNewsDetail, mNewsID = " + mNewsID);
        LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
        params.put("news_id", mNewsID);
        params.put("action", "GET_NEWS_DETAIL");

        Utility.httpRequest(mContext, "http://app.localnews.example/ServiceNews", params, true, getString(R.string.loading_news_detail), new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                try {
                    LOG(TAG, "Enter onResponse");
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    if ("ok".equals(status)) {
                        //valid news detail return, parse news data
                        JSONObject responseObject = jsonObject.getJSONObject("response");
                        mNews = News.generateNews(responseObject);
                        // Runs only after mNews is replaced, since handleNewsSuccess reads every
                        // field from it.
                        handleNewsSuccess();
                    } else {
                        //invalid newsid specified
                        handleNewsError();
                    }
                } catch (Exception e) {
                    LOG(TAG, e);
                    handleNewsError();
                }
            }

            @Override
            public void onError(VolleyError error) {
                LOG(TAG, "Enter onError");
                handleNewsError();
            }
        });
    }

    /**
     * Fills the views from mNews, so it needs mNews set and initializeViews already run. Title and
     * content are rendered as HTML, and the source name opens the source URL when tapped. It then
     * calls loadAd and getNewsLiked, so the like icon reflects the server only after the item is
     * displayed.
     */
    private void handleNewsSuccess() {
        LOG(TAG, "Enter handleNewsSuccess");
        // Glide loads the image asynchronously; the full-screen branch later reads whatever
        // drawable it has placed in this view.
        Glide.with(mContext).load(mNews.getNewsImageURL()).into(mNewsDetailImageView);
        mNewsDetailTitleTV.setText(Html.fromHtml(mNews.getNewsTitle()));
        mNewsDetailContentTV.setText(Html.fromHtml(mNews.getNewsContent()));
        mNewsDetailPostedByTV.setText(mNews.getSourceName());
        mNewsDetailPostDateTV.setText(mNews.getNewsPostDate());
        mNewsDetailPostedByTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Failures while opening the source link, such as a missing URL or no app able to
                // show it, are only logged.
                try {
                    String url = mNews.getSourceURL();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (Exception e) {
                    LOG(TAG, e);
                }
            }
        });

        loadAd();
        getNewsLiked();
    }

    private void loadAd() {
    }

    /**
     * Offers retry or cancel. Retry repeats the whole loadNewsDetail request and may lead back
     * here; cancel opens TabbedActivity and closes this screen.
     */
    private void handleNewsError() {
        LOG(TAG, "Enter handleNewsError");
        Utility.showAlert(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.unable_to_load_news_retry), mContext.getString(R.string.retry_label), true, mContext.getString(R.string.cancel_label), new AlertCallBack() {
            @Override
            public void onOkClick() {
                LOG(TAG, "handleNewsError, retry clicked");
                //retry news detail loading
                loadNewsDetail();
            }

            @Override
            public void onCancelClick() {
                LOG(TAG, "handleNewsError, cancel clicked");
                //load tabbed activity
                Intent homeIntent = new Intent(NewsDetail.this, TabbedActivity.class);
                startActivity(homeIntent);
                NewsDetail.this.finish();
            }
        });
    }

    /**
     * Shared click handler for the share, like and full-screen buttons. Each branch compares the
     * clicked view's id, so one click runs at most one branch.
     */
    View.OnClickListener mOnClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int currentID = view.getId();
            if (currentID == R.id.news_detail_share_btn) {
                LOG(TAG, "Share button clicked");
                share();
            }

            if (currentID == R.id.news_detail_like_btn) {
                LOG(TAG, "Like button clicked");
                // The value sent depends on the local flag: a liked item sends value 0, an unliked
                // one sends value 1. The flag and icon change only when the server replies with
                // status ok, so a failed or rejected request leaves the button unchanged and the
                // next tap sends the same value again.
                if (mNews.isNewsLiked()) {
                    //UN LIKE CASE, user want's to remove like button
                    LOG(TAG, "User want to un-like news");
                    LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
                    // Uses the id carried by the loaded item rather than mNewsID.
                    params.put("news_id", mNews.getNewsid());
                    params.put("value", "0");    //value=0 for dislike, value=1 for like

                    Utility.httpRequest(mContext, "http://app.localnews.example/webservices/newslike.php", params, new VolleyResponseListner() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String status = jsonObject.getString("status");
                                // Any status other than ok leaves the item marked liked; a body
                                // that is not JSON is only logged.
                                if ("ok".equals(status)) {
                                    //set the like variable status
                                    LOG(TAG, "news dis-like success");
                                    mNews.setNewsLiked(false);
                                    mNewsDetailLikeBtn.setImageDrawable(getResources().getDrawable(R.drawable.like_not_filled));
                                }
                            } catch (JSONException e) {
                                LOG(TAG, e);
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {

                        }
                    });
                } else {
                    LOG(TAG, "User want to like news");
                    LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
                    params.put("news_id", mNews.getNewsid());
                    params.put("value", "1");    //value=0 for dislike, value=1 for like

                    //LIKE CASE, user want to like the news
                    Utility.httpRequest(mContext, "http://app.localnews.example/webservices/newslike.php", params, new VolleyResponseListner() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String status = jsonObject.getString("status");
                                // Mirrors the unlike branch: the item is marked liked only after a
                                // status of ok.
                                if ("ok".equals(status)) {
                                    //set the like variable status
                                    LOG(TAG, "news like success");
                                    mNews.setNewsLiked(true);
                                    mNewsDetailLikeBtn.setImageDrawable(getResources().getDrawable(R.drawable.like_filled));
                                }
                            } catch (JSONException e) {
                                LOG(TAG, e);
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {

                        }
                    });
                }
            }


            // Passes the displayed bitmap to FullScreen inside a Bundle stored under INTENT_IMAGE
            // with key IMAGE. If the image has not loaded yet, getDrawable returns null or a
            // drawable of another type, the call or cast throws, and the user sees the
            // cannot_load_fullscreen toast instead.
            if (currentID == R.id.news_detail_fullscreenbtn) {
                LOG(TAG, "Fullscreen btn clicked");
                try {
                    GlideBitmapDrawable glideBitmapDrawable = (GlideBitmapDrawable) mNewsDetailImageView.getDrawable().getCurrent();
                    Bitmap bitmap = glideBitmapDrawable.getBitmap();
                    //show bitmap on FullScreen activity
                    Intent intent = new Intent(NewsDetail.this, FullScreen.class);
                    Bundle args = new Bundle();
                    args.putParcelable("IMAGE", bitmap);
                    intent.putExtra("INTENT_IMAGE", args);
                    startActivity(intent);
                } catch (Exception e) {
                    LOG(TAG, e);
                    Toast.makeText(mContext, getString(R.string.cannot_load_fullscreen), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private void share() {
        LOG(TAG, "Enter share");
        // Only the source URL is shared, as plain text through the system chooser; a null URL
        // shows the unable_to_share toast instead.
        String shareURL = mNews.getSourceURL();
        if (shareURL == null) {
            Toast.makeText(mContext, getString(R.string.unable_to_share), Toast.LENGTH_LONG).show();
        } else {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_via)));
        }
    }

    /**
     * Shows the in-house ad in a popup at most once per REQUIRED_TIME_DIFF_FOR_AD milliseconds,
     * using the AJ_AD preference as the time it was last shown. The default of 0 makes the first
     * check pass, because the difference is then the whole current epoch time.
     */
    private void popupAd() {
        LOG(TAG, "Enter popupAd");
        final SharedPreferences pref = getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
        long lastPopupTime = pref.getLong("AJ_AD", 0);
        long currentTime = System.currentTimeMillis();
        LOG(TAG, "Last ad time = " + lastPopupTime);
        LOG(TAG, "Current time = " + currentTime);

        // Example: last shown at 1,000,000 and now 1,500,000 gives a difference of 500,000, which
        // shows the ad only if the constant is 500,000 or less.
        long timeDiff = currentTime - lastPopupTime;
        LOG(TAG, "Time diff = " + timeDiff);
        if (timeDiff >= REQUIRED_TIME_DIFF_FOR_AD) {
            // The time is saved only when a popup is actually shown, so a null ad does not start
            // the waiting period.
            if (mAJAd != null) {
                View popupView = this.getLayoutInflater().inflate(R.layout.news_detail_ad_popup, null);
                Button visitBtn = (Button) popupView.findViewById(R.id.news_detail_adpopup_visitbtn);
                Button dismissBtn = (Button) popupView.findViewById(R.id.news_detail_adpopup_dismissbtn);

                ImageView image = (ImageView) popupView.findViewById(R.id.news_detail_adpopup_image);
                // Tapping the image opens the ad detail but, unlike the visit button, leaves the
                // popup open.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAdDetail();
                    }
                });
                Glide.with(mContext).load(mAJAd.getAdImageURL()).into(image);
                // Fixed at 1000 by 1600 pixels and focusable, so the popup takes touches and key
                // input while open.
                final PopupWindow popupWindow = new PopupWindow(popupView, 1000, 1600, true);
                // Elevation is applied only on versions above 21.
                if (Build.VERSION.SDK_INT > 21) {
                    popupWindow.setElevation(0.8f);
                }

                visitBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAdDetail();
                        popupWindow.dismiss();
                    }
                });
                dismissBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });

                popupWindow.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
                // The ad records its own view once the popup is on screen, before the show time is
                // saved.
                mAJAd.updateViewCount(mContext);
                //update ad popup time in preference
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("AJ_AD", currentTime);
                editor.commit();
            } else
                LOG(TAG, "Ad obj is null, cannot load ad popup");
        }

        LOG(TAG, "Exit popupAd");
    }

    /**
     * Opens AdDetailActivity for the current ad's id; it reads mAJAd, so it must only run while an
     * ad is present.
     */
    private void showAdDetail() {
        LOG(TAG, "Enter showAdDetail");
        Intent intent = new Intent(NewsDetail.this, AdDetailActivity.class);
        intent.putExtra("AJ_AD_ID", mAJAd.getAdID());
        startActivity(intent);

        LOG(TAG, "Exit showAdDetail");
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so the banner is requested again and the
        // interstitial rule is checked each time.
        super.onResume();
        loadGoogleAd();
    }

    /**
     * Loads the banner and, once at least three detail views have been counted, an interstitial
     * that shows as soon as it loads. The counter is reset to 0 only in onAdLoaded, so while
     * requests fail every resume tries again. Example: counts 1 and 2 load only the banner; at 3
     * an interstitial is requested, and after it shows the next detail view counts as 1.
     */
    private void loadGoogleAd() {
        try {

            mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);


            SharedPreferences sharedPreferences = getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
            int currentCount = sharedPreferences.getInt("AJ_NEWS_VIEW_FOR_AD", 0);

            if (currentCount >= 3) {
                // Final so the listener can show it; a new instance is built on each qualifying
                // resume.
                final InterstitialAd mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");


                AdRequest adRequest1 = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest1);

                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A failed load only logs its error code; the counter is kept, so the next
                        // resume requests another interstitial.
                        LOG(TAG, "onAdFailedToLoad");
                        // Code to be executed when an ad request fails.
                        if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                            LOG(TAG, "ERROR_CODE_INTERNAL_ERROR");
                        } else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                            LOG(TAG, "ERROR_CODE_INVALID_REQUEST");
                        } else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                            LOG(TAG, "ERROR_CODE_NETWORK_ERROR");
                        } else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                            LOG(TAG, "ERROR_CODE_NO_FILL");
                        }

                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        // Code to be executed when the user has left the app.
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                    }

                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        mInterstitialAd.show();
                        // The counter resets right after showing, starting a new run of three
                        // views.
                        SharedPreferences.Editor editor = getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE).edit();
                        editor.putInt("AJ_NEWS_VIEW_FOR_AD", 0);
                        editor.commit();
                    }
                });
            }
        } catch (Exception e) {
            // LOG is wrapped again so a failure while logging cannot escape onResume.
            try {
                LOG(TAG, e);
            } catch (Exception ex) {
                LOG(TAG, ex);
            }
        }
    }

    /**
     * Below code to show comments
     */

    private void loadComments(){
        // Fetches comments with action GET_COMMENTS_FOR_APP. A status of ok hands the whole object
        // to handleCommentsResponse; any other status shows the server's errormsg in an alert, and
        // a parse failure shows the generic comments_load_error alert.
        LOG(TAG,"in loadComments");
        LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
        params.put("news_id", mNewsID);
        params.put("action", "GET_COMMENTS_FOR_APP");

        Utility.httpRequest(mContext, "http://app.localnews.example/ServiceNews", params, true, getString(R.string.loading_comments), new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                try {
                    LOG(TAG, "Enter onResponse");
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    if ("ok".equals(status)) {
                        handleCommentsResponse(jsonObject);
                    } else {
                        // A missing errormsg key throws inside the try and falls through to the
                        // generic comments_load_error alert.
                        Utility.showAlert(mContext, getString(R.string.app_name), jsonObject.getString("errormsg"), getString(R.string.ok_label), false, null, new AlertCallBack() {
                            @Override
                            public void onOkClick() {

                            }

                            @Override
                            public void onCancelClick() {

                            }
                        });
                    }
                } catch (Exception e) {
                    LOG(TAG, e);
                    Utility.showAlert(mContext, getString(R.string.app_name), getString(R.string.comments_load_error), getString(R.string.ok_label), false, null, new AlertCallBack() {
                        @Override
                        public void onOkClick() {

                        }

                        @Override
                        public void onCancelClick() {

                        }
                    });

                }
            }

            @Override
            public void onError(VolleyError error) {
                LOG(TAG, "Enter onError");
                // Network errors use a toast, unlike the alerts used for server and parse errors.
                Toast.makeText(mContext, getString(R.string.comments_load_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the comment list from the response array and shows it in a new popup with a field for
     * posting. Every entry needs comment_by and comment_text; one missing key throws, and the
     * catch only logs, so no popup opens at all. An empty array still opens the popup with an
     * empty list.
     */
    private void handleCommentsResponse(JSONObject jsonObject){
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("response");
            List<Comment> listComments = new ArrayList();
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Comment comment = new Comment();
                    comment.setCommentBy(jsonObj.getString("comment_by"));
                    comment.setCommentText(jsonObj.getString("comment_text"));

                    listComments.add(comment);
                }
            }

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.layout_popup_comments, null);
            ListView listViewComments = view.findViewById(R.id.listView_comments);

            ImageView imgBack = view.findViewById(R.id.img_back);
            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking isShowing makes a second tap after dismissal do nothing.
                    if(commentsPopupWindow!=null && commentsPopupWindow.isShowing()){
                        commentsPopupWindow.dismiss();
                    }
                }
            });

            ImageView imgSend = view.findViewById(R.id.img_send);
            final EditText etComment = view.findViewById(R.id.edit_comment);
            imgSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String comment = etComment.getText().toString();
                    // Empty text shows an inline error on the field and sends nothing.
                    if(TextUtils.isEmpty(comment)){
                        etComment.setError(getString(R.string.error_enter_comment));
                    } else {
                        handleAddComment(comment);
                    }
                }
            });

            // The adapter keeps the list built above; later comments are not added to it, so the
            // popup shows the list as fetched.
            CommentAdapter commentAdapter = new CommentAdapter(mContext,R.layout.layout_item_comment,listComments);
            listViewComments.setAdapter(commentAdapter);
            // The popup is 350 by 500 dp, passed through Utility.getPixelsFromDP because
            // PopupWindow sizes are given in pixels.
            commentsPopupWindow = new PopupWindow(
                    view, Utility.getPixelsFromDP(mContext, 350), Utility.getPixelsFromDP(mContext, 500)
            );
            commentsPopupWindow.setContentView(view);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                commentsPopupWindow.setElevation(1);
            }
            // ADJUST_RESIZE lets the popup shrink when the keyboard opens, and focusable lets the
            // comment field receive typing.
            commentsPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            commentsPopupWindow.setOutsideTouchable(true);
            commentsPopupWindow.setTouchable(true);
            commentsPopupWindow.setFocusable(true);
            // The background drawable is set together with outside-touchable so a touch outside
            // the popup dismisses it.
            commentsPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // Centered over the newsDetailParent view of this layout.
            commentsPopupWindow.showAtLocation((View) findViewById(R.id.newsDetailParent), Gravity.CENTER,0,0);

        } catch (Exception e){
            LOG(TAG, e);
        }
    }

    /**
     * Closes the comments popup, then posts the text under the saved CUSTOMER_NAME. With no saved
     * name, a dialog asks for one, stores it and only then posts, so later comments reuse the name
     * without asking. Failures while building the dialog are only logged.
     */
    private void handleAddComment(final String comment){
        try {
            if(commentsPopupWindow!=null && commentsPopupWindow.isShowing()){
                commentsPopupWindow.dismiss();
            }
            SharedPreferences pref = getSharedPreferences("AJ_PREF", MODE_PRIVATE);
            String userName = pref.getString("CUSTOMER_NAME",null);
            if(TextUtils.isEmpty(userName)){
                //make alert popup
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                final EditText input = new EditText(mContext);
                input.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                builder.setView(input);
                builder.setMessage(getString(R.string.please_enter_name));
                builder.setPositiveButton(getString(R.string.ok_label), null);
                builder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // The positive listener is replaced after show() because one set through the
                // builder closes the dialog on every tap; this way an empty name keeps the dialog
                // open with an error.
                final AlertDialog nameDialog = builder.show();
                nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = input.getText().toString();
                        if(TextUtils.isEmpty(name)){
                            input.setError(getString(R.string.please_enter_name));
                            return;
                        }
                        SharedPreferences pref = getSharedPreferences("AJ_PREF", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("CUSTOMER_NAME",name);
                        // The name is saved before posting, so it is kept even if the request
                        // fails.
                        editor.commit();
                        nameDialog.dismiss();
                        addComment(name, comment);

                    }
                });
            } else {
                addComment(userName,comment);
            }
        } catch (Exception e){
            LOG(TAG, e);
        }
    }

    /**
     * Posts the comment with action ADD_COMMENT, the item id, user name and text, and reports the
     * outcome in an alert: comment_added on status ok, the server's errormsg otherwise,
     * error_adding_comment on network failure. A malformed body is only logged. The comment list
     * is not reloaded, so the new comment appears only after comments are opened again.
     */
    private void addComment(String userName, String comment){

        LinkedHashMap<String, String> params = getPhoneDetails(mContext);
        params.put("news_id", mNewsID);
        params.put("action", "ADD_COMMENT");
        params.put("user_name", userName);
        params.put("comment", comment);
        httpRequest(mContext, "http://app.localnews.example/ServiceNews", params, true, getString(R.string.loading_adding_comment), new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                try {
                    LOG(TAG, "Enter onResponse");
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    if ("ok".equals(status)) {
                        showAlert(mContext, getString(R.string.app_name), getString(R.string.comment_added), getString(R.string.ok_label), false, null, new AlertCallBack() {
                            @Override
                            public void onOkClick() {

                            }

                            @Override
                            public void onCancelClick() {

                            }
                        });

                    } else {
                        showAlert(mContext, getString(R.string.app_name), jsonObject.getString("errormsg"), getString(R.string.ok_label), false, null, new AlertCallBack() {
                            @Override
                            public void onOkClick() {
                            }

                            @Override
                            public void onCancelClick() {

                            }
                        });
                    }
                } catch (Exception e) {
                    LOG(TAG, e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                LOG(TAG, "Enter onError");
                showAlert(mContext, getString(R.string.app_name), getString(R.string.error_adding_comment), getString(R.string.ok_label), false, null, new AlertCallBack() {
                    @Override
                    public void onOkClick() {

                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
            }
        });

    }

    /**
     * Raw ArrayAdapter that keeps its own reference to the given list and renders each Comment as
     * an author line and a text line.
     */
    private class CommentAdapter extends ArrayAdapter {
        private List<Comment> listComments;

        public CommentAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Comment> objects) {
            super(context, resource, objects);
            listComments = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // Reuses the recycled row when one is supplied; otherwise a new row is inflated
            // without a parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).
                        inflate(R.layout.layout_item_comment, null);
            }
            TextView uNametxt = convertView.findViewById(R.id.txt_unm);
            TextView postTxt = convertView.findViewById(R.id.txt_post);

            // Position indexes the same list passed to super, so the adapter's count and this
            // lookup stay in step.
            Comment comment = listComments.get(position);
            uNametxt.setText(comment.getCommentBy());
            postTxt.setText(comment.getCommentText());

            return convertView;
        }
    }
}
