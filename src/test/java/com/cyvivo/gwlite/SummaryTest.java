/*
 * Tests LiteActivity's summary list, each test running it against a WebAccServer started with the
 * given options and a store of users, mail and calendar items. The launch helper starts that
 * server, points the app's settings at it as the user alice, and opens the activity. The rows are
 * then read back as text. The server field holds the last server started so that the @After method
 * can stop it. Tests that start several servers therefore stop each one themselves before the next
 * launch.
 */
package com.cyvivo.gwlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webacc.WebAccServer;

/** The summary screen, today's calendar and the calendars-off check. */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {
    private WebAccServer server;

    @After
    public void stopServer() {
        // Null when a test fails before it starts a server.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Expected start of the list for the default store: five counts, then the first message as
     * subject, sender and a trailing separator. Tests compare with startsWith, so the rest of that
     * row and all later rows are not checked.
     */
    private static final String SAMPLE_ROWS = "Mailbox | 4\nUnread | 2\nToday's appointments | 2\nToday's tasks | 2\n"
            + "Today's notes | 1\nQuarterly report and the numbers behind it, with a chart fo... | Bob Brown | ";

    private LiteActivity launch(String... options) throws Exception {
        server = Screens.server(options);
        Screens.configure(server.url(), "alice", "secret");
        return Screens.launch();
    }

    /**
     * Position 5 is the first message, after the five count rows. A null convertView makes the
     * adapter build a new row view.
     */
    private static View messageRow(LiteActivity activity) {
        ListView list = activity.getListView();
        return list.getAdapter().getView(5, null, list);
    }

    /**
     * A label whose typeface was never set has none, which counts as normal style.
     */
    private static int style(TextView label) {
        return label.getTypeface() == null ? Typeface.NORMAL : label.getTypeface().getStyle();
    }

    @Test
    public void summaryShowsTheSixRows() throws Exception {
        LiteActivity activity = launch("--version", "18.2.0");

        assertTrue(Screens.rows(activity), Screens.rows(activity).startsWith(SAMPLE_ROWS));
        View row = messageRow(activity);
        // The sample's first message is expected in bold. The read message in
        // readMessageShowsItsReplyAndForwardIcon is expected in normal style.
        assertEquals(Typeface.BOLD, style(row.findViewById(R.id.subjectLabel)));
        ImageView attachment = row.findViewById(R.id.itemAttachmentImage);
        // getCreatedFromResId tells which drawable resource the image was made from.
        assertEquals(R.drawable.iconattach, shadowOf(attachment.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row.findViewById(R.id.itemStatusImage).getVisibility());
        assertEquals("Mailbox", Screens.title(activity));
    }

    @Test
    public void olderPageStylesShowTheSameRows() throws Exception {
        for (String version : new String[]{"8.0.3", "12.0.2"}) {
            LiteActivity activity = launch("--version", version);
            assertTrue(version + ": " + Screens.rows(activity), Screens.rows(activity).startsWith(SAMPLE_ROWS));
            // Stopped here because the next launch replaces the field, and the @After method only
            // stops the last server.
            server.stop();
        }
    }

    @Test
    public void readMessageShowsItsReplyAndForwardIcon() throws Exception {
        // The block has no unread line, so the server keeps the message read. With both replied
        // and forwarded set, the server draws its combined reply-and-forward icon.
        LiteActivity activity = launch("--data", Screens.store("user alice secret Alice Adams",
                "mail m1", "from Dan Dorsey <dan@example.com>", "subject Re: plans", "date today 08:00", "replied", "forwarded", "end"));

        View row = messageRow(activity);
        // The first 25 characters are subject, separator, the name before the address and another
        // separator: 9 + 3 + 10 + 3. The date after them is cut off.
        assertEquals("Re: plans | Dan Dorsey | ", Screens.text(row).substring(0, 25));
        assertEquals(Typeface.NORMAL, style(row.findViewById(R.id.subjectLabel)));
        ImageView status = row.findViewById(R.id.itemStatusImage);
        assertEquals(R.drawable.msgstatusfr, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row.findViewById(R.id.itemAttachmentImage).getVisibility());
    }

    @Test
    public void fullPageShowsThePageSizeOrMore() throws Exception {
        List<String> store = new ArrayList<>();
        store.add("user alice secret Alice Adams");
        for (int i = 1; i <= 12; i++) {
            store.add("mail m" + i + "\nfrom Bob\nsubject Message " + i + "\ndate today-" + i + "\nend");
        }
        // Twelve read messages dated 1 to 12 days back, none of them unread.
        server = Screens.server("--data", Screens.store(store.toArray(new String[0])));
        Screens.configure(server.url(), "alice", "secret");
        // With ten to a page, the twelve messages fill the first page and leave more, so the count
        // is expected as 10 or more rather than 12.
        Screens.prefs().edit().putString("numberOfEmailsPerMaillist", "10").commit();
        LiteActivity activity = Screens.launch();

        assertTrue(Screens.rows(activity), Screens.rows(activity).startsWith("Mailbox | 10 or more\nUnread | 0\n"));
    }

    @Test
    public void messageRowOpensTheMessage() throws Exception {
        LiteActivity activity = launch();

        // Position 5 is the first message row.
        shadowOf(activity.getListView()).performItemClick(5);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MailitemView.class.getName(), intent.getComponent().getClassName());
        // The server forms a drn as the item id plus .1@1, so this is message m1.
        assertEquals("m1.1@1", intent.getStringExtra("drn"));
    }

    @Test
    public void hiddenCalendarItemsAreNotCounted() throws Exception {
        for (String version : new String[]{"18.2.0", "8.0.3"}) {
            // Appointments and notes are hidden before launch, while tasks stay shown.
            Screens.prefs().edit().putBoolean("hideAppointments", true).putBoolean("hideNotes", true).commit();
            LiteActivity activity = launch("--version", version);
            assertTrue(version + ": " + Screens.rows(activity), Screens.rows(activity).contains(
                    "Today's appointments | 0\nToday's tasks | 2\nToday's notes | 0\n"));

            // The hidden kinds then swap before the same activity refreshes.
            Screens.prefs().edit().putBoolean("hideAppointments", false).putBoolean("hideNotes", false)
                    .putBoolean("hideTasks", true).remove("GWContext").commit();
            activity.doRefresh();
            Screens.settle();
            assertTrue(version + ": " + Screens.rows(activity), Screens.rows(activity).contains(
                    "Today's appointments | 2\nToday's tasks | 0\nToday's notes | 1\n"));
            server.stop();
            // Removed so the next pass starts with only the two preferences it sets itself.
            Screens.prefs().edit().remove("hideTasks").commit();
        }
    }

    @Test
    public void version8OffersToIncludeCalendarsWhenNoneIs() throws Exception {
        GetCalendars.setDataFound(false);
        // Both calendars start excluded, and the server lists no items from calendars that are not
        // included.
        String store = Screens.store("user alice secret Alice Adams",
                "calendar personal excluded #2e7d32 Personal", "calendar team excluded #1565c0 Team",
                "appointment a1 team", "subject Team meeting", "date today 10:00", "end",
                "note n1 personal", "subject Call back", "date today", "end");

        // a screen that goes away before the check answers leaves the offer to the next load
        server = Screens.server("--version", "8.0.3", "--data", store);
        Screens.configure(server.url(), "alice", "secret");
        List<Runnable> waiting = new ArrayList<>();
        // AsyncTasks are queued in the list instead of run, so the loop can run them one at a
        // time.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<LiteActivity> gone = Robolectric.buildActivity(LiteActivity.class).setup();
        // Queued tasks run, with the main looper delivering each result, until the calendars
        // request has reached the server. The looper is not idled after that request, so its
        // answer never reaches the screen before the screen is destroyed.
        while (!server.log().contains("POST /gw/webacc Calendar.GetCalendars")) {
            waiting.remove(0).run();
            if (!server.log().contains("POST /gw/webacc Calendar.GetCalendars")) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        gone.pause().stop().destroy();
        // Restores normal task execution for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Screens.settle();
        assertNull(Screens.dialogMessage());
        // Stopped before launch starts another server, which replaces the field.
        server.stop();

        LiteActivity activity = launch("--version", "8.0.3", "--data", store);
        assertTrue(Screens.rows(activity).contains("Today's appointments | 0\n"));
        assertEquals(activity.getString(R.string.no_calendars_on_prompt), Screens.dialogMessage());

        // Answering yes makes the app include the calendars, which the server records for each
        // calendar.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(server.isIncluded("personal") && server.isIncluded("team"));
        // After inclusion the rows count the team meeting, no tasks (this store has none) and the
        // personal note.
        assertTrue(Screens.rows(activity), Screens.rows(activity).contains("Today's appointments | 1\nToday's tasks | 0\nToday's notes | 1\n"));
    }
}
