/*
 * Sets each Robolectric test up as a phone with a fixed ANDROID_ID and IMEI, and lets asynchronous
 * work finish on the main looper. Tests can wait on a condition, or wait until Volley reports that
 * requests to given URL endings have finished. setUpPhone runs before every test, so a test that
 * writes its own ANDROID_ID overrides PHONE_UUID only for itself. When a test opts in through
 * @Config, BackendAnswer replaces Utility.httpRequest, so the app's listener gets a fixed answer
 * instead of a network reply.
 */
package com.ixrato;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. Plays the phone's part that Robolectric lacks (ANDROID_ID, IMEI) and
 * waits for the backend stand-in's answers, which Volley hands to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The ANDROID_ID written before every test; tests that compare backend data for this phone
     * pass it as phone_uuid.
     */
    protected static final String PHONE_UUID = "test-phone-1";
    protected static final String IMEI = "356938035643809";

    protected Application app;

    /**
     * With @Config(instrumentedPackages = "com.ixrato.utils", shadows = BackendAnswer.class): hands
     * the app's own listener, on the main looper as Volley does, the answer a backend would give
     * (null: a failed request).
     */
    @Implements(Utility.class)
    public static class BackendAnswer {
        /**
         * Read when httpRequest is called, not when the posted answer is delivered, so a test may
         * set the next answer right after starting a request.
         */
        static String sAnswer;

        @Implementation
        protected static void httpRequest(Context context, String url, LinkedHashMap<String, String> params,
                                          boolean showProgress, String progressMessage, VolleyResponseListner listener) {
            String answer = sAnswer;
            // Posting instead of calling the listener at once keeps the answer asynchronous, so it
            // arrives only when the test idles the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                // A null answer becomes a bare VolleyError, sending the app down its error path.
                if (answer == null) listener.onError(new VolleyError());
                else listener.onResponse(answer);
            });
        }
    }

    @Before
    public void setUpPhone() {
        // Setting the applog system property copies Robolectric's log output to standard out.
        if (System.getProperty("applog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        app = org.robolectric.RuntimeEnvironment.getApplication();
        Net.record();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, PHONE_UUID);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    /** Runs the main looper until the app's requests to these addresses (URL endings) are answered. */
    protected void waitForAnswers(String... urlEnds) {
        // Concurrent, so whichever thread reports a finished request can update the set while the
        // test thread reads it.
        Set<String> waiting = ConcurrentHashMap.newKeySet();
        waiting.addAll(Arrays.asList(urlEnds));
        RequestQueue.RequestEventListener listener = (request, event) -> {
            // Each finished request clears every pending ending its URL ends with. Repeated
            // endings collapse in the set, so one finish clears them. A request that finished
            // before this listener was added is never seen, and its ending stays pending until the
            // deadline fails the test.
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) waiting.removeIf(request.getUrl()::endsWith);
        };
        RequestQueue queue = Utility.getRequestQueue(app);
        queue.addRequestEventListener(listener);
        try {
            waitUntil(waiting::isEmpty);
        } finally {
            // Removed in finally, so a failed wait leaves no listener on the shared queue for
            // later tests.
            queue.removeRequestEventListener(listener);
        }
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Wall-clock deadline of 20000 ms, checked after each round of idling and a 20 ms sleep.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Idles before checking, so work already posted runs first; a condition that is
            // already true still costs one idle.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                // The sleep lets background threads such as network and MQTT work progress before
                // the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }
}
