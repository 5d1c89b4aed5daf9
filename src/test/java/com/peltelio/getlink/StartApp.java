/*
 * Runs the app once under Robolectric and prints what a user would see, without asserting
 * anything. After launch it loops: it runs each service the app starts through GCMIntentService
 * and idles the main looper every 500 ms, until no service is pending and the registration task
 * has finished. Only then does it advance past APP_DELAY, finish the site load by hand, and print
 * the views, user agent, dialog, toasts, and the ids the server holds.
 */
package com.peltelio.getlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import example.server.android.AppServer;

/**
 * Starts the app as its host does: LoadActivity from the launcher intent (with -Dapp_entry=page
 * when given), the app's server stand-in as the HTTP proxy, and the services the app starts.
 * Prints what a user would see. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer server = new AppServer().asProxy();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // app_entry comes from a JVM system property, so Maven's -D option sets it.
        if (System.getProperty("app_entry") != null) {
            launcher.putExtra("app_entry", System.getProperty("app_entry"));
        }
        LoadActivity activity = Robolectric.buildActivity(LoadActivity.class, launcher).setup().get();
        WebView welcome = activity.findViewById(R.id.WV1);
        WebView main = activity.findViewById(R.id.WV2);
        System.out.println("Welcome view loads: " + shadowOf(welcome).getLastLoadedUrl());
        System.out.println("Shown: " + shown(welcome, main));

        // the host runs the app's background work and the services it starts
        AsyncTask<Void, Void, Void> task = activity.mRegisterTask;
        // The condition takes the next started service while it tests, so a service started by
        // another one is picked up on a later pass. A null task, as when offline, leaves only the
        // services to wait for.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null
                || (task != null && task.getStatus() != AsyncTask.Status.FINISHED); ) {
            if (service != null) {
                Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
            }
            // The sleep lets background posts finish before their queued main-thread results run.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(CommonUtilities.APP_DELAY, TimeUnit.MILLISECONDS);
        String site = shadowOf(main).getLastLoadedUrl();
        System.out.println("Main view loads: " + site);
        if (site != null) {
            // The shadow WebView does not report finished loads, so the callback is called here to
            // swap the views as on a device.
            shadowOf(main).getWebViewClient().onPageFinished(main, site);
        }
        System.out.println("Shown: " + shown(welcome, main));
        System.out.println("User agent: " + main.getSettings().getUserAgentString());

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf((android.app.AlertDialog) dialog).getMessage());
        }
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The text is read by reflection from the toast shadow's field named text.
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        System.out.println("Registration id: " + GCMRegistrar.getRegistrationId(app));
        System.out.println("Ids the app's server holds: " + server.ids());
        server.stop();
    }

    private static String shown(WebView welcome, WebView main) {
        // The welcome view is checked first, so it is reported whenever both are visible.
        return welcome.getVisibility() == View.VISIBLE ? "welcome view (WV1)" : main.getVisibility() == View.VISIBLE ? "main view (WV2)" : "none";
    }
}
