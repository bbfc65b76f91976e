/*
 * Lists buses fetched from a web service and opens a tracking screen for the bus the user taps.
 * Each onResume posts the phone details with the action GET_ON_BUSES. Gson turns the response
 * array of the JSON reply into AJBus objects, and a non-empty list goes to handleBusResponse,
 * which rebuilds the RecyclerView's layout manager, divider and adapter. A non-ok status, an empty
 * list, a parse failure and a network error each end in a one-button alert.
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

import com.android.volley.VolleyError;
import com.ixrato.adapters.BusListAdapter;
import com.ixrato.models.AJBus;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class BusListActivity extends AppCompatActivity {

    private static final String TAG = "BUS_LIST";
    private Context mContext;
    private RecyclerView busListRV;
    /**
     * One Gson instance, created in onCreate before the first fetch that onResume starts.
     */
    private Gson mGson;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;
        busListRV = (RecyclerView) findViewById(R.id.busListRV);
        mGson = new Gson();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the list each time the screen comes back
        // into view, for example on return from the tracking screen.
        fetchBusList();
    }

    private void fetchBusList() {
        Utility.LOG(TAG, "fetchBusList: ");
        LinkedHashMap<String, String> detailsHash = Utility.getPhoneDetails(mContext);
        detailsHash.put("action", "GET_ON_BUSES");
        // One callback that does nothing is shared by all four alerts, so dismissing any of them
        // has no further effect.
        final AlertCallBack alertCallBack = new AlertCallBack() {
            @Override
            public void onOkClick() {

            }

            @Override
            public void onCancelClick() {

            }
        };
        Utility.httpRequest(mContext, "http://app.portal.example/ServiceBus", detailsHash, true,
                getString(R.string.progress_fetching_bus), new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jb = new JSONObject(response);
                    if ("ok".equals(jb.getString("status"))) {
                        String jLat = jb.getJSONArray("response").toString();
                        // The array is serialised back to a string for Gson, and the TypeToken
                        // supplies the generic List<AJBus> type that a plain class literal cannot
                        // express.
                        List<AJBus> listBus = mGson.fromJson(jLat, new TypeToken<List<AJBus>>(){}.getType());
                        // Null covers a reply that Gson maps to nothing; both null and zero buses
                        // lead to the no-bus alert.
                        if (listBus != null && listBus.size() > 0) {
                            Utility.LOG(TAG, "onResponse: listBus#size() = " + listBus.size());
                            handleBusResponse(listBus);
                        } else {
                            Utility.showAlert(mContext, getString(R.string.app_name), getString(R.string.label_no_bus_available),
                                    getString(R.string.ok_label), false, null, alertCallBack);
                        }
                    } else {
                        // A non-ok status shows the server's errormsg text as it is; if that key
                        // is missing, getString throws and the catch below takes over.
                        Utility.showAlert(mContext, getString(R.string.app_name), jb.getString("errormsg"),
                                getString(R.string.ok_label), false, null, alertCallBack);
                    }
                } catch (Exception e) {
                    Utility.LOG(TAG, e);
                    // Parse failures are wrapped and routed to onError, so they show the same
                    // fetch error as a network failure.
                    onError(new VolleyError(e));
                }
            }

            @Override
            public void onError(VolleyError error) {
                Utility.showAlert(mContext, getString(R.string.app_name), getString(R.string.error_fetching_bus),
                        getString(R.string.ok_label), false, null, alertCallBack);
            }
        });
    }

    private void handleBusResponse(List<AJBus> listBus) {
        Utility.LOG(TAG, "handleBusResponse: ");
        // Runs on every successful fetch, so the layout manager, animator and adapter are replaced
        // each time.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        busListRV.setLayoutManager(layoutManager);
        busListRV.setItemAnimator(new DefaultItemAnimator());
        // set divider, in place of the one an earlier load set
        if (busListRV.getItemDecorationCount() > 0)
            busListRV.removeItemDecorationAt(0);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                busListRV.getContext(), layoutManager.getOrientation());
        busListRV.addItemDecoration(dividerItemDecoration);

        // A tap passes the bus as an extra to the tracking screen, which requires AJBus to be
        // Serializable or Parcelable for putExtra to accept it.
        BusListAdapter busAdapter = new BusListAdapter(listBus, new BusListAdapter.onBusClickListener() {
            @Override
            public void onBusClick(AJBus bus) {
                Intent i = new Intent(mContext, BusTrackingActivity.class);
                i.putExtra("com.ixrato.extra.BUS", bus);
                startActivity(i);
            }
        });
        busListRV.setAdapter(busAdapter);
    }
}
