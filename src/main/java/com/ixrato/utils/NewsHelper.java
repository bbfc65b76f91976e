/*
 * Finds one cached news item by id in shared preferences. The news type picks which key to read,
 * the stored JSON object's "response" array is scanned, and the first entry whose "id" matches is
 * copied into a News. The result is null when nothing is stored, when no entry matches, or when
 * any read fails.
 */
package com.ixrato.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrato.models.News;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class will be used as a helper class to get news from shared preferences using its id
 */
public class NewsHelper implements JaloreConstants {
    private static final String TAG = "NewsHelper";

    /**
     * With newsType "sports" the search reads KEY_PREF_SPORTS_NEWS, and a null or unknown type
     * reads KEY_PREF_NEWS; a null id yields null, because a non-empty array makes id.equals throw
     * into the catch.
     */
    public static News getNewsByID(Context context, String id, String newsType){
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        News news = null;
        String key = null;
        // The constant comes first in each equals call, so a null newsType falls through to the
        // default key instead of throwing.
        if (NEWS_TYPE_LOCAL.equals(newsType)) key = KEY_PREF_LOCAL_NEWS;
        else if (NEWS_TYPE_NATIONAL.equals(newsType)) key = KEY_PREF_NATIONAL_NEWS;
        else if (NEWS_TYPE_SPORTS.equals(newsType)) key = KEY_PREF_SPORTS_NEWS;
        else key = KEY_PREF_NEWS;
        // Checking contains first separates a missing key from a stored null only for the log
        // message; both paths return null.
        if (preferences.contains(key)){
            String newsStr = preferences.getString(key,null);
            if (newsStr!=null){
                try{
                    JSONObject responseObj = new JSONObject(newsStr);
                    JSONArray array = responseObj.getJSONArray("response");
                    // getJSONArray throws when "response" is absent, so that case ends in the
                    // catch rather than at this check.
                    if (array!=null){
                        for (int i=0;i<array.length();i++){
                            JSONObject object = array.getJSONObject(i);
                            // Ids are compared as strings, and the break makes the first matching
                            // entry win when ids repeat.
                            if(id.equals(object.getString("id"))){
                                // The object is created before its fields are read, which is why
                                // the catch has to reset it to null.
                                news = new News();
                                news.setNewsid(object.getString("id"));
                                news.setNewsTitle(object.getString("title"));
                                news.setNewsContent(object.getString("content"));
                                news.setNewsImageURL(object.getString("imgurl"));
                                news.setNewsPostDate(object.getString("created"));
                                news.setSourceName(object.getString("sourcename"));
                                news.setSourceURL(object.getString("sourceurl"));
                                break;
                            }
                        }
                    }
                }catch (Exception ex){
                    // A stored item that can't be read whole counts as not found.
                    Utility.LOG(TAG, ex);
                    news = null;
                }
            }
            else{
                Utility.LOG(TAG, "News str is null in shared preferences");
            }
        }
        else{
            Utility.LOG(TAG, "NO news found in shared preferences");
        }
        return news;
    }
}
