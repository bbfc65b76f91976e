// Stand-in for Google Maps: keeps markers and a camera, draws no map.
package com.google.android.gms.maps.model;

/**
 * A box of latitude and longitude. When west lies east of east, the box crosses the 180th
 * meridian.
 */
public class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * There is no check that south lies below north, while Google Maps throws
     * IllegalArgumentException then.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        if (southwest.longitude <= northeast.longitude) {
            return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
        }
        return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
    }
}
