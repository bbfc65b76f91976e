/*
 * Holds one job posting and parses the server's job responses into it. Both parsers expect a
 * top-level object with "status" and "response": processJSON reads "response" as an array of jobs,
 * and generateJob reads it as a single job. Each reads the same eight keys per job. Neither
 * throws; failures are logged and show only as a null or partial result.
 */
package com.ixrato.models;

import com.ixrato.utils.Utility;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Job implements Serializable {
	
	/**
	 * id is the only numeric field; the dates and the phone number are kept as the server's
	 * strings.
	 */
	private int id;
	private String title;
	private String content;
    private String postDate;
    private String postEndDate;
	private String mobileNumber;
    private String shareLink;
    private String imagePath;


    private static final String TAG = "MODAL_JOB";

    public int getId() {
        return id;
    }

    public void setId(int id) {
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

    public String getPostDate() {
        return postDate;
    }

    public void setPostDate(String postDate) {
        this.postDate = postDate;
    }

    public String getPostEndDate() {
        return postEndDate;
    }

    public void setPostEndDate(String postEndDate) {
        this.postEndDate = postEndDate;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Returns null unless the status is "ok", while an "ok" with an empty array gives an empty
     * list. Every key is required: if entry 3 lacks "share_link", the exception stops the loop and
     * the list holds only entries 0 to 2.
     */
    public static ArrayList<Job> processJSON(String result)
    {
        Utility.LOG(TAG,"Enter processJSON");
        ArrayList<Job> jobsList = null;
        try
        {
            JSONObject json = new JSONObject(result);
            String status = json.getString("status");
            if("ok".equals(status))
            {
                jobsList = new ArrayList<>();
                JSONArray response = json.getJSONArray("response");
                for(int index=0;index < response.length();index++)
                {
                    Job job = new Job();
                    JSONObject jobJSON = response.getJSONObject(index);
                    // job_id must be numeric: getInt accepts a number or a numeric string and
                    // throws otherwise.
                    job.setId(jobJSON.getInt("job_id"));
                    job.setTitle(jobJSON.getString("job_title"));
                    job.setContent(jobJSON.getString("job_content"));
                    job.setImagePath(jobJSON.getString("image_path"));
                    job.setShareLink(jobJSON.getString("share_link"));
                    job.setMobileNumber(jobJSON.getString("mobile_number"));
                    job.setPostDate(jobJSON.getString("job_post_date"));
                    job.setPostEndDate(jobJSON.getString("job_end_date"));
                    jobsList.add(job);
                }
            }
        }
        catch(Exception e)
        {
            Utility.LOG(TAG,e);
        }
        return jobsList;
    }

    /**
     * Reads the same keys as processJSON, but "response" is one object. Null means the status was
     * not "ok" or the text was not JSON. A missing key yields a job whose later fields stay unset,
     * because the job is created before they are read.
     */
    public static Job generateJob(String result)
    {
        Job job = null;
        try
        {
            JSONObject json = new JSONObject(result);
            String status = json.getString("status");
            if("ok".equals(status))
            {
                job = new Job();
                JSONObject jobJSON = json.getJSONObject("response");
                job.setId(jobJSON.getInt("job_id"));
                job.setTitle(jobJSON.getString("job_title"));
                job.setContent(jobJSON.getString("job_content"));
                job.setImagePath(jobJSON.getString("image_path"));
                job.setShareLink(jobJSON.getString("share_link"));
                job.setMobileNumber(jobJSON.getString("mobile_number"));
                job.setPostDate(jobJSON.getString("job_post_date"));
                job.setPostEndDate(jobJSON.getString("job_end_date"));
            }
        }
        catch (Exception e)
        {
            Utility.LOG(TAG,e);
        }
        return job;
    }
}
