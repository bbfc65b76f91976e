/*
 * Read-only holder of a shop's name, address and mobile number, set only by Gson. Each getter
 * returns null when its key was absent from the JSON.
 */
package com.ixrato.models;

/**
 * One registered shop. Gson fills it from the shop list, so the field names are the JSON keys.
 */
public class AJShop {
    private String shopName;
    private String address;
    private String mobileNumber;

    public String getShopName() {
        return shopName;
    }

    public String getAddress() {
        return address;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
