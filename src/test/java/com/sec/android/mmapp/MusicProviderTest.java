package com.sec.android.mmapp;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MusicProviderTest {
    private static final String BASE = "content://com.sec.android.music/";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Inserts one analysed music_square row; title_key is built from the exciting score, so each
     * of the 25 grid songs gets its own key.
     */
    private Uri insertSong(int exciting, int brightness, int year) {
        ContentValues v = new ContentValues();
        v.put("title_key", "song" + exciting);
        v.put("mood_exciting", exciting);
        v.put("mood_brightness", brightness);
        v.put("year_name", year);
        v.put("is_analyzed", 1);
        return resolver.insert(Uri.parse(BASE + "music_square"), v);
    }

    /**
     * Runs an unfiltered query on the URI and returns its row count; try-with-resources closes the
     * cursor.
     */
    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void insertQueryByRowIdAndLimit() {
        ContentValues v = new ContentValues();
        v.put("title", "remote song");
        Uri row = resolver.insert(Uri.parse(BASE + "dlna_dms_contents_table"), v);
        // insert answers with the table URI plus the new row id.
        assertEquals(BASE + "dlna_dms_contents_table/" + ContentUris.parseId(row), row.toString());
        // The null in the middle of the array adds no row, so with the single insert above the
        // table holds three rows, not four.
        resolver.bulkInsert(Uri.parse(BASE + "dlna_dms_contents_table"), new ContentValues[] { v, null, v });

        try (Cursor c = resolver.query(row, new String[] { "title" }, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("remote song", c.getString(0));
        }
        assertEquals(3, count(Uri.parse(BASE + "dlna_dms_contents_table")));
        // ?limit=2 caps the result at two of the three rows.
        assertEquals(2, count(Uri.parse(BASE + "dlna_dms_contents_table?limit=2")));
    }

    @Test
    public void deleteAllClearsContentsDmsAndDmrButNotOpenIntent() {
        ContentValues v = new ContentValues();
        v.put("album_art", "art.png");
        for (String table : new String[] { "dlna_dms_contents_table", "dlna_dms_table", "dlna_dmr_table",
                "dlna_open_intent_table" }) {
            assertNotNull(resolver.insert(Uri.parse(BASE + table), v));
        }
        // dlna_all_table spans the contents, DMS and DMR tables only, so the row in
        // dlna_open_intent_table is left out of both the count and the delete.
        assertEquals(3, count(Uri.parse(BASE + "dlna_all_table")));
        assertEquals(3, resolver.delete(Uri.parse(BASE + "dlna_all_table"), null, null));
        assertEquals(1, count(Uri.parse(BASE + "dlna_open_intent_table")));
    }

    @Test
    public void cellUpdateGroupsSongsIntoMoodAndYearCells() {
        // 25 analyzed songs on the 5 x 5 grid: one song a cell
        for (int i = 0; i < 25; i++) {
            // i runs 0..24, so mood_exciting falls from 100 to 76, brightness cycles 0..4 and year
            // cycles 2004 down to 2000; i=0 gives exciting 100, brightness 0, year 2004.
            insertSong(100 - i, i % 5, 2000 + (4 - i % 5));
        }
        // An empty ContentValues is enough: cell_update recomputes the cells and answers 0.
        assertEquals(0, resolver.update(Uri.parse(BASE + "cell_update"), new ContentValues(), null, null));

        // the most exciting five songs form the first row, ordered by brightness
        try (Cursor c = resolver.query(Uri.parse(BASE + "music_square"), new String[] { "mood_cell", "year_cell" },
                "mood_exciting=?", new String[] { "100" }, null)) {
            c.moveToFirst();
            // The exciting-100 song (i=0, year 2004) lands in mood_cell 0 and year_cell 4, the
            // year being the newest of 2000..2004.
            assertEquals(0, c.getInt(0));
            assertEquals(4, c.getInt(1));
        }
        // The exciting and joyful views each return ten of the 25 songs.
        assertEquals(10, count(Uri.parse(BASE + "music_square/exciting")));
        assertEquals(10, count(Uri.parse(BASE + "music_square/joyful")));
        try (Cursor c = resolver.query(Uri.parse(BASE + "music_square/calm"), new String[] { "min(mood_exciting)",
                "max(mood_exciting)" }, null, null, null)) {
            c.moveToFirst();
            // calm holds exciting scores 76 through 85, which are the ten least exciting songs, i
            // = 15..24.
            assertEquals(76, c.getInt(0));
            assertEquals(85, c.getInt(1));
        }
    }

    @Test
    public void insertOnUriThatTakesNoneIsRefused() {
        try {
            // music_square/calm takes no inserts, so insert throws UnsupportedOperationException
            // and fail() is not reached.
            resolver.insert(Uri.parse(BASE + "music_square/calm"), new ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
