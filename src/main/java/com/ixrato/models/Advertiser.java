/*
 * Keeps an advertiser's profile and moves it between three forms. processJSON builds it from a
 * server JSON string, saveInPref writes it to the private "AJ_PREF" preferences, and
 * retrieveAdvertiser reads it back into an object. saveInPref also marks the advertiser as logged
 * in. retrieveAdvertiser reads exactly the keys saveInPref writes, so the two have to change
 * together.
 */
package com.ixrato.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;

import java.io.Serializable;

import org.json.JSONObject;

public class Advertiser implements JaloreConstants,Serializable
{
    private String name;
    private String email;
    private String mobile;
    private String landline;
    private String address;
    private String company;
    private String userid;
    private String advertiserid;

    private static final String TAG = "ADVERTISER";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getLandline() {
        return landline;
    }

    public void setLandline(String landline) {
        this.landline = landline;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getAdvertiserid() {
        return advertiserid;
    }

    public void setAdvertiserid(String advertiserid) {
        this.advertiserid = advertiserid;
    }

    /**
     * All eight keys are required. Text that is not JSON gives null. A key missing after parsing
     * gives a partly filled advertiser instead, because the object is created before the getString
     * calls. In both cases the error is only logged.
     */
    public static Advertiser processJSON(String result)
    {
        Utility.LOG(TAG,"Enter processJSON");
        Advertiser advertiser = null;
        try
        {
            JSONObject json = new JSONObject(result);
            advertiser = new Advertiser();
            advertiser.setAdvertiserid(json.getString("advertiser_id"));
            advertiser.setUserid(json.getString("user_id"));
            advertiser.setName(json.getString("name"));
            advertiser.setEmail(json.getString("email"));
            advertiser.setMobile(json.getString("mobile"));
            advertiser.setLandline(json.getString("landline"));
            advertiser.setAddress(json.getString("address"));
            advertiser.setCompany(json.getString("company"));
        }
        catch (Exception e)
        {
            Utility.LOG(TAG,e);
        }
        return advertiser;
    }

    /**
     * Writes every field under its own key, plus AJ_ADVERTISER_LOGGED_IN set to true. It returns
     * the result of commit, which writes synchronously, so false means the write did not succeed.
     */
    public boolean saveInPref(Context context)
    {
        Utility.LOG(TAG,"Enter saveInPref");
        boolean status = false;
        SharedPreferences pref = context.getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        edit.putString("AJ_advertiser_name", getName());
        edit.putString("AJ_advertiser_email", getEmail());
        edit.putString("AJ_advertiser_mobile", getMobile());
        edit.putString("AJ_advertiser_landline", getLandline());
        edit.putString("AJ_advertiser_address", getAddress());
        edit.putString("AJ_advertiser_company", getCompany());
        edit.putString("AJ_advertiser_id", getAdvertiserid());
        edit.putString("AJ_user_id", getUserid());
        // retrieveAdvertiser does not read this flag; it is only written here.
        edit.putBoolean("AJ_ADVERTISER_LOGGED_IN",true);

        if(edit.commit())
            status = true;
        return status;
    }

    /**
     * Always returns a new Advertiser, never null, and every field is null if nothing was saved.
     * The keys must match those in saveInPref; for example, the user id lives under AJ_user_id,
     * not under an AJ_advertiser_ prefix.
     */
    public static Advertiser retrieveAdvertiser(Context context)
    {
        Utility.LOG(TAG,"Enter retrieveAdvertiser");
        Advertiser advertiser = new Advertiser();
        SharedPreferences pref = context.getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
        advertiser.setName(pref.getString("AJ_advertiser_name",null));
        advertiser.setEmail(pref.getString("AJ_advertiser_email",null));
        advertiser.setMobile(pref.getString("AJ_advertiser_mobile",null));
        advertiser.setLandline(pref.getString("AJ_advertiser_landline",null));
        advertiser.setAddress(pref.getString("AJ_advertiser_address",null));
        advertiser.setCompany(pref.getString("AJ_advertiser_company",null));
        advertiser.setUserid(pref.getString("AJ_user_id",null));
        advertiser.setAdvertiserid(pref.getString("AJ_advertiser_id",null));
        return advertiser;
    }
}
