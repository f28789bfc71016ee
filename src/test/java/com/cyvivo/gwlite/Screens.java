/*
 * Helpers shared by the Robolectric tests. They start the WebAccServer on a free port with the
 * sample store, write preferences as the settings screen does, launch the start screen, and read
 * rows, dialogs and titles off the screens. settle is what the other helpers and tests rely on. It
 * keeps idling the main looper and watching AsyncTask's thread pool until both stay quiet for
 * three checks in a row. By then background loads, their callbacks and any tasks those callbacks
 * start have finished. The class holds no state of its own; everything lives in the application's
 * default preferences and Robolectric's shadows.
 */
package com.cyvivo.gwlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webacc.WebAccServer;

/**
 * What the tests and the launcher share: letting the app's background work finish the way the
 * host's main loop would, and reading what a screen shows.
 */
class Screens {

    /** A server stand-in on a free port with the sample store, and the options given. */
    static WebAccServer server(String... options) throws Exception {
        // Port 0 lets the system pick a free port, so parallel or repeated servers never collide;
        // the caller's options come after these defaults.
        List<String> args = new ArrayList<>(Arrays.asList("--port", "0", "--data", "stubs/webacc/sample.txt"));
        args.addAll(Arrays.asList(options));
        return WebAccServer.start(args.toArray(new String[0]));
    }

    /** A store file holding the given lines. */
    static String store(String... lines) throws IOException {
        // Each call makes a new temp file, removed when the JVM exits, and returns its path.
        Path file = Files.createTempFile("store", ".txt");
        file.toFile().deleteOnExit();
        Files.write(file, Arrays.asList(lines));
        return file.toString();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The settings as the settings screen stores them; a context of earlier settings is dropped. */
    static void configure(String url, String user, String password) {
        // Removing GWContext makes the next screen log in fresh instead of reusing a context from
        // earlier settings. A null password leaves any stored one untouched.
        SharedPreferences.Editor editor = prefs().edit().putString("gwURL", url).putString("username", user).remove("GWContext");
        if (password != null) {
            // Stored in the form SimpleCrypto.newEncrypt produces, as the password dialog writes
            // it.
            editor.putString("newPassword", SimpleCrypto.newEncrypt(password));
        }
        // commit writes at once, so a screen built right after sees the values.
        editor.commit();
    }

    /** Starts the app's launcher screen and lets its loading finish. */
    static LiteActivity launch() {
        LiteActivity activity = Robolectric.buildActivity(LiteActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Clicks a button of the latest alert dialog and lets what it starts finish. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    /** Runs the main looper until no AsyncTask is at work and no message is waiting. */
    static void settle() {
        // AsyncTask's shared pool is a ThreadPoolExecutor, whose active count and queue show
        // whether tasks are still running.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 30 seconds, so a hung task fails the test instead of blocking it.
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        // Three quiet checks in a row are needed because a finished task may post a callback that
        // starts another task, and one quiet look could fall between them. For example, busy,
        // quiet, busy resets the count to 0.
        while (quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app's background work did not finish");
            }
            try {
                // Sleeps longer while tasks run, to let them progress, and briefly while only
                // confirming quiet.
                Thread.sleep(busy ? 20 : 5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The six rows of the summary screen, one line each, as their views show them. */
    static String rows(LiteActivity activity) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        StringBuilder b = new StringBuilder();
        // A null adapter, before any data is loaded, gives an empty string.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // getView with no recycled view builds each row anew, as the list would.
            b.append(text(adapter.getView(i, null, list))).append('\n');
        }
        return b.toString();
    }

    /** The texts of a row's visible text views, joined by " | ". */
    static String text(View row) {
        StringBuilder b = new StringBuilder();
        // The ids are read in a fixed order, and ids missing from a row's layout are skipped, so
        // status rows and mail rows both give one line.
        for (int id : new int[]{R.id.statusLabel, R.id.statusValue, R.id.subjectLabel, R.id.fromLabel, R.id.dateLabel}) {
            TextView t = row.findViewById(id);
            if (t != null) {
                // The separator goes only between texts that are present.
                b.append(b.length() > 0 ? " | " : "").append(t.getText());
            }
        }
        return b.toString();
    }

    /** The message of the latest dialog that is showing, or null. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so an answered prompt reads as null.
        if (d == null || !d.isShowing()) {
            return null;
        }
        if (d instanceof AlertDialog) {
            // Some dialogs carry their text as the message and others as a custom TextView; any
            // other view gives an empty string.
            CharSequence m = shadowOf((AlertDialog) d).getMessage();
            if (m != null && m.length() > 0) {
                return m.toString();
            }
            View v = shadowOf((AlertDialog) d).getView();
            return v instanceof TextView ? ((TextView) v).getText().toString() : "";
        }
        // A dialog that is not an alert gives its toString, which only shows that one is up.
        return d.toString();
    }

    static String title(Activity activity) {
        // A screen without an action bar gives an empty title rather than failing.
        return activity.getActionBar() == null ? "" : String.valueOf(activity.getActionBar().getTitle());
    }
}
