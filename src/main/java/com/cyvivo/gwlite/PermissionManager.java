/*
 * Checks and requests the two external-storage permissions listed in the permissions array.
 * permissionsNeeded collects those not yet granted, and areStoragePermissionsAllowed reports
 * whether that list is empty. requestStoragePermissions asks for the missing ones on the UI
 * thread, first showing an explanatory dialog when Android says a rationale should be shown for
 * any listed permission.
 */
package com.cyvivo.gwlite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

class PermissionManager {
    public static boolean areStoragePermissionsAllowed(Context context) {
        List<String> permissionsNeeded = permissionsNeeded(context);
        return permissionsNeeded.isEmpty();
    }
    /**
     * Returns a new list, in array order, holding each listed permission that the context has not
     * been granted; an empty list means all of them are granted.
     */
    private static List<String> permissionsNeeded(Context context) {
        List<String> permissionsNeeded = new ArrayList<>();
        for( String p: permissions ) {
            int permission = ContextCompat.checkSelfPermission(context, p);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(p);
            }
        }
        return permissionsNeeded;
    }
    public static void requestStoragePermissions(Activity activity) {
        // The missing set is computed here, on the caller's thread, and is captured by the
        // Runnable and the click listener below; nothing is shown or requested when it is empty.
        final List<String>  permissionsNeeded = permissionsNeeded(activity.getBaseContext());
        if( ! permissionsNeeded.isEmpty() ) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    List<String> permissionsToExplain = new ArrayList<>();
                    for (String p : permissions) {
                        // Rationale is checked over all listed permissions, not only the missing
                        // ones, so a single permission that needs explaining is enough to show the
                        // dialog.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                            permissionsToExplain.add(p);
                        }
                    }
                    if (!permissionsToExplain.isEmpty()) {
                        String message = activity.getString(R.string.RequestStoragePermission);
                        new AlertDialog.Builder(activity)
                                .setMessage(message)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i) {
                                        // Request code 24 is the same as in the path without a
                                        // dialog, so the activity's permission-result callback
                                        // sees the same code either way; Cancel requests nothing.
                                        ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 24);
                                    }
                                })
                                .setNegativeButton(R.string.button_cancel, null)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 24);
                    }
                }
            });
        }
    }
    /**
     * The order here sets the order of the lists that are returned and requested.
     */
    private static final String[] permissions = new String[] {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };
}
