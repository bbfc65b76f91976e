/*
 * Shows one ad's image, title, HTML content and contact line, taken either from an AJBanner passed
 * under the "AD" extra or from an AJAd fetched by ID from a web service. onCreate picks the source
 * and only binds views once the data is known. initialiseViews finds the views and hands off to
 * afterLoadDetail, which prefers mAd whenever it is set and otherwise reads mBanner. share and
 * call use the same preference. Calling needs CALL_PHONE; if it is missing, the permission is
 * requested with code 100, and onRequestPermissionsResult retries the call on grant.
 */
package com.ixrato;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixrato.models.AJAd;
import com.ixrato.models.AJBanner;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.bumptech.glide.Glide;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class AdDetailActivity extends AppCompatActivity implements JaloreConstants {
    private static final String TAG = "AdDetail";

    /**
     * Holds this activity so the anonymous listeners and the Utility helpers can use it as a
     * Context.
     */
    private Context mContext;
    /**
     * One of mBanner or mAd is the display source; mAd, once loadAdDetail sets it, takes
     * precedence in afterLoadDetail, share and call.
     */
    private AJBanner mBanner;
    private ImageView mAdImageView;
    private TextView mAdTitleTv, mAdContentTv, mAdPhoneTv, mAdDetailOwnerNameTv;
    private ImageButton mAdDetailCallBtn, mAdDetailShareBtn;
    private AJAd mAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.app_name));
        // getSupportActionBar may return null, so any exception here is only logged and the screen
        // still opens.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e ) { Utility.LOG(TAG, e); }
        mContext = this;
        Intent intent = getIntent();
        // A serialized banner under "AD" is shown at once with no network call; a null banner
        // closes the screen instead.
        if (intent.hasExtra("AD")) {
            mBanner = (AJBanner) intent.getSerializableExtra("AD");
            if (mBanner != null) {
                initialiseViews();
            } else {
                onBackPressed();
                finish();
            }
        } else if (intent.hasExtra(INTENT_EXTRA_AD_ID)) {
            loadAdDetail(intent.getStringExtra(INTENT_EXTRA_AD_ID));
        } else {
            // Neither extra is present, so there is nothing to show and the screen is left.
            onBackPressed();
            finish();
        }

    }

    private void initialiseViews() {
        Utility.LOG(TAG, "Enter initialiseViews");
        mAdImageView = (ImageView) findViewById(R.id.ad_imageview);
        mAdTitleTv = (TextView) findViewById(R.id.ad_detail_title);
        mAdContentTv = (TextView) findViewById(R.id.ad_detail_content);
        // Makes links in the HTML content set by afterLoadDetail tappable.
        mAdContentTv.setMovementMethod(LinkMovementMethod.getInstance());
        mAdPhoneTv = (TextView) findViewById(R.id.ad_mobile);
        mAdDetailCallBtn = (ImageButton) findViewById(R.id.ad_detail_call_btn);
        mAdDetailShareBtn = (ImageButton) findViewById(R.id.ad_detail_share_btn);
        mAdDetailCallBtn.setOnClickListener(mOnClickListner);
        mAdDetailShareBtn.setOnClickListener(mOnClickListner);
        mAdDetailOwnerNameTv = (TextView) findViewById(R.id.ad_detail_ownername);
        // Needs mAd or mBanner already set, which is why this runs only after one of them is
        // known.
        afterLoadDetail();
        Utility.LOG(TAG, "Exit initialiseViews");
    }

    /**
     * One listener serves both buttons and dispatches on the clicked view's ID.
     */
    View.OnClickListener mOnClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ad_detail_share_btn:
                    Utility.LOG(TAG, "Share button clicked");
                    share();
                    break;
                case R.id.ad_detail_call_btn:
                    Utility.LOG(TAG, "Call btn clicked");
                    call();
                    break;
            }
        }
    };

    private void share() {
        Utility.LOG(TAG, "Enter share");
        try {
            // The name comes from mAd's company when it is loaded, otherwise from the banner's
            // shop. A fixed message and a store link built from getPackageName are appended; any
            // failure is logged and the share is dropped.
            StringBuffer sb = new StringBuffer().append(mAd != null ? mAd.getAdCompanyName() : mBanner.getShopName())
                    .append(" पर चल रहे ऑफर के बारें में जानने के लिए डाउनलोड करें Apna Jalore एप्लीकेशन। \nक्लिक करें ")
                    .append("https://play.google.com/store/apps/details?id="+getPackageName());
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_via)));
        } catch (Exception e) { Utility.LOG(TAG, e); }
    }

    private void call() {
        Utility.LOG(TAG, "Call");
        // ACTION_CALL dials directly and needs CALL_PHONE. Without that grant, permission is
        // requested with code 100 and the call waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            try {
                // The number comes from mAd when it is loaded, otherwise from mBanner.
                String number = mAd != null ? mAd.getAdPhoneNumber() : mBanner.getMobileNumber();
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + number));
                startActivity(intent);
            } catch (Exception e) {
                Utility.LOG(TAG, e);
            }
        } else {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CALL_PHONE}
                    , 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The call is retried only for request code 100 with a granted first result; a denial or
        // an empty result array does nothing.
        if(requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
           call();
        }
    }

    private void loadAdDetail(String adID) {
        Utility.LOG(TAG, "Enter loadAdDetail, adID = "+adID);
        // Starts from the device-detail map returned by Utility.getPhoneDetails and adds the ad
        // ID.
        LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
        params.put("ad_id", adID);
        // The request is asynchronous, so this method logs its exit before onResponse runs.
        Utility.httpRequest(mContext, "http://api.adsapp.example/webservices/getAdDetails.php", params, true, getString(R.string.loading_ad_label), new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    // Only status "ok" builds mAd from the "response" object and binds the views;
                    // any other status shows the server's errormsg.
                    if ("ok".equals(status)) {
                        mAd = AJAd.generateAdWithOneImage(jsonObject.getJSONObject("response"));
                        initialiseViews();
                    } else {
                        Utility.showAlert(mContext, getString(R.string.app_name), jsonObject.getString("errormsg"), getString(R.string.ok_label), false, null, new AlertCallBack() {
                            @Override
                            public void onOkClick() {
                                // Dismissing the error opens TabbedActivity and closes this
                                // screen, since there is no ad to show.
                                Intent intent = new Intent(AdDetailActivity.this, TabbedActivity.class);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onCancelClick() {

                            }
                        });
                    }
                } catch (Exception e) {
                    // Malformed JSON or missing keys end up here and the views stay unbound.
                    Utility.LOG(TAG, e);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
        Utility.LOG(TAG, "Exit loadAdDetail");
    }

    private void afterLoadDetail() {
        Utility.LOG(TAG, "Enter afterLoadDetail");
        // mAd wins over mBanner, and the return skips the banner branch entirely.
        if (mAd != null) {
            Glide.with(mContext).load(mAd.getAdImageURL()).into(mAdImageView);
            setTitle(mAd.getAdTitle());
            // Content is HTML, rendered through Html.fromHtml so links work with the movement
            // method set earlier.
            mAdContentTv.setText(Html.fromHtml(mAd.getAdContent()));
            // The contact line reads "owner - number"; for example, owner A and number 123 give "A
            // - 123".
            mAdPhoneTv.setText(mAd.getAdOwnerName() + " - " + mAd.getAdPhoneNumber());
            mAdDetailOwnerNameTv.setText(mAd.getAdOwnerName());
            return;
        }
        Glide.with(mContext).load(mBanner.getBannerUrl()).into(mAdImageView);
        setTitle(mBanner.getShopName());
        mAdContentTv.setText(Html.fromHtml(mBanner.getDescription()));
        mAdPhoneTv.setText(mBanner.getOwnerName() + " - " + mBanner.getMobileNumber());
        mAdDetailOwnerNameTv.setText(mBanner.getOwnerName());
        Utility.LOG(TAG, "Exit afterLoadDetail");
    }

    @Override
    public void onBackPressed() {
        // An open start-edge drawer is closed first; only the next back press leaves the screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        Utility.LOG(TAG, "onPause");
        super.onPause();
    }
}
