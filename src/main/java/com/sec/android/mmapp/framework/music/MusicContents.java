/*
 * Builds content URIs for tables under the com.sec.android.music authority. Each getter parses a
 * new Uri from a shared prefix and a fixed table name.
 */
package com.sec.android.mmapp.framework.music;

import android.net.Uri;

/**
 * Content URIs of the tables that MusicProvider serves.
 */
public class MusicContents {
    public static final String AUTHORITY = "com.sec.android.music";

    private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    public static Uri getMusicSquareContentUri() {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + "music_square");
    }

    public static Uri getDlnaDmsContentsUri() {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + "dlna_dms_contents_table");
    }

    public static Uri getDlnaDmsUri() {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + "dlna_dms_table");
    }

    public static Uri getDlnaDmrUri() {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + "dlna_dmr_table");
    }

    public static Uri getDlnaOpenIntentUri() {
        return Uri.parse(CONTENT_AUTHORITY_SLASH + "dlna_open_intent_table");
    }
}
