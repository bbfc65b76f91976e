// Stand-in for Google Maps: keeps markers and a camera, draws no map.
package com.google.android.gms.maps.model;

/**
 * A marker image. Nothing is drawn, so the image is not kept.
 */
public class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
