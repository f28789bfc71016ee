/*
 * Builds the About dialog when asked. The package manager is queried for this package's installed
 * version name, which is then set into the about_version text under the app's name with a single
 * OK button.
 */
package com.cyvivo.gwlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Builds the About dialog: the app's name and the version of its package.
 */
class AboutDialogBuilder {

    AlertDialog create(Context context, Activity activity) throws PackageManager.NameNotFoundException {
        // Flags 0 asks for no extra package details, since only versionName is read. If the lookup
        // throws NameNotFoundException, create passes it to its caller.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(context.getString(R.string.about_version, packageInfo.versionName))
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }
}
