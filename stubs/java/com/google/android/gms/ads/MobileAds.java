// Stand-in for Google Mobile Ads: shows and fetches no ads.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Ads SDK entry point. Initializing does nothing.
 */
public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
