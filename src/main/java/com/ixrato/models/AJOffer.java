/*
 * Read-only carrier of one offer's texts and its shop's contact details; with no setters, its
 * values come only from Gson's parse. All fields are Strings, which keeps it valid as a
 * Serializable extra, so any new field must also be serializable or transient.
 */
package com.ixrato.models;

import java.io.Serializable;

/**
 * One shop offer. Gson fills it from the offer list, so the field names are the JSON keys.
 * OffersActivity hands it to OfferDetailsActivity as a Serializable extra.
 */
public class AJOffer implements Serializable {
    private String offerid;
    private String offerTitle;
    private String offerDesc;
    private String shopName;
    private String address;
    private String mobileNumber;

    public String getOfferid() {
        return offerid;
    }

    public String getOfferTitle() {
        return offerTitle;
    }

    public String getOfferDesc() {
        return offerDesc;
    }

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
