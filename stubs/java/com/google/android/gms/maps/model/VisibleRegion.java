// Stand-in for Google Maps: keeps markers and a camera, draws no map.
package com.google.android.gms.maps.model;

/**
 * The part of the earth the camera shows.
 */
public class VisibleRegion {

    public final LatLngBounds latLngBounds;

    /**
     * Keeps only the bounds, unlike Google Maps, which also holds the four corner points.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
