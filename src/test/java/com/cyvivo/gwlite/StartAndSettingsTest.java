/*
 * Checks the start-up paths and the settings screen: the start screen with no stored URL, the
 * application's onCreate, the password dialog of EditPreferences, and SimpleCrypto on stored
 * passwords. The tests write to the default preferences through the prefs field before building a
 * screen, so the screen reads those values on create. The password dialog is reached by clicking
 * the newPassword row of the preference list, and its EditText and buttons are driven through
 * Robolectric's shadows.
 */
package com.cyvivo.gwlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {
    /**
     * Taken from the same application the screens use, so what a test writes here they read.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void firstLaunchWithoutUrlOpensTheSettings() {
        // No URL is stored, so setup alone routes to the settings and shows the configure prompt
        // as a toast.
        LiteActivity activity = Robolectric.buildActivity(LiteActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditPreferences.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.getString(R.string.prompt_to_configure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applicationStartDropsTheContextLoadsThePinAndEmptiesTheLogsFolder() throws Exception {
        // Storage is mounted and the logs folder made with a file in it, so emptying the folder
        // can be seen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        File logs = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files/logs");
        assertTrue(logs.mkdirs());
        File log = new File(logs, "log1.txt");
        assertTrue(log.createNewFile());
        // A leftover context, a stored key value and cleared certificate pins give onCreate
        // something to drop and load.
        prefs.edit().putString("GWContext", "old").putString("key", "0A1B").commit();
        CertificateManager.getInstance().clearCertificates();

        // Runs the application's start-up again on this prepared state.
        app.onCreate();

        assertNull(prefs.getString("GWContext", null));
        assertTrue(CertificateManager.getInstance().hasPinnedCertificate());
        assertFalse(log.exists());
    }

    @Test
    public void passwordDialogStoresThePasswordEncrypted() {
        EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();

        AlertDialog dialog = openPasswordDialog(settings);
        ((EditText) shadowOf(dialog).getView()).setText("new secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the work the click starts finish before the preference is read.
        Screens.settle();

        String stored = prefs.getString("newPassword", null);
        // The stored value differs from the plain text but decrypts back to it.
        assertFalse("new secret".equals(stored));
        assertEquals("new secret", SimpleCrypto.newDecrypt(stored));
    }

    @Test
    public void passwordDialogMovesALegacyPassword() {
        // "old secret" in the older scheme
        prefs.edit().putString("password", "a02b2f1cb5364cb5360a56843fd9061e").commit();
        // Opening the dialog moves the legacy value: the field shows it decrypted, the old key is
        // removed and newPassword holds it in the new form.
        EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();

        AlertDialog dialog = openPasswordDialog(settings);

        assertEquals("old secret", ((EditText) shadowOf(dialog).getView()).getText().toString());
        assertFalse(prefs.contains("password"));
        assertEquals("old secret", SimpleCrypto.newDecrypt(prefs.getString("newPassword", null)));
    }

    @Test
    public void unreadableStoredPasswordsDecryptToNothing() {
        // Empty, non-Base64 and short Base64 input all give null instead of throwing; decrypt does
        // the same for "zz" and for null.
        assertNull(SimpleCrypto.newDecrypt(""));
        assertNull(SimpleCrypto.newDecrypt("not base64 !"));
        assertNull(SimpleCrypto.newDecrypt("c2hvcnQ="));
        assertNull(SimpleCrypto.decrypt("zz"));
        assertNull(SimpleCrypto.decrypt(null));
    }

    @Test
    public void upLeavesTheSettingsWithOk() {
        EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();

        // android.R.id.home is what the Up button sends.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    private static AlertDialog openPasswordDialog(EditPreferences settings) {
        // Finds the row by key rather than by a fixed position, so reordering the settings does
        // not affect the tests.
        int position = 0;
        while (!"newPassword".equals(settings.getPreferenceScreen().getPreference(position).getKey())) {
            position++;
        }
        // Clicking the row opens the preference's dialog, which then is the latest alert dialog.
        shadowOf(settings.getListView()).performItemClick(position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
