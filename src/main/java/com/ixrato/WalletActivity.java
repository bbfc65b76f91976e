/*
 * Shows the user's wallet balance and lets them ask for a redeem code against it. Each time the
 * screen resumes, loadWalletBalance posts a GET_WALLET_DETAILS request, handleWalletResponse
 * writes the amount into the label, and showHideBtnRedeem stores the balance and minimum in
 * walletAmt and minimumRedeemAmt. onRedeemBtnClicked reads those two fields to either warn with a
 * toast or open a dialog for name, mobile and email, prefilled from the AJ_PREF preferences. Once
 * the dialog's checks pass, doGenerateRedeemCode saves the entries back to those preferences and
 * posts GENERATE_REDEEM_CODE, showing the returned code or the server's error message in an alert.
 */
package com.ixrato;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class WalletActivity extends AppCompatActivity {

    private static final String TAG = "AJ_WALLET";

    private Context mContext = null;
    private TextView tvWalletAmount = null;
    private Button btnRedeem = null;
    private LinearLayout wrapperBtnRedeem;
    /**
     * Balance and minimum from the last parsed wallet response; both stay 0.0 until one arrives,
     * and since 0.0 < 0.0 is false, a tap before then passes the minimum check in
     * onRedeemBtnClicked.
     */
    private double walletAmt;
    private double minimumRedeemAmt;
    private TextView tvRegisteredShops;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the catch logs instead of letting the up-button
        // setup crash the screen.
        try{getSupportActionBar().setDisplayHomeAsUpEnabled(true);}catch(Exception e){Utility.LOG(TAG, e);}

        mContext = this;
        tvWalletAmount = (TextView) findViewById(R.id.tvAvailWalletBalance);
        btnRedeem = (Button) findViewById(R.id.btnRedeem);
        wrapperBtnRedeem = (LinearLayout) findViewById(R.id.wrapperBtnRedeem);
        tvRegisteredShops = (TextView) findViewById(R.id.tvRegisteredShops);
        // ORs the underline flag into the current flags so any already set are kept and the label
        // reads as a link.
        tvRegisteredShops.setPaintFlags(tvRegisteredShops.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvRegisteredShops.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(WalletActivity.this, ShopListActivity.class);
                startActivity(i);
            }
        });

        // The tap goes through onRedeemBtnClicked, which checks the minimum again from the stored
        // fields rather than relying on the wrapper's enabled state.
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRedeemBtnClicked();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate refreshes the balance whenever the screen returns
        // to the front, for example after coming back from the shop list.
        loadWalletBalance();
    }

    private void loadWalletBalance() {
        // LinkedHashMap keeps the parameters in the order they are put: action, then
        // get_transactions, then the phone details from Utility.
        LinkedHashMap<String, String> lhmParams = new LinkedHashMap<>();
        lhmParams.put("action", "GET_WALLET_DETAILS");
        lhmParams.put("get_transactions", "false");
        lhmParams.putAll(Utility.getPhoneDetails(mContext));

        // The params, the true flag and the loading string go to Utility.httpRequest; the result
        // comes back through the listener, onResponse with the raw body and onError with the
        // Volley error.
        Utility.httpRequest(mContext, "https://app.example/ServiceWallet", lhmParams, true, getString(R.string.loading_wallet_details), new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                handleWalletResponse(response);
            }

            @Override
            public void onError(VolleyError error) {
                Utility.LOG(TAG, "AlarmReceiver, httprequest error");
                // Without a balance there is nothing to redeem: say why and leave.
                Toast.makeText(mContext, Utility.getErrorString(mContext, error), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        });
    }

    /**
     * Status "ok" fills the label through the label_wallet_amount format and passes the raw
     * wallet_amount and minimum_redeem_amount strings on; any other status shows errormsg in an
     * alert whose OK leaves the screen while Cancel keeps it. A body that is not JSON, or lacks
     * one of these keys, throws and is only logged, so the label keeps its previous text.
     */
    private void handleWalletResponse(String response) {
        try {
            Utility.LOG(TAG, "Enter onResponse, response = " + response);
            final JSONObject json = new JSONObject(response);
            if ("ok".equals(json.getString("status"))) {
                String strWalletAmount = json.getString("wallet_amount");
                // The amount is shown as the server sent it; only showHideBtnRedeem turns it into
                // a number.
                tvWalletAmount.setText(String.format(getString(R.string.label_wallet_amount), strWalletAmount));
                showHideBtnRedeem(strWalletAmount, json.getString("minimum_redeem_amount"));

            } else {
                String title = getString(R.string.app_name);
                String message = json.getString("errormsg");
                String positiveLabel = getString(R.string.ok_label);
                String negativeLabel = getString(R.string.cancel_label);

                Utility.showAlert(mContext, title, message, positiveLabel, false, negativeLabel, new AlertCallBack() {
                    @Override
                    public void onOkClick() {
                        onBackPressed();
                    }

                    @Override
                    public void onCancelClick() {
                    }
                });
            }
        }
        catch (Exception e) {
            Utility.LOG(TAG, e);
        }
    }

    /**
     * Enables the wrapper only when the balance reaches the minimum, equality included: 50 against
     * 50 enables it, 49.99 against 50 disables it. If a string fails to parse, the catch logs and
     * the enabled state stays as it was; a failure on the second string leaves walletAmt already
     * updated while minimumRedeemAmt keeps its earlier value.
     */
    private void showHideBtnRedeem(String strWalletAmount, String minimumRedeemAmount) {
        try {
            walletAmt = Double.parseDouble(strWalletAmount);
            minimumRedeemAmt = Double.parseDouble(minimumRedeemAmount);
            if (walletAmt >= minimumRedeemAmt) {
                wrapperBtnRedeem.setEnabled(true);
            } else {
                wrapperBtnRedeem.setEnabled(false);
            }
        }
        catch (Exception e) {
            Utility.LOG(TAG, e);
        }
    }

    private void onRedeemBtnClicked() {
        if (walletAmt < minimumRedeemAmt) {
            // The pattern drops trailing zeros and keeps at most two decimals: 50.0 prints as
            // "50", 12.5 as "12.5", 100.257 as "100.26".
            DecimalFormat decimalFormat = new DecimalFormat("###.##");
            String strMinimumAmount = decimalFormat.format(minimumRedeemAmt);
            String toastMessage = String.format(getString(R.string.toast_minimum_amount_required), strMinimumAmount);

            Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.layout_redeem_wallet, null);
        final EditText etName = (EditText) view.findViewById(R.id.et_name);
        final EditText etMobile = (EditText) view.findViewById(R.id.et_mobile);
        final EditText etEmail = (EditText) view.findViewById(R.id.et_email);
        // Values saved by doGenerateRedeemCode; a missing or empty value leaves its field blank,
        // so the first redeem starts empty and later ones are prefilled with the last details
        // sent.
        final SharedPreferences preferences = getSharedPreferences("AJ_PREF", MODE_PRIVATE);
        String strName = preferences.getString("AJ_NAME", null);
        String strMobile = preferences.getString("AJ_MOBILE", null);
        String strEmail = preferences.getString("AJ_EMAIL", null);

        if (!TextUtils.isEmpty(strName)) {
            etName.setText(strName);
        }

        if (!TextUtils.isEmpty(strMobile)) {
            etMobile.setText(strMobile);
        }

        if (!TextUtils.isEmpty(strEmail)) {
            etEmail.setText(strEmail);
        }

        // autoDismiss(false) keeps the dialog open when a button is pressed, so a failed check
        // below can leave its error on the field; both callbacks dismiss the dialog themselves.
        new MaterialStyledDialog.Builder(this)
                .setTitle("Generate Redeem Code")
                .setIcon(getResources().getDrawable(R.mipmap.ic_launcher))
                .setDescription("")
                .setCustomView(view)
                .setCancelable(true)
                .setPositiveText(getString(R.string.label_redeem_wallet))
                .setNegativeText(getString(R.string.cancel_label))
                .autoDismiss(false)
                .withDivider(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Reads the fields back from the dialog's custom view, which is the view
                        // inflated and prefilled above.
                        View view = dialog.getCustomView();
                        final EditText etName = (EditText) view.findViewById(R.id.et_name);
                        final EditText etMobile = (EditText) view.findViewById(R.id.et_mobile);
                        final EditText etEmail = (EditText) view.findViewById(R.id.et_email);

                        String name = etName.getText().toString();
                        String mobile = etMobile.getText().toString();
                        String email = etEmail.getText().toString();

                        // Checks run in the order name, mobile, email and stop at the first
                        // failure, marking and focusing that field; each passing check clears that
                        // field's error.
                        if (TextUtils.isEmpty(name)) {
                            etName.setError(getString(R.string.error_empty_name));
                            etName.requestFocus();
                            return;
                        }
                        else {
                            etName.setError(null);
                        }

                        if (TextUtils.isEmpty(mobile)) {
                            etMobile.setError(getString(R.string.error_empty_mobile));
                            etMobile.requestFocus();
                            return;
                        }
                        else {
                            etMobile.setError(null);
                        }

                        // The whole input must be ten digits starting with 6 to 9: "9876543210"
                        // passes, while "5876543210", "98765 43210" or a leading +91 fail.
                        if (!mobile.matches("[6-9][0-9]{9}")) {
                            etMobile.setError(getString(R.string.error_invalid_mobile));
                            etMobile.requestFocus();
                            return;
                        }
                        else {
                            etMobile.setError(null);
                        }

                        // An empty email gets the same invalid-email message as a malformed one.
                        if (TextUtils.isEmpty(email)) {
                            etEmail.setError(getString(R.string.error_invalid_email));
                            etEmail.requestFocus();
                            return;
                        }
                        else {
                            etEmail.setError(null);
                        }

                        // matches() requires the whole string to fit Android's email pattern, not
                        // just part of it.
                        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            etEmail.setError(getString(R.string.error_invalid_email));
                            etEmail.requestFocus();
                            return;
                        }
                        else {
                            etEmail.setError(null);
                        }

                        // Only reached when every check has passed.
                        dialog.dismiss();
                        doGenerateRedeemCode(name, mobile, email);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Stores the entered details before sending, so they prefill the next dialog even if the
     * request fails; apply writes them in the background.
     */
    private void doGenerateRedeemCode(String name, String mobile, String email) {
        SharedPreferences.Editor prefer = getSharedPreferences("AJ_PREF", MODE_PRIVATE).edit();
        prefer.putString("AJ_NAME", name);
        prefer.putString("AJ_MOBILE", mobile);
        prefer.putString("AJ_EMAIL", email);
        prefer.apply();

        LinkedHashMap<String, String> lhmParamList = new LinkedHashMap<String, String>();
        lhmParamList.put("action", "GENERATE_REDEEM_CODE");
        lhmParamList.put("customer_name", name);
        lhmParamList.put("mobile_no", mobile);
        lhmParamList.put("email", email);
        lhmParamList.putAll(Utility.getPhoneDetails(mContext));

        Utility.httpRequest(mContext, "https://app.example/ServiceWallet", lhmParamList, true, getString(R.string.loading_generating_redeem_code), new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                try {
                    Utility.LOG(TAG, response);
                    JSONObject json = new JSONObject(response);
                    // Status "ok" shows redeem_code through the label_your_redeem_code format, any
                    // other status shows errormsg. Both alerts pass empty callbacks, so the user
                    // stays on this screen and the balance is not reloaded here.
                    if ("ok".equals(json.getString("status"))) {
                        String redeemCode = json.getString("redeem_code");
                        String title = getString(R.string.app_name);
                        String message = String.format(getString(R.string.label_your_redeem_code), redeemCode);
                        String positiveLabel = getString(R.string.ok_label);
                        String negativeLabel = getString(R.string.cancel_label);

                        Utility.showAlert(mContext, title, message, positiveLabel, false, negativeLabel, new AlertCallBack() {
                            @Override
                            public void onOkClick() {
                            }

                            @Override
                            public void onCancelClick() {
                            }
                        });
                    }
                    else {
                        String title = getString(R.string.app_name);
                        String message = json.getString("errormsg");
                        String positiveLabel = getString(R.string.ok_label);
                        String negativeLabel = getString(R.string.cancel_label);

                        Utility.showAlert(mContext, title, message, positiveLabel, false, negativeLabel, new AlertCallBack() {
                            @Override
                            public void onOkClick() {
                            }

                            @Override
                            public void onCancelClick() {
                            }
                        });
                    }
                }
                catch (Exception e) {
                    // A malformed body or missing key is only logged; no alert appears.
                    Utility.LOG(TAG, e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Utility.LOG(TAG, "AlarmReceiver, httprequest error");

                String title = getString(R.string.app_name);
                String message = Utility.getErrorString(mContext, error);
                String positiveLabel = getString(R.string.ok_label);

                // Network failures get an alert with only the OK label, and unlike a failed
                // balance load, the screen stays open.
                Utility.showAlert(mContext, title, message, positiveLabel, false, null, new AlertCallBack() {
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
