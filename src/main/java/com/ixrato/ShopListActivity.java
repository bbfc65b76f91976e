/*
 * Loads the registered shops from the server and lists each one with its name, address and a call
 * button. onCreate sets up the toolbar and title, then calls loadShops. Its success callback
 * parses the "response" array with Gson and passes the list to initList, which attaches the inner
 * ShopListAdapter. Non-"ok" statuses, parse failures and network errors are only logged or
 * ignored, which leaves the list empty.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixrato.models.AJShop;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopListActivity extends AppCompatActivity {

    private Gson mGson;
    private static final String TAG = "ShopList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A null action bar would throw here; the catch lets onCreate carry on without the up
        // arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            Utility.LOG(TAG, ex);
        }
        setTitle("रजिस्टर्ड दुकाने");
        mGson = new Gson();
        loadShops();
    }

    private void loadShops() {
        LinkedHashMap<String, String> params = Utility.getPhoneDetails(this);
        params.put("action", "GET_SHOPS_FOR_APP");
        Utility.httpRequest(this, "https://app.townportal.example/ServiceShop", params, true,
                "Loading shops", new VolleyResponseListner() {
                    @Override
                    public void onResponse(String response) {
                        Utility.LOG(TAG, response);
                        try {
                            JSONObject resp = new JSONObject(response);
                            if ("ok".equals(resp.getString("status"))) {
                                JSONArray shopArr = resp.getJSONArray("response");
                                List<AJShop> listShops = mGson.fromJson(shopArr.toString(), new TypeToken<List<AJShop>>() {
                                }.getType());
                                // listShops is used without a null check, so a null from Gson
                                // throws here and ends in the catch, which only logs it.
                                Utility.LOG(TAG, "message size = " + listShops.size());
                                initList(listShops);
                            }
                        } catch (Exception e) {
                            Utility.LOG(TAG, e);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
    }

    private void initList(List<AJShop> listShop) {
        ListView shopListView = (ListView) findViewById(R.id.shopsListView);
        // getView below inflates the row layout itself, so the resource id passed here does not
        // decide how the rows are drawn.
        ShopListAdapter shopListAdapter = new ShopListAdapter(this, R.layout.layout_shop_item, listShop);
        shopListView.setAdapter(shopListAdapter);
    }

    private class ShopListAdapter extends ArrayAdapter {
        /**
         * A reference to the same list given to the superclass; getView reads each row's shop from
         * it by position.
         */
        private List<AJShop> listShops;

        @SuppressWarnings("unchecked")
        public ShopListAdapter(Context context, int resource, List<AJShop> shops) {
            super(context, resource, shops);
            listShops = shops;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused when the ListView offers one, and only a null convertView
            // inflates a new layout. With a null parent, the layout's root layout parameters are
            // not applied.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                convertView = layoutInflater.inflate(R.layout.layout_shop_item, null);
            }
            final AJShop shop = listShops.get(position);
            TextView shopName = (TextView) convertView.findViewById(R.id.shop_name);
            TextView shopAddress = (TextView) convertView.findViewById(R.id.shop_addr);
            ImageButton btnCall = (ImageButton) convertView.findViewById(R.id.btnCall);
            shopName.setText(shop.getShopName());
            shopAddress.setText(shop.getAddress());
            // A new listener is set on every bind and replaces the one left from the row's
            // previous shop, so a recycled row dials the shop it now shows.
            btnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dials at once when CALL_PHONE is granted; otherwise it requests the
                    // permission with code 101. This activity has no onRequestPermissionsResult,
                    // so a grant only takes effect on the next tap.
                    if (ActivityCompat.checkSelfPermission(ShopListActivity.this,
                            Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + shop.getMobileNumber()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else
                        ActivityCompat.requestPermissions(ShopListActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE}, 101);
                }
            });
            return convertView;
        }
    }


}
