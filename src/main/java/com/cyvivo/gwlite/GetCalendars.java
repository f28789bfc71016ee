/*
 * Fetches the user's calendar list from the server through NetworkUtilities and, when the list is
 * non-empty but no calendar is included, asks whether to include them all. checkForCalendarsOff
 * stores the context string and activity in the instance. A background task then fetches and
 * filters the list, and the UI thread shows the prompt. Accepting starts one include request per
 * calendar and then refreshes the LiteActivity. The static calendarsChecked flag, also settable
 * through setDataFound, gates the fetch. Both network helpers hand their reply to one shared
 * parser.
 */
package com.cyvivo.gwlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetCalendars {
    private static final String TAG = "GetCalendars";

    // keep track of whether calendars were already checked; if true there is
    // no prompt for adding calendars

    private static boolean calendarsChecked = false;

    /**
     * Passing true suppresses later checks and prompts; passing false lets the next
     * checkForCalendarsOff fetch again.
     */
    public static void setDataFound(boolean dataFound) {
        calendarsChecked = dataFound;
    }

    /**
     * Written by checkForCalendarsOff and read by both inner tasks; a later call on the same
     * instance replaces them.
     */
    private String gwContext;
    private Activity parentActivity;

    /**
     * The static flag is set before the request, so the check runs at most once per process even
     * if the request fails, unless the screen went away before it could prompt.
     */
    private class checkCalendarsOffTask extends
            AsyncTask<String, String, ArrayList<CalendarObject>> {

        @Override
        protected ArrayList<CalendarObject> doInBackground(String... params) {
            if (!calendarsChecked) {
                calendarsChecked = true;

                ArrayList<CalendarObject> calendarItems = getCalendarItems(
                        gwContext, parentActivity);

                if (calendarItems != null) {
                    int foundEnabled = 0;
                    for (CalendarObject cal : calendarItems) {
                        if (cal.included) {
                            foundEnabled++;
                        }
                    }

                    // Only a non-empty list with every calendar excluded is returned; three
                    // calendars with one included give null and no prompt.
                    if (foundEnabled == 0 && calendarItems.size() > 0) {
                        return calendarItems;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<CalendarObject> calendarItems) {
            if (calendarItems != null && (parentActivity.isFinishing() || parentActivity.isDestroyed())) {
                // the screen went away during the check: no window to prompt in, so the next
                // load checks again
                calendarsChecked = false;
            } else if (calendarItems != null) {
                new AlertDialog.Builder(parentActivity)
                        .setCancelable(true)
                        .setMessage(
                                parentActivity
                                        .getString(R.string.no_calendars_on_prompt))
                        .setPositiveButton(parentActivity.getString(R.string.button_yes),
                        new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    GPLog.d(TAG, "yes");

                    // Each calendar gets its own task with include 1, and execute queues them on
                    // AsyncTask's default serial executor, so they run one after another. The cast
                    // below requires parentActivity to be a LiteActivity.
                    for (CalendarObject cal : calendarItems) {
                        new changeCalendarIncludeTask().execute(
                                parentActivity, cal.id, 1);
                    }

                    ((LiteActivity) parentActivity).doRefresh();
                }
            }).setNegativeButton(parentActivity.getString(R.string.button_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                int which) {
                                GPLog.d(TAG, "no");

                            }
                        }).create().show();
            }

        }

    }

    private class changeCalendarIncludeTask extends AsyncTask<Object, String, Void> {

        @Override
        protected Void doInBackground(Object... params) {

            // Parameters are positional: the activity, the calendar id and an Integer where 1
            // means include.
            Activity parentActivity = (Activity) params[0];
            String id = (String) params[1];
            Integer include = (Integer) params[2];

            changeCalendarInclude(gwContext, parentActivity, id, include);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    public void checkForCalendarsOff(String gwContext, Activity parentActivity) {
        this.gwContext = gwContext;
        this.parentActivity = parentActivity;

        new checkCalendarsOffTask().execute(gwContext);
    }

    /**
     * Returns null when gwContext is null, when the POST returns no text, or when checkForGWError
     * flags the reply.
     */
    public static ArrayList<CalendarObject> getCalendarItems(String gwContext, Activity activity) {
        if (gwContext != null) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs
                    .add(new BasicNameValuePair("User.interface",
                            "css"));
            nameValuePairs.add(new BasicNameValuePair("User.context",
                    gwContext));
            nameValuePairs.add(new BasicNameValuePair("action",
                    "Calendar.GetCalendars"));

            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            final String gwVersion = sharedPreferences.getString(
                    "GWVersion",
                    "7");
            // A stored GWVersion starting with 12, 14 or 18 selects the "jgcalendar" merge value,
            // and anything else selects "gcaldata"; with nothing stored, the default "7" gives
            // "gcaldata".
            if (gwVersion.startsWith("12") || gwVersion.startsWith("14")
                    || gwVersion.startsWith("18")) {
                nameValuePairs.add(new BasicNameValuePair("merge",
                        "jgcalendar"));
            }
            else {
                nameValuePairs.add(new BasicNameValuePair("merge",
                        "gcaldata"));
            }

            String result = NetworkUtilities.doHttpPost(activity,
                    nameValuePairs);

            if (result != null) {
                return parseGetCalendarItemsResult(result, activity);
            }

        }

        return null;

    }

    private static ArrayList<CalendarObject> parseGetCalendarItemsResult(String result, Activity activity) {
        // A reply flagged by checkForGWError yields null, not an empty list.
        boolean hasData = SubString.checkForGWError(result, activity, true);
        if (hasData) {
            ArrayList<CalendarObject> items = new ArrayList<CalendarObject>();

            NSScanner nsScanner = new NSScanner(result);
            // The reply is read by text scanning rather than a JSON parser. After the "multicals"
            // array opens, each object's fields are read in the fixed order name, id, drn,
            // included, color.
            nsScanner.scanPastString("\"multicals\" :");
            nsScanner.scanPastString("[");

            while (nsScanner.scanString("{")) {
                if (nsScanner.isAtEnd()) {
                    break;
                }
                CalendarObject co = new CalendarObject();
                // The name is the first quoted value in the object, whatever its key.
                nsScanner.scanPastString(": \"");

                co.name = nsScanner.scanUpToString("\"");

                nsScanner.scanPastString("\"id\" : \"");
                co.id = nsScanner.scanUpToString("\"");

                nsScanner.scanPastString("\"drn\" : \"");
                co.drn = nsScanner.scanUpToString("\"");

                nsScanner.scanPastString("\"included\" : ");
                // included is the raw text up to the next comma, so only "true" in any case sets
                // it; anything else, or nothing, leaves it false.
                String temp = nsScanner.scanUpToString(",");

                co.included = temp != null
                        && temp.equalsIgnoreCase("true");

                nsScanner.scanPastString("\"color\" : \"");
                co.color = nsScanner.scanUpToString("\"");

                items.add(co);

                // Moving past the closing brace and an optional comma sets up the next "{" check,
                // which ends the loop when no object follows.
                nsScanner.scanPastString("}");
                nsScanner.scanString(",");

            }

            return items;
        }
        return null;
    }

    /**
     * Changes one calendar's included setting by GET and returns the calendar list parsed from the
     * reply, or null under the same conditions as getCalendarItems.
     */
    public static ArrayList<CalendarObject> changeCalendarInclude(String gwContext, Activity parentActivity, String id, Integer include) {
        if (gwContext != null) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs
                    .add(new BasicNameValuePair("User.interface",
                            "css"));
            nameValuePairs.add(new BasicNameValuePair("User.context",
                    gwContext));

            nameValuePairs.add(new BasicNameValuePair("action", "Calendar.Include"));
            nameValuePairs.add(new BasicNameValuePair("Folder.id",
                    id));
            // 1 maps to "true"; any other value, such as 0, maps to "false".
            nameValuePairs.add(new BasicNameValuePair("Folder.included",
                    include == 1 ? "true" : "false"));

            // A second action pair follows the include pair, so the request carries both, and the
            // reply is parsed as a calendar list.
            nameValuePairs.add(new BasicNameValuePair("action", "Calendar.GetCalendars"));

            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(parentActivity);
            final String gwVersion = sharedPreferences.getString(
                    "GWVersion",
                    "7");
            if (gwVersion.startsWith("12") || gwVersion.startsWith("14")
                    || gwVersion.startsWith("18")) {
                nameValuePairs.add(new BasicNameValuePair("merge",
                        "jgcalendar"));
            }
            else {
                nameValuePairs.add(new BasicNameValuePair("merge",
                        "gcaldata"));
            }

            GPLog.d(TAG, "changeCalendarInclude");
            GPLog.d(TAG, nameValuePairs.toString());

            String result = NetworkUtilities.doHttpGet(parentActivity,
                    nameValuePairs, true);

            if (result != null) {
                return parseGetCalendarItemsResult(result, parentActivity);
            }
        }

        return null;

    }

}
