/*
 * Shows a list of advertisements, each row with its first image and title, and opens
 * AdDetailActivity with the ad's ID when a row is tapped. Once the view exists, loadAds asks the
 * server for all ads. onResume runs after that and fills the list at once from the last reply kept
 * in shared preferences. A later server reply with status "ok" and at least one ad replaces the
 * rows and overwrites that stored copy. Both paths fill the same mAdsList, which the adapter also
 * reads directly.
 */
package com.ixrato.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.AdDetailActivity;
import com.ixrato.R;
import com.ixrato.models.AJAd;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertisementsFragement extends Fragment implements JaloreConstants {
    private static final String TAG = "AD_FR";
    private ListView mAdsListView;
    private AdsListAdapter mAdsAdapter;
    /**
     * Created in onCreateView and afterwards only cleared and refilled, so the adapter built over
     * it in initListView and the lookups in getView see the same list object.
     */
    private ArrayList<AJAd> mAdsList;

    public AdvertisementsFragement() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_advertisements, container, false);
        // loadSavedAds and processResponse clear and refill this list without a null check, and
        // onResume comes after this call, so it must exist here.
        mAdsList = new ArrayList<>();
        mAdsListView = (ListView) v.findViewById(R.id.advertiseslistview);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Utility.LOG(TAG, "onViewCreated enter");
        // Starts the network load each time the view is created; the stored copy is shown from
        // onResume, which the lifecycle runs after this.
        loadAds();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.LOG(TAG, "onresume Enter");
        loadSavedAds();
    }

    private void loadAds() {
        Utility.LOG(TAG, "Enter loadAds");
        String url = "http://app.example/webservices/getAllAdvertises.php";

        // The phone details returned by Utility are sent as the request parameters.
        LinkedHashMap<String, String> map = Utility.getPhoneDetails(getActivity());
        Utility.httpRequest(getActivity(), url, map, new VolleyResponseListner() {
            @Override
            public void onResponse(String resp) {
                Utility.LOG(TAG, "response Enter");
                processResponse(resp);
            }

            @Override
            public void onError(VolleyError error) {
                // The fragment may have been left before the error arrived.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), Utility.getErrorString(getActivity(), error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Expects a reply of the form {"status": ..., "response": [...]}. Any other status is dropped
     * without a message, and a parse failure is only logged, so the rows already shown stay.
     */
    private void processResponse(String resp) {
        Utility.LOG(TAG, "Enter processResponse");
        try {
            JSONObject jobj = new JSONObject(resp);
            String status = jobj.getString("status");
            if ("ok".equals(status)) {

                ArrayList<AJAd> adsList = new ArrayList<>();
                JSONArray arr = jobj.getJSONArray("response");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject ads = arr.getJSONObject(i);
                    adsList.add(AJAd.generateAdWithImages(ads));
                }
                // An "ok" reply with an empty array leaves both the rows on screen and the stored
                // copy unchanged; for example, 3 stored ads stay visible and stored if the server
                // returns 0.
                if (adsList.size() > 0) {
                    Utility.LOG(TAG, "Ads list size > 0");
                    mAdsList.clear();
                    mAdsList.addAll(adsList);
                    initListView();

                    //Save the ads
                    SharedPreferences prefs = getActivity().getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The raw reply string is stored, not the parsed ads, so loadSavedAds runs it
                    // through the same parsing again.
                    editor.putString("AJ_ADS", resp);
                    editor.commit();
                } else {
                    Utility.LOG(TAG, "No ads in list");
                }
            }
        } catch (Exception e) {
            Utility.LOG(TAG, e);
        }
    }

    /**
     * Shows the stored reply from the last "ok" load that had at least one ad, if there is one.
     */
    private void loadSavedAds() {
        Utility.LOG(TAG, "loadSavedAds");
        SharedPreferences prefs = getActivity().getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
        if (prefs.contains("AJ_ADS")) {
            String adssavedstr = prefs.getString("AJ_ADS", null);
            if (adssavedstr != null) {
                try {
                    JSONObject jobj = new JSONObject(adssavedstr);
                    String status = jobj.getString("status");
                    if ("ok".equals(status)) {

                        ArrayList<AJAd> adsList = new ArrayList<>();
                        JSONArray arr = jobj.getJSONArray("response");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject ads = arr.getJSONObject(i);
                            adsList.add(AJAd.generateAdWithImages(ads));
                        }
                        // Unlike processResponse, initListView runs here even when the stored
                        // array is empty, rebinding whatever mAdsList already holds.
                        if (adsList.size() > 0) {
                            mAdsList.clear();
                            mAdsList.addAll(adsList);
                        }
                        initListView();
                    }
                }catch (Exception e) {
                    Utility.LOG(TAG, e);
                }
            } else {
                Utility.LOG(TAG, "Ads str is null in shared preferences");
            }
        } else {
            Utility.LOG(TAG, "NO Ads found in shared preferences");
        }
    }

    private void initListView() {
        Utility.LOG(TAG, "Enter initListView");
        // A new adapter is made on each call, but it wraps mAdsList itself, so the rows come from
        // whatever that list holds when they are drawn.
        mAdsAdapter = new AdsListAdapter(getActivity(), R.layout.news_item_layout, mAdsList);
        mAdsListView.setAdapter(mAdsAdapter);
    }


    private class AdsListAdapter extends ArrayAdapter {

        public AdsListAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Only a missing row view is inflated; a recycled one is refilled below.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.adverties_list_layout, parent, false);
            }

            ImageView contentImgView = (ImageView) convertView.findViewById(R.id.advertise_image);
            TextView contentTitleTextView = (TextView) convertView.findViewById(R.id.advertise_title);

            // Reads the fragment's list directly rather than through getItem; both name the same
            // list because the adapter is built over mAdsList.
            final AJAd ad = mAdsList.get(position);

            if (ad != null) {
                // Only the first image of the ad is shown in the row.
                Glide.with(getActivity()).load(ad.getAdImagesList().get(0)).into(contentImgView);
                contentTitleTextView.setText(ad.getAdTitle());

                // The ad is captured as final so the tap opens the detail screen for this row's
                // ad; only its ID is passed on.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), AdDetailActivity.class);
                        intent.putExtra("AJ_AD_ID", ad.getAdID());
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }
    }
}
