// Stand-in for Google Maps: keeps markers and a camera, draws no map.
package com.google.android.gms.maps;

/**
 * Called once the map of a SupportMapFragment can be used.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
