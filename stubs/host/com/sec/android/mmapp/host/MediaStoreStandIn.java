/*
 * Host stand-in for Android's media provider (authority "media"), which Robolectric does not
 * have. It keeps the audio table in SQLite, fills it by scanning folders of audio files (title from
 * the file name, album from its folder, artist from the folder above, bucket = its folder), serves
 * the URIs the app asks for (external/internal audio media and their rows, the grouped album,
 * artist and folder lists, album art, track files) and gives Robolectric's MediaPlayer each
 * scanned file's duration, read from its WAV header. Players answer calls made in a wrong state as
 * a device's do. An album's art is the first of ALBUM_ART_FILES in the folder of its tracks.
 */
package com.sec.android.mmapp.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sec.android.mmapp.library.PrivateMode;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Rows live in an in-memory SQLite database and last only as long as this provider, unlike
 * Android's media provider, which keeps its database on storage.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final int MEDIA = 1;
    private static final int MEDIA_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ARTISTS = 4;
    private static final int FOLDERS = 5;
    private static final int ALBUM_ART = 6;
    private static final int MEDIA_ALBUM_ART = 7;

    private static final String[] ALBUM_ART_FILES = { "AlbumArt.jpg", "AlbumArt.png", "cover.jpg", "cover.png" };

    private static final String MUSIC_WHERE = "title != '' AND is_music=1";
    private static final String PICK_WHERE = "title != ''";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (String volume : new String[] { "external", "internal" }) {
            MATCHER.addURI("media", volume + "/audio/media", MEDIA);
            MATCHER.addURI("media", volume + "/audio/media/#", MEDIA_ID);
            MATCHER.addURI("media", volume + "/audio/media/music_albums", ALBUMS);
            MATCHER.addURI("media", volume + "/audio/media/music_pick_albums", ALBUMS);
            MATCHER.addURI("media", volume + "/audio/media/music_artists_album_id", ARTISTS);
            MATCHER.addURI("media", volume + "/audio/media/music_pick_artists_album_id", ARTISTS);
            MATCHER.addURI("media", volume + "/audio/media/music_folders", FOLDERS);
            MATCHER.addURI("media", volume + "/audio/media/music_pick_folders", FOLDERS);
            MATCHER.addURI("media", volume + "/audio/albumart/#", ALBUM_ART);
            MATCHER.addURI("media", volume + "/audio/media/#/albumart", MEDIA_ALBUM_ART);
        }
    }

    private SQLiteDatabase mDb;

    /** Installs the stand-in for authority "media" and scans the given folders into it. */
    public static MediaStoreStandIn install(File... folders) {
        MediaStoreStandIn provider = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowMediaPlayer.CreateListener own = ReflectionHelpers.getStaticField(ShadowMediaPlayer.class, "createListener");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            if (own != null) {
                own.onCreate(player, shadow);
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            // not a scanned file: the player cannot fetch it and reports an error once started
            // (events fire only after the current position, so not at offset 0)
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(0, 0);
            info.events.clear();
            info.scheduleErrorAtOffset(1, 1, -1004);
            return info;
        });
        for (File folder : folders) {
            provider.scan(folder);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, _data TEXT, _display_name TEXT,"
                + " title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, duration INTEGER, _size INTEGER, mime_type TEXT, track INTEGER,"
                + " date_modified INTEGER, is_music INTEGER, is_ringtone INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_secretbox INTEGER DEFAULT 0)");
        return true;
    }

    /** Adds every audio file below folder to the external volume. */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f);
            } else if (mimeType(f.getName()) != null) {
                addFile(f);
            }
        }
    }

    private void addFile(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        File folder = f.getParentFile();
        File parent = folder.getParentFile();
        String album = folder.getName();
        String artist = parent != null && !parent.getName().isEmpty() ? parent.getName() : "<unknown>";

        ContentValues v = new ContentValues();
        v.put("volume", "external");
        v.put("_data", f.getPath());
        v.put("_display_name", name);
        v.put("title", dot > 0 ? name.substring(0, dot) : name);
        v.put("artist", artist);
        v.put("artist_id", idOf("artist", "artist_id", artist));
        v.put("album", album);
        v.put("album_id", idOf("album", "album_id", album));
        v.put("bucket_id", String.valueOf(folder.getPath().toLowerCase(Locale.ROOT).hashCode()));
        v.put("bucket_display_name", album);
        v.put("_size", f.length());
        v.put("mime_type", mimeType(name));
        v.put("date_modified", f.lastModified() / 1000);
        // Every scanned file is marked as music, whereas Android's scanner gives files in
        // ringtone, alarm or notification folders those flags instead.
        v.put("is_music", 1);
        v.put("is_secretbox", f.getPath().startsWith(PrivateMode.getRootDir(null) + "/") ? 1 : 0);
        // Only WAV headers give a duration here. MP3, Ogg and MIDI files are stored with duration
        // 0, and their players get an IOException when the data source is set, whereas Android
        // decodes those formats.
        int duration = wavDuration(f);
        v.put("duration", Math.max(duration, 0));
        long id = mDb.insert("audio", null, v);

        String[] sources = { f.getPath(), Uri.fromFile(f).toString(), "content://media/external/audio/media/" + id };
        for (String source : sources) {
            if (duration >= 0) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                        new ShadowMediaPlayer.MediaInfo(duration, 0));
            } else {
                ShadowMediaPlayer.addException(DataSource.toDataSource(source),
                        new IOException("cannot decode " + f.getPath()));
            }
        }
    }

    private long idOf(String column, String idColumn, String value) {
        try (Cursor c = mDb.rawQuery("SELECT " + idColumn + " FROM audio WHERE " + column + "=? LIMIT 1",
                new String[] { value })) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        try (Cursor c = mDb.rawQuery("SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static String mimeType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".wav")) return "audio/x-wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".mid")) return "audio/midi";
        if (n.endsWith(".dcf")) return "application/vnd.oma.drm.content";
        if (n.endsWith(".pya")) return "audio/vnd.ms-playready.media.pya";
        return null;
    }

    /** Duration in ms of a PCM WAV file from its header, or -1 when it is no readable WAV. */
    static int wavDuration(File f) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) return -1;
            in.skipBytes(4);
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) return -1;
            long byteRate = 0;
            while (true) {
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if ("fmt ".equals(chunk)) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    in.skipBytes((int) size - 12);
                } else if ("data".equals(chunk)) {
                    return byteRate > 0 ? (int) (size * 1000 / byteRate) : -1;
                } else {
                    in.skipBytes((int) (size + (size & 1)));
                }
            }
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String volume = uri.getPathSegments().get(0);
        String where = uri.getLastPathSegment().startsWith("music_pick") ? PICK_WHERE : MUSIC_WHERE;
        String grouped = "(SELECT %s FROM audio WHERE volume='" + volume + "' AND " + where + " GROUP BY %s)";
        switch (MATCHER.match(uri)) {
            case MEDIA:
                qb.setTables("audio");
                qb.appendWhere("volume='" + volume + "'");
                break;
            case MEDIA_ID:
                qb.setTables("audio");
                qb.appendWhere("_id=" + Long.parseLong(uri.getLastPathSegment()));
                break;
            case ALBUMS:
                qb.setTables(String.format(grouped, "album_id AS _id, album, artist", "album_id"));
                break;
            case ARTISTS:
                qb.setTables(String.format(grouped, "artist_id AS _id, MIN(album_id) AS album_id, artist", "artist_id"));
                break;
            case FOLDERS:
                qb.setTables(String.format(grouped, "MIN(_id) AS _id, album_id, bucket_display_name, bucket_id,"
                        + " _data, COUNT(*) AS count", "bucket_id"));
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }
        String limit = uri.getQueryParameter("limit");
        Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder, limit);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only single-row URIs are updated, and the selection is ignored, while Android's provider
        // also updates the rows of the table URI that match a selection.
        if (MATCHER.match(uri) != MEDIA_ID || values == null || values.size() == 0) {
            return 0;
        }
        int count = mDb.update("audio", values, "_id=?", new String[] { uri.getLastPathSegment() });
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Rows leave the media store by rescanning");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Android's media provider accepts inserts; here every insert throws.
        throw new UnsupportedOperationException("The media store is filled by scanning");
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == MEDIA_ID ? "audio/*" : "vnd.android.cursor.dir/audio";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        if (match == MEDIA_ID) {
            try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
                if (c.moveToFirst()) {
                    // The file is opened read-only whatever mode is asked, while Android's
                    // provider honours write modes for callers allowed to write.
                    return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } else if (match == ALBUM_ART || match == MEDIA_ALBUM_ART) {
            // one track a folder: every track of a folder gives the same art files to look for
            String sql = "SELECT _data FROM audio WHERE album_id="
                    + (match == ALBUM_ART ? "?" : "(SELECT album_id FROM audio WHERE _id=?)") + " GROUP BY bucket_id";
            try (Cursor c = mDb.rawQuery(sql, new String[] { uri.getPathSegments().get(3) })) {
                while (c.moveToNext()) {
                    for (String name : ALBUM_ART_FILES) {
                        File art = new File(new File(c.getString(0)).getParentFile(), name);
                        if (art.isFile()) {
                            return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
                        }
                    }
                }
            }
        }
        throw new FileNotFoundException("No file for " + uri);
    }
}
