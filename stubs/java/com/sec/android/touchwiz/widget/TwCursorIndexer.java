/*
 * Stand-in for the TouchWiz cursor indexer: hands on to the platform's AlphabetIndexer with the
 * index letters of the chosen language.
 */
package com.sec.android.touchwiz.widget;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

public class TwCursorIndexer extends AlphabetIndexer {
    public TwCursorIndexer(Cursor cursor, int columnIndex, String[] index, int langIndex) {
        super(cursor, columnIndex, index[langIndex]);
    }
}
