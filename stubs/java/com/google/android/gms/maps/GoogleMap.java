// Stand-in for Google Maps: keeps markers and a camera, draws no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * The map: the markers added to it and its camera. Camera moves take effect at once. The visible
 * region spans 360 / 2^zoom degrees of latitude and of longitude, centred on the camera target.
 */
public class GoogleMap {

    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition.Builder()
            .target(new LatLng(0, 0))
            .zoom(2)
            .build();

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /** The markers added so far, in order (lets a test see where they are). */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.mCameraPosition;
    }

    public Projection getProjection() {
        LatLng target = mCameraPosition.target;
        // With the default camera (zoom 2 at 0,0), half is 180 / 4 = 45, so the region runs from
        // -45 to 45 in both latitude and longitude. On the real map the region instead depends on
        // the view's size in pixels and on the Mercator projection.
        double half = 180 / Math.pow(2, mCameraPosition.zoom);
        double south = Math.max(-90, target.latitude - half);
        double north = Math.min(90, target.latitude + half);
        double west = -180;
        double east = 180;
        if (half < 180) {
            west = wrapLongitude(target.longitude - half);
            east = wrapLongitude(target.longitude + half);
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        return new Projection(new VisibleRegion(bounds));
    }

    /** Brings a longitude into [-180, 180). */
    private static double wrapLongitude(double longitude) {
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
