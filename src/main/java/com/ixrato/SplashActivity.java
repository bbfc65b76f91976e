/*
 * Full-screen start screen that makes sure the device IMEI is known, registers the phone with the
 * server, then opens TabbedActivity. Without a cached IMEI, handleGetImei checks READ_PHONE_STATE
 * and requests it with code 101 if needed; fetchImei then reads the IMEI and caches it.
 * updatePhoneStatus gets the Firebase token, starts MarkReferralCodeUsageService if a referral
 * mark is pending, and posts the token and IMEI. Success, a server error, a missing token or a
 * SecurityException all lead to moveNext. A denied permission leaves through onBackPressed
 * instead.
 */
package com.ixrato;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.services.MarkReferralCodeUsageService;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements JaloreConstants {

    private Context mContext;
    private String mToken;
    private static final String TAG = "Splash";
    private static final int PHONE_STATE_PERM_REQ_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the no-title feature and the fullscreen flags are set before setContentView, which
        // the feature request requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        mContext = this;

        // A cached IMEI skips the permission prompt on later launches; a missing or empty value
        // takes the permission path again.
        String imei = SharedPreferencesHelper.getSharedPreferenceString(mContext, "AJ_IMEI", null);

        if (TextUtils.isEmpty(imei))
            handleGetImei();
        else
            updatePhoneStatus(imei);
    }

    /**
     * finish removes the splash from the back stack, so pressing back in the tabs does not return
     * here.
     */
    private void moveNext() {
        Utility.LOG(TAG, "Enter moveNext");
        Intent intent = new Intent(this, TabbedActivity.class);
        startActivity(intent);
        finish();
    }

    private void handleGetImei() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            Utility.LOG(TAG, "Read phone state permission granted");
            fetchImei();
        } else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                    PHONE_STATE_PERM_REQ_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PHONE_STATE_PERM_REQ_CODE:
                // A single granted result re-enters handleGetImei, which now finds the permission
                // and fetches the IMEI. A denial or a cancelled request, which gives empty
                // results, backs out. Other request codes are ignored.
                if (grantResults != null && grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    handleGetImei();
                else {
                    Utility.LOG(TAG, "Permission denied");
                    onBackPressed();
                }
        }
    }

    private void fetchImei() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getDeviceId();
            Utility.LOG(TAG, "imei = " + imei);
            // The IMEI is cached before the network call, so later launches go straight to
            // updatePhoneStatus even if registration fails.
            SharedPreferencesHelper.setSharedPreferenceString(mContext, "AJ_IMEI", imei);
            updatePhoneStatus(imei);
        } catch (SecurityException e) {
            // Without the IMEI the phone is not registered, but the app still moves on.
            Utility.LOG(TAG, e);
            moveNext();
        }
    }

    private void updatePhoneStatus(String imei) {

        try {
            // The token can still be null before Firebase has generated one; both this catch and
            // the null check below then skip registration.
            mToken = FirebaseInstanceId.getInstance().getToken();
            Utility.LOG(TAG, "token = " + mToken);
        } catch (Exception ex) {
            Utility.LOG(TAG, ex);
        }
        // Independent of the token, a pending referral mark starts the service with the stored
        // code, which is null if "AJ_REF_CODE_INSTALLED" was never written.
        if (SharedPreferencesHelper.getSharedPreferenceBoolean(mContext, "AJ_IS_REF_CODE_MARK_PENDING", false)) {
            String referralCode = SharedPreferencesHelper.getSharedPreferenceString(mContext, "AJ_REF_CODE_INSTALLED", null);
            Intent intent = new Intent(mContext, MarkReferralCodeUsageService.class);
            intent.putExtra("REFERRAL_CODE", referralCode);
            mContext.startService(intent);
        }

        // The phone is registered only when a token exists; otherwise no request is made and the
        // app moves straight on.
        if (mToken != null) {
            LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
            params.put("phone_token", mToken);
            params.put("action", "PROCESS_PHONE");
            params.put("imei", imei);

            Utility.httpRequest(mContext, "https://app.townportal.example/ServicePhone", params, new VolleyResponseListner() {
                @Override
                public void onResponse(String response) {
                    try {
                        // A status other than "ok", or an unparsable body, is handled as an error.
                        JSONObject resp = new JSONObject(response);
                        if ("ok".equals(resp.getString("status")))
                            moveNext();
                        else
                            onError(new VolleyError(response));
                    } catch (Exception e) {
                        Utility.LOG(TAG, e);
                        onError(new VolleyError(e));
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // An error shows a toast but still moves on, so the app stays usable
                    // offline.
                    Toast.makeText(mContext, Utility.getErrorString(mContext, error),
                            Toast.LENGTH_LONG).show();
                    moveNext();
                }
            });
        } else
            moveNext();
    }
}
