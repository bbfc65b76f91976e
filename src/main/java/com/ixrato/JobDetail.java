/*
 * Shows one job posting: image, title, HTML content, post date and an optional phone number, plus
 * a share action. A normal launch carries the Job object in the intent. A launch from a
 * notification carries only the id, so it clears notifications, reports the click to a service and
 * fetches the job from the server. Both paths fill the views in handleJobSuccess, which also posts
 * a view-count update. It reads the view fields bound in initializeViews and the mJob set by the
 * intent or the fetch. A failed fetch shows an alert that can retry the fetch or leave to
 * MainActivity.
 */
package com.ixrato;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.models.Job;
import com.ixrato.services.NotificationEventReporterService;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.JaloreConstants;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.bumptech.glide.Glide;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class JobDetail extends AppCompatActivity implements JaloreConstants {

    private static final String TAG = "JobDetail";

    Context mContext;
    private Job mJob;
    /**
     * Holds -1 when the launching intent has no "AJ_JOB_ID" extra. onCreate treats that value as
     * "no job".
     */
    private int mJobID;

    private ImageView mJobDetailImageView;
    private TextView mJobDetailContentTV;
    private TextView mJobDetailPostDateTV;
    private TextView mJobDetailPostedByTV;
    private TextView mJobDetailTitleTV;
    private ImageButton mJobDetailLikeBtn;
    private ImageButton mJobDetailShareBtn;
    private TextView mJobMobileNumberTV;
    private RelativeLayout mJobCallWrapper;

    /**
     * Only the share button is dispatched here. The like button is found in initializeViews but
     * gets no listener.
     */
    View.OnClickListener mOnClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewID = view.getId();
            switch (viewID) {
                case R.id.job_detail_share_btn:
                    Utility.LOG(TAG, "Share button clicked");
                    share();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_job_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Utility.LOG(TAG, e);
        }

        mContext = this;

        Intent intent = getIntent();
        mJobID = intent.getIntExtra("AJ_JOB_ID", -1);
        boolean fromNotification = intent.getBooleanExtra("AJ_FROM_NOTIFICATION", false);

        if(fromNotification) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // This clears every notification the app is currently showing, not only the one that
            // opened this screen.
            mNotificationManager.cancelAll();
            // Tells NotificationEventReporterService, through the action string, that a
            // notification was opened.
            Intent statisticsIntent = new Intent(this, NotificationEventReporterService.class);
            statisticsIntent.setAction("AJ_NOTIFICATION_CLICKED");
            startService(statisticsIntent);
        }

        // Without an id, TabbedActivity is opened in place of this screen.
        if(mJobID == -1) {
            Utility.LOG(TAG, "null job id");
            Intent nextIntent = new Intent(this, TabbedActivity.class);
            startActivity(nextIntent);
            finish();
            return;
        }

        // An id alone is not enough on a normal launch, which must also carry a serialized Job
        // under "AJ_JOB".
        if(!fromNotification) {
            mJob = (Job) intent.getSerializableExtra("AJ_JOB");
            if(mJob == null) {
                Utility.LOG(TAG, "null job obj");
                Intent nextIntent = new Intent(this, TabbedActivity.class);
                startActivity(nextIntent);
                finish();
                return;
            }
        } else {
            loadJobDetail();
        }

        // Views are bound on both paths. On the notification path this happens after the fetch has
        // been started.
        initializeViews(fromNotification);
    }

    private void initializeViews(boolean loadingFromNotification) {
        Utility.LOG(TAG, "Enter initializeViews");

        mJobDetailImageView = (ImageView) findViewById(R.id.job_detail_image);
        mJobDetailContentTV = (TextView) findViewById(R.id.job_detail_content);
        mJobDetailPostDateTV = (TextView) findViewById(R.id.job_detail_date);
        mJobDetailPostedByTV = (TextView) findViewById(R.id.job_detail_posted_by);
        mJobDetailTitleTV = (TextView) findViewById(R.id.job_detail_title);
        mJobDetailLikeBtn = (ImageButton) findViewById(R.id.job_detail_like_btn);
        mJobDetailShareBtn = (ImageButton) findViewById(R.id.job_detail_share_btn);
        mJobMobileNumberTV = (TextView) findViewById(R.id.job_mobile);
        mJobCallWrapper = (RelativeLayout) findViewById(R.id.callWrapper);

        // Lets the links that Html.fromHtml creates in the content respond to taps.
        mJobDetailContentTV.setMovementMethod(LinkMovementMethod.getInstance());

        try {
            mJobDetailShareBtn.setOnClickListener(mOnClickListner);
        } catch (Exception e) {
            Utility.LOG(TAG, e);
        }

        // On the notification path the views stay empty until the fetch reply calls
        // handleJobSuccess.
        if(!loadingFromNotification)
            handleJobSuccess();

    }

    private void loadJobDetail() {
        Utility.LOG(TAG, "Enter loadJobDetail, mNewsID = " + mJobID);

        LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
        params.put("job_id", String.valueOf(mJobID));

        // The request carries the device details plus the job id as a decimal string. A failure in
        // transport, status or parsing always ends in handleJobError.
        Utility.httpRequest(mContext, "https://app.localnews.example/webservices/getJobDetail.php", params, true, getString(R.string.loading_job_detail), new VolleyResponseListner() {
            @Override
            public void onError(VolleyError error) {
                Utility.LOG(TAG, "Enter onError");
                handleJobError();
            }

            @Override
            public void onResponse(String response) {
                try {
                    Utility.LOG(TAG, "Enter onResponse");
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    if ("ok".equals(status)) {
                        // Job.generateJob receives the whole reply text, not only a nested object.
                        mJob = Job.generateJob(response);
                        handleJobSuccess();
                    } else {
                        handleJobError();
                    }
                } catch (Exception e) {
                    Utility.LOG(TAG, e);
                    handleJobError();
                }
            }
        });
    }

    private void handleJobSuccess() {
        Utility.LOG(TAG, "Enter handleNewsSuccess");
        // Glide loads the image asynchronously, so the picture can appear after the text fields
        // are filled.
        Glide.with(mContext).load(mJob.getImagePath()).into(mJobDetailImageView);
        mJobDetailTitleTV.setText(Html.fromHtml(mJob.getTitle()));
        mJobDetailContentTV.setText(Html.fromHtml(mJob.getContent()));
        mJobDetailPostDateTV.setText(mJob.getPostDate());
        // A null or empty number hides the whole call area instead of showing a blank number.
        if(!TextUtils.isEmpty(mJob.getMobileNumber())) {
            mJobMobileNumberTV.setText(mJob.getMobileNumber());
        } else {
            mJobCallWrapper.setVisibility(View.GONE);
        }

        // The view-count update is fire-and-forget, since both callbacks are empty. It is sent on
        // every successful load, including after each retry. The catch only covers exceptions
        // thrown while building or starting the request.
        try {
            LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
            params.put("update_for", "job");
            // The count is keyed by mJobID from the intent, not by any id inside mJob.
            params.put("update_id", String.valueOf(mJobID));
            Utility.httpRequest(mContext, "https://app.localnews.example/webservices/updateViewCount.php", params, new VolleyResponseListner() {
                @Override
                public void onResponse(String response) {

                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        } catch (Exception e) {
            Utility.LOG(TAG, e);
        }
    }

    /**
     * Retry repeats the fetch, so the alert can appear again. Cancel opens MainActivity in place
     * of this screen.
     */
    private void handleJobError() {
        Utility.LOG(TAG, "Enter handleNewsError");
        Utility.showAlert(mContext, getString(R.string.app_name), getString(R.string.unable_to_load_job_retry), getString(R.string.retry_label), true, getString(R.string.cancel_label), new AlertCallBack() {
            @Override
            public void onOkClick() {
                Utility.LOG(TAG, "handleNewsError, retry clicked");
                loadJobDetail();
            }

            @Override
            public void onCancelClick() {
                Utility.LOG(TAG, "handleNewsError, cancel clicked");
                Intent i = new Intent(JobDetail.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    private void share() {
        Utility.LOG(TAG, "Enter share");
        // Until the job is loaded there is no link. Only null blocks sharing; an empty string is
        // still sent.
        String sharableLink = mJob == null ? null : mJob.getShareLink();
        if (sharableLink == null) {
            Toast.makeText(mContext, getString(R.string.unable_to_share_job), Toast.LENGTH_LONG).show();
        } else {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharableLink);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_via)));
        }
    }

}
