/*
 * Lets the user share a Play Store link that carries their referral code. The code is fetched from
 * the server in onResume and stored in mReferralCode. The refer button's doRefer builds and shares
 * the link only when that field is non-empty. Taps made before the response arrives, or after a
 * failed fetch, therefore do nothing.
 */
package com.ixrato;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ReferFriendActivity extends AppCompatActivity {

    private Context mContext;
    private Button btnRefer;
    private String mReferralCode;
    private static final String TAG = "REFER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refer_friend);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;
        btnRefer = (Button) findViewById(R.id.btnRefer);
        btnRefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRefer();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the share chooser, so the code is
        // fetched again each time and overwritten on success.
        fetchReferralCode();
    }

    private void fetchReferralCode() {
        Utility.LOG(TAG, "fetchReferralCode");
        LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
        params.put("action", "GET_REFERRAL_CODE");
        Utility.httpRequest(mContext, "https://app.townportal.example/ServiceRefer", params, true,
                "Loading", new VolleyResponseListner() {
                    @Override
                    public void onResponse(String response) {
                        Utility.LOG(TAG, response);
                        try {
                            JSONObject resp = new JSONObject(response);
                            // Only an "ok" status updates mReferralCode; other statuses, parse
                            // errors and network errors leave any earlier value in place.
                            if ("ok".equals(resp.getString("status")))
                                mReferralCode = resp.getString("referral_code");
                        } catch (Exception ex) {
                            Utility.LOG(TAG, ex);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
    }

    private void doRefer() {
        Utility.LOG(TAG, "in doRefer");
        if (!TextUtils.isEmpty(mReferralCode)) {
            // For a package name p and code AB12, the link ends in "id=p&referrer=AB12"; the code
            // is appended exactly as the server sent it.
            String referralLink = "https://play.google.com/store/apps/details?id=" + getPackageName()
                    + "&referrer=" + mReferralCode;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "Apna Jalore डाउनलोड करें, जाने आस पास उपलब्ध आकर्षक ऑफर। डाउनलोड करने के लिए क्लिक करें " + referralLink);
            intent.setType("text/plain");
            // The chooser lets the user pick which app sends the plain-text message built above.
            startActivity(Intent.createChooser(intent, getResources()
                    .getText(R.string.share_via)));
        }
    }

}
