package com.cyvivo.gwlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests and the launcher share: letting the app's background work finish the way the
 * host's main loop would, and reading what a screen shows.
 */
class Screens {

    /** Runs the main looper until no AsyncTask is at work and no message is waiting. */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app's background work did not finish");
            }
            try {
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
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            b.append(text(adapter.getView(i, null, list))).append('\n');
        }
        return b.toString();
    }

    /** The texts of a row's visible text views, joined by " | ". */
    static String text(View row) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.statusLabel, R.id.statusValue, R.id.subjectLabel, R.id.fromLabel, R.id.dateLabel}) {
            TextView t = row.findViewById(id);
            if (t != null) {
                b.append(b.length() > 0 ? " | " : "").append(t.getText());
            }
        }
        return b.toString();
    }

    /** The message of the latest dialog that is showing, or null. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        if (d instanceof AlertDialog) {
            CharSequence m = shadowOf((AlertDialog) d).getMessage();
            if (m != null) {
                return m.toString();
            }
            View v = shadowOf((AlertDialog) d).getView();
            return v instanceof TextView ? ((TextView) v).getText().toString() : "";
        }
        return d.toString();
    }

    static String title(Activity activity) {
        return activity.getActionBar() == null ? "" : String.valueOf(activity.getActionBar().getTitle());
    }
}
