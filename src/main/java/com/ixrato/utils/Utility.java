/*
 * Static helpers used across the app. All HTTP traffic goes through one lazily built Volley queue:
 * httpRequest posts form parameters, can show a progress dialog, and reports back through
 * VolleyResponseListner. getPhoneDetails builds an ordered map of device fields that
 * submitTokenToServer extends with the token before posting it. It sends owner_name only after
 * getOwnerInformation has cached a name from the device profile. The rest are alert, logging,
 * connectivity, error text and dp helpers.
 */
package com.ixrato.utils;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixrato.R;
import com.ixrato.SharedPreferencesHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class will have all utility functions for app.
 */
public class Utility {

    private static final String TAG = "UTIL";

    /**
     * A single queue shared by every caller, created and read only through the synchronized
     * getRequestQueue.
     */
    private static RequestQueue sRequestQueue;

    /**
     * This function will return the app's one RequestQueue, made on the first call.
     *
     * @param context
     * @return RequestQueue instance
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // The application context is used so the long-lived queue never holds onto the Activity
        // that first asked for it.
        if (sRequestQueue == null)
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return sRequestQueue;
    }

    /**
     * Convenience overload that sends the same POST with no progress dialog.
     */
    public static void httpRequest(final Context context,
                                   String url,
                                   final LinkedHashMap<String, String> params,
                                   final VolleyResponseListner responseListner) {
        httpRequest(context, url, params, false, null, responseListner);
    }

