package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/**
 * Stand-in for Google's GCM client library (GCMRegistrar), whose GCM service is gone:
 * only what the app calls. It issues registration ids itself and hands each result to
 * the app's GCMIntentService, as the GCM service did.
 */
public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Fails when the device cannot use GCM (before Android 2.2). */
    public static void checkDevice(Context context) {
        // Only the API level is checked here; the client library also fails when the Google
        // Services Framework package is not installed.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Fails when the app's manifest does not define its C2D_MESSAGE permission. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /** The registration id kept for the app, "" when it has none. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Issues a new registration id and hands it to the app's GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        // senderIds is ignored, and a new id goes straight to the app's service. The client
        // library instead asks the GCM service, whose answer arrives later.
        context.startService(toService(context)
                .putExtra("registration_id", "APA91" + UUID.randomUUID().toString().replace("-", "")));
    }

    /** Tells the app's GCMIntentService that the app is no longer registered. */
    public static void unregister(Context context) {
        context.startService(toService(context).putExtra("unregistered", context.getPackageName()));
    }

    /** Releases what the client holds for the app; this stand-in holds nothing. */
    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static Intent toService(Context context) {
        return new Intent(ACTION_REGISTRATION).setClassName(context, context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
