// Stand-in for Google Mobile Ads: shows and fetches no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Banner ad view placed in layouts. It stays empty.
 */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Fetches nothing; the banner stays empty. */
    public void loadAd(AdRequest adRequest) {
    }
}
