/*
 * Decides on each launch whether to ask for a store rating. The launch count lives in the default
 * shared preferences and grows by one on each call to app_launched. From the fifth launch on, the
 * dialog shows on every launch until one of its buttons resets the count or ends the prompts. The
 * store chosen in ApplicationEx.kAppRaterType also picks the link that the rate button opens.
 */
package com.cyvivo.gwlite;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Counts the app's launches and, once LAUNCHES_UNTIL_PROMPT is reached, offers to rate the app in
 * the store that ApplicationEx.kAppRaterType names. "Later" starts the count again and "never"
 * (or rating it) ends the prompts; both answers are kept in the preferences.
 */
class AppRater {
    private static final String TAG = "AppRater";
    private static final int LAUNCHES_UNTIL_PROMPT = 5;
    private static final String kLaunchCount = "appRaterLaunchCount";
    private static final String kDontShowAgain = "appRaterDontShowAgain";

    static void app_launched(Context context) {
        // With no store configured, the count is not kept at all.
        if (ApplicationEx.kAppRaterType == ApplicationEx.kAppRaterTypeNone) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(kDontShowAgain, false)) {
            return;
        }
        // Example: a stored count of 4 becomes 5 here, which meets LAUNCHES_UNTIL_PROMPT and shows
        // the dialog. apply writes in the background, so the local value is used rather than read
        // back.
        int launchCount = prefs.getInt(kLaunchCount, 0) + 1;
        prefs.edit().putInt(kLaunchCount, launchCount).apply();
        GPLog.d(TAG, "launch " + launchCount);

        // The check is >= rather than ==. If the dialog is dismissed without pressing a button,
        // the count keeps growing and the dialog shows again on every later launch.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        String appName = context.getString(R.string.app_name);
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.rate_title, appName))
                .setMessage(context.getString(R.string.rate_message, appName))
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the store is opened, so the prompts end even when
                        // no store app can be launched.
                        prefs.edit().putBoolean(kDontShowAgain, true).apply();
                        try {
                            // Opening the link needs an app that handles the market or amzn
                            // scheme. Without one, the toast below is shown in place of an
                            // ActivityNotFoundException.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl(context))));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, R.string.error_no_application_installed, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting the count back to 0 means five more launches before the next
                        // prompt.
                        prefs.edit().putInt(kLaunchCount, 0).apply();
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(kDontShowAgain, true).apply();
                    }
                })
                .show();
    }

    private static String storeUrl(Context context) {
        // Every rater type except Amazon gets the market link.
        if (ApplicationEx.kAppRaterType == ApplicationEx.kAppRaterTypeAmazon) {
            return "amzn://apps/android?p=" + context.getPackageName();
        }
        return "market://details?id=" + context.getPackageName();
    }
}
