/*
 * The intent action is mapped to an event name, and one flat string map is built from the phone
 * details, that event and every extra, then sent once. Unknown actions are dropped without any
 * request. Each start is ended with its own startId, so reports from several notifications can
 * overlap without stopping one another.
 */
package com.ixrato.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.volley.VolleyError;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;

import java.util.LinkedHashMap;

/**
 * Reports a notification click (AJ_NOTIFICATION_CLICKED) or swipe (AJ_NOTIFICATION_SWIPED) to
 * the server, with the phone details, event "clicked" or "swiped" and every extra of the start
 * intent (for example AJ_NOTI_ID) as a string. The request runs from the main thread and this
 * start is stopped when its response or error arrives; Volley delivers both on the main looper.
 */
public class NotificationEventReporterService extends Service {

    private static final String TAG = "NOTI_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent != null ? intent.getAction() : null;
        Utility.LOG(TAG, "onStartCommand, action = " + action);
        String event;
        if (JaloreConstants.ACTION_NOTI_CLICKED.equals(action)) {
            event = "clicked";
        } else if (JaloreConstants.ACTION_NOTI_SWIPED.equals(action)) {
            event = "swiped";
        } else {
            // Any other action, and a null intent, whose action is null, ends this start with no
            // request.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        LinkedHashMap<String, String> params = Utility.getPhoneDetails(this);
        params.put("event", event);
        // The intent cannot be null here, since a null intent took the early return above.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Extras are put after "event", so an extra named "event" or sharing a phone-detail
            // key replaces that value. String.valueOf turns a null extra into "null".
            for (String key : extras.keySet()) {
                params.put(key, String.valueOf(extras.get(key)));
            }
        }
        Utility.httpRequest(this, JaloreConstants.URL_NOTI_EVENT, params, new VolleyResponseListner() {
            @Override
            public void onResponse(String responseStr) {
                Utility.LOG(TAG, "onResponse = " + responseStr);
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
