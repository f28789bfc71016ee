/*
 * Robolectric tests that run the app against a local WebAccServer over HTTPS, using keystores made
 * by keytool on the fly. They cover the certificate prompts, the pin stored in the preferences, a
 * pinned certificate met at another address, expiry, and what the web views answer.
 * CertificateManager is one shared instance, so its pins are cleared before each test, and the
 * server is stopped after each. Screens does the launching, settling and dialog handling.
 */
package com.cyvivo.gwlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import webacc.WebAccServer;

/** An untrusted certificate, pinning it, and a certificate or address that changed. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    private WebAccServer server;

    @Before
    public void forgetPins() {
        // The manager instance lives across tests in one run, so a pin left by one test would
        // change another test's prompt.
        CertificateManager.getInstance().clearCertificates();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** A self-signed certificate for 127.0.0.1 in a new keystore, as the README's keytool step makes. */
    static File keystore(String organisation, String... extra) throws Exception {
        // Each call makes a new directory, so keystores from several calls never collide.
        // deleteOnExit runs in reverse order of registration, so the file goes first and the
        // directory is empty when it is removed.
        File dir = Files.createTempDirectory("certs").toFile();
        File file = new File(dir, "webacc.p12");
        dir.deleteOnExit();
        file.deleteOnExit();
        String[] base = {"keytool", "-genkeypair", "-alias", "webacc", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1, O=" + organisation, "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", "changeit", "-keypass", "changeit"};
        // Extra keytool options are appended after the base ones, for example -startdate -400d
        // -validity 30.
        String[] args = new String[base.length + extra.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        Process keytool = new ProcessBuilder(args).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        // Reading the output before waitFor keeps keytool from blocking on a full pipe. The output
        // becomes the assertion message, so a failed key generation shows why it failed.
        assertEquals(output, 0, keytool.waitFor());
        return file;
    }

    static X509Certificate certificate(File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        // The alias is the one given to keytool with -alias.
        return (X509Certificate) store.getCertificate("webacc");
    }

    private LiteActivity launchOn(File keystore, String port) throws Exception {
        // Port "0" lets the server choose a free port. A fixed port is passed when the server must
        // come back at the same URL.
        server = Screens.server("--https", keystore.getPath(), "--keystore-pass", "changeit", "--port", port);
        Screens.configure(server.url(), "alice", "secret");
        return Screens.launch();
    }

    private static int port(WebAccServer server) {
        return Integer.parseInt(server.url().replaceAll(".*:(\\d+)/.*", "$1"));
    }

    @Test
    public void untrustedCertificateIsPinnedOnYesAndThenTrusted() throws Exception {
        File first = keystore("Stand-in");
        LiteActivity activity = launchOn(first, "0");
        String url = server.url();

        // The prompt names the host from the certificate's CN, the organisation from its O, and
        // the configured URL.
        assertEquals(activity.getString(R.string.CertificateErrorConfirm, "127.0.0.1", "Stand-in", url), Screens.dialogMessage());
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The pin is kept as the upper-case SHA-1 hex of the encoded certificate, stored under
        // "key" with the URL it was accepted for stored under "keyURL".
        String sha1 = HashUtil.toHexString(HashUtil.getSHA1(certificate(first).getEncoded())).toUpperCase();
        assertEquals(sha1, Screens.prefs().getString("key", null));
        assertEquals(url, Screens.prefs().getString("keyURL", null));

        // Once the certificate is pinned, a refresh against the same server loads the mailbox
        // without a second prompt.
        activity.doRefresh();
        Screens.settle();
        assertTrue(Screens.rows(activity).startsWith("Mailbox | 4\n"));

        // the same address with another certificate
        int port = port(server);
        server.stop();
        // Reusing the port keeps the URL the same, so this reaches the no-match prompt rather than
        // the changed-address toast.
        activity = launchOn(keystore("Other"), Integer.toString(port));
        assertEquals(activity.getString(R.string.certificateErrorNoMatch, "127.0.0.1", "Other", url), Screens.dialogMessage());
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        // Answering no leaves the earlier pin in place.
        assertEquals(sha1, Screens.prefs().getString("key", null));
    }

    @Test
    public void pinnedCertificateAtAnotherAddressIsReported() throws Exception {
        File first = keystore("Stand-in");
        launchOn(first, "0");
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        server.stop();

        // A new port gives a different URL. Instead of a prompt, the changed-address toast is
        // shown and the pin is dropped.
        LiteActivity activity = launchOn(keystore("Other"), "0");

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.ErrorChangedURL)));
        assertFalse(CertificateManager.getInstance().hasPinnedCertificate());
    }

    @Test
    public void analyticsTrustListsThePlatformIssuers() throws Exception {
        // The analytics manager trusts only the platform store, so its issuer list is not empty.
        assertTrue(new CompositeX509TrustManager(true).getAcceptedIssuers().length > 0);
    }

    @Test
    public void expiredCertificateNamesItsExpiry() throws Exception {
        // Valid for 30 days from 400 days back, so the certificate expired about 370 days ago.
        File expired = keystore("Stand-in", "-startdate", "-400d", "-validity", "30");
        LiteActivity activity = launchOn(expired, "0");

        String expiry = certificate(expired).getNotAfter().toString();
        assertEquals(activity.getString(R.string.CertificateErrorConfirmExpired, "127.0.0.1", "Stand-in", server.url(), expiry),
                Screens.dialogMessage());
        // No GWContext is stored, so no login went ahead behind the expiry prompt.
        assertNull(Screens.prefs().getString("GWContext", null));
    }

    /** What a screen's web view answers to a certificate error: proceed, cancel or none yet. */
    private static String sslAnswer(Activity screen, SslError error) {
        WebView webView = screen.findViewById(R.id.webView);
        // A one-element array lets the anonymous handler write its answer back to this method.
        final String[] answer = {"none"};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // Calls the screen's own WebViewClient directly, the way the platform would on a
        // certificate error.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, error);
        return answer[0];
    }

    @Test
    public void webViewsProceedOnlyForThePinnedCertificate() throws Exception {
        X509Certificate certificate = certificate(keystore("Stand-in"));
        server = Screens.server();
        Screens.configure(server.url(), "alice", "secret");
        Screens.launch();
        // Both screens hold a web view whose client decides what to do on certificate errors.
        MailitemView message = Robolectric.buildActivity(MailitemView.class, new Intent().putExtra("drn", "m4.1@1")).setup().get();
        AttachmentViewer attachment = Robolectric.buildActivity(AttachmentViewer.class, new Intent()).setup().get();
        Screens.settle();
        SslError error = new SslError(SslError.SSL_UNTRUSTED, certificate, "https://127.0.0.1/gw/webacc");
        // the pinned certificate was accepted as it is, under whatever name the page uses
        SslError otherName = new SslError(SslError.SSL_IDMISMATCH, certificate, "https://localhost/gw/webacc");

        for (Activity screen : new Activity[]{message, attachment}) {
            // Before anything is pinned, both screens cancel for the untrusted certificate.
            assertEquals("cancel", sslAnswer(screen, error));
        }

        // pinPendingCertificate stores whatever certificate is pending, so one has to be set
        // first. It is stored against the server's URL.
        CertificateManager.getInstance().setPendingCertificate(certificate);
        CertificateManager.getInstance().pinPendingCertificate(message, server.url());
        for (Activity screen : new Activity[]{message, attachment}) {
            assertEquals("proceed", sslAnswer(screen, error));
            // A name mismatch also proceeds for the pinned certificate, just as the socket factory
            // skips its name check for that certificate.
            assertEquals("proceed", sslAnswer(screen, otherName));
        }
    }
}
