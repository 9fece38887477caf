/*
 * Answers two text commands from a broadcast's "command" extra with counts taken from the external
 * MediaStore audio table. Spaces are stripped from the command, and it is then matched against the
 * two AT-style constants ignoring case. A match triggers a broadcast of ACTION_ATT_RESPONSE whose
 * "response" extra is a decimal string: either the number of music rows or their total size in
 * kilobytes. Null, missing or unknown commands produce no broadcast. Queries go through
 * ContentResolverWrapper, so a refused or failed query yields "0" rather than an exception.
 */
package com.sec.android.mmapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.sec.android.mmapp.library.iLog;
import com.sec.android.mmapp.util.ContentResolverWrapper;

public class ATTCommandReceiver extends BroadcastReceiver {
    private static final String CLASSNAME = ATTCommandReceiver.class.getSimpleName();
    // Response Event intent
    private static final String ACTION_ATT_RESPONSE = "android.intent.action.BCS_RESPONSE";

    /**
     * Rows must have a non-empty title and IS_MUSIC=1; both queries share this filter, so the
     * count and the size always describe the same set of rows.
     */
    private static final String DEFAULT_MUSIC_QUERY_WHERE = MediaStore.Audio.AudioColumns.TITLE + " != ''" + " AND "
            + MediaStore.Audio.AudioColumns.IS_MUSIC + "=1";

    private static final String ATT_COMMAND_GET_COUNT = "AT+CDCONT=AUD,NR";
    private static final String ATT_COMMAND_GET_SIZE = "AT+CDCONT=AUD,SZ";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        // Without extras there is no command to read, so nothing is answered.
        if (extras == null) {
            iLog.d(CLASSNAME, "onReceive() action : " + intent.getAction() + " but there are no extras...");
            return;
        }

        String command = extras.getString("command");
        iLog.d(CLASSNAME, "onReceive() action : " + intent.getAction() + " command : " + command);

        // The null check guards replace(); a null command then falls through both branches,
        // because String.equalsIgnoreCase(null) is false.
        if (command != null) {
            command = command.replace(" ", ""); // remove all spaces.
        }

        // Example: " at+cdcont = aud, nr" becomes "at+cdcont=aud,nr", which matches
        // ATT_COMMAND_GET_COUNT because case is ignored.
        if (ATT_COMMAND_GET_COUNT.equalsIgnoreCase(command)) {
            context.sendBroadcast(new Intent(ACTION_ATT_RESPONSE).putExtra("response", getNumberOfMusicFiles(context)));
        } else if (ATT_COMMAND_GET_SIZE.equalsIgnoreCase(command)) {
            context.sendBroadcast(new Intent(ACTION_ATT_RESPONSE).putExtra("response", getSizeOfMusicFiles(context)));
        }
    }

    private String getNumberOfMusicFiles(Context context) {
        // Aggregate projection, so the provider returns a single row whose only column holds the
        // count.
        String[] projection = {
            "count(*)"
        };

        Cursor cursor = null;
        int count = 0;

        try {
            // Query and return number of matching items
            cursor = ContentResolverWrapper.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, DEFAULT_MUSIC_QUERY_WHERE, null, null);

            // A null cursor (no resolver, no permission or an unsupported query) or an empty
            // cursor leaves count at 0, and the response is "0".
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            // The cursor is closed on every path, including when getInt throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        iLog.d(CLASSNAME, "getNumberOfMusicFiles() count : " + count);

        return Integer.toString(count);
    }

    private String getSizeOfMusicFiles(Context context) {
        Cursor cursor = null;
        long size = 0;

        try {
            // Query for total size of music files
            cursor = ContentResolverWrapper.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                "sum(" + MediaStore.Audio.AudioColumns.SIZE + ")"
            }, DEFAULT_MUSIC_QUERY_WHERE, null, null);

            // A fresh cursor sits before the first row, so moveToNext here lands on the first row
            // just as moveToFirst would.
            if (cursor != null && cursor.moveToNext()) {
                // Return result as number of Kilobytes
                size = (cursor.getLong(0) / 1024);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        iLog.d(CLASSNAME, "getSizeOfMusicFiles() size : " + size);

        return Long.toString(size);
    }
}
