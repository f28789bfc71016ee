package com.cyvivo.gwlite;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class EmbeddedImageProcessor {
    private static final String TAG = "EmbeddedImageProcessor";

    // used by processHtmlForImages and processForAttachedImage
    protected static File getAttachmentSavePath(final Activity parentActivity, String folderName) {
        // Storage counts as usable only when mounted read-write; a read-only mount falls into the
        // same toast branch as no storage.
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }

        File file = null;

        // In this branch null is returned; runOnUiThread lets the toast be shown even when this
        // runs on a background thread.
        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(parentActivity, parentActivity.getString(R.string.error_no_storage), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            GPLog.d(TAG, "getExternalStorageDirectory");
            Context mContext = parentActivity.getApplicationContext();
            String packageName = mContext.getPackageName();

            // With package "a.b" and folder "inbox" the result is <external
            // storage>/Android/data/a.b/files/inbox; filePath ends in a slash, so folderName is
            // appended directly.
            String pathToAttachmentDir = "/Android/data/" + packageName + "/files/";

            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + pathToAttachmentDir;

            // store path for the ContentProvider
            if (WebViewCacheFileContentProvider.attachmentSavePath == null) {
                WebViewCacheFileContentProvider.attachmentSavePath = filePath;
            }

            file = new File(filePath + folderName);

            // only create folder if storage permissions are already granted
            if (PermissionManager.areStoragePermissionsAllowed(parentActivity.getApplicationContext())) {
                if (!file.exists() && !file.mkdirs()) {
                    final String value = file.getAbsolutePath();
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(parentActivity, String.format(parentActivity.getString(R.string.error_no_cache_directory), value), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            // Every entry already in the folder is deleted on each call, so images cached for an
            // earlier message are dropped. A failed delete, such as of a non-empty subdirectory,
            // is only logged.
            if (file.exists()) {
                // remove old files
                File[] subFiles = file.listFiles();
                if (subFiles != null) {
                    for (File temp : subFiles) {
                        GPLog.d(TAG, String.format("delete temp file: %s", temp.getAbsolutePath()));
                        if (!temp.delete()) {
                            GPLog.d(TAG, String.format("failed to delete: %s", temp.getAbsolutePath()));
                        }
                    }
                }
            }
        }

        return file;
    }

    /**
     * Fetches urlString with GET and writes the body to file/imageFilename only on HTTP 200; other
     * outcomes write nothing and are just logged.
     */
    protected static void cacheImage(final File file, String urlString, String imageFilename) {

        final File cachedFile = new File(file, imageFilename);

        DefaultHttpClient httpClient = NetworkUtilities
                .getHttpClient();


        HttpGet request = new HttpGet();
        try {
            GPLog.d(TAG, "downloading: " + urlString);
            request.setURI(new URI(urlString));
        } catch (URISyntaxException e) {
            GPLog.e(TAG, "URISyntaxException", e);
            e.printStackTrace();
        }

        HttpResponse response = null;
        // Status stays 0 after a SocketException and becomes 406 after any other execute failure;
        // a received response overrides it with its real code.
        int httpStatus = 0;
        try {
            response = httpClient.execute(request);
        } catch (java.net.SocketException e) {
            GPLog.e(TAG, "java.net.SocketException: The operation timed out");
        } catch (Exception exception) {
            GPLog.d(TAG, "" + exception.getMessage());
            httpStatus = 406;
        }

        if (response != null) {
            httpStatus = response.getStatusLine()
                    .getStatusCode();
        }

        GPLog.d(TAG, String.format("cacheImage HttpResponse: %d", httpStatus));
        if (httpStatus == 200) {
            // handle 200 from GroupWise
            try {
                FileOutputStream fos = new FileOutputStream(cachedFile);

                GPLog.d(TAG, "cache image: " + cachedFile);
                HttpEntity responseBody = response.getEntity();

                int downloaded = 0;
                if (responseBody != null) {
                    InputStream is = responseBody.getContent();

                    int count = 0;
                    int bufferSize = 2048;
                    // The body is copied in 2048-byte chunks; downloaded only feeds the log line.
                    byte[] bytes = new byte[bufferSize];

                    while ((count = is.read(bytes)) != -1)
                    {
                        fos.write(bytes, 0, count);
                        downloaded += count;
                    }
                    is.close();
                }
                fos.close();
                GPLog.d(TAG, String.format("downloaded file %d", downloaded));

            } catch (FileNotFoundException e) {
                GPLog.e(TAG, "FileNotFoundException", e);

            } catch (IOException e) {
                GPLog.e(TAG, "IOException", e);
            }
        } else {
            try {
                NetworkUtilities.consumeResponse(response);
            } catch (IOException e) {
                GPLog.e(TAG, "IOException", e);
            }
        }

        if (cachedFile.exists()) {
            GPLog.d(TAG, "downloaded: " + Uri.fromFile(cachedFile).getPath());
        }
    }

    /**
     * Returns data with its relative image sources pointed at cached copies and everything after
     * the first </html> dropped; null data gives an empty string.
     */
    protected static String processHtmlForImages(final Activity parentActivity, String data, String baseUrl, String folderName) {

        if (data == null) {
            return "";
        }

        final File file = getAttachmentSavePath(parentActivity, folderName);

        // Without a usable folder no image is rewritten, but the </html> trim below still applies.
        if (file == null || !file.exists()) {
        } else {
            // determine base URL
            String absoluteUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/")+1);

            if (absoluteUrl.contains("/gw/webacc/") && !absoluteUrl.endsWith("/gw/webacc/")) {
                absoluteUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/gw/webacc/"));
            }

            // find images
            String outputString = data;


            int currIndex = 0;
            currIndex = outputString.indexOf("src=\"");
            int foundCount = 0;
            while (currIndex != -1) {
                currIndex += 5; // move past src="
                int endIndex = outputString.indexOf("\"", currIndex);

                String imageUrl = "";
                // A value is taken only when a closing quote exists, the value is non-empty and
                // the quote is not the last character; otherwise imageUrl stays empty and nothing
                // is cached.
                if (currIndex < endIndex && endIndex < outputString.length() - 1) {
                    imageUrl = outputString.substring(currIndex, endIndex).trim();
                }
                GPLog.d(TAG, "found image: ||" + imageUrl +"||");
                // Only relative sources are cached: a value containing "http" anywhere, or a data:
                // URI, is left as it is.
                if (imageUrl.length() > 0 && !imageUrl.contains("http") && !imageUrl.startsWith("data:")) {

                    GPLog.d(TAG, "cache image: " + absoluteUrl + imageUrl);


                    // foundCount counts every src=" match, not just cached ones, so names can skip
                    // numbers: if only the third source is relative, it is saved as foo2.foo.
                    String imageFileName = "foo" + Integer.toString(foundCount);
                    imageFileName += ".foo";
                    // The request URL is absoluteUrl plus the relative value, with a GPName
                    // parameter naming the cache file appended.
                    cacheImage(file, absoluteUrl + imageUrl + "&GPName=" + imageFileName, imageFileName);

                    outputString = outputString.substring(0,currIndex) + "content://com.cyvivo.gwlite.WebViewCacheFileContentProvider/"+folderName+"/"+imageFileName + outputString.substring(endIndex);
                }

                currIndex = outputString.indexOf("src=\"", currIndex);
                foundCount++;
            }

            // log the cached files
            File[] subFiles = file.listFiles();
            if (subFiles != null) {
                for (File temp : subFiles) {
                    GPLog.d(TAG, String.format("cached file: %s", temp.getAbsolutePath()));
                }
            }

            data = outputString;
        }

        // strip out anything after </html>
        int trailIndex = data.indexOf("</html>");
        if (trailIndex != -1) {
            data = data.substring(0, trailIndex+7);
        }

        return data;
    }

    /**
     * Handles only the first src=" in data. Its value is downloaded as an absolute URL and saved
     * under cachedImageFileName. It is then replaced by a provider URI whose path is folderName
     * followed directly by cachedImageFileName. No </html> trimming is done here.
     */
    public static String processForAttachedImage(final Activity parentActivity, String data, String cachedImageFileName, String folderName) {

        if (data == null) {
            return "";
        }

        File file = getAttachmentSavePath(parentActivity, folderName);

        if (file == null || !file.exists()) {
        } else {

            // find "src=" string
            String outputString = data;
            int currIndex = 0;
            currIndex = outputString.indexOf("src=\"");
            // Data with no src=" comes back unchanged, though the folder has still been emptied by
            // getAttachmentSavePath.
            if (currIndex != -1) {
                currIndex += 5; // move past src="
                int endIndex = outputString.indexOf("\"", currIndex);
                String url = outputString.substring(currIndex, endIndex);
                GPLog.d(TAG, "found url: " + url);
                cacheImage(file, url, cachedImageFileName);

                outputString = outputString.substring(0,currIndex) + "content://com.cyvivo.gwlite.WebViewCacheFileContentProvider/"+folderName+ cachedImageFileName + outputString.substring(endIndex, outputString.length());
            }

            // log the cached files
            File[] subFiles = file.listFiles();
            if (subFiles != null) {
                for (File temp : subFiles) {
                    GPLog.d(TAG, String.format("cached file: %s", temp.getAbsolutePath()));
                }
            }

            data = outputString;

        }
        return data;
    }
}
