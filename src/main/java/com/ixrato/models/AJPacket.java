/*
 * Carries one position sample. Latitude, longitude, heading, speed and timestamp come straight
 * from the JSON, while the LatLng is derived afterwards and stored through setPosition.
 * getPosition returns null until setPosition has been called, and numeric keys absent from the
 * payload read as 0.
 */
package com.ixrato.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * One bus position packet. Gson fills it from the MQTT payload, so the field names are the JSON
 * keys. timestamp is epoch milliseconds. position is transient, so Gson neither reads nor writes
 * it; the receiver sets it from latitude and longitude.
 */
public class AJPacket {
    private double latitude;
    private double longitude;
    private double heading;
    private double speed;
    private long timestamp;
    private transient LatLng position;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getHeading() {
        return heading;
    }

    public double getSpeed() {
        return speed;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
