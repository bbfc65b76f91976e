/*
 * onStartCommand checks the code, adds it to the phone details and fires one asynchronous request;
 * the listener then decides whether the pending flag is cleared and ends that start. Each start
 * passes its own startId to stopSelf, so overlapping starts do not end one another early.
 * START_NOT_STICKY means a killed process does not get the intent redelivered.
 */
package com.ixrato.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.ixrato.SharedPreferencesHelper;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Tells the referral service that the code this install came with (extra "REFERRAL_CODE") has
 * been used: action MARK_REFERRAL_CODE_USED with referral_code. AJ_IS_REF_CODE_MARK_PENDING is
 * cleared only on status "ok", so any other outcome is retried on the next launch. This start
 * is stopped when the response or error arrives.
 */
public class MarkReferralCodeUsageService extends Service {

    private static final String TAG = "MARK_REFERRAL";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent is treated like a missing extra, so the empty-code branch below covers
        // both cases.
        String referralCode = intent != null ? intent.getStringExtra("REFERRAL_CODE") : null;
        Utility.LOG(TAG, "onStartCommand, referralCode = " + referralCode);
        // With no code there is nothing to report, so the start ends at once and the pending flag
        // is left as it was.
        if (TextUtils.isEmpty(referralCode)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        LinkedHashMap<String, String> params = Utility.getPhoneDetails(this);
        params.put("action", "MARK_REFERRAL_CODE_USED");
        params.put("referral_code", referralCode);
        Utility.httpRequest(this, JaloreConstants.URL_REFERRAL, params, new VolleyResponseListner() {
            @Override
            public void onResponse(String responseStr) {
                Utility.LOG(TAG, "onResponse = " + responseStr);
                try {
                    JSONObject resp = new JSONObject(responseStr);
                    if (JaloreConstants.JSON_STATUS_OK.equals(resp.getString(JaloreConstants.JSON_STATUS))) {
                        SharedPreferencesHelper.setSharedPreferenceBoolean(MarkReferralCodeUsageService.this,
                                JaloreConstants.KEY_IS_REF_CODE_MARK_PENDING, false);
                    }
                } catch (Exception e) {
                    Utility.LOG(TAG, e);
                }
                // stopSelf sits after the try/catch so the start ends even when the reply fails to
                // parse.
                stopSelf(startId);
            }

            @Override
            public void onError(VolleyError error) {
                Utility.LOG(TAG, "onError");
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
