/*
 * Receives Utility.httpRequest results: the response body on success, the VolleyError on failure.
 */
package com.ixrato.utils;

import com.android.volley.VolleyError;

/**
 * This interface is used to provide callback for volley interface
 */
public interface VolleyResponseListner {

    public void onResponse(String responseStr);

    public void onError(VolleyError error);
}
