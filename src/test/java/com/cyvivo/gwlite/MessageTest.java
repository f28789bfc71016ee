/*
 * Checks MailitemView and AttachmentViewer against a local WebAccServer. open logs in through the
 * launcher and then builds the message screen from a drn. The helpers read the HTML a screen last
 * loaded, find links in it and hand them to the WebView's client as a tap would. Images are served
 * through WebViewCacheFileContentProvider, and the tests read its content URIs back and compare
 * them with the sample files. Storage is mounted and the provider's save path reset before each
 * test, and each test grants permissions as it needs them.
 */
package com.cyvivo.gwlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import webacc.WebAccServer;

/** The message screen, its buttons, and the links in a message. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * Prefix of the content URIs that images are rewritten to; appending e.g. "mailitem/foo0.foo"
     * gives a URI that is read back through the content resolver.
     */
    private static final String PROVIDER = "content://com.cyvivo.gwlite.WebViewCacheFileContentProvider/";
    private WebAccServer server;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A static field keeps its value across tests in one process, so it is cleared to keep one
        // test's save location from reaching the next.
        WebViewCacheFileContentProvider.attachmentSavePath = null;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Logs in through the summary screen, then opens the message as its row does. */
    private MailitemView open(String version, String id) throws Exception {
        // Passed to the server with --version, so a test can repeat its checks against "18.2.0"
        // and "8.0.3" responses.
        server = Screens.server("--version", version);
        Screens.configure(server.url(), "alice", "secret");
        Screens.launch();
        // Appends ".1@1" to the short id, e.g. "m4" becomes the drn "m4.1@1".
        return show(MailitemView.class, new Intent().putExtra("drn", id + ".1@1"));
    }

    private static <T extends Activity> T show(Class<T> screen, Intent intent) {
        // setClass points the given intent at the screen, so an intent the app itself started can
        // be replayed as is.
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        Screens.settle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String shown(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
    }

    /** The first link of the page whose address contains all the given parts. */
    private static String link(String html, String... parts) {
        // Case-insensitive, so HREF also matches; group 1 is the address without its quotes.
        Matcher m = Pattern.compile("href=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(html);
        while (m.find()) {
            boolean all = true;
            for (String part : parts) {
                // &= keeps all false once any part is missing.
                all &= m.group(1).contains(part);
            }
            if (all) {
                return m.group(1);
            }
        }
        // The whole page goes into the message, so a failed search shows what was there.
        throw new AssertionError("no link with " + String.join(", ", parts) + " in " + html);
    }

    /** The WebView hands a clicked link to the screen's client. */
    private static boolean click(Activity activity, String url) {
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // Calls the client directly; true means the screen handled the link itself instead of
        // letting the WebView navigate.
        boolean handled = client.shouldOverrideUrlLoading(webView(activity), url);
        Screens.settle();
        return handled;
    }

    private static void pressButton(MailitemView activity, int index) {
        ((ViewGroup) ((ViewGroup) webView(activity).getParent()).getChildAt(1)).getChildAt(index).performClick();
        Screens.settle();
    }

    private static byte[] read(String contentUri) throws Exception {
        // Opens through the app's content resolver, so the bytes come from the provider that
        // serves the URI.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(contentUri))) {
            return in.readAllBytes();
        }
    }

    private static byte[] sampleFile(String name) throws Exception {
        // The path is relative to the working directory, where the stub data lies.
        return Files.readAllBytes(Paths.get("stubs/webacc/files", name));
    }

    @Test
    public void messageShowsHeaderAttachmentsAndBodyWithCachedImages() throws Exception {
        grantStorage();
        // Each pass starts its own server and stops it at the end, so the next open gets a new
        // one.
        for (String version : new String[]{"18.2.0", "8.0.3"}) {
            MailitemView activity = open(version, "m1");

            String html = shown(activity);
            assertTrue(Screens.title(activity).startsWith("Quarterly report and the numbers"));
            assertTrue(html, html.contains("<li><div>From:</div>Bob Brown &lt;bob@example.com&gt;</li>"));
            assertTrue(html.contains("report.txt"));
            assertTrue(html.contains("gps-app:/gw/webacc?"));
            // The body's image now points at the provider, and the bytes it serves match the
            // sample chart.
            assertTrue(html.contains("src=\"" + PROVIDER + "mailitem/foo0.foo"));
            assertArrayEquals(sampleFile("chart.png"), read(PROVIDER + "mailitem/foo0.foo"));
            assertTrue(activity.mailItem.canDelete);
            assertTrue(server.isRead("m1"));
            server.stop();
        }
    }

    @Test
    public void buttonsRefreshAndParseTheReplyAddresses() throws Exception {
        MailitemView activity = open("18.2.0", "m4");
        assertTrue(shown(activity).contains("Shall we meet at noon?"));

        pressButton(activity, 0);
        pressButton(activity, 1);
        pressButton(activity, 2);

        assertEquals(2, Collections.frequency(server.log(), "GET /gw/webacc Item.Read"));
        assertTrue(shown(activity).contains("Shall we meet at noon?"));
        assertEquals(0, ShadowToast.shownToastCount());
        // The addresses are form-encoded: '@' as %40 and '.' as %2e.
        assertTrue(activity.mailItem.replyAllString.contains("Url.Item.Reply.to=erin%40example%2ecom"));

        // a screen opened on a list of messages refreshes the one it shows
        MailitemView listed = show(MailitemView.class, new Intent()
                .putExtra("drnList", new ArrayList<>(Arrays.asList("m1.1@1", "m4.1@1"))).putExtra("position", 1));
        pressButton(listed, 0);
        assertEquals("m4.1@1", listed.mailItem.drn);
        assertTrue(shown(listed).contains("Shall we meet at noon?"));
    }

    @Test
    public void trashDeletesTheMessageAndCloses() throws Exception {
        MailitemView activity = open("18.2.0", "m4");

        // Index 3 trashes: the server moves the message to the trash folder, and the screen
        // finishes with RESULT_OK.
        pressButton(activity, 3);

        assertEquals("trash", server.folderOf("m4"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void upReturns() throws Exception {
        MailitemView activity = open("18.2.0", "m4");

        // android.R.id.home is the id the action bar's Up button sends.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void attachmentViewLinkOpensTheViewerWithItsImagesCached() throws Exception {
        grantStorage();
        MailitemView activity = open("18.2.0", "m5");

        // true shows the screen took the link itself and started the viewer instead of navigating
        // the WebView.
        assertTrue(click(activity, link(shown(activity), "action=Attachment.View", "Attachment.id=1")));

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(AttachmentViewer.class.getName(), viewer.getComponent().getClassName());
        // Replays the started intent, so the viewer loads the attachment the link named.
        AttachmentViewer attachment = show(AttachmentViewer.class, viewer);
        String html = shown(attachment);
        assertTrue(html.contains("<h1>Workshop notes</h1>"));
        assertTrue(html, html.contains("src=\"" + PROVIDER + "attach//foo0.foo\""));
        assertArrayEquals(sampleFile("chart.png"), read(PROVIDER + "attach//foo0.foo"));
    }

    @Test
    public void imageAttachmentIsShownThroughTheCache() throws Exception {
        grantStorage();
        MailitemView activity = open("18.2.0", "m1");

        // Picks the link by the attachment's file name, given in its GPName parameter.
        click(activity, link(shown(activity), "action=Attachment.View", "GPName=chart.png"));

        AttachmentViewer attachment = show(AttachmentViewer.class, shadowOf(activity).getNextStartedActivity());
        assertTrue(shown(attachment).contains("src=\"" + PROVIDER + "attach/chart.png\""));
        assertArrayEquals(sampleFile("chart.png"), read(PROVIDER + "attach/chart.png"));
    }

    @Test
    public void saveLinkAsksForStorageThenSavesAndOpensTheFile() throws Exception {
        MailitemView activity = open("18.2.0", "m1");
        String save = link(shown(activity), "action=Attachment.Save", "GPName=report.txt");

        // Without storage permission the first tap only asks for it, with request code 24.
        click(activity, save);
        assertEquals(24, shadowOf(activity).getLastRequestedPermission().requestCode);

        grantStorage();
        // the device's Downloads folder
        assertTrue(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs());
        // Once permission is granted and Downloads exists, the same link saves into an app
        // subfolder there and opens the file with ACTION_VIEW and its text/plain type.
        click(activity, save);
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/com.cyvivo.gwlite/report.txt");
        assertArrayEquals(sampleFile("report.txt"), Files.readAllBytes(saved.toPath()));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.fromFile(saved), opened.getData());
        assertEquals("text/plain", opened.getType());
    }

    @Test
    public void childLinkOpensTheAttachedMessage() throws Exception {
        for (String version : new String[]{"18.2.0", "8.0.3"}) {
            MailitemView activity = open(version, "m2");

            click(activity, link(shown(activity), "action=Item.ReadChild"));

            Intent child = shadowOf(activity).getNextStartedActivity();
            assertEquals(MailitemView.class.getName(), child.getComponent().getClassName());
            // The attached message opens as a new MailitemView. Its canDelete is false, so the
            // trash button leaves it open and its folder on the server unchanged.
            MailitemView nested = show(MailitemView.class, child);
            assertTrue(shown(nested), shown(nested).contains("The flight leaves at 7:40."));
            assertFalse(nested.mailItem.canDelete);
            pressButton(nested, 3);
            assertFalse(nested.isFinishing());
            assertEquals("none", server.folderOf("m3"));
            server.stop();
        }
    }

    @Test
    public void outsideLinkOpensTheBrowser() throws Exception {
        MailitemView activity = open("18.2.0", "m1");

        // An address outside the server is handed to a browser through ACTION_VIEW with a category
        // set.
        click(activity, "https://intranet.example.com/q4");

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://intranet.example.com/q4", browser.getDataString());
        assertNotNull(browser.getCategories());
    }
}
