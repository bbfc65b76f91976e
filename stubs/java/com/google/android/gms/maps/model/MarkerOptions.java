// Stand-in for Google Maps: keeps markers and a camera, draws no map.
package com.google.android.gms.maps.model;

/**
 * What a new marker starts with. Nothing is drawn, so icon and anchor are not kept.
 */
public class MarkerOptions {

    private LatLng mPosition;
    private float mRotation;

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    /**
     * A null position is accepted here, while Google Maps throws IllegalArgumentException for it.
     */
    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        mRotation = rotation;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public float getRotation() {
        return mRotation;
    }
}
