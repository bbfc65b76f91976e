/*
 * Logs an advertiser in with email and password. onLoginBtnClicked trims both fields, shows an
 * alert for the first empty one, and otherwise posts them with device details to the login
 * service. handleLoginResponse parses the reply, saves the advertiser to preferences, opens
 * AdvertiserMainActivity and closes this screen. A server-side failure shows the returned
 * errormsg, while network errors and parse failures show the unable-to-login message.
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
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.models.Advertiser;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class AdvertiserLoginActivity extends AppCompatActivity implements JaloreConstants {

    private static final String TAG = "AD_LOGIN";

    private EditText emailET, passwordET;
    private Button loginBtn;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertiser_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Login");
        mContext = this;
        emailET = (EditText) findViewById(R.id.email);
        passwordET = (EditText) findViewById(R.id.password);
        loginBtn = (Button) findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginBtnClicked();
            }
        });
    }

    private void onLoginBtnClicked() {
        Utility.LOG(TAG, "Enter onLoginBtnClicked");
        // Both fields are trimmed, so whitespace-only input counts as empty and spaces at either
        // end of a password are dropped.
        String email = emailET.getText().toString().trim();
        String pass = passwordET.getText().toString().trim();
        // Email is checked first, so when both fields are empty only the email alert appears.
        if (TextUtils.isEmpty(email)) {
            Utility.showAlert(mContext, getString(R.string.app_name), "Please enter email address", getString(R.string.ok_label), false, null, new AlertCallBack() {
                @Override
                public void onOkClick() {

                }

                @Override
                public void onCancelClick() {

                }
            });
        } else if (TextUtils.isEmpty(pass)) {
            Utility.showAlert(mContext, getString(R.string.app_name), "Please enter password", getString(R.string.ok_label), false, null, new AlertCallBack() {
                @Override
                public void onOkClick() {

                }

                @Override
                public void onCancelClick() {

                }
            });
        } else {
            Utility.LOG(TAG, "both fields not empty");
            // The credentials are added to the device-detail map from Utility.getPhoneDetails.
            LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
            params.put("email", email);
            params.put("password", pass);
            // The request runs asynchronously; its outcome arrives only through the listener
            // below.
            Utility.httpRequest(mContext, "https://api.adsapp.example/webservices/loginAdvertiser.php", params, true,
                    "Logging in", new VolleyResponseListner() {
                        @Override
                        public void onResponse(String response) {
                            Utility.LOG(TAG, "In Login onResponse");
                            Utility.LOG(TAG, response);
                            handleLoginResponse(response);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // A network or HTTP failure gets the generic unable-to-login alert,
                            // with no action on OK.
                            Utility.showAlert(mContext, getString(R.string.app_name),
                                    getString(R.string.unable_to_login), getString(R.string.ok_label), false, null, new AlertCallBack() {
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
    }

    private void handleLoginResponse(String responseString) {
        Utility.LOG(TAG, "In handleLoginResponse");
        try {
            JSONObject response = new JSONObject(responseString);
            String status = response.getString("status");
            if ("ok".equals(status)) {
                // Advertiser.processJSON is given the whole response string, not the parsed
                // object.
                Advertiser advertiser = Advertiser.processJSON(responseString);
                if (advertiser != null) {
                    // Navigation happens only when parsing returns an advertiser and saving to
                    // preferences reports success; otherwise the user stays here with no message.
                    if (advertiser.saveInPref(mContext)) {
                        Utility.LOG(TAG, "Advertiser details saved successfully");
                        Intent intent = new Intent(this, AdvertiserMainActivity.class);
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, so back from the
                        // main screen does not return here.
                        finish();
                    }
                }
            } else {
                Utility.showAlert(mContext, getString(R.string.app_name), response.getString("errormsg"), getString(R.string.ok_label), false, null, new AlertCallBack() {
                    @Override
                    public void onOkClick() {

                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
            }
        } catch (Exception e) {
            // Malformed JSON or a missing status or errormsg key is logged and reported to the
            // user as a long toast.
            Utility.LOG(TAG, e);
            Toast.makeText(mContext, getString(R.string.unable_to_login), Toast.LENGTH_LONG).show();
        }
    }
}
