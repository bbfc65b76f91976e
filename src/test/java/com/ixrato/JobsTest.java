/*
 * Checks the jobs list reached from the home drawer, its cache in the AJ_PREF preferences, and the
 * job detail screen opened by a tap or from a notification. Expected values are fetched by posting
 * to the backend directly with BackendCall. openJobs and openDetail follow the user's path,
 * handing the intent each screen recorded to Robolectric to build the next, because started
 * activities are only recorded. runReporter does the same for the notification reporter service,
 * and every notification start of the detail needs it before the next service start is read.
 */
package com.ixrato;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrato.fragments.JobsFragment;
import com.ixrato.services.NotificationEventReporterService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JobsTest extends AppTest {

    @Test
    public void jobsFromTheHomeDrawerOpenADetailThatCountsItsView() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
        // Dropping AJ_JOBS makes the first open start without a cached list, so what it shows
        // comes from the backend's answer.
        prefs.edit().remove("AJ_JOBS").commit();
        // The expected jobs come straight from the same endpoint, so the checks follow whatever
        // the backend holds rather than fixed titles.
        JSONArray jobs = BackendCall.post("webservices/getJobsList.php", "phone_uuid", PHONE_UUID).getJSONArray("response");
        ListView list = openJobs();
        // Both must hold: the adapter exists, and the answer has been written to the cache that
        // the later start reads.
        waitUntil(() -> list.getAdapter() != null && prefs.contains("AJ_JOBS"));
        assertEquals(jobs.length(), list.getAdapter().getCount());
        assertTrue(Net.askedOverHttps("app.example/webservices/getJobsList.php"));
        for (int i = 0; i < jobs.length(); i++) {
            assertEquals(jobs.getJSONObject(i).getString("job_title"), title(list, i));
        }

        // a later start shows the cached jobs first, then the backend's
        prefs.edit().putString("AJ_JOBS", "{\"status\":\"ok\",\"response\":[" + jobs.getJSONObject(1)
                .put("job_title", "Cached job") + "]}").commit();
        // The cache written above holds a single job: the second backend entry, retitled. put also
        // renames that entry inside jobs, which from here on is only read for its length.
        ListView later = openJobs();
        // Read with no wait, so row 0 must come from the cache during setup(). The wait then
        // expects the backend's full list to replace it.
        assertEquals("Cached job", title(later, 0));
        waitUntil(() -> later.getAdapter().getCount() == jobs.length());

        // a tapped job shows in full, counts its view once for this phone, and shares its link
        String probe = "probe-" + System.nanoTime();
        // views is the count after the fresh probe phone's first call. The wait below expects
        // exactly one more, which holds only if repeat calls from the probe add nothing and the
        // detail adds one view.
        int views = viewCount(probe);
        // A new phone for the app, so the detail's view is this phone's first.
        BackendCall.newPhone("job-");
        JobDetail detail = openDetail(later, 0);
        assertEquals("Shop assistant wanted", text(detail, R.id.job_detail_title));
        assertEquals("Sharma General Store needs a shop assistant. Full time.", text(detail, R.id.job_detail_content));
        assertEquals("2024-05-01", text(detail, R.id.job_detail_date));
        assertEquals("9876500011", text(detail, R.id.job_mobile));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.callWrapper).getVisibility());
        waitUntil(() -> viewCount(probe) == views + 1);
        // Sharing starts a chooser; the SEND intent it wraps carries the job's link as its text.
        detail.findViewById(R.id.job_detail_share_btn).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://www.citysite.example/jobs/1", send.getStringExtra(Intent.EXTRA_TEXT));

        // a job without a number hides the call row
        assertEquals(View.GONE, openDetail(later, 2).findViewById(R.id.callWrapper).getVisibility());
    }

    @Test
    public void detailFromANotificationLoadsTheJobAndReportsTheClick() {
        // A baseline of the backend's notification event count, read from its summary page outside
        // the app.
        int events = Net.count("notification events");
        // The job id goes in as an int extra. With the notification flag set, the detail is
        // expected to request the reporter service, which runReporter then runs.
        JobDetail detail = Robolectric.buildActivity(JobDetail.class, fromNotification().putExtra("AJ_JOB_ID", 2)).setup().get();
        runReporter();
        waitUntil(() -> "Teacher for mathematics".equals(text(detail, R.id.job_detail_title)));
        assertEquals("9876511002", text(detail, R.id.job_mobile));
        waitUntil(() -> Net.count("notification events") > events);

        // an unknown job raises the retry alert; it has nothing to share
        JobDetail unknown = Robolectric.buildActivity(JobDetail.class, fromNotification().putExtra("AJ_JOB_ID", 99)).setup().get();
        runReporter();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Unable to load the job. Do you want to retry?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Share on a job that never loaded toasts unable_to_share_job instead of starting a
        // chooser.
        unknown.findViewById(R.id.job_detail_share_btn).performClick();
        assertEquals(app.getString(R.string.unable_to_share_job), ShadowToast.getTextOfLatestToast());

        // no id opens the home screen
        JobDetail noId = Robolectric.buildActivity(JobDetail.class, fromNotification()).setup().get();
        // Without an id, the detail sends the user to the home screen.
        assertEquals(TabbedActivity.class.getName(), shadowOf(noId).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the home screen and picks the jobs item of its drawer. */
    private ListView openJobs() {
        TabbedActivity home = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_jobs));
        home.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof JobsFragment) {
                // Clearing the starts the home screen recorded during setup means openDetail reads
                // the job detail intent next.
                shadowOf(home).clearNextStartedActivities();
                return f.getView().findViewById(R.id.jobsListView);
            }
        }
        // Reached when the drawer item put no JobsFragment in the fragment manager.
        throw new AssertionError("no jobs fragment");
    }

    private JobDetail openDetail(ListView list, int position) {
        // The adapter makes the row and the row itself is clicked, so the row's own click listener
        // runs, not the ListView's item click. The list's context is the home activity, whose
        // recorded start is the detail's intent.
        list.getAdapter().getView(position, null, list).performClick();
        Intent started = shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
        return Robolectric.buildActivity(JobDetail.class, started).setup().get();
    }

    private Intent fromNotification() {
        return new Intent(app, JobDetail.class).putExtra("AJ_FROM_NOTIFICATION", true);
    }

    /** Plays the host: runs the reporter service JobDetail started. */
    private void runReporter() {
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(NotificationEventReporterService.class.getName(), report.getComponent().getClassName());
        assertEquals("AJ_NOTIFICATION_CLICKED", report.getAction());
        // Robolectric records started services without running them. create plus one startCommand,
        // with flags 0 and start id 1, runs the reporter as the system would.
        Robolectric.buildService(NotificationEventReporterService.class, report).create().startCommand(0, 1);
    }

    private static String title(ListView list, int position) {
        // Makes a fresh row view for the position, with no view to reuse, and reads its title.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.job_title)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int viewCount(String phone) {
        // Posts a view of job 1 for the given phone. optInt gives 0 when the answer has no
        // view_count.
        return BackendCall.post("webservices/updateViewCount.php", "phone_uuid", phone, "update_for", "job", "update_id", "1")
                .optInt("view_count");
    }
}
