/*
 * Shows the logged-in advertiser's own ads. onCreate reads the stored advertiser, then posts its
 * id with the phone details to a web service, and processResponse turns the JSON reply into AJAd
 * objects in mAdsList. Once that list holds at least one ad, initListView binds it through the
 * inner adapter. The adapter draws each ad's first image and title, and a tap opens a detail
 * screen with the ad and the advertiser. The logout menu item clears the stored advertiser keys
 * from shared preferences and returns to MainActivity.
 */
package com.ixrato;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.models.AJAd;
import com.ixrato.models.Advertiser;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertiserMainActivity extends AppCompatActivity implements JaloreConstants {
    /**
     * Read once in onCreate. loadAdvertises sends its id with the request, and each tapped row
     * passes it to the detail screen, so it must be set before loadAdvertises runs.
     */
    private Advertiser mAdvertiser;
    private Context mContext;
    /**
     * Shared by processResponse, which appends parsed ads, and by the adapter, whose getView
     * indexes this same instance by position.
     */
    private ArrayList<AJAd> mAdsList;
    private ListView mListview;
    private static final String TAG = "ADVERTISER_MAIN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertiser_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;
        // Must come before loadAdvertises, which reads the advertiser id from this object.
        mAdvertiser = Advertiser.retrieveAdvertiser(mContext);
        setTitle(getString(R.string.label_your_ads));
        mListview = (ListView) findViewById(R.id.advertises_list);
        // Created empty before the request starts so processResponse always has a list to append
        // to.
        mAdsList = new ArrayList<>();
        loadAdvertises();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.advertiser_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.advertiser_logout) {
            logout();
        }
        // Every item still reaches the superclass, including the up button enabled in onCreate and
        // the logout item after it has been handled.
        return super.onOptionsItemSelected(item);
    }

    private void loadAdvertises() {
        Utility.LOG(TAG, "Enter loadAdvertises");
        LinkedHashMap<String, String> detailsHash = Utility.getPhoneDetails(mContext);
        // The request body is the phone details map with the advertiser id added; LinkedHashMap
        // keeps the parameters in insertion order.
        detailsHash.put("advertiser_id", mAdvertiser.getAdvertiserid());
        // The reply arrives later through this listener; onResponse hands the raw body string to
        // processResponse.
        Utility.httpRequest(mContext, "http://app.portal.example/webservices/getAdvertisersAds.php", detailsHash, true, "Loading your ads", new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                processResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                // A failed request only shows a one-button alert whose callbacks do nothing, so
                // the list stays empty.
                Utility.showAlert(mContext, getString(R.string.app_name), getString(R.string.unable_to_load_ads), getString(R.string.ok_label), false, null, new AlertCallBack() {
                    @Override
                    public void onOkClick() {
                        // Nothing to do here
                    }

                    @Override
                    public void onCancelClick() {
                        // Nothing to do here
                    }
                });
            }
        });
    }

    private void processResponse(String response) {
        Utility.LOG(TAG, "Enter processResponse");
        try {
            JSONObject jObj = new JSONObject(response);
            // Only a reply whose status is "ok" is parsed, and each element of its response array
            // becomes one AJAd; for example, a three-element array adds three ads.
            if ("ok".equals(jObj.getString("status"))) {
                JSONArray jArray = jObj.getJSONArray("response");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jTemp = jArray.getJSONObject(i);
                    AJAd ajAd = AJAd.generateAdWithImages(jTemp);
                    mAdsList.add(ajAd);
                }
                // The adapter is attached only when at least one ad came back, so an empty array
                // leaves the list view without an adapter.
                if (mAdsList.size() > 0) {
                    Utility.LOG(TAG, "Ads list size > 0");
                    initListView();
                } else {
                    Utility.LOG(TAG, "No ads in list");
                }
            }
        } catch (Exception e) {
            // Any parsing failure, such as a missing status or response key, is logged and
            // reported to the user with a long toast.
            Utility.LOG(TAG, e);
            Toast.makeText(mContext, getString(R.string.unable_to_load_ads), Toast.LENGTH_LONG).show();
        }
    }

    private void initListView() {
        Utility.LOG(TAG, "Enter initListView");
        // The adapter wraps mAdsList itself rather than a copy built here, which keeps getView's
        // lookups by position in step with the rows.
        AdsListAdapter adapter = new AdsListAdapter(mContext, R.layout.adverties_list_layout, mAdsList);
        mListview.setAdapter(adapter);
    }

    private void logout() {
        Utility.LOG(TAG, "Enter logout");
        // Removes the advertiser fields and the logged-in flag from the preferences file. commit
        // writes synchronously, so the keys are gone before MainActivity starts.
        SharedPreferences preferences = getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("AJ_advertiser_name");
        editor.remove("AJ_advertiser_email");
        editor.remove("AJ_advertiser_mobile");
        editor.remove("AJ_advertiser_landline");
        editor.remove("AJ_advertiser_address");
        editor.remove("AJ_advertiser_company");
        editor.remove("AJ_advertiser_id");
        editor.remove("AJ_user_id");
        editor.remove("AJ_ADVERTISER_LOGGED_IN");
        editor.commit();
        startActivity(new Intent(AdvertiserMainActivity.this, MainActivity.class));
        // Finishing drops this screen from the back stack, so pressing back after logout does not
        // return to the ad list.
        finish();
    }

    /**
     * Raw ArrayAdapter over mAdsList; getView reads each ad straight from the outer list instead
     * of through getItem.
     */
    private class AdsListAdapter extends ArrayAdapter {
        public AdsListAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; a new row is inflated only when none is passed in.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.adverties_list_layout, parent, false);
            }

            ImageView adImage = (ImageView) convertView.findViewById(R.id.advertise_image);
            TextView adTitle = (TextView) convertView.findViewById(R.id.advertise_title);
            final AJAd ajAd = mAdsList.get(position);

            // Only the first image of each ad is loaded as the thumbnail, and get(0) requires
            // every ad to carry at least one image.
            Glide.with(mContext).load(ajAd.getAdImagesList().get(0)).into(adImage);
            adTitle.setText(ajAd.getAdTitle());
            // A new listener is set on every bind, so a recycled row opens the ad it now shows
            // rather than the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On API 21 and above, the tapped row becomes the shared element of a scene
                    // transition; older versions start the same intent without it. Both branches
                    // pass the ad and the advertiser as extras under "AD" and "ADVERTISER".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(AdvertiserMainActivity.this, view, "deepak");
                        Intent intent = new Intent(AdvertiserMainActivity.this, AdvertisementAdDetailActivity.class);
                        intent.putExtra("AD", ajAd);
                        intent.putExtra("ADVERTISER", mAdvertiser);
                        startActivity(intent, options.toBundle());
                    } else {
                        Intent intent = new Intent(AdvertiserMainActivity.this, AdvertisementAdDetailActivity.class);
                        intent.putExtra("AD", ajAd);
                        intent.putExtra("ADVERTISER", mAdvertiser);
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }
    }
}
