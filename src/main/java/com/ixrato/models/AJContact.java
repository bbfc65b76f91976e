/*
 * Mutable record of one contact, filled through setters rather than by Gson. Only the name, the
 * mobile number and the joined address can be read back. getCompleteAddress is the one derived
 * value, built fresh on each call from the current address, city and pincode.
 */
package com.ixrato.models;

import android.text.TextUtils;

/**
 * One city contact, filled field by field from the contacts list response.
 */
public class AJContact {
    private String name;
    private String name_hi;
    private String address;
    private String address_hi;
    private String city;
    private String pincode;
    private String landline;
    private String mobile;
    private String mobile1;
    /**
     * lat and lng are kept as the raw strings given to the setters; nothing here parses them into
     * numbers.
     */
    private String lat;
    private String lng;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setName_hi(String name_hi) {
        this.name_hi = name_hi;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAddress_hi(String address_hi) {
        this.address_hi = address_hi;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public void setLandline(String landline) {
        this.landline = landline;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setMobile1(String mobile1) {
        this.mobile1 = mobile1;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    /**
     * Address, city and pincode joined with ", ", skipping the empty ones; for example
     * "Station Road", "" and "343001" give "Station Road, 343001".
     */
    public String getCompleteAddress() {
        StringBuilder sb = new StringBuilder();
        // The fixed order address, city, pincode sets the output order. TextUtils.isEmpty skips
        // both null and "", so three empty parts give an empty string, never null.
        for (String part : new String[]{address, city, pincode}) {
            if (!TextUtils.isEmpty(part)) {
                // The separator goes only before a part that follows an already kept one, so no
                // leading or trailing ", " appears. For example, "", "City" and "343001" give
                // "City, 343001".
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
