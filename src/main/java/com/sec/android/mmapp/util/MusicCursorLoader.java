/*
 * A CursorLoader for the music lists that passes its query arguments unchanged to the platform
 * loader.
 */
package com.sec.android.mmapp.util;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;

/**
 * Loader of the music list cursors.
 */
public class MusicCursorLoader extends CursorLoader {
    public MusicCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
