/*
 * Reports this device's registration id to the app's server by posting it as a form to the
 * register or unregister path under SERVER_URL. Progress and outcome text is broadcast for
 * LoadActivity's toast. Both calls block on the network, so they must run off the main thread;
 * GCMIntentService calls them from its callbacks.
 */
package com.peltelio.getlink;

import static com.peltelio.getlink.CommonUtilities.SERVER_URL;
import static com.peltelio.getlink.CommonUtilities.displayMessage;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the app's server about this device's GCM registration.
 */
public final class ServerUtilities {

    /**
     * Registers the device's id with the app's server; true when the server took it.
     */
    static boolean register(Context context, String regId) {
        displayMessage(context, context.getString(R.string.server_registering));
        // Any failure, whether an unreachable server or a non-200 answer, comes back as false, and
        // only the error text is shown; nothing is retried.
        boolean registered = post(SERVER_URL + "register", regId);
        displayMessage(context, context.getString(registered
                ? R.string.server_registered : R.string.server_register_error));
        return registered;
    }

    /**
     * Removes the device's id from the app's server.
     */
    static void unregister(Context context, String regId) {
        boolean unregistered = post(SERVER_URL + "unregister", regId);
        displayMessage(context, context.getString(unregistered
                ? R.string.server_unregistered : R.string.server_unregister_error));
    }

    // POSTs regId as a form field; true when the server answers 200
    private static boolean post(String endpoint, String regId) {
        HttpURLConnection conn = null;
        try {
            // The id is URL-encoded so that characters such as + or & survive the form body.
            // Turning the body into bytes first gives the exact length that fixed-length streaming
            // needs.
            byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Reading the response code sends the request and waits for the answer. Any other
            // success code, such as 204, counts as failure.
            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            // The UTF-8 encoding exception is also an IOException, so every failure in this method
            // ends here and gives false.
            Log.d("APP DEBUG", "Post to " + endpoint + " failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
