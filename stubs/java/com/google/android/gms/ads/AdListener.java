// Stand-in for Google Mobile Ads: shows and fetches no ads.
package com.google.android.gms.ads;

/**
 * Receives ad events. Every event does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
