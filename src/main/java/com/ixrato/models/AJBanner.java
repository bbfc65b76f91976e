/*
 * Plain data holder for a home-screen banner. Gson sets the private fields directly, and callers
 * read them through the getters. The class has no setters, so nothing in it can change a value
 * once the banner is parsed.
 */
package com.ixrato.models;

import java.io.Serializable;

/**
 * One home-screen banner. Gson fills it from the banner list, so the field names are the JSON keys.
 * It travels as a Serializable extra ("banner" in the slider bundle, "AD" to AdDetailActivity).
 */
public class AJBanner implements Serializable {
    private String bannerUrl;
    private String shopName;
    private String ownerName;
    private String mobileNumber;
    private String description;

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getShopName() {
        return shopName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getDescription() {
        return description;
    }
}
