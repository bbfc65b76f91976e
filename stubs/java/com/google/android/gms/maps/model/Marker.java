// Stand-in for Google Maps: keeps markers and a camera, draws no map.
package com.google.android.gms.maps.model;

/**
 * A marker on the map: its position and rotation in degrees.
 */
public class Marker {

    private LatLng mPosition;
    private float mRotation;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mRotation = options.getRotation();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /**
     * Only stores the position, while Google Maps also moves the drawn marker.
     */
    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }
}
