/*
 * Builds the query description a music list screen needs to read audio rows from the media
 * provider. An int list id packs a list type (tab or track) and a content type. getMusicListInfo
 * splits the id with masks and creates a TabListInfo or TrackListInfo. Each of those picks a
 * QueryArgs subclass holding the URI, projection, selection, sort order, index column and the
 * column names the list reads. Sort columns switch to pinyin variants when
 * MusicFeatures.FLAG_SUPPORT_PINYIN is set, and isMusic chooses between the music URIs and where
 * clause and their pick variants.
 */
package com.sec.android.mmapp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.sec.android.mmapp.ProductFeature;
import com.sec.android.mmapp.R;
import com.sec.android.mmapp.library.MusicFeatures;
import com.sec.android.mmapp.library.iLog;

public class MusicListUtils {
    private static final String CLASSNAME = MusicListUtils.class.getSimpleName();
    /**
     * The order columns are fixed once, at class load, from the pinyin flag. The projections,
     * orderBy and indexBy below all read them, so a pinyin build returns and sorts on
     * "title_pinyin", "artist_pinyin" and so on instead of the plain columns.
     */
    public static final String TITLE_ORDER_COLUMN = MusicFeatures.FLAG_SUPPORT_PINYIN ? "title_pinyin" : "title";
    public static final String ARTIST_ORDER_COLUMN = MusicFeatures.FLAG_SUPPORT_PINYIN ? "artist_pinyin" : "artist";
    public static final String ALBUM_ORDER_COLUMN = MusicFeatures.FLAG_SUPPORT_PINYIN ? "album_pinyin" : "album";
    public static final String DISPLAY_NAME_ORDER_COLUMN = MusicFeatures.FLAG_SUPPORT_PINYIN ? "_display_name_pinyin" : "_display_name";
    public static final String BUCKET_DISPLAY_NAME_ORDER_COLUMN = MusicFeatures.FLAG_SUPPORT_PINYIN ? "bucket_display_name_pinyin" : "bucket_display_name";
    /**
     * Both clauses drop rows with an empty title. Only the music clause also requires is_music=1,
     * so pick lists can include audio rows without that flag.
     */
    public static final String DEFAULT_MUSIC_QUERY_WHERE = "title != '' AND is_music=1";
    public static final String DEFAULT_PICK_MUSIC_QUERY_WHERE = "title != ''";
    public static final long COUNT_OF_SONGS_ID = -101;

