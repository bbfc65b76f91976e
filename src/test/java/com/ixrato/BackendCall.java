/*
 * Lets tests ask the backend directly for the data the app should show. It posts a URL-encoded
 * form and parses the JSON reply. It can also give the test phone a fresh ANDROID_ID, so backend
 * state kept per phone starts empty.
 */
package com.ixrato;

import android.provider.Settings;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Asks the backend stand-in directly, as the app does; its state is kept per phone. */
final class BackendCall {

    private BackendCall() {
    }

    /** POSTs the form (name, value, ...) to http://app.citysite.example/path; its JSON answer. */
    static JSONObject post(String path, String... form) {
        try {
            StringBuilder body = new StringBuilder();
            // Reads the form two items at a time, so a form of odd length throws
            // ArrayIndexOutOfBoundsException, which is rethrown unchecked. Only values are
            // encoded, and a trailing & is left on the body.
            for (int i = 0; i < form.length; i += 2) {
                body.append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8")).append('&');
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://app.citysite.example/" + path).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            // Any failure, such as a non-JSON reply or an HTTP error status raised by
            // getInputStream, ends as an unchecked exception that fails the test.
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Makes the test's phone a new one for the backend (a fresh ANDROID_ID); answers its id. */
    static String newPhone(String prefix) {
        // nanoTime makes each call's id distinct within a run.
        String phone = prefix + System.nanoTime();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, phone);
        return phone;
    }
}
