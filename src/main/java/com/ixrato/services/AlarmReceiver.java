/*
 * onReceive only starts an asynchronous request and returns; the listener later hands the reply to
 * handleAdResponse, which either counts a view or logs and drops the reply. Nothing is retried: a
 * network error or a malformed reply leaves the view count unchanged until the next alarm fires.
 */
package com.ixrato.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.ixrato.models.AJAd;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;

import org.json.JSONObject;

/**
 * Target of the ad alarm MainActivity sets. Fetches an ad from getAd.php with the phone details
 * and, when status is "ok" and the ad parses, counts one view of it. Nothing is shown.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Utility.LOG(TAG, "onReceive");
        // The context is final so that the listener can still use it for the view count after
        // onReceive has returned.
        Utility.httpRequest(context, JaloreConstants.URL_AD, Utility.getPhoneDetails(context),
                new VolleyResponseListner() {
                    @Override
                    public void onResponse(String response) {
                        handleAdResponse(context, response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Utility.LOG(TAG, "AlarmReceiver, httprequest error");
                    }
                });
    }

    /**
     * Expects a single ad object under "response"; generateAdWithImages may return null, and then
     * nothing is counted.
     */
    private void handleAdResponse(Context context, String response) {
        Utility.LOG(TAG, "Enter handleAdResponse");
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getString throws when "status" is absent, and that ends in the catch below like any
            // other parse failure.
            if (JaloreConstants.JSON_STATUS_OK.equals(jsonObject.getString(JaloreConstants.JSON_STATUS))) {
                // getJSONObject throws if "response" is missing or is an array, so a list-shaped
                // reply is logged, not counted.
                AJAd ad = AJAd.generateAdWithImages(jsonObject.getJSONObject("response"));
                if (ad != null) {
                    ad.updateViewCount(context);
                }
            } else {
                Utility.LOG(TAG, "handleAdResponse, status not ok");
            }
        } catch (Exception e) {
            Utility.LOG(TAG, e);
        }
    }
}
