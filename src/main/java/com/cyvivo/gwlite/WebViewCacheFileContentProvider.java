/*
 * Lets a WebView read cached files through a content URI. openFile joins the URI path onto the
 * static attachmentSavePath and opens the result read only. Every other provider operation does
 * nothing and returns null or 0. Until attachmentSavePath is set, every open fails with
 * FileNotFoundException.
 */
package com.cyvivo.gwlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files that EmbeddedImageProcessor caches, so that a WebView can show them:
 * content://com.cyvivo.gwlite.WebViewCacheFileContentProvider/folder/file opens
 * attachmentSavePath + folder/file, read only.
 */
public class WebViewCacheFileContentProvider extends ContentProvider {
    private static final String TAG = "WebViewCacheFileContentProvider";

    /**
     * The app's external files folder, set by EmbeddedImageProcessor once it knows it.
     */
    static String attachmentSavePath = null;

    @Override
    public boolean onCreate() {
        // There is nothing to set up, and returning true reports that the provider loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (attachmentSavePath == null || uri.getPath() == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The URI path starts with '/', yet File(parent, child) still joins it under the parent.
        // For example, /folder/file opens attachmentSavePath/folder/file.
        File file = new File(attachmentSavePath, uri.getPath());
        GPLog.d(TAG, "open " + file.getAbsolutePath());
        // The requested mode is not consulted, and every file is opened read only. A missing file
        // makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for any URI.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
