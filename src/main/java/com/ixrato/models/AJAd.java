/*
 * Holds one local advertisement as strings and turns server JSON into it through three static
 * builders, one for each response shape. generateAd reads a nested "ad" object with an image
 * array, generateAdWithOneImage a flat object with a single image path, and generateAdWithImages a
 * flat object with an image array. Each builder returns null when "ad_image" or "ad_id" is absent,
 * puts the same server base in front of every image path, and copies optional keys only when they
 * are present. updateViewCount then reports a view of a built ad back to the server, using its id.
 */
package com.ixrato.models;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AJAd implements Serializable
{
    /**
     * Each builder that returns an ad sets this, and updateViewCount sends it as update_id.
     */
    private String adID;
    private String adTitle;
    private String adContent;
    /**
     * Single image address, filled by generateAd and generateAdWithOneImage; generateAdWithImages
     * leaves it null and fills adImagesList instead.
     */
    private String adImageURL;
    private String adAddress;
    private String adOwnerName;
    private String adPhoneNumber;
    private String adCompanyName;
    private String adCreated;
    private String adModified;
    /**
     * View and click counts are kept as the server's strings, not parsed to numbers, and only
     * generateAdWithImages sets them.
     */
    private String viewCount;
    private String clickCount;
    private String shareLink;
    /**
     * Starts empty and has no setter, so getAdImagesList returns a list rather than null.
     */
    private ArrayList<String> adImagesList = new ArrayList<>();

    private static final String TAG = "AdModal";

    public String getAdID() {
        return adID;
    }

    public void setAdID(String adID) {
        this.adID = adID;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public String getAdContent() {
        return adContent;
    }

    public void setAdContent(String adContent)
    {
        // The alternation tries \r\n before \n, so a Windows line end becomes one break rather
        // than a break plus a stray \r: "a\r\nb\nc" becomes "a<br />b<br />c". A lone \r is left
        // unchanged, and a null argument throws NullPointerException.
        this.adContent = adContent.replaceAll("\r\n|\n", "<br />");
    }

    public String getAdImageURL() {
        return adImageURL;
    }

    public void setAdImageURL(String adImageURL) {
        this.adImageURL = adImageURL;
    }

    public String getAdAddress() {
        return adAddress;
    }

    public void setAdAddress(String adAddress) {
        this.adAddress = adAddress;
    }

    public String getAdOwnerName() {
        return adOwnerName;
    }

    public void setAdOwnerName(String adOwnerName) {
        this.adOwnerName = adOwnerName;
    }

    public String getAdPhoneNumber() {
        return adPhoneNumber;
    }

    public void setAdPhoneNumber(String adPhoneNumber) {
        this.adPhoneNumber = adPhoneNumber;
    }

    public String getAdCompanyName() {
        return adCompanyName;
    }

    public void setAdCompanyName(String adCompanyName) {
        this.adCompanyName = adCompanyName;
    }

    public String getAdCreated() {
        return adCreated;
    }

    public void setAdCreated(String adCreated) {
        this.adCreated = adCreated;
    }

    public String getAdModified() {
        return adModified;
    }

    public void setAdModified(String adModified) {
        this.adModified = adModified;
    }

    /**
     * Appends without checking for duplicates or null, so the list keeps the order in which the
     * entries were added.
     */
    public void addImageUrl(String imageUrl)
    {
        adImagesList.add(imageUrl);
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change this ad. Only
     * generateAdWithImages fills it.
     */
    public ArrayList<String> getAdImagesList()
    {
        return adImagesList;
    }

    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    public String getClickCount() {
        return clickCount;
    }

    public void setClickCount(String clickCount) {
        this.clickCount = clickCount;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    /**
     * Expects the ad wrapped under an "ad" key and returns null when that key is missing or when
     * the inner object lacks "ad_image" or "ad_id". The created and modified dates, the counts and
     * the share link are not read here.
     */
    public static AJAd generateAd(JSONObject json) throws JSONException
    {
        Utility.LOG(TAG,"Enter generateAd");
        Utility.LOG(TAG,"json = "+json.toString());
        if(json.has("ad"))
        {
            JSONObject adJSON = json.getJSONObject("ad");
            if(adJSON.has("ad_image") && adJSON.has("ad_id"))
            {
                AJAd ajAd = new AJAd();
                // Only the first array entry becomes the image. An empty array makes getString(0)
                // throw a JSONException, which propagates to the caller.
                JSONArray adImageArray = adJSON.getJSONArray("ad_image");
                ajAd.setAdImageURL("http://app.localportal.example/" + adImageArray.getString(0));

                ajAd.setAdID(adJSON.getString("ad_id"));

                // Optional keys are copied only when present, so absent ones stay null in the ad.
                if(adJSON.has("ad_title"))
                    ajAd.setAdTitle(adJSON.getString("ad_title"));
                if(adJSON.has("ad_address"))
                    ajAd.setAdAddress(adJSON.getString("ad_address"));
                if(adJSON.has("ad_phone"))
                    ajAd.setAdPhoneNumber(adJSON.getString("ad_phone"));
                if(adJSON.has("ad_owner_name"))
                    ajAd.setAdOwnerName(adJSON.getString("ad_owner_name"));
                if(adJSON.has("ad_content"))
                    ajAd.setAdContent(adJSON.getString("ad_content"));
                if(adJSON.has("ad_company_name"))
                    ajAd.setAdCompanyName(adJSON.getString("ad_company_name"));
                return ajAd;
            }
            else
                return null;
        }
        else
            return null;
    }

    /**
     * Reads a flat object whose "ad_image" is a single path string; for example, "img/1.jpg"
     * becomes the server base followed by "img/1.jpg". Besides the fields generateAd reads, it
     * also copies the created and modified dates and the share link.
     */
    public static AJAd generateAdWithOneImage(JSONObject json) throws JSONException
    {
        Utility.LOG(TAG,"Enter generateAd");
        Utility.LOG(TAG,"json = "+json.toString());

        if(json.has("ad_image") && json.has("ad_id"))
        {
            AJAd ajAd = new AJAd();
            ajAd.setAdImageURL("http://app.localportal.example/" + json.getString("ad_image"));

            ajAd.setAdID(json.getString("ad_id"));

            if(json.has("ad_title"))
                ajAd.setAdTitle(json.getString("ad_title"));
            if(json.has("ad_address"))
                ajAd.setAdAddress(json.getString("ad_address"));
            if(json.has("ad_phone"))
                ajAd.setAdPhoneNumber(json.getString("ad_phone"));
            if(json.has("ad_owner_name"))
                ajAd.setAdOwnerName(json.getString("ad_owner_name"));
            if(json.has("ad_content"))
                ajAd.setAdContent(json.getString("ad_content"));
            if(json.has("ad_company_name"))
                ajAd.setAdCompanyName(json.getString("ad_company_name"));
            if(json.has("ad_created"))
                ajAd.setAdCreated(json.getString("ad_created"));
            if(json.has("ad_modified"))
                ajAd.setAdModified(json.getString("ad_modified"));
            if(json.has("shareLink"))
                ajAd.setShareLink(json.getString("shareLink"));
            return ajAd;
        }
        else
            return null;
    }

    /**
     * Reads a flat object, like generateAdWithOneImage, but "ad_image" must be an array. Every entry
     * goes into the image list, and adImageURL stays null. The share link is never set here.
     */
    public static AJAd generateAdWithImages(JSONObject json) throws JSONException
    {
        Utility.LOG(TAG,"Enter generateAd");
        Utility.LOG(TAG,"json = "+json.toString());

        if(json.has("ad_image") && json.has("ad_id"))
        {
            AJAd ajAd = new AJAd();
            // getJSONArray throws a JSONException if "ad_image" holds a plain string, so a
            // single-image response has to go through generateAdWithOneImage instead.
            JSONArray images = json.getJSONArray("ad_image");
            // Each entry gets the server base in array order. An empty array yields an ad with an
            // empty image list rather than an error.
            for(int i=0;i< images.length();i++)
            {
                String imageURL = "http://app.localportal.example/" + images.getString(i);
                ajAd.addImageUrl(imageURL);
            }

            ajAd.setAdID(json.getString("ad_id"));

            if(json.has("ad_title"))
                ajAd.setAdTitle(json.getString("ad_title"));
            if(json.has("ad_address"))
                ajAd.setAdAddress(json.getString("ad_address"));
            if(json.has("ad_phone"))
                ajAd.setAdPhoneNumber(json.getString("ad_phone"));
            if(json.has("ad_owner_name"))
                ajAd.setAdOwnerName(json.getString("ad_owner_name"));
            if(json.has("ad_content"))
                ajAd.setAdContent(json.getString("ad_content"));
            if(json.has("ad_company_name"))
                ajAd.setAdCompanyName(json.getString("ad_company_name"));
            if(json.has("ad_created"))
                ajAd.setAdCreated(json.getString("ad_created"));
            if(json.has("ad_modified"))
                ajAd.setAdModified(json.getString("ad_modified"));
            if(json.has("ad_view_count"))
                ajAd.setViewCount(json.getString("ad_view_count"));
            if(json.has("ad_click_count"))
                ajAd.setClickCount(json.getString("ad_click_count"));
            return ajAd;
        }
        else
            return null;
    }

    /**
     * The request's result is only logged on success and ignored on error, so the caller gets no
     * signal either way. The ad id is the only value here that identifies the ad, so it has to be
     * set before this is called.
     */
    public void updateViewCount(final Context context)
    {
        Utility.LOG(TAG,"Enter updateViewCount");
        // Starts from the device parameter map returned by Utility.getPhoneDetails and adds
        // update_for=ad and the ad id to that same map.
        LinkedHashMap<String,String> params = Utility.getPhoneDetails(context);
        params.put("update_for","ad");
        params.put("update_id",getAdID());
        VolleyResponseListner listner = new VolleyResponseListner() {
            @Override
            public void onResponse(String response) {
                Utility.LOG(TAG,"Enter updateViewCount, onResponse");
            }

            @Override
            public void onError(VolleyError error) {

            }
        };
        // Utility.httpRequest sends params to the view-count service and reports back through
        // listner, whose two callbacks are shown above.
        Utility.httpRequest(context,"http://app.localportal.example/webservices/updateViewCount.php",params,listner);
    }
}
