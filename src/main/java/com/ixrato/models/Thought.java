/*
 * Holds a short titled text item and builds it from JSON in three ways: from an array, from a
 * single object, or by looking up one id in the JSON array text saved under "AJ_THOUGHTS" in the
 * "AJ_PREF" preferences. Title, content and created are required, while image_url and person_name
 * are optional. Each builder catches and logs errors instead of throwing.
 */
package com.ixrato.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixrato.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Thought
{
	private String id;
	private String title;
	private String content;
	private String created;
	private String imageUrl;
	/**
	 * Optional; stays null when the JSON has no person_name.
	 */
	private String personName;

    private static final String TAG = "THOUGHT";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    /**
     * Returns null, not an empty list, for a null or empty array. A failing entry ends the loop,
     * and entries already added stay in the returned list: an array of five whose third entry
     * lacks "created" gives two thoughts.
     */
    public static List<Thought> parse(JSONArray jsonArray)
    {
        List<Thought> list = null;
        try
        {
            if(jsonArray != null && jsonArray.length() > 0)
            {
                list = new ArrayList<Thought>();
                for(int index=0;index<jsonArray.length();index++)
                {
                    JSONObject infoJSON = jsonArray.getJSONObject(index);
                    Thought thought = new Thought();
                    thought.setTitle(infoJSON.getString("title"));
                    thought.setContent(infoJSON.getString("content"));
                    thought.setCreated(infoJSON.getString("created"));
                    thought.setId(infoJSON.getString("id"));
                    if(infoJSON.has("image_url"))
                        thought.setImageUrl(infoJSON.getString("image_url"));
                    if(infoJSON.has("person_name"))
                        thought.setPersonName(infoJSON.getString("person_name"));
                    list.add(thought);
                }
            }
        }
        catch(Exception e)
        {
            Utility.LOG(TAG,e);
        }
        return list;
    }

    /**
     * Scans the saved array from the start and returns the first entry whose "id" equals id. It
     * returns null if none matches, nothing is saved, or id is null. Every entry's id is read, so
     * an entry without one that comes before the match throws and ends the search with null.
     */
    public static Thought getThought(Context context,String id)
    {
        Thought thought = null;
        try
        {
            SharedPreferences pref = context.getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
            String strThought = pref.getString("AJ_THOUGHTS",null);
            if(!TextUtils.isEmpty(strThought))
            {
                JSONArray thoughtArray = new JSONArray(strThought);
                for(int index =0;index<thoughtArray.length();index++)
                {
                    JSONObject object = thoughtArray.getJSONObject(index);
                    String jsonId = object.getString("id");
                    if(jsonId.equals(id))
                    {
                        thought = new Thought();
                        thought.setTitle(object.getString("title"));
                        thought.setContent(object.getString("content"));
                        thought.setCreated(object.getString("created"));
                        thought.setId(id);
                        if(object.has("image_url"))
                            thought.setImageUrl(object.getString("image_url"));
                        if(object.has("person_name"))
                            thought.setPersonName(object.getString("person_name"));
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Utility.LOG(TAG,e);
        }

    return thought;
    }

    /**
     * Unlike the array parser, this does not read "id", so the result's id stays null. A missing
     * required key returns a partly filled thought rather than null, because the object exists
     * before the reads.
     */
    public static Thought parse(JSONObject infoJSON)
    {
        Thought thought = null;
        try
        {
            thought = new Thought();
            thought.setTitle(infoJSON.getString("title"));
            thought.setContent(infoJSON.getString("content"));
            thought.setCreated(infoJSON.getString("created"));
            if(infoJSON.has("image_url"))
                thought.setImageUrl(infoJSON.getString("image_url"));
            if(infoJSON.has("person_name"))
                thought.setPersonName(infoJSON.getString("person_name"));
        }
        catch(Exception e)
        {
            Utility.LOG(TAG,e);
        }
        return thought;
    }
}
