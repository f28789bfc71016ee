/*
 * A manual launcher rather than a check. It writes gwURL, username and an encrypted password taken
 * from system properties into the default preferences, then starts LiteActivity. It prints the
 * title, any settings screen the app asked for along with its preference titles, the list rows,
 * the latest toast and the latest dialog. Nothing is asserted, so it passes whatever the app
 * shows.
 */
package com.cyvivo.gwlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host, the way the launcher icon does, with the settings
 * given on the command line, and prints what its first screen shows:
 *
 *   mvn -q test -Dtest=Launcher -Dgw.url=http://127.0.0.1:8088/gw/webacc -Dgw.user=alice -Dgw.password=secret
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("gw.url", "");
        // Without gw.url the preferences are left untouched, so the app starts without a
        // configured address.
        if (url.length() > 0) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("gwURL", url)
                    .putString("username", System.getProperty("gw.user", ""))
                    .putString("newPassword", SimpleCrypto.newEncrypt(System.getProperty("gw.password", "")))
                    .commit();
        }
        LiteActivity activity = Robolectric.buildActivity(LiteActivity.class).setup().get();
        Screens.settle();

        System.out.println("== " + Screens.title(activity));
        // peek leaves the started intent queued. Robolectric does not start the next activity by
        // itself, so the settings screen is built here by hand.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(EditPreferences.class.getName())) {
            // the host starts the screen the app asked for
            EditPreferences settings = Robolectric.buildActivity(EditPreferences.class, next).setup().get();
            System.out.println("== " + Screens.title(settings));
            // Only the top-level preferences are printed; nested screens are not walked.
            PreferenceScreen screen = settings.getPreferenceScreen();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                System.out.println(screen.getPreference(i).getTitle());
            }
        }
        System.out.print(Screens.rows(activity));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        String dialog = Screens.dialogMessage();
        if (dialog != null) {
            System.out.println("dialog: " + dialog);
        }
    }
}
