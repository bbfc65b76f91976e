/*
 * Static helpers that read and write single string, int, long or boolean values in one private
 * preferences file named "AJ_PREF", shared by every caller in the app. Each setter opens the file,
 * puts one key and commits. Each getter returns the stored value, or the given default when the
 * key is absent.
 */
package com.ixrato;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

    public static void setSharedPreferenceString(Context mContext, String key,
                                                 String value) {
        // All types share one key space, so writing an int under a key that held a string replaces
        // it.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                "AJ_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit blocks until the write reaches storage and returns a success flag, which is
        // ignored here.
        editor.commit();
    }

    public static void setSharedPreferenceInt(Context mContext, String key,
                                              int value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                "AJ_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void setSharedPreferenceLong(Context mContext, String key,
                                               long value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                "AJ_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void setSharedPreferenceBoolean(Context mContext, String key,
                                                  boolean value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                "AJ_PREF", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getSharedPreferenceString(Context mContext,
                                                   String key, String defaultValue) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                "AJ_PREF", Activity.MODE_PRIVATE);
        // Reading a key that was stored with a different type throws ClassCastException instead of
        // returning the default.
        return sharedPreferences.getString(key, defaultValue);
    }

    public static int getSharedPreferenceInt(Context mContext, String key,
                                             int defaultValue) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                "AJ_PREF", Activity.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static long getSharedPreferenceLong(Context mContext, String key,
                                               long defaultValue) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                "AJ_PREF", Activity.MODE_PRIVATE);
        return sharedPreferences.getLong(key, defaultValue);
    }

    // For boolean
    public static boolean getSharedPreferenceBoolean(Context mContext,
                                                     String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                "AJ_PREF", Activity.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

}
