/*
 * Shows one offer passed in through the intent, logs the view to the server and lets the user
 * phone the shop. onCreate reads the offer into mOffer. initView then fills the text views, wires
 * the call button and fires logOfferView. call checks CALL_PHONE and either dials or requests the
 * permission with code 100. onRequestPermissionsResult then retries call once the grant arrives.
 * mOffer must be set before initView runs, because every later method reads it.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixrato.models.AJOffer;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;

import java.util.LinkedHashMap;

public class OfferDetailsActivity extends AppCompatActivity {

    public static final String EXTRA_OFFER = "offer";
    private static final String TAG = "OFFER_DETAIL";
    private Context mContext;
    private AJOffer mOffer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;

        Intent intent = getIntent();
        // Without the offer extra the activity closes and returns at once, so initView never runs
        // with a null mOffer.
        if (intent == null || !intent.hasExtra(EXTRA_OFFER)) {
            onBackPressed();
            finish();
            return;
        }
        mOffer = (AJOffer) intent.getSerializableExtra(EXTRA_OFFER);
        setTitle(mOffer.getShopName());
        initView();
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.offer_title);
        TextView offerDesc = (TextView) findViewById(R.id.offer_desc);
        TextView contactDetails = (TextView) findViewById(R.id.offer_address);

        title.setText(mOffer.getOfferTitle());
        offerDesc.setText(mOffer.getOfferDesc());
        // The contact block is built as HTML so that the "<br />" tags become line breaks through
        // Html.fromHtml; markup inside the shop name or address is interpreted as well.
        StringBuffer buffer = new StringBuffer();
        buffer.append("Contact: ").append("<br />");
        buffer.append(mOffer.getShopName()).append("<br />");
        buffer.append(mOffer.getAddress());
        contactDetails.setText(Html.fromHtml(buffer.toString()));

        AppCompatButton btnCall = (AppCompatButton) findViewById(R.id.btnCall);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });
        logOfferView();
    }

    /**
     * Posts the device details from Utility.getPhoneDetails plus the action and offer id. Both
     * callbacks are empty, so neither success nor failure of the log has any visible effect.
     */
    private void logOfferView() {
        LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
        params.put("action", "LOG_OFFER_VIEW");
        params.put("offer_id", mOffer.getOfferid());
        Utility.httpRequest(mContext, "https://app.townportal.example/ServiceOffer", params,
                new VolleyResponseListner() {
                    @Override
                    public void onResponse(String response) {

                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
    }

    private void call() {
        Utility.LOG(TAG, "Call");
        // With CALL_PHONE already granted it dials straight away; otherwise it requests the
        // permission with code 100, which onRequestPermissionsResult matches to call this method
        // again.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            // Any exception while starting the dialer, such as no app handling ACTION_CALL, is
            // only logged and the screen stays as it is.
            try {
                String mobileNumber = mOffer.getMobileNumber();
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + mobileNumber));
                startActivity(intent);
            } catch (Exception ex) {
                Utility.LOG(TAG, ex);
            }
        } else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 100:
                // Only a non-empty result whose first entry is granted retries the call; a denial
                // does nothing. The case then falls through to default, which just breaks.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    call();
            default:
                break;
        }
    }
}
