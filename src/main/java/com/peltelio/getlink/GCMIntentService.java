/*
 * Turns each GCM callback into a status broadcast for the UI, and for registration changes also
 * into a call to the app's server. On registration and unregistration, the id goes to
 * ServerUtilities, whose blocking HTTP post runs on whatever thread the base service uses to call
 * these methods. A pushed message is broadcast and also posted as a status-bar notification.
 * Tapping that notification brings LoadActivity forward, at the page named by app_entry when the
 * push carried one.
 */
package com.peltelio.getlink;

import static com.peltelio.getlink.CommonUtilities.SENDER_ID;
import static com.peltelio.getlink.CommonUtilities.displayMessage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives what GCM hands the app: registrations and pushed messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super(SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        displayMessage(context, getString(R.string.gcm_registered, registrationId));
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        displayMessage(context, getString(R.string.gcm_unregistered));
        ServerUtilities.unregister(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Both extras come from the push payload. A missing one gives null, which the string
        // formatting writes out as the text null.
        String message = intent.getStringExtra("message");
        displayMessage(context, getString(R.string.gcm_message, message));
        generateNotification(context, message, intent.getStringExtra("app_entry"));
    }

    @Override
    protected void onError(Context context, String errorId) {
        displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    // shows the message in the status bar; tapping it opens the app at app_entry
    private static void generateNotification(Context context, String message, String appEntry) {
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing LoadActivity before it
        // is shown.
        Intent notificationIntent = new Intent(context, LoadActivity.class);
        if (appEntry != null) {
            notificationIntent.putExtra("app_entry", appEntry);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_UPDATE_CURRENT make every notification share one PendingIntent,
        // whose extras are replaced by those of the latest message.
        PendingIntent pending = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_gcm)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 0, so a newer message replaces the notification still showing instead
        // of adding a second one.
        manager.notify(0, notification);
    }
}
