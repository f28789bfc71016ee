/*
 * Sets up process-wide state when the app process starts, and holds the preference keys and build
 * flags that other classes read. onCreate first drops any stored GWContext, so the first request
 * after a process restart has to log in again. It then creates the shared HTTP client and the
 * WebView cookie sync manager, and loads the pinned certificate into CertificateManager before any
 * activity can use it. Last, it empties the external logs folder through getLogSavePath.
 */
package com.cyvivo.gwlite;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.util.Locale;

public class ApplicationEx extends Application {

    protected static final boolean kUseSSLv3 = false;

    /**
     * Keys into the default SharedPreferences. AttachmentViewer reads kURLSetting to get the
     * server URL that attachment paths are resolved against.
     */
    protected static final String kURLSetting = "gwURL";
    protected static final String kUsernameSetting = "username";
    protected static final String kPasswordSetting = "password";
    protected static final String kNewPasswordSetting = "newPassword";
    protected static final String kNumberOfEmailsPerMaillist = "numberOfEmailsPerMaillist";
    protected static final String kSignatureOn = "gwwaSigOn";
    protected static final String kSearchFrequentContactsLast = "searchFrequentContactsLast";
    protected static final String kLastNameFirstABSearch = "lastNameFirstABSearch";
    protected static final String kFromAptAddress = "fromAptAddress";

    protected static final String kGWVersion = "GWVersion";
    protected static final String kGW2018Version = "18";
    protected static final String kGW2014Version = "14";
    protected static final String kGW2012Version = "12";

    /**
     * onCreate removes this key on every process start, so a session context never outlives the
     * process that created it.
     */
    protected static final String kGWContext = "GWContext";

    protected static final String kNAMLogoutUrlSetting = "namLogoutURL";

    protected static final String ACTIVITY_RESULT_REFRESH = "RefreshMailList";

    protected static final String kTemplateErrorVersion = "templateErrorVersion";

    protected static final String kHideNotes = "hideNotes";
    protected static final String kHideTasks = "hideTasks";
    protected static final String kHideAppointments = "hideAppointments";

    private static final String TAG = "ApplicationEx";

    /**
     * kAppRaterType has the same value as kAppRaterTypeGoogle, which selects that variant among
     * the three codes below.
     */
    protected static final int kAppRaterType = 1;
    protected static final int kAppRaterTypeNone = 0;
    protected static final int kAppRaterTypeGoogle = 1;
    protected static final int kAppRaterTypeAmazon = 2;


    protected static final boolean kAdvancedLogging = false;

    // change to 'true' if you want to support Custom Volume Customers
    protected static final boolean kCustomVolumeCustomerBuild = false;
    // use this if you want to hardcode the URL
    protected static final String kCustomVolumeCustomerUrl = "";

    @Override
    public void onCreate() {
        super.onCreate();
        GPLog.d(TAG, "ApplicationEx onCreate");

        // clear any existing GWcontext since we'll need to log back in again
        // to establish a new session with the server in case it was recycled
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        // Removing the key, rather than writing an empty value, makes later getString calls return
        // their default.
        editor.remove(kGWContext);
        // apply() writes to disk asynchronously, so onCreate doesn't block on I/O, while the
        // in-memory preferences show the removal at once.
        editor.apply();
        // Start http client
        NetworkUtilities.getHttpClient();
        // needs to happen for WebView
        CookieSyncManager.createInstance(this);
        // needs to happen in order to load up SSL certificate
        CertificateManager.getInstance().loadPinnedCertificate(getApplicationContext());

        // Called for its side effect of emptying the logs directory; the returned File is not
        // kept.
        getLogSavePath(null);
    }

    /**
     * Builds <external storage>/Android/data/<package>/files/logs/, creates it when storage
     * permissions are granted, and deletes every entry directly inside it. Returns null unless the
     * storage state is MEDIA_MOUNTED. For example, MEDIA_MOUNTED_READ_ONLY sets only the available
     * flag, so the check below fails and nothing is touched.
     */
    private File getLogSavePath(Activity activity) {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        File pathFile = null;

        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            // Get the external storage directory
            GPLog.d(TAG, "getExternalStorageDirectory");

            String sdCardDirectory = getApplicationContext().getPackageName();
            File sdCard = Environment.getExternalStorageDirectory();
            // Get a file within the folder.
            pathFile = new File(sdCard.getAbsolutePath() + "/Android/data/" + sdCardDirectory + "/files/logs/");
            // Without permission the directory is not created, but a directory that already exists
            // is still cleaned below.
            if (PermissionManager.areStoragePermissionsAllowed(getApplicationContext())) {
                // Make sure the path directory exists.
                if (!pathFile.exists()) {
                    // Make it, if it doesn't exit
                    pathFile.mkdirs();
                }
            }

            // clean up temp files
            if (pathFile.exists()) {
                // listFiles returns null on an I/O error, hence the null check. File.delete fails
                // on a non-empty subdirectory, so such entries remain.
                File[] files = pathFile.listFiles();
                if (files != null) {
                    for (File f : files) {
                        GPLog.d(TAG, String.format(Locale.getDefault(), "delete temp file: %s", f.getAbsolutePath()));
                        // A failed delete is only logged, and the loop carries on with the
                        // remaining files.
                        if (!f.delete()) {
                            GPLog.d(TAG, String.format(Locale.getDefault(), "failed to delete: %s", f.getAbsolutePath()));
                        }
                    }
                }
            }
        }

        return pathFile;
    }
}
