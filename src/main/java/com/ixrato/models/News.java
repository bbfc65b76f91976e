/*
 * Holds one news item and builds it from server JSON. getNewsList maps an array of news objects
 * and generateNews maps one, both reading the same seven keys and copying the values as strings
 * without checks. Neither builder reads the liked flag, poster, category or share link, so these
 * stay at their defaults unless a setter is called.
 */
package com.ixrato.models;

import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News implements JaloreConstants,Serializable {

	private String newsid;
	private String newsTitle;
	private String newsContent;
	private String newsCategory;
	private String newsImageURL;
	private String newsPostedBy;
	private String newsPostDate;
	/**
	 * False by default, since neither builder sets it.
	 */
	private boolean newsLiked;
    private String newsShareLink;
    private String sourceName;
    private String sourceURL;

    private static final String TAG = "NewsModal";

	public String getNewsid() {
		return newsid;
	}

	public void setNewsid(String newsid) {
		this.newsid = newsid;
	}

	public String getNewsTitle() {
		return newsTitle;
	}

	public void setNewsTitle(String newsTitle) {
		this.newsTitle = newsTitle;
	}

	public String getNewsContent() {
		return newsContent;
	}

	public void setNewsContent(String newsContent) {
		this.newsContent = newsContent;
	}

    public String getNewsCategory() {
        return newsCategory;
    }

    public void setNewsCategory(String newsCategory) {
        this.newsCategory = newsCategory;
    }

    public String getNewsImageURL() {
		return newsImageURL;
	}

	public void setNewsImageURL(String newsImageURL) {
		this.newsImageURL = newsImageURL;
	}

	public String getNewsPostedBy() {
		return newsPostedBy;
	}

	public void setNewsPostedBy(String newsPostedBy) {
		this.newsPostedBy = newsPostedBy;
	}

	public String getNewsPostDate() {
		return newsPostDate;
	}

	public void setNewsPostDate(String newsPostDate) {
		this.newsPostDate = newsPostDate;
	}

	public boolean isNewsLiked() {
		return newsLiked;
	}

	public void setNewsLiked(boolean newsLiked) {
		this.newsLiked = newsLiked;
	}

    public String getNewsShareLink() {
        return newsShareLink;
    }

    public void setNewsShareLink(String newsShareLink) {
        this.newsShareLink = newsShareLink;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    /**
     * Unlike the parsers in the other models, this throws the JSONException instead of logging it,
     * so one bad entry aborts the whole call and the caller gets no partial list. An empty array
     * gives an empty list.
     */
    public static ArrayList<News> getNewsList(JSONArray newsJSONArray) throws JSONException
    {
        ArrayList<News> list = new ArrayList<News>();
        for (int index = 0; index < newsJSONArray.length(); index++)
        {
            JSONObject newsJSON = newsJSONArray.getJSONObject(index);
            News news = new News();
            news.setNewsid(newsJSON.getString("id"));
            news.setNewsTitle(newsJSON.getString("title"));
            news.setNewsContent(newsJSON.getString("content"));
            // The value of "imgurl" is stored as given, with no server base added, unlike the ad
            // images.
            news.setNewsImageURL(newsJSON.getString("imgurl"));
            news.setNewsPostDate(newsJSON.getString("created"));
            news.setSourceName(newsJSON.getString("sourcename"));
            news.setSourceURL(newsJSON.getString("sourceurl"));
            list.add(news);
        }
        return list;
    }

    /**
     * Builds one item from the same keys as getNewsList, and any missing key throws out of the
     * method.
     */
    public static News generateNews(JSONObject json) throws Exception
    {
        Utility.LOG(TAG, "Enter generateNews");
        Utility.LOG(TAG,"json = "+json.toString());
        News job = new News();

        job.setNewsid(json.getString("id"));
        job.setNewsTitle(json.getString("title"));
        job.setNewsContent(json.getString("content"));
        job.setNewsImageURL(json.getString("imgurl"));
        job.setNewsPostDate(json.getString("created"));
        job.setSourceName(json.getString("sourcename"));
        job.setSourceURL(json.getString("sourceurl"));
        return job;
    }
}