    private static final String AUTHORITY = "media";
    private static final String EXTERNAL = "external";
    private static final String CONTENT_AUTHORITY_SLASH = "content://"
            + AUTHORITY + "/";
    public static final Uri ALBUMS_EXTERNAL_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH
            + EXTERNAL + "/audio/media/" + "music_albums");
    public static final Uri ARTISTS_ALBUM_ID_EXTERNAL_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH
            + EXTERNAL + "/audio/media/" + "music_artists_album_id");
    public static final Uri FOLDERS_EXTERNAL_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH
            + EXTERNAL + "/audio/media/" + "music_folders");

    public static final Uri ALBUMS_PICK_EXTERNAL_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH
            + EXTERNAL + "/audio/media/" + "music_pick_albums");
    public static final Uri ARTISTS_PICK_ALBUM_ID_EXTERNAL_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH
            + EXTERNAL + "/audio/media/" + "music_pick_artists_album_id");
    public static final Uri FOLDERS_PICK_EXTERNAL_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH
            + EXTERNAL + "/audio/media/" + "music_pick_folders");

    /**
     * Column names the provider returns beside the MediaStore ones: "count" is used in the folder
     * tab projection and "is_secretbox" in several track projections.
     */
    public static final String FOLDER_COUNT = "count";
    public static final String IS_SECRETBOX = "is_secretbox";

    /**
     * With pinyin on, the album order column is appended so the sort column also comes back in the
     * cursor. The folder, artist and track projections follow the same pattern.
     */
    public static final String[] ALBUM_PROJECTION = MusicFeatures.FLAG_SUPPORT_PINYIN ? new String[] { MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, ALBUM_ORDER_COLUMN }
            : new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ARTIST };

    public static final String[] FOLDER_PROJECTION = new String[] { "_id",
            "album_id", "_data" };

    /**
     * Used by FolderTabQueryArgs. It carries bucket_id, which that class names as its keyWord
     * column, and the folder row count.
     */
    public static String[] SAMSUNG_FOLDER_PROJECTION = MusicFeatures.FLAG_SUPPORT_PINYIN ? new String[] {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, MediaStore.Audio.Media.BUCKET_ID,
            MediaStore.Audio.Media.DATA, FOLDER_COUNT, BUCKET_DISPLAY_NAME_ORDER_COLUMN }
            : new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, MediaStore.Audio.Media.BUCKET_ID,
                    MediaStore.Audio.Media.DATA, FOLDER_COUNT };

    public static final String[] SAMSUNG_ARTIST_PROJECTION = MusicFeatures.FLAG_SUPPORT_PINYIN ? new String[] {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
            ARTIST_ORDER_COLUMN }
            : new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ARTIST };

    /**
     * Default projection for every TrackQueryArgs. The subclasses swap in their narrower
     * projections only when pinyin is off, so with pinyin on every track list uses this one with
     * its three pinyin order columns.
     */
    public static String[] TRACK_PROJECTION = MusicFeatures.FLAG_SUPPORT_PINYIN ? new String[] { MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DISPLAY_NAME, TITLE_ORDER_COLUMN, ALBUM_ORDER_COLUMN, DISPLAY_NAME_ORDER_COLUMN }
            : new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DISPLAY_NAME };

    /**
     * Unlike TRACK_PROJECTION, this has no album, duration or display name columns, but it adds
     * is_secretbox.
     */
    public static String[] ALL_TRACK_PROJECTION = new String[] { MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
            IS_SECRETBOX };

    public static String[] ALBUM_TRACK_PROJECTION = new String[] { MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID };

    public static String[] ARTIST_TRACK_PROJECTION = new String[] { MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, IS_SECRETBOX };

    public static String[] FOLDER_TRACK_PROJECTION = new String[] { MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, IS_SECRETBOX };

    public static final String TAG_MUSIC_LIST = "music_list";

    // A list id keeps its list type (tab or track) in bits 16-17 and its content type in the low byte.
    public static final int LIST_TYPE_TAB = 0x00010000;
    /**
     * For example, ALBUM_TAB = 0x00010000 | 0x02 = 0x00010002.
     */
    public static final int ALBUM_TAB = LIST_TYPE_TAB | 0x02;
    public static final int ARTIST_TAB = LIST_TYPE_TAB | 0x03;
    public static final int FOLDER_TAB = LIST_TYPE_TAB | 0x07;

    public static final int LIST_TYPE_TRACK = 0x00020000;
    /**
     * Track ids reuse the tab content bytes, so ALBUM_TRACK (0x00020002) differs from ALBUM_TAB
     * (0x00010002) only in the type bits. ALL_TRACK (0x01) has no tab counterpart.
     */
    public static final int ALL_TRACK = LIST_TYPE_TRACK | 0x01;
    public static final int ALBUM_TRACK = LIST_TYPE_TRACK | 0x02;
    public static final int ARTIST_TRACK = LIST_TYPE_TRACK | 0x03;
    public static final int FOLDER_TRACK = LIST_TYPE_TRACK | 0x07;

    public static final int LIST_CONTENT_TYPE_ALL = 0x01;
    public static final int LIST_CONTENT_TYPE_ALBUM = 0x02;
    public static final int LIST_CONTENT_TYPE_ARTIST = 0x03;
    public static final int LIST_CONTENT_TYPE_FOLDER = 0x07;

    // Clears bits 16-19, where the list type is kept.
    public static final int LIST_TYPE_FILTER = 0xfff0ffff;
    /**
     * Keeps bits 16-17. NORMAL_LIST_TYPE_MASK keeps bits 0-17, and LIST_CONTENT_TYPE_MASK keeps
     * the low byte.
     */
    private static final int LIST_TYPE_MASK = 0x00030000;
    private static final int NORMAL_LIST_TYPE_MASK = 0x0003ffff;
    private static final int LIST_CONTENT_TYPE_MASK = 0x000000ff;

    public static final int UNDEFINDED_LIST_TYPE = -1;
    /**
     * Each of these three helpers returns the normal URI when isMusic is true and the pick URI
     * otherwise.
     */
    private static final Uri getAlbumTabQueryArgsUri(boolean isMusic) {
        return isMusic ? ALBUMS_EXTERNAL_CONTENT_URI : ALBUMS_PICK_EXTERNAL_CONTENT_URI;
    }
    private static final Uri getArtistTabQueryArgsUri(boolean isMusic) {
        return isMusic ? ARTISTS_ALBUM_ID_EXTERNAL_CONTENT_URI : ARTISTS_PICK_ALBUM_ID_EXTERNAL_CONTENT_URI;
    }
    private static final Uri getFolderTabQueryArgsUri(boolean isMusic) {
        return isMusic ? FOLDERS_EXTERNAL_CONTENT_URI : FOLDERS_PICK_EXTERNAL_CONTENT_URI;
    }
    private static String getDefaultMusicQueryWhere(boolean isMusic) {
        return isMusic ? DEFAULT_MUSIC_QUERY_WHERE : DEFAULT_PICK_MUSIC_QUERY_WHERE;
    }

    /**
     * Turns a tab id into the matching track id. For ARTIST_TAB, 0x00010003 & 0xfff0ffff =
     * 0x00000003, then | 0x00020000 = 0x00020003, which is ARTIST_TRACK. Bits above 19 pass
     * through unchanged.
     */
    public static int getSubTrackList(int list) {
        return (list & LIST_TYPE_FILTER) | LIST_TYPE_TRACK;
    }

    /**
     * Returns 0x00010000 for a tab id and 0x00020000 for a track id. It returns 0 when neither bit
     * is set and 0x00030000 when both are, and getMusicListInfo rejects both of those.
     */
    public static int getListType(int list) {
        return list & LIST_TYPE_MASK;
    }

    public static boolean isTab(int list) {
        return (list & LIST_TYPE_MASK) == LIST_TYPE_TAB;
    }

    public static boolean isTrack(int list) {
        return (list & LIST_TYPE_MASK) == LIST_TYPE_TRACK;
    }

    /**
     * For example, FOLDER_TRACK 0x00020007 gives 0x07.
     */
    public static int getListContentType(int list) {
        return list & LIST_CONTENT_TYPE_MASK;
    }

    /**
     * Drops every bit above 17, so an id that carries extra high bits still matches the constants
     * in getTabName's switch.
     */
    public static int getPreDefinedList(int list) {
        return NORMAL_LIST_TYPE_MASK & list;
    }

    /**
     * Returns a string resource id. ALBUM_TAB, ARTIST_TAB and FOLDER_TAB get their own names.
     * ALL_TRACK gets "tracks" only when SUPPORT_LATEST_PHONE_UI is set. Every other id, including
     * the album, artist and folder track lists, falls back to R.string.all.
     */
    public static int getTabName(int list) {
        int name = R.string.all;
        switch (getPreDefinedList(list)) {
        case ALL_TRACK:
            if (ProductFeature.SUPPORT_LATEST_PHONE_UI) {
                name = R.string.tracks;
            } else {
                name = R.string.all;
            }
            break;
        case ALBUM_TAB:
            name = R.string.albums;
            break;
        case ARTIST_TAB:
            name = R.string.artists;
            break;
        case FOLDER_TAB:
            name = R.string.folders;
            break;
        default:
            name = R.string.all;
            break;
        }
        return name;
    }

    /**
     * Returns null, after logging an error, when the type bits are neither tab nor track, so
     * callers must handle null. keyWord reaches only TrackListInfo, where it becomes the selection
     * argument; tab lists ignore it.
     */
    public static MusicListInfo getMusicListInfo(int list, String keyWord, boolean isMusic) {
        MusicListInfo info = null;
        switch (getListType(list)) {
        case LIST_TYPE_TAB:
            info = new TabListInfo(list, isMusic);
            break;
        case LIST_TYPE_TRACK:
            info = new TrackListInfo(list, keyWord, isMusic);
            break;
        default:
            iLog.e(CLASSNAME, "getMusicListInfo > "
                    + "invalid list type : 0x" + Integer.toHexString(list)
                    + " Did you miss something?");
            break;
        }
        iLog.d(CLASSNAME, "getMusicListInfo > list type : 0x" + Integer.toHexString(list) + " keyWord : " + keyWord);

        return info;
    }

    /**
     * Holds the query plus the plural resource for the item count and the string shown when the
     * list is empty. When a constructor falls to its default case, the fields keep their Java
     * defaults: queryArgs null and the ids 0.
     */
    public static class MusicListInfo {
        public QueryArgs queryArgs;
        public int numberOfTextId;
        public int noItemTextId;
    }
    /**
     * There is no case for content type 0x01, so a tab id with that content byte only logs an
     * error and leaves queryArgs null.
     */
    public static class TabListInfo extends MusicListInfo {
        public TabListInfo(int list, boolean isMusic) {
            switch (MusicListUtils.getListContentType(list)) {
            case MusicListUtils.LIST_CONTENT_TYPE_ALBUM:
                noItemTextId = R.string.no_albums;
                numberOfTextId = R.plurals.NNNalbum;
                queryArgs = new AlbumTabQueryArgs(isMusic);
                break;
            case MusicListUtils.LIST_CONTENT_TYPE_ARTIST:
                noItemTextId = R.string.no_artists;
                numberOfTextId = R.plurals.NNNartist;
                queryArgs = new ArtistTabQueryArgs(isMusic);
                break;
            case MusicListUtils.LIST_CONTENT_TYPE_FOLDER:
                noItemTextId = R.string.no_folders;
                numberOfTextId = R.plurals.NNNfolder;
                queryArgs = new FolderTabQueryArgs(isMusic);
                break;
            default:
                iLog.e(CLASSNAME, "TabListInfo > "
                        + "invalid tab list : 0x" + Integer.toHexString(list)
                        + " Did you miss something?");
                break;
            }
        }
    }

    /**
     * The song texts are set before the switch, so an unknown content type still gets them while
     * queryArgs stays null.
     */
    public static class TrackListInfo extends MusicListInfo {
        public TrackListInfo(int list, String keyWord, boolean isMusic) {
            noItemTextId = R.string.no_songs;
            numberOfTextId = R.plurals.NNNsong;
            switch (MusicListUtils.getListContentType(list)) {
            case MusicListUtils.LIST_CONTENT_TYPE_ALL:
                queryArgs = new AllTrackQueryArgs(isMusic);
                break;
            case MusicListUtils.LIST_CONTENT_TYPE_ALBUM:
                queryArgs = new AlbumTrackQueryArgs(keyWord, isMusic);
                break;
            case MusicListUtils.LIST_CONTENT_TYPE_ARTIST:
                queryArgs = new ArtistTrackQueryArgs(keyWord, isMusic);
                break;
            case MusicListUtils.LIST_CONTENT_TYPE_FOLDER:
                queryArgs = new FolderTrackQueryArgs(keyWord, isMusic);
                break;
            default:
                iLog.e(CLASSNAME, "TrackListInfo > "
                        + "invalid track list : 0x" + Integer.toHexString(list)
                        + " Did you miss something?"
                        + " keyWord is < " + keyWord + " >");
                break;
            }
        }
    }

    /**
     * Holds the arguments for a ContentResolver query, plus the cursor column names the list binds
     * (id, duration, two text lines, album id and art). String fields left unset stay "", while
     * uri, projection, selection, selectionArgs, orderBy and indexBy stay null. In the tab
     * subclasses keyWord holds a column name, not a value. TrackQueryArgs takes keyWord as a
     * parameter that hides this field, so track args leave the field at "".
     */
    public static class QueryArgs {
        public Uri uri;
        public String[] projection;
        public String selection;
        public String[] selectionArgs;
        public String orderBy;
        public String indexBy;
        public String keyWord = "";
        public String audioIdCol = "";
        public String durationCol = "";
        public String text1Col = "";
        public String text2Col = "";
        public String albumIdCol = "";
        public String albumArtCol = "";
    }

    // tab query args
    public static class FolderTabQueryArgs extends QueryArgs {
        /**
         * Has no selection, so every folder row the URI returns is listed, sorted by bucket name
         * with localized collation. bucket_id, named as keyWord here, is the column
         * FolderTrackQueryArgs filters on.
         */
        public FolderTabQueryArgs(boolean isMusic) {
            uri = MusicListUtils.getFolderTabQueryArgsUri(isMusic);
            projection = MusicListUtils.SAMSUNG_FOLDER_PROJECTION;
            selection = null;
            selectionArgs = null;
            orderBy = MusicListUtils.BUCKET_DISPLAY_NAME_ORDER_COLUMN + " COLLATE LOCALIZED ASC";
            indexBy = MusicListUtils.BUCKET_DISPLAY_NAME_ORDER_COLUMN;
            keyWord = MediaStore.Audio.Media.BUCKET_ID;
            albumIdCol = MediaStore.Audio.Media.ALBUM_ID;
            text1Col = MediaStore.Audio.Media.BUCKET_DISPLAY_NAME;
            text2Col = MediaStore.Audio.Media.DATA;
        }
    }
    public static class ArtistTabQueryArgs extends QueryArgs {
        /**
         * keyWord and text1Col point at _id and artist. text2Col stays "", so the second text line
         * has no column.
         */
        public ArtistTabQueryArgs(boolean isMusic) {
            uri = MusicListUtils.getArtistTabQueryArgsUri(isMusic);
            projection = MusicListUtils.SAMSUNG_ARTIST_PROJECTION;
            selection = null;
            selectionArgs = null;
            orderBy = MusicListUtils.ARTIST_ORDER_COLUMN + " COLLATE LOCALIZED ASC";
            indexBy = MusicListUtils.ARTIST_ORDER_COLUMN;
            keyWord = MediaStore.Audio.Media._ID;
            albumIdCol = MediaStore.Audio.Media.ALBUM_ID;
            text1Col = MediaStore.Audio.Media.ARTIST;
        }
    }
    public static class AlbumTabQueryArgs extends QueryArgs {
        /**
         * Both albumIdCol and keyWord are _id, since this projection's _id is
         * MediaStore.Audio.Albums._ID rather than a track id.
         */
        public AlbumTabQueryArgs(boolean isMusic) {
            uri = MusicListUtils.getAlbumTabQueryArgsUri(isMusic);
            projection = MusicListUtils.ALBUM_PROJECTION;
            selection = null;
            selectionArgs = null;
            orderBy = MusicListUtils.ALBUM_ORDER_COLUMN + " COLLATE LOCALIZED ASC";
            indexBy = MusicListUtils.ALBUM_ORDER_COLUMN;
            keyWord = MediaStore.Audio.Media._ID;
            albumIdCol = MediaStore.Audio.Media._ID;
            text1Col = MediaStore.Audio.Media.ALBUM;
            text2Col = MediaStore.Audio.Media.ARTIST;
        }
    }
    // track query args
    public static class FolderTrackQueryArgs extends TrackQueryArgs {
        /**
         * The selection becomes, for example, "title != '' AND is_music=1 AND bucket_id=?", and
         * keyWord fills the one placeholder. The caller must pass a non-empty keyWord, because the
         * base sets selectionArgs to null for null or "". The rows are sorted and indexed by file
         * display name, which is also shown as the first text line instead of the title.
         */
        public FolderTrackQueryArgs(String keyWord, boolean isMusic) {
            super(keyWord, isMusic);

            if (!MusicFeatures.FLAG_SUPPORT_PINYIN) {
              projection = MusicListUtils.FOLDER_TRACK_PROJECTION;
            }
            selection += " AND " + MediaStore.Audio.Media.BUCKET_ID + "=?";
            orderBy = DISPLAY_NAME_ORDER_COLUMN + " COLLATE LOCALIZED ASC";
            indexBy = DISPLAY_NAME_ORDER_COLUMN;

            text1Col = MediaStore.Audio.Media.DISPLAY_NAME;
        }
    }
    public static class ArtistTrackQueryArgs extends TrackQueryArgs {
        /**
         * Sorting by album name, then album_id, then track number groups an artist's songs by
         * album, in track order. indexBy uses the plain album column even in pinyin builds.
         */
        public ArtistTrackQueryArgs(String keyWord, boolean isMusic) {
            super(keyWord, isMusic);

            if (!MusicFeatures.FLAG_SUPPORT_PINYIN) {
              projection = MusicListUtils.ARTIST_TRACK_PROJECTION;
            }
            orderBy = MediaStore.Audio.Media.ALBUM + " COLLATE LOCALIZED ASC, "
                    + MediaStore.Audio.Media.ALBUM_ID + ", "
                    + MediaStore.Audio.Media.TRACK;
            indexBy = MediaStore.Audio.Media.ALBUM;
            selection += " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";

            durationCol = MediaStore.Audio.Media.DURATION;
        }
    }
    public static class AlbumTrackQueryArgs extends TrackQueryArgs {
        /**
         * The base's title sort is replaced by track number. indexBy stays on the title order
         * column set by the base.
         */
        public AlbumTrackQueryArgs(String keyWord, boolean isMusic) {
            super(keyWord, isMusic);

            if (!MusicFeatures.FLAG_SUPPORT_PINYIN) {
                projection = MusicListUtils.ALBUM_TRACK_PROJECTION;
            }

            orderBy = MediaStore.Audio.Media.TRACK;
            selection += " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";

            durationCol = MediaStore.Audio.Media.DURATION;
        }
    }
    public static class AllTrackQueryArgs extends TrackQueryArgs {

        /**
         * Passing null makes selectionArgs null, which fits because the base selection has no
         * placeholder. durationCol stays "".
         */
        public AllTrackQueryArgs(boolean isMusic) {
            super(null, isMusic);
            if (!MusicFeatures.FLAG_SUPPORT_PINYIN) {
                projection = MusicListUtils.ALL_TRACK_PROJECTION;
            }
        }
    }
    /**
     * Sets the defaults every track list shares. Subclasses call super first and then replace the
     * projection or order, or append " AND ...=?" to the selection. That appending depends on this
     * constructor having set the selection.
     */
    private static class TrackQueryArgs extends QueryArgs {
        public TrackQueryArgs(String keyWord, boolean isMusic) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projection = MusicListUtils.TRACK_PROJECTION;
            orderBy =  TITLE_ORDER_COLUMN + " COLLATE LOCALIZED ASC";
            indexBy = TITLE_ORDER_COLUMN;
            selection = MusicListUtils.getDefaultMusicQueryWhere(isMusic);
            // Both null and "" mean there is no selection argument. Any other value becomes the
            // single argument, for example an album id string for AlbumTrackQueryArgs.
            if (keyWord == null || "".equals(keyWord)) {
                selectionArgs = null;
            } else {
                selectionArgs = new String[] { keyWord };
            }

            audioIdCol = MediaStore.Audio.Media._ID;
            text1Col = MediaStore.Audio.Media.TITLE;
            text2Col = MediaStore.Audio.Media.ARTIST;
            albumIdCol = MediaStore.Audio.Media.ALBUM_ID;
        }
    }

    /**
     * Returns false for a null context without asking ActivityManager.
     */
    public static boolean isInLockTaskMode(Context context) {
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return activityManager.isInLockTaskMode();
        }
        return false;
    }

    /**
     * Dims the content behind the window to half strength, then writes gravity and size back
     * through setAttributes so the window applies them. width and height take pixel sizes or the
     * LayoutParams MATCH_PARENT/WRAP_CONTENT constants. The padding on mainView is cleared when
     * one is given. wd must be non-null.
     */
    public static void updateWindowLayout(Context context, View mainView, Window wd, int gravity, int width, int height) {
        wd.setDimAmount(0.5f);
        WindowManager.LayoutParams param = wd.getAttributes();
        param.gravity = gravity;
        param.width = width;
        param.height = height;
        wd.setAttributes(param);

        if (mainView != null)
            mainView.setPadding(0, 0, 0, 0);
    }
}
