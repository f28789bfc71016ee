/*
 * Robolectric tests of the login flow against a local WebAccServer, started with options chosen
 * for each case. They cover settings coming back from the settings screen, the server version,
 * wrong and missing passwords, moving the older password entry, HTTP errors, a lost session, basic
 * authentication, redirects and sign-in fronts. Outcomes are read from the preferences, toasts,
 * dialogs, list rows and the server's request log.
 */
package com.cyvivo.gwlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.net.URL;
import java.util.Collections;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webacc.WebAccServer;

/** Applying the settings, logging in and the fronts a login may meet. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private WebAccServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * These are the first rows of the server's mailbox, so a loaded list starts with them.
     */
    private static final String ROWS_18 = "Mailbox | 4\nUnread | 2\n";

    /**
     * The options go straight to the server, for example --version 8.0.3 or --basic-auth.
     */
    private LiteActivity launch(String password, String... options) throws Exception {
        server = Screens.server(options);
        Screens.configure(server.url(), "alice", password);
        return Screens.launch();
    }

    @Test
    public void appliedSettingsLoseTheQueryAndLoadTheData() throws Exception {
        server = Screens.server();
        Screens.configure("", "alice", "secret");
        LiteActivity activity = Screens.launch();
        // With an empty URL the app opens its settings screen first. This is that intent, which is
        // answered below as if the user had saved.
        Intent settings = shadowOf(activity).getNextStartedActivity();

        // Both the query string and the stale GWContext are expected to be dropped once the
        // settings come back.
        Screens.prefs().edit().putString("gwURL", server.url() + "?User.interface=simple").putString("GWContext", "stale").commit();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, settings);
        Screens.settle();

        assertEquals(server.url(), Screens.prefs().getString("gwURL", null));
        assertTrue(Screens.rows(activity).startsWith(ROWS_18));
        // The stale context never reaches the server.
        assertFalse(String.join("\n", server.log()).contains("stale"));
    }

    @Test
    public void urlWithoutSchemeGetsHttpsAndAnUnknownHostIsReported() {
        // the first request's failure is shown as it comes, here the unknown host's name
        Screens.configure("", "alice", "secret");
        LiteActivity activity = Screens.launch();
        Intent settings = shadowOf(activity).getNextStartedActivity();

        Screens.prefs().edit().putString("gwURL", "nohost.invalid/gw/webacc").commit();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, settings);
        Screens.settle();

        assertEquals("https://nohost.invalid/gw/webacc", Screens.prefs().getString("gwURL", null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nohost.invalid"));
    }

    @Test
    public void loginStoresTheVersionAndUpdatesTheTimeZoneFromVersion12On() throws Exception {
        // Each round starts a new server. The timezone update request is expected only for a
        // version that starts with 12.
        for (String version : new String[]{"12.0.2", "8.0.3"}) {
            launch("secret", "--version", version);

            assertEquals(version, Screens.prefs().getString("GWVersion", null));
            assertEquals(version.startsWith("12"), server.log().contains("GET /gw/webacc Timezone.Update"));
            server.stop();
        }
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LiteActivity activity = launch("wrong");

        assertTrue(ShadowToast.showedToast("Invalid user ID or password."));
        // The loading dialog stays open, with its text changed to the unable-to-login status.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.status_unable_to_login), shadowOf(loading).getMessage().toString());
        assertNull(Screens.prefs().getString("GWContext", null));
        // No rows are shown after a refused login.
        assertEquals("", Screens.rows(activity));
    }

    @Test
    public void noStoredPasswordIsReported() throws Exception {
        LiteActivity activity = launch(null);

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.password_not_set)));
        // Without a stored password, no login request is sent at all.
        assertFalse(server.log().contains("POST /gw/webacc User.Login"));
    }

    @Test
    public void legacyPasswordIsMovedAndUsed() throws Exception {
        server = Screens.server();
        Screens.configure(server.url(), "alice", null);
        // "secret" in the older scheme
        Screens.prefs().edit().putString("password", "969e57e33f14ec130ff9e3994af7092c").commit();
        LiteActivity activity = Screens.launch();

        assertTrue(Screens.rows(activity).startsWith(ROWS_18));
        // After the login the older entry is gone, and newPassword holds the same text in the new
        // scheme.
        assertFalse(Screens.prefs().contains("password"));
        assertEquals("secret", SimpleCrypto.newDecrypt(Screens.prefs().getString("newPassword", null)));
    }

    @Test
    public void badStatusIsReported() throws Exception {
        server = Screens.server();
        // The server does not serve this path, so it answers 404, and the toast carries that
        // status code.
        Screens.configure(server.url().replace("/gw/webacc", "/gw/missing"), "alice", "secret");
        LiteActivity activity = Screens.launch();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.url_connection_error, 404)));
    }

    @Test
    public void lostSessionLogsInAgainAndRetries() throws Exception {
        LiteActivity activity = launch("secret");
        String firstContext = Screens.prefs().getString("GWContext", null);

        // Once the sessions are expired, the refresh must fail once, log in again and retry. Two
        // login posts and a new context prove this happened.
        server.expireSessions();
        activity.doRefresh();
        Screens.settle();

        assertEquals(2, Collections.frequency(server.log(), "POST /gw/webacc User.Login"));
        assertFalse(firstContext.equals(Screens.prefs().getString("GWContext", null)));
        assertTrue(Screens.rows(activity).startsWith(ROWS_18));
    }

    @Test
    public void basicAuthenticationIsAnsweredWithTheStoredCredentials() throws Exception {
        LiteActivity activity = launch("secret", "--basic-auth");

        assertTrue(Screens.rows(activity).startsWith(ROWS_18));
        // each answered 401, and each refused request, gives its connection back, so the pool
        // keeps reusing one
        Screens.prefs().edit().putString("newPassword", SimpleCrypto.newEncrypt("wrong")).commit();
        activity.doRefresh();
        Screens.settle();
        URL url = new URL(server.url());
        // Counts the pooled connections for the server's host and port only.
        int open = ((ThreadSafeClientConnManager) NetworkUtilities.getHttpClient().getConnectionManager())
                .getConnectionsInPool(new HttpRoute(new HttpHost(url.getHost(), url.getPort())));
        assertEquals(1, open);
    }

    @Test
    public void redirectOffersToStoreTheNewAddress() throws Exception {
        // The server answers with a 302 to /mail/webacc, and the dialog offers that address.
        LiteActivity activity = launch("secret", "--redirect", "302:/mail/webacc");
        String newUrl = server.url().replace("/gw/webacc", "/mail/webacc");

        assertTrue(Screens.dialogMessage().contains(newUrl));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(newUrl, Screens.prefs().getString("gwURL", null));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.update_url_dialog_complete)));

        activity.doRefresh();
        Screens.settle();
        assertTrue(Screens.rows(activity).startsWith(ROWS_18));
    }

    @Test
    public void metaRefreshAndFormActionOfferTheNewAddress() throws Exception {
        launch("secret", "--redirect", "meta:/mail/webacc");
        assertTrue(Screens.dialogMessage().contains(server.url().replace("/gw/webacc", "/mail/webacc")));
        server.stop();

        launch("secret", "--redirect", "form:/mail/webacc");
        // For the form action, the expected address keeps /gw in front, unlike the meta refresh.
        assertTrue(Screens.dialogMessage().contains(server.url().replace("/gw/webacc", "/gw/mail/webacc")));
    }

    @Test
    public void accessManagerSignsInAndKeepsItsLogoutUrl() throws Exception {
        LiteActivity activity = launch("secret", "--nam");

        assertTrue(Screens.rows(activity).startsWith(ROWS_18));
        // The access manager's logout address is kept in namLogoutURL, and the WebAccess login
        // post is never made.
        assertEquals(server.url().replace("/gw/webacc", "/nidp/app/logout"), Screens.prefs().getString("namLogoutURL", null));
        assertFalse(server.log().contains("POST /gw/webacc User.Login"));
    }

    @Test
    public void accessManagerRefusalShowsItsInstructions() throws Exception {
        LiteActivity activity = launch("wrong", "--nam");

        // The toast joins the app's own prefix to the text the sign-in page shows.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.nam_login_error) + "Login failed, please try again."));
    }

    @Test
    public void unsupportedFrontsAreReported() throws Exception {
        // Each front is recognised and named in the not-supported toast.
        LiteActivity activity = launch("secret", "--redirect", "ics");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.not_supported_message, "iChain")));
        server.stop();

        activity = launch("secret", "--redirect", "siteminder");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.not_supported_message, "Netegrity SiteMinder proxy")));
    }
}
