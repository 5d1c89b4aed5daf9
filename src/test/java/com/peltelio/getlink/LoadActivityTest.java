/*
 * Drives LoadActivity under Robolectric through launcher starts, the URL schemes its WebViewClient
 * takes, lifecycle changes and GCM traffic. The tests assert on the intents it starts, the URLs
 * its WebViews load, and its dialogs and toasts. Each test calls launch() first, because that
 * fills the activity and main fields that the link, client and serveDocs helpers read. setUp
 * routes all plain HTTP through AppServer as the JVM proxy, so SERVER_URL reaches a local server.
 * serveDocs later points the proxy port at a document server instead, and tearDown stops both.
 */
package com.peltelio.getlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import example.server.android.AppServer;

/** LoadActivity started from the launcher, the links its WebViewClient takes, and its push messages. */
@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {

    /**
     * Site root the activity is expected to load; app_entry pages and offline.php are appended to
     * it.
     */
    static final String SITE = "http://m.app.example/";

    Application app;
    AppServer server;
    HttpServer docs;
    /**
     * Set by launch(); the helpers below use activity and main and throw NullPointerException if
     * called before it.
     */
    ActivityController<LoadActivity> controller;
    LoadActivity activity;
    WebView main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh AppServer per test sets http.proxyHost and http.proxyPort, so the app's posts to
        // SERVER_URL reach it instead of the named host.
        server = new AppServer().asProxy();
    }

    @After
    public void tearDown() {
        server.stop();
        // docs exists only in tests that called serveDocs.
        if (docs != null) {
            docs.stop(0);
        }
    }

    LoadActivity launch(String appEntry) {
        // Starts the way the launcher would, so the activity sees the same action and categories
        // as a home-screen start.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (appEntry != null) {
            intent.putExtra("app_entry", appEntry);
        }
        // setup() runs create, start, post-create, resume and visible, so the welcome page has
        // already been loaded when this returns.
        controller = Robolectric.buildActivity(LoadActivity.class, intent).setup();
        activity = controller.get();
        // WV2 is the site view; WV1 is the welcome view.
        main = activity.findViewById(R.id.WV2);
        return activity;
    }

    boolean link(String url) {
        // Calls the activity's client the way WebView would for a clicked link. True means the
        // activity handled the URL itself and the view must not load it.
        return client().shouldOverrideUrlLoading(main, url);
    }

    WebViewClient client() {
        return shadowOf(main).getWebViewClient();
    }

    Intent nextActivity() {
        // Removes and returns the next activity intent the app started, or null when none remain,
        // so each call uses up one intent.
        return shadowOf(app).getNextStartedActivity();
    }

    static File saved(String name) throws Exception {
        // Creates an empty file in the app's folder on external storage. Finding it there is what
        // lets the activity open a document without downloading it.
        File folder = new File(Environment.getExternalStorageDirectory(), "com.peltelio.getlink");
        folder.mkdirs();
        File file = new File(folder, name);
        new FileOutputStream(file).close();
        return file;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds. Each pass runs queued main-looper
        // work, because downloads and posts finish on other threads and post their results back.
        // The final assert reports a timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    // once the app's registration is done, serves /docs/* with 2048 bytes (/docs/live/* chunked, with no length)
    // and 404 for the rest, as the HTTP proxy
    void serveDocs() throws Exception {
        // Waits for the registration task to end first, because its post to SERVER_URL goes
        // through the proxy and would otherwise reach this server, which answers 404 outside
        // /docs/.
        await(() -> activity.mRegisterTask == null);
        // Port 0 lets the system pick a free port.
        docs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        docs.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = path.startsWith("/docs/");
            // A length of 0 makes the server use chunked encoding, and -1 sends no body. So paths
            // under /docs/live/ carry no Content-Length, other /docs/ paths declare 2048, and both
            // send 2048 zero bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, !found ? -1 : path.startsWith("/docs/live/") ? 0 : 2048);
            if (found) {
                exchange.getResponseBody().write(new byte[2048]);
            }
            exchange.close();
        });
        docs.start();
        System.setProperty("http.proxyPort", String.valueOf(docs.getAddress().getPort()));
    }

    @Test
    public void startOnlineShowsWelcomeThenSite() {
        launch(null);
        WebView welcome = activity.findViewById(R.id.WV1);
        assertEquals("file:///android_asset/www/index_en.html", shadowOf(welcome).getLastLoadedUrl());
        assertNull(shadowOf(main).getLastLoadedUrl());

        // Advances the paused main looper by APP_DELAY, 3000 ms, so the delayed load of the site
        // runs.
        ShadowLooper.idleMainLooper(CommonUtilities.APP_DELAY, TimeUnit.MILLISECONDS);
        assertEquals(SITE, shadowOf(main).getLastLoadedUrl());
        assertTrue(main.getSettings().getUserAgentString()
                .endsWith(" REGID=" + GCMRegistrar.getRegistrationId(activity)));

        // The shadow WebView does not report finished loads, so the callback that swaps the views
        // is called by hand.
        client().onPageFinished(main, SITE);
        assertEquals(View.GONE, welcome.getVisibility());
        assertEquals(View.VISIBLE, main.getVisibility());
    }

    @Test
    public void startAtAppEntryPage() {
        launch("news.php");
        ShadowLooper.idleMainLooper(CommonUtilities.APP_DELAY, TimeUnit.MILLISECONDS);
        assertEquals(SITE + "news.php", shadowOf(main).getLastLoadedUrl());
    }

    @Test
    public void startOfflineOffersSavedDocuments() {
        // A null active network is the offline case; the test then expects a dialog instead of the
        // delayed site load.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_no_net), shadowOf(dialog).getMessage().toString());

        // Accepting is expected to open offline.php in the site view and to start no service, so
        // no registration is attempted while offline.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SITE + "offline.php", shadowOf(main).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void externalLinksOpenOutsideSiteLinksStay() {
        launch(null);
        // Hosts other than the site go to the system as ACTION_VIEW, and true keeps the WebView
        // from loading them.
        assertTrue(link("https://www.other.example/page"));
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.other.example/page", view.getDataString());

        assertFalse(link(SITE + "news.php"));
        assertNull(nextActivity());
    }

    @Test
    public void icalAddsCalendarEvent() {
        launch(null);
        // The ical link packs title_year/month/day/hour/minute. Here it should give the title
        // Annual meeting, starting on 14 May 2027 at 10:30 and lasting one hour.
        assertTrue(link("ical://Annual%20meeting_2027/5/14/10/30"));
        Intent event = nextActivity();
        assertEquals("Annual meeting", event.getStringExtra("title"));
        assertFalse(event.getBooleanExtra("allDay", true));
        long begin = event.getLongExtra("beginTime", 0);
        // GregorianCalendar counts months from 0, so 4 is May. Comparing whole minutes ignores any
        // seconds or milliseconds the activity may set.
        assertEquals(new GregorianCalendar(2027, 4, 14, 10, 30).getTimeInMillis() / 60000, begin / 60000);
        assertEquals(begin + 3600000, event.getLongExtra("endTime", 0));

        // Without an hour and minute, the event is expected to be all-day.
        link("ical://Holiday_2027/12/24");
        assertTrue(nextActivity().getBooleanExtra("allDay", false));
    }

    @Test
    public void pdfDownloadsThenOpens() throws Exception {
        launch(null);
        serveDocs();
        main.loadUrl(SITE + "documents.php");
        // The ipdf link keeps its host and path, and the file is fetched over plain HTTP, which
        // serveDocs answers through the proxy. A progress dialog shows while the download runs.
        assertTrue(link("ipdf://files.example/docs/report.pdf"));
        assertNotNull(ShadowDialog.getLatestDialog());
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent viewer = nextActivity();
        File file = new File(Environment.getExternalStorageDirectory(), "com.peltelio.getlink/report.pdf");
        assertEquals("application/pdf", viewer.getType());
        assertEquals("file://" + file.getPath(), viewer.getDataString());
        // A length of 2048 bytes shows the whole body was written to report.pdf.
        assertEquals(2048, file.length());

        // The live path sends no Content-Length, so the download must read to the end of the
        // stream rather than rely on a declared size.
        link("ipdf://files.example/docs/live/minutes.pdf");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("file://" + file.getParent() + "/minutes.pdf", nextActivity().getDataString());
        assertEquals(2048, new File(file.getParent(), "minutes.pdf").length());
    }

    @Test
    public void failedDownloadRemovesFileAndSaysSo() throws Exception {
        launch(null);
        serveDocs();
        main.loadUrl(SITE + "documents.php");
        // Paths outside /docs/ get 404 from serveDocs. The file started for it is expected to be
        // deleted, with a toast and no viewer.
        link("ipdf://files.example/missing/report.pdf");
        String failed = app.getString(R.string.message_download_failed);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "com.peltelio.getlink/report.pdf").exists());
        assertNull(nextActivity());
    }

    @Test
    public void savedPdfFromNewsViewOpensAndResetsSiteThenBackLeaves() throws Exception {
        File file = saved("report.pdf");
        launch(null);
        // From a news_view page, a saved file is expected to open at once, with no download, and
        // the site view to be sent back to SITE.
        shadowOf(main).pushEntryToHistory(SITE + "news_view.php?id=3");
        link("ipdf://files.example/docs/report.pdf");
        assertEquals("file://" + file.getPath(), nextActivity().getDataString());
        assertEquals(SITE, shadowOf(main).getLastLoadedUrl());

        shadowOf(main).pushEntryToHistory(SITE);
        // With the view at the site root, back finishes the activity instead of going back in
        // history.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void spreadsheetsOpenWithTheirTypes() throws Exception {
        // Both files exist, so no download runs; the MIME type follows the file extension, not the
        // xlsx scheme.
        saved("sheet.xlsx");
        saved("old.xls");
        launch(null);
        assertTrue(link("xlsx://files.example/docs/sheet.xlsx"));
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", nextActivity().getType());
        link("xlsx://files.example/docs/old.xls");
        assertEquals("application/vnd.ms-excel", nextActivity().getType());
    }

    @Test
    public void shareOffersTitleAndUrl() {
        launch(null);
        // snxx splits at the double underscore. The part before becomes an http URL, and the
        // decoded part after becomes the subject and the first line of the text.
        assertTrue(link("snxx://m.app.example/news.php?id=3__Good%20news"));
        // The started activity is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Good news", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Good news\nhttp://m.app.example/news.php?id=3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void videoOpensViewer() {
        launch(null);
        assertTrue(link("video://media.example/clips/intro.mp4"));
        Intent viewer = nextActivity();
        // The video scheme is replaced by http, and the type is set to video/mp4.
        assertEquals("http://media.example/clips/intro.mp4", viewer.getDataString());
        assertEquals("video/mp4", viewer.getType());
    }

    @Test
    public void offlinePageListsSavedDocumentsOnlyThere() throws Exception {
        saved("report.pdf");
        launch(null);
        main.loadUrl(SITE + "news.php");
        // On any page other than offline.php, ioffline is taken but does nothing, so the last
        // loaded URL stays the same.
        assertTrue(link("ioffline://"));
        assertEquals(SITE + "news.php", shadowOf(main).getLastLoadedUrl());

        main.loadUrl(SITE + "offline.php");
        link("ioffline://");
        // On offline.php, the names of the saved files are passed to the page's listSavedDocs
        // function through a javascript: URL.
        assertEquals("javascript:listSavedDocs(\"report.pdf\")", shadowOf(main).getLastLoadedUrl());
    }

    @Test
    public void mailtoWritesEmail() {
        launch(null);
        // Query values are URL-decoded, so %40 becomes @ and %20 becomes a space.
        assertTrue(link("mailto://?to=ir%40peltelio.example&subject=Annual%20report"));
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("ir@peltelio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Annual report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void telOpensDialler() {
        launch(null);
        // tel: keeps its number and opens the dialler, which needs no call permission.
        assertTrue(link("tel:+15550100"));
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
    }

    @Test
    @SuppressWarnings("removal")
    public void exitappEndsTheApp() {
        launch(null);
        // System.exit must not end the test JVM, so a SecurityManager records the exit code and
        // throws instead. checkPermission is overridden empty so that installing and later
        // restoring the manager are allowed.
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            link("exitapp://");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        // 0 is the exit status the app is expected to use; -1 would mean exit was never called.
        assertEquals(0, status[0]);
    }

    @Test
    public void backGoesBackThenLeavesAtStart() {
        launch(null);
        // History holds SITE and then news.php. The first back returns to SITE, and the second,
        // made at the site root, finishes the activity.
        shadowOf(main).pushEntryToHistory(SITE);
        shadowOf(main).pushEntryToHistory(SITE + "news.php");
        activity.onBackPressed();
        assertEquals(SITE, main.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseResumeAndDestroy() {
        // An executor that drops its work keeps the registration task from running, so the task is
        // still unfinished when the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(work -> { });
        // A kept id makes launch expected to create mRegisterTask for the server post, instead of
        // asking GCM for a new id.
        runGcmService(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91kept"));
        launch(null);
        controller.pause();
        assertTrue(shadowOf(main).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(main).wasOnResumeCalled());

        android.os.AsyncTask<Void, Void, Void> task = activity.mRegisterTask;
        controller.pause().stop().destroy();
        // Destroy is expected to cancel the unfinished task and unregister the DISPLAY_MESSAGE
        // receiver.
        assertTrue(task.isCancelled());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(CommonUtilities.DISPLAY_MESSAGE_ACTION)).isEmpty());
    }

    // runs the app's GCMIntentService with what GCM hands it, as the host would
    static void runGcmService(Intent intent) {
        // create and then startCommand with start id 1 hand the intent to the service, as the
        // system does after starting it.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void firstStartRegistersAndIdReachesServer() throws Exception {
        launch(null);
        // On a first start the activity is expected to ask GCMRegistrar for an id. Running the
        // registration intent it sends stores the id and posts it to AppServer.
        Intent registration = shadowOf(app).getNextStartedService();
        String regId = registration.getStringExtra("registration_id");
        runGcmService(registration);
        String registered = app.getString(R.string.gcm_registered, regId);
        // The post runs inside the service's callback, so the test waits both for the server to
        // hold the id and for the toast.
        await(() -> server.ids().contains(regId) && ShadowToast.showedToast(registered));
        assertEquals(regId, GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void unreachableServerUnregistersFromGcm() throws Exception {
        runGcmService(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91kept"));
        // With an id kept but the server stopped, the post fails. The app is then expected to
        // unregister from GCM, which GCMRegistrar sends as one service intent carrying
        // unregistered.
        server.stop();
        launch(null);
        await(() -> shadowOf(app).getAllStartedServices().size() == 1);
        Intent unregister = shadowOf(app).getAllStartedServices().get(0);
        assertEquals(app.getPackageName(), unregister.getStringExtra("unregistered"));
        assertEquals(GCMIntentService.class.getName(), unregister.getComponent().getClassName());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.server_register_error)));
    }

    @Test
    public void pushedMessageShowsToastAndOpensEntryPage() throws Exception {
        launch(null);
        // The RECEIVE intent carries the payload as extras, and onMessage reads message and
        // app_entry from them.
        runGcmService(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Results are out").putExtra("app_entry", "results.php"));
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).size() == 1 && ShadowToast.showedToast("Results are out"));
        android.app.Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Results are out", notification.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The PendingIntent's saved intent shows what tapping the notification would open.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoadActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("results.php", open.getStringExtra("app_entry"));
    }
}
