// Stand-in for Google Maps: keeps markers and a camera, draws no map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker images.
 */
public class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // The image is ignored, unlike the real factory, which throws unless Maps has been
        // initialized.
        return new BitmapDescriptor();
    }
}
