/*
 * Shows a list of jobs with an image and title each, and opens JobDetail with the job's ID and the
 * Job object itself when a row is tapped. After the view is created, loadJobs requests the job
 * list. onResume follows and shows the jobs parsed from the last stored reply straight away. An
 * "ok" reply is parsed by Job.processJSON into a new mJobsList, bound through a new adapter, and
 * then stored as raw text under AJ_JOBS in the AJ_PREF preferences.
 */
package com.ixrato.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.JobDetail;
import com.ixrato.R;
import com.ixrato.models.Job;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class JobsFragment extends Fragment implements JaloreConstants {

    private static final String TAG = "JOB_FR";
    private ListView mJobListView;
    /**
     * Each load, from the network or from the store, replaces this with a newly parsed list; both
     * click handlers and getView read it by position.
     */
    private ArrayList<Job> mJobsList;
    private JobsListAdapter mJobsListAdapter;

    public JobsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_jobs, container, false);
        mJobListView = (ListView) v.findViewById(R.id.jobsListView);
        mJobListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any failure while building or starting the intent, such as an out-of-range
                // position, is only logged.
                try {
                    Job job = mJobsList.get(position);
                    Intent i = new Intent(getActivity(), JobDetail.class);
                    i.putExtra("AJ_JOB_ID", job.getId());
                    // putExtra takes the Job only as a Serializable or Parcelable, so Job must be
                    // one of these.
                    i.putExtra("AJ_JOB", job);
                    startActivity(i);
                } catch (Exception e) {
                    Utility.LOG(TAG, e);
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.LOG(TAG, "onresume Enter");
        // Runs after onViewCreated, so the stored jobs can be shown while the request started
        // there is still pending; the reply then replaces them.
        loadSavedJobs();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        loadJobs();
    }

    private void loadJobs() {
        Utility.LOG(TAG, "Enter loadJobs");
        String url = "https://app.example/webservices/getJobsList.php";

        LinkedHashMap<String, String> map = Utility.getPhoneDetails(getActivity());
        Utility.httpRequest(getActivity(), url, map, new VolleyResponseListner() {
            @Override
            public void onResponse(String resp) {
                Utility.LOG(TAG, "response = " + resp);
                try {
                    JSONObject jobj = new JSONObject(resp);
                    String status = jobj.getString("status");
                    // Replies with any other status are dropped without a message, and nothing is
                    // stored.
                    if ("ok".equals(status)) {
                        // The whole reply string goes to processJSON, which does its own parsing;
                        // the status check above only decides whether it runs.
                        mJobsList = Job.processJSON(resp);
                        afterLoadingJobs();
                        //Save the jobs
                        SharedPreferences prefs = getActivity().getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The raw reply is kept and later reparsed by loadSavedJobs, which does
                        // not check the status again; only "ok" replies are ever written here.
                        editor.putString("AJ_JOBS", resp);
                        editor.commit();
                    }
                } catch (Exception e) {
                    Utility.LOG(TAG, e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // The fragment may have been left before the error arrived.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), Utility.getErrorString(getActivity(), error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void afterLoadingJobs() {
        Utility.LOG(TAG, "Enter afterLoadingJobs");
        mJobsListAdapter = new JobsListAdapter(getActivity(), R.layout.jobs_list_layout, mJobsList);
        mJobListView.setAdapter(mJobsListAdapter);
    }

    /**
     * If processJSON throws on the stored text, the error is logged and the list view keeps
     * whatever it showed.
     */
    private void loadSavedJobs() {
        Utility.LOG(TAG, "Enter loadSavedJobs");
        SharedPreferences prefs = getActivity().getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
        if (prefs.contains("AJ_JOBS")) {
            String savedJobs = prefs.getString("AJ_JOBS", null);
            if (savedJobs != null) {
                try {
                    mJobsList = Job.processJSON(savedJobs);
                    mJobsListAdapter = new JobsListAdapter(getActivity(), R.layout.jobs_list_layout, mJobsList);
                    mJobListView.setAdapter(mJobsListAdapter);
                } catch (Exception e) {
                    Utility.LOG(TAG, e);
                }
            } else {
                Utility.LOG(TAG, "jobs str is null in shared preferences");
            }
        } else {
            Utility.LOG(TAG, "NO jobs found in shared preferences");
        }
    }


    private class JobsListAdapter extends ArrayAdapter {

        public JobsListAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows skip inflation and are refilled below.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.jobs_list_layout, parent, false);
            }

            ImageView contentImgView = (ImageView) convertView.findViewById(R.id.job_image);
            TextView contentTitleTextView = (TextView) convertView.findViewById(R.id.job_title);

            final Job job = mJobsList.get(position);

            if (job != null) {
                // Glide loads the image path into this row's ImageView in the background, so the
                // title appears before the image.
                Glide.with(getActivity()).load(job.getImagePath()).into(contentImgView);
                contentTitleTextView.setText(job.getTitle());

                // Each row also gets its own listener, which starts JobDetail with the same extras
                // as the list view's item listener.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), JobDetail.class);
                        i.putExtra("AJ_JOB_ID", job.getId());
                        i.putExtra("AJ_JOB", job);
                        startActivity(i);
                    }
                });
            }
            return convertView;
        }
    }
}
