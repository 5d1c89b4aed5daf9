/*
 * Holds the constants shared by the activity, the push service and the server calls, plus the one
 * broadcast helper that carries status text from background push code to the UI.
 */
package com.peltelio.getlink;

import android.content.Context;
import android.content.Intent;

/**
 * Settings and helpers shared by the app and its push side.
 */
public final class CommonUtilities {

    // time in ms the welcome page shows before the site loads
    static final int APP_DELAY = 3000;

    // base URL of the app's server
    static final String SERVER_URL = "http://android.server.example/";

    // project id at GCM that sends the messages
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    // intent that LoadActivity's receiver shows as a toast
    static final String DISPLAY_MESSAGE_ACTION = "com.peltelio.getlink.DISPLAY_MESSAGE";

    // the message in the DISPLAY_MESSAGE intent
    static final String EXTRA_MESSAGE = "message";

    /**
     * Hands a message to the UI; LoadActivity's receiver shows it.
     */
    static void displayMessage(Context context, String message) {
        // The intent names only an action, so every receiver registered for it gets the text; with
        // no receiver registered, the text is simply not delivered.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
