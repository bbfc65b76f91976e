/*
 * Fetches offers from the server, optionally for a single shop, and lists them in a RecyclerView
 * whose taps open OfferDetailsActivity with the chosen offer. onCreate hands the shop id extra, or
 * null, to loadOffers. The response callback parses the "response" array with Gson and passes it
 * to initOffers. A non-"ok" status, a parse failure and a network error each end in an alert
 * dialog. mGson is created before loadOffers is called, so the callback can rely on it.
 */
package com.ixrato;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.android.volley.VolleyError;
import com.ixrato.adapters.OffersAdapter;
import com.ixrato.models.AJOffer;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class OffersActivity extends AppCompatActivity {

    public static final String EXTRA_SHOP_ID = "shop_id";
    public static final String TAG = "OFFERS";
    private Context mContext;
    private Gson mGson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offers);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;
        mGson = new Gson();
        Intent intent = getIntent();

        // A missing extra and an empty shop id behave the same way: loadOffers leaves out the
        // shop_id parameter in both cases, so offers from every shop are requested.
        if (intent == null || !intent.hasExtra(EXTRA_SHOP_ID))
            loadOffers(null);
        else
            loadOffers(intent.getStringExtra(EXTRA_SHOP_ID));
    }

    private void loadOffers(String shopId) {
        LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
        params.put("action", "GET_APP_OFFER");
        if (!TextUtils.isEmpty(shopId))
            params.put("shop_id", shopId);
        Utility.httpRequest(mContext, "https://app.townportal.example/ServiceOffer", params,
                true, getString(R.string.label_loading_offers), new VolleyResponseListner() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Utility.LOG(TAG, "Enter onResponse");
                            JSONObject resp = new JSONObject(response);
                            // Only status "ok" reads the "response" array. Any other status shows
                            // the server's "errormsg" text in an alert whose OK and cancel
                            // handlers do nothing.
                            if ("ok".equals(resp.getString("status"))) {
                                String offerArr = resp.getJSONArray("response").toString();
                                // The anonymous TypeToken subclass keeps the generic type
                                // List<AJOffer>, so Gson builds AJOffer objects rather than
                                // untyped maps.
                                List<AJOffer> listOffer = mGson.fromJson(offerArr, new TypeToken<List<AJOffer>>() {
                                }.getType());
                                // If Gson yields null, nothing is drawn and no alert appears,
                                // leaving the list empty.
                                if (listOffer != null) {
                                    Utility.LOG(TAG, "listOffer#size() = " + listOffer.size());
                                    initOffers(listOffer);
                                }
                            } else {
                                Utility.showAlert(mContext, getString(R.string.app_name), resp.getString("errormsg"),
                                        getString(R.string.ok_label), false, null, new AlertCallBack() {
                                            @Override
                                            public void onOkClick() {

                                            }

                                            @Override
                                            public void onCancelClick() {

                                            }
                                        });
                            }
                        } catch (Exception e) {
                            // Malformed JSON and missing keys, including a missing "errormsg", end
                            // up here and show the same alert as a network failure.
                            Utility.LOG(TAG, e);
                            onError(new VolleyError(e));
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Utility.LOG(TAG, "Enter onError");
                        // The same fixed error_loading_offers text is shown whatever the cause;
                        // the VolleyError itself is neither shown nor logged.
                        Utility.showAlert(mContext, getString(R.string.app_name),
                                getString(R.string.error_loading_offers),
                                getString(R.string.ok_label), false, null, new AlertCallBack() {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, enabled in onCreate, acts exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once per successful response, and loadOffers runs only from onCreate, so the layout
     * manager, animator and divider are set up a single time.
     */
    private void initOffers(List<AJOffer> listOffers) {
        RecyclerView offerListView = (RecyclerView) findViewById(R.id.offerListView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        offerListView.setLayoutManager(layoutManager);
        offerListView.setItemAnimator(new DefaultItemAnimator());
        offerListView.addItemDecoration(new DividerItemDecoration(offerListView.getContext(),
                layoutManager.getOrientation()));
        offerListView.setAdapter(new OffersAdapter(listOffers, new OffersAdapter.onOfferClickListener() {
            @Override
            public void onOfferClick(AJOffer ajOffer) {
                Utility.LOG(TAG, "onOfferClick = " + ajOffer.getOfferTitle());
                Intent intent = new Intent(mContext, OfferDetailsActivity.class);
                // The offer goes under EXTRA_OFFER, the key that OfferDetailsActivity checks for
                // and reads back with getSerializableExtra.
                intent.putExtra(OfferDetailsActivity.EXTRA_OFFER, ajOffer);
                startActivity(intent);
            }
        }));
    }
}