    /**
     * Sends params as the form body of a POST and passes the raw body string or the VolleyError to
     * the listener; Volley delivers both callbacks on the main thread.
     */
    public static void httpRequest(final Context context,
                                   String url,
                                   final LinkedHashMap<String, String> params,
                                   final boolean showProgress, final String progressMessage,
                                   final VolleyResponseListner responseListner) {
        LOG(TAG, "Enter httpRequest");
        LOG(TAG, "URL = " + url);
        // The dialog is built on every call, but it is shown and dismissed only under
        // showProgress, so it closes on both the success and the error path.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        if (showProgress) {
            progressDialog.setMessage(progressMessage);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
        RequestQueue requestQueue = getRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (showProgress) progressDialog.dismiss();
                        responseListner.onResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (showProgress) progressDialog.dismiss();
                responseListner.onError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        // Empties the whole cache of the shared queue before each request, affecting entries from
        // every caller, not just this URL.
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);
    }


    /**
     * Plain messages go to the debug log, while the overloads that take an exception log at error
     * level with its stack trace.
     */
    public static void LOG(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOG(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }

    public static void LOG(String tag, Exception e) {
        Log.e(tag, "Exception", e);
    }


    /**
     * Reads the ANDROID_ID secure setting, which getPhoneDetails sends as phone_uuid.
     */
    public static String getPhoneUUID(Context context) {
        LOG(TAG, "getPhoneUUID");
        String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return uuid;
    }

    /**
     * This function will return phone details like model, manufacturer, OS version etc in a map
     *
     * @param context
     * @return
     */
    public static LinkedHashMap<String, String> getPhoneDetails(Context context) {
        LOG(TAG, "Enter getPhoneDetails");
        // A LinkedHashMap keeps insertion order, so these fields post in this order and any fields
        // a caller adds later, such as phone_token, follow them.
        LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("phone_uuid", Utility.getPhoneUUID(context));
        paramsMap.put("phone_model", Build.MODEL);
        paramsMap.put("phone_manufacturer", Build.MANUFACTURER);
        paramsMap.put("phone_os", Build.VERSION.RELEASE);
        // vn and vc are sent as fixed literals rather than read from the installed package.
        paramsMap.put("vn", "1.0.23");
        paramsMap.put("vc", String.valueOf(23));
        SharedPreferences preferences = context.getSharedPreferences(JaloreConstants.SHARED_PREF, Context.MODE_PRIVATE);
        String ownerName = preferences.getString(JaloreConstants.KEY_OWNER_NAME, null);
        // owner_name is present only after getOwnerInformation has stored a profile name.
        if (ownerName != null) {
            paramsMap.put("owner_name", ownerName);
        }
        String imei = SharedPreferencesHelper.getSharedPreferenceString(context, JaloreConstants.KEY_IMEI, null);
        // TextUtils.isEmpty treats both null and "" as missing, so neither is ever sent as imei.
        if (!TextUtils.isEmpty(imei)) {
            paramsMap.put("imei", imei);
        }
        return paramsMap;
    }


    /**
     * this function will show an alert to the user
     *
     * @param context
     * @param title
     * @param message
     * @param positiveTxt
     * @param showNegative
     * @param negativeTxt
     * @param alertCallBack
     */
    public static void showAlert(Context context, String title,
                                 String message, String positiveTxt, boolean showNegative,
                                 String negativeTxt, final AlertCallBack alertCallBack) {
        LOG(TAG, "Enter showAlert");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Back and outside taps are ignored, so the alert closes only through a button, and the
        // callback therefore always hears which one was pressed.
        builder.setCancelable(false);
        builder.setPositiveButton(positiveTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertCallBack.onOkClick();
            }
        });
        // With showNegative false there is only one button, so only onOkClick can be called;
        // alertCallBack must be non-null because taps call it directly.
        if (showNegative) {
            builder.setNegativeButton(negativeTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertCallBack.onCancelClick();
                }
            });
        }
        builder.create().show();
    }


    /**
     * This function will submit token to server
     *
     * @param token
     */
    public static void submitTokenToServer(Context context, String token) {
        LOG(TAG, "Enter submitTokenToServer");
        LinkedHashMap<String, String> paramsMap = getPhoneDetails(context);
        // The token is added after the device fields, so it is the last posted parameter.
        paramsMap.put("phone_token", token);

        //store token in shared preferences
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(JaloreConstants.SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(JaloreConstants.KEY_PREF_TOKEN, token);
        // commit writes synchronously before the request starts, so the token stays stored even
        // when the upload fails.
        editor.commit();
        Utility.httpRequest(context, JaloreConstants.URL_TOKEN_SUBMIT,
                paramsMap, new VolleyResponseListner() {
                    @Override
                    public void onResponse(String responseStr) {
                        LOG(TAG, responseStr);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Failures are only logged, and nothing here retries the upload.
                        LOG(TAG, "some error occured while submitting token to server");
                    }
                });
    }


    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network; a connection still being set up counts as
        // available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Only timeouts and no-connection errors get the network message; every other VolleyError,
     * server errors included, gets the unknown-error text.
     */
    public static String getErrorString(Context context, VolleyError error) {
        String errorStr = context.getString(R.string.unknown_error);
        if (error instanceof TimeoutError
                || error instanceof NoConnectionError) {
            errorStr = context.getString(R.string.network_timeout_error);
        }
        return errorStr;
    }

    public static void getOwnerInformation(Context context) {
        LOG(TAG, "Enter getOwnerInformation");
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(JaloreConstants.SHARED_PREF, Context.MODE_PRIVATE);
        String ownerName = sharedPreferences.getString(JaloreConstants.KEY_OWNER_NAME, null);
        // The profile is queried only while no owner name is cached and READ_CONTACTS is granted,
        // so after one success later calls skip the query.
        if (ownerName == null
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            LOG(TAG, "read contacts permission not granted");
            Uri uri;
            String selectionArgs[] = null;

            // Profile.CONTENT_URI reads the device owner's own contact card, not the address book.
            uri = ContactsContract.Profile.CONTENT_URI;
            String projection[] = {ContactsContract.Profile._ID,
                    ContactsContract.Profile.DISPLAY_NAME,
                    ContactsContract.Profile.HAS_PHONE_NUMBER};
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, projection, null,
                    selectionArgs, null);
            if (cursor != null) {
                LOG(TAG, "cursor not null");
                LOG(TAG, "cursor#count =" + cursor.getCount());
                // The indexes follow the projection order: 0 is _ID, 1 is DISPLAY_NAME and 2 is
                // HAS_PHONE_NUMBER.
                int nameIndex = 1;
                int phoneIndex = 2;
                int contactID = 0;
                // the profile may be empty
                if (cursor.moveToFirst()) {
                    String contactId = cursor.getString(contactID);
                    LOG(TAG, "contactid = " + contactId);
                    LOG(TAG, "contact name = " + cursor.getString(nameIndex));
                    LOG(TAG, "has contact number = " + cursor.getInt(phoneIndex));
                    // Only the first profile row is used; a null display name stored with
                    // putString removes the key, so a later call queries again.
                    ownerName = cursor.getString(nameIndex);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(JaloreConstants.KEY_OWNER_NAME, ownerName);
                    editor.commit();
                }
                cursor.close();
            } else {
                LOG(TAG, "cursor null");
            }
        } else {
            LOG(TAG, "read contact permission not granted");
        }
    }

    /**
     * For example, 16 dp at density 2.0 gives 32 px, and 5 dp at density 1.5 gives 7.5, which the
     * int cast truncates to 7.
     */
    public static int getPixelsFromDP(Context context, int dp) {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
        return px;
    }
}
