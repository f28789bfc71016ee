/*
 * Drives the launcher screen under Robolectric against a local WebAccServer. Each test starts the
 * server with chosen options and stores its URL and credentials in the shared preferences. It then
 * builds LiteActivity and waits through Screens.settle until the loading is done. The tests check
 * the options menu the screen prepares, the intents it starts, the server's request log and the
 * preferences. The server field is shared by start and stopServer, so every server a test starts
 * is stopped after it, even when the test fails.
 */
package com.cyvivo.gwlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webacc.WebAccServer;

/** The options menu, leaving and coming back, the rating prompt, saved state. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndLifecycleTest {
    /**
     * Set by start and read by the tests for the URL and the request log. It stays null in tests
     * that build the screen without start, which stopServer allows for.
     */
    private WebAccServer server;

    @After
    public void stopServer() {
        // Runs after each test and releases the port and threads of a started server; it is
        // skipped when no server was started.
        if (server != null) {
            server.stop();
        }
    }

    private ActivityController<LiteActivity> start(String... options) throws Exception {
        // The server must exist first because configure needs its URL. The preferences are written
        // before the activity is built, so its first load logs in with them.
        server = Screens.server(options);
        Screens.configure(server.url(), "alice", "secret");
        // setup drives create, start and resume; settle then lets the login and the first folder
        // load finish before the controller is returned.
        ActivityController<LiteActivity> controller = Robolectric.buildActivity(LiteActivity.class).setup();
        Screens.settle();
        return controller;
    }

    /** The menu as the action bar asks for it, and a tap on its item with the given title. */
    private static void tap(LiteActivity activity, int title) {
        // A fresh RoboMenu filled by onPrepareOptionsMenu shows the items as they stand now, such
        // as Refresh appearing only once a URL is stored.
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matches by displayed title, so the test needs no item id; the id of the match is
            // what clickMenuItem dispatches.
            if (item.getTitle().equals(activity.getString(title))) {
                shadowOf(activity).clickMenuItem(item.getItemId());
                // Lets any load, dialog or screen the item starts finish before the caller checks.
                Screens.settle();
                return;
            }
        }
        // Fails the test when the current state does not offer the item.
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /**
     * Lists the titles in menu order, each followed by ';', e.g. "Settings;Support;About;" before
     * a URL is stored.
     */
    private static String titles(LiteActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            b.append(menu.getItem(i).getTitle()).append(';');
        }
        return b.toString();
    }

    @Test
    public void menuOffersRefreshOnlyOnceAUrlIsSet() throws Exception {
        // Built without start, so no URL is in the preferences and Refresh is left out.
        LiteActivity first = Robolectric.buildActivity(LiteActivity.class).setup().get();
        assertEquals("Settings;Support;About;", titles(first));

        LiteActivity activity = start().get();
        assertEquals("Refresh;Settings;Support;About;", titles(activity));
        tap(activity, R.string.menu_item_refresh);
        // Two folder opens: one from the launch's own load and one from the Refresh tap.
        assertEquals(2, Collections.frequency(server.log(), "GET /gw/webacc VMLFolder.Open"));

        tap(activity, R.string.menu_general_settings);
        assertEquals(EditPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportSendsTheDeviceDetailsAndAttachesTheLogs() throws Exception {
        LiteActivity activity = start().get();

        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does. With no
        // logs folder on storage it is a plain ACTION_SEND with the device details as text.
        tap(activity, R.string.support_button);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("App: Mail Lite - 1.0"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("GW Webaccess URL: " + server.url()));

        // With storage mounted and readable and a log file present, the same tap attaches files,
        // which turns the send into ACTION_SEND_MULTIPLE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The app's external files folder under the storage root; the one file made here is the
        // only attachment expected.
        File logs = new File(Environment.getExternalStorageDirectory(), "Android/data/com.cyvivo.gwlite/files/logs");
        assertTrue(logs.mkdirs());
        File log = new File(logs, "log1.txt");
        assertTrue(log.createNewFile());
        tap(activity, R.string.support_button);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Collections.singletonList(Uri.fromFile(log)), streams);
    }

    @Test
    public void aboutShowsTheNameAndVersion() throws Exception {
        LiteActivity activity = start().get();

        tap(activity, R.string.menu_general_about);

        // About builds an AlertDialog, so the latest one is the dialog under check.
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mail Lite", shadowOf(about).getTitle().toString());
        assertEquals("Version 1.0", Screens.dialogMessage());
    }

    /**
     * Simulates leaving: pause and stop, then the UI-hidden trim, delivered by hand to both the
     * application and the activity. settle lets the logout requests finish before whileAway checks
     * the state. start and resume then bring the screen back, and the last settle lets it log in
     * again.
     */
    private static void leaveAndComeBack(ActivityController<LiteActivity> controller, Runnable whileAway) {
        controller.pause().stop();
        // the system tells the application and its screens that no screen is visible any more
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Screens.settle();
        whileAway.run();
        controller.start().resume();
        Screens.settle();
    }

    @Test
    public void leavingLogsOutAndComingBackLogsIn() throws Exception {
        ActivityController<LiteActivity> controller = start();

        leaveAndComeBack(controller, () -> {
            // Checked while away: the logout reached the server and the stored context was
            // removed.
            assertTrue(server.log().contains("POST /gw/webacc User.Logout"));
            assertNull(Screens.prefs().getString("GWContext", null));
        });

        // Coming back logs in a second time and stores a fresh context.
        assertEquals(2, Collections.frequency(server.log(), "POST /gw/webacc User.Login"));
        assertNotNull(Screens.prefs().getString("GWContext", null));
    }

    @Test
    public void leavingAlsoLogsOutOfTheAccessManager() throws Exception {
        // With --nam the server's log also shows the access manager logout when the screen is
        // left, and the screen still logs in again on return.
        ActivityController<LiteActivity> controller = start("--nam");

        leaveAndComeBack(controller, () -> {
            assertTrue(server.log().contains("POST /nidp/app/logout "));
            assertFalse(Screens.prefs().contains("namLogoutURL"));
        });

        assertNotNull(Screens.prefs().getString("GWContext", null));
    }

    /** Loads the data again, each time counting as a launch once the calendar shows. */
    private static void reload(LiteActivity activity, int times) {
        for (int i = 0; i < times; i++) {
            activity.doRefresh();
            Screens.settle();
        }
    }

    @Test
    public void ratingIsOfferedAfterFiveLaunchesAndTheAnswerKept() throws Exception {
        LiteActivity activity = start().get();
        // The launch from start counts as the first, so three reloads make four launches and no
        // prompt; the next reload makes five.
        reload(activity, 3);
        assertNull(Screens.dialogMessage());

        reload(activity, 1);
        assertEquals("If you like Mail Lite, please take a moment to rate it.", Screens.dialogMessage());
        // Rate opens the store page through ACTION_VIEW.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.cyvivo.gwlite", store.getDataString());

        // After Rate, six more launches, more than another five, bring no prompt, so the answer is
        // kept.
        reload(activity, 6);
        assertNull(Screens.dialogMessage());
    }

    @Test
    public void laterAsksAgainAfterFiveMoreLaunches() throws Exception {
        LiteActivity activity = start().get();
        // Start plus four reloads reaches the fifth launch and shows the prompt; the neutral
        // button is Later.
        reload(activity, 4);
        Screens.answer(DialogInterface.BUTTON_NEUTRAL);

        // Four launches after Later are not enough; the fifth brings the prompt back.
        reload(activity, 4);
        assertNull(Screens.dialogMessage());
        reload(activity, 1);
        assertNotNull(Screens.dialogMessage());
    }

    @Test
    public void screensComeBackFromSavedStateWithoutReloading() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<LiteActivity> summary = start();
        String rows = Screens.rows(summary.get());
        ActivityController<MailitemView> message = Robolectric.buildActivity(MailitemView.class,
                new Intent(RuntimeEnvironment.getApplication(), MailitemView.class).putExtra("drn", "m4.1@1")).setup();
        Screens.settle();
        // The WebView's last loaded data is the rendered HTML, to be compared after recreation.
        String body = shadowOf(message.get().webView).getLastLoadDataWithBaseURL().data;
        // The URL carries the context stored by the login, so the viewer's request runs in the
        // logged-in session.
        ActivityController<AttachmentViewer> attachment = Robolectric.buildActivity(AttachmentViewer.class,
                new Intent(RuntimeEnvironment.getApplication(), AttachmentViewer.class).putExtra("attachmentUrl",
                        "/gw/webacc?User.context=" + Screens.prefs().getString("GWContext", "") + "&action=Attachment.View&Item.drn=m1.1@1&Item.Attachment.id=1")).setup();
        Screens.settle();
        String report = shadowOf((android.webkit.WebView) attachment.get().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(report.contains("Revenue: 120"));
        // Request count before recreating. Each recreate goes through saved instance state, and an
        // equal count afterwards shows nothing was fetched again.
        int requests = server.log().size();

        summary.recreate();
        message.recreate();
        attachment.recreate();
        Screens.settle();

        assertEquals(rows, Screens.rows(summary.get()));
        assertEquals(body, shadowOf(message.get().webView).getLastLoadDataWithBaseURL().data);
        assertEquals(report, shadowOf((android.webkit.WebView) attachment.get().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        assertEquals(requests, server.log().size());
    }

    @Test
    public void attachmentTurnedWhileLoadingLoadsInTheNewScreen() throws Exception {
        start();
        List<Runnable> waiting = new ArrayList<>();
        // Parks every AsyncTask in waiting instead of running it, so the viewer's load is still
        // pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<AttachmentViewer> attachment = Robolectric.buildActivity(AttachmentViewer.class,
                new Intent(RuntimeEnvironment.getApplication(), AttachmentViewer.class).putExtra("attachmentUrl",
                        "/gw/webacc?User.context=" + Screens.prefs().getString("GWContext", "") + "&action=Attachment.View&Item.drn=m1.1@1&Item.Attachment.id=1")).setup();

        // Destroys the first viewer while its load is parked, and builds its replacement.
        attachment.recreate();
        // The real pool is restored before the parked tasks are released, so settle, which watches
        // that pool, waits for them and for any tasks they start.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waiting.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        Screens.settle();

        android.webkit.WebView webView = attachment.get().findViewById(R.id.webView);
        // The new screen's WebView holds the report, so a load begun by the old screen reached the
        // new one. String.valueOf turns missing data into "null", making the check fail rather
        // than throw.
        assertTrue(String.valueOf(shadowOf(webView).getLastLoadDataWithBaseURL().data).contains("Revenue: 120"));
    }
}
