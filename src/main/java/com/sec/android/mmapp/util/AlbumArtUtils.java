/*
 * Loads album art from the media provider and caches one Drawable per album id.
 * getArtworkAndMakeCache decodes through getArtworkQuick, scales the bitmap to a square whose side
 * comes from resources, and stores it in a static HashMap guarded by locking on the map. When
 * decoding fails it stores a default drawable instead. getCachedArtworkWithoutMaking only reads
 * the map, and clearAlbumArtCache empties it. Default drawables are built once, lazily, and chosen
 * by album id modulo their count.
 */
package com.sec.android.mmapp.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sec.android.mmapp.R;
import com.sec.android.mmapp.library.iLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class AlbumArtUtils {
    private static final String CLASSNAME = AlbumArtUtils.class.getSimpleName();

    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * One Options object reused by every call; its decode flags are set afresh before each decode.
     */
    private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();

    // Album Drawable Cache
    private static final HashMap<Long, Drawable> sArtCache;

    /**
     * remove album art
     */
    static void clearAlbumArtCache() {
        // Locks on the map itself, the same monitor every reader and writer in this class uses.
        synchronized (sArtCache) {
            sArtCache.clear();
        }
    }

    /**
     * Returns null when the album has no entry; it never decodes or inserts.
     */
    public static Drawable getCachedArtworkWithoutMaking(long artIndex) {
        Drawable d;
        synchronized (sArtCache) {
            d = sArtCache.get(artIndex);
        }
        return d;
    }

    private static Bitmap getArtworkQuick(Context context, long album_id, int w, int h) {
        Bitmap bm = null;

        Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

        if (uri != null) {
            ParcelFileDescriptor fd = null;

            try {
                fd = ContentResolverWrapper.openFileDescriptor(context, uri, "r");

                // The wrapper returns null without throwing when there is no resolver or no
                // storage permission, so the caller gets a null bitmap.
                if (fd == null) {
                    iLog.d(CLASSNAME, "getArtworkQuick() : file does not exist");

                    return bm;
                }

                // The bounds-only pass fills outWidth and outHeight without allocating pixels; the
                // next decode then reads every second pixel in each direction.
                sBitmapOptionsCache.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);
                sBitmapOptionsCache.inSampleSize = 2;

                sBitmapOptionsCache.inJustDecodeBounds = false;
                // Example: a 600x600 image is decoded at 300x300 because inSampleSize is 2.
                bm = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);

                // Scaled to exactly w by h, so a decoded size such as 300x300 with w and h of 150
                // becomes 150x150; non-square art is stretched to a square.
                if (bm != null && (sBitmapOptionsCache.outWidth != w || sBitmapOptionsCache.outHeight != h)) {
                    Bitmap tmp = Bitmap.createScaledBitmap(bm, w, h, true);

                    // createScaledBitmap can hand back the same bitmap; only a distinct source is
                    // recycled, so the returned bitmap is never recycled.
                    if (tmp != bm) {
                        bm.recycle();
                    }

                    bm = tmp;
                }
            } catch (FileNotFoundException e) {
                // A missing art file or a provider state error yields null, which the caller turns
                // into the default image.
                iLog.d(CLASSNAME, "getArtworkQuick " + e.getMessage());
                bm = null;
            } catch (IllegalStateException ex) {
                iLog.d(CLASSNAME, "getArtworkQuick " + ex.getMessage());
                bm = null;
            } finally {
                // The descriptor is closed on every path; the decoded bitmap already holds its
                // pixels, so closing does not affect it.
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bm;
    }

    public static Drawable getArtworkAndMakeCache(Context context, long artIndex) {
        Resources res = context.getResources();
        // One resource dimension serves as both width and height.
        int artsize = res.getDimensionPixelSize(R.dimen.sound_picker_item_albumart);

        Bitmap b = getArtworkQuick(context, artIndex, artsize, artsize);
        Drawable d;
        if (b != null) {
            d = new BitmapDrawable(res, b);
            // Stored only if no entry exists yet, but this call still returns its own new drawable
            // even when another thread cached one first.
            synchronized (sArtCache) {
                Drawable value = sArtCache.get(artIndex);
                if (value == null) {
                    sArtCache.put(artIndex, d);
                }
            }
        } else {
            // On failure the default drawable is cached under this id, so later cache reads return
            // it instead of null; an entry already present wins and is returned.
            d = getDefaultDrawableImage(context, artIndex);
            synchronized (sArtCache) {
                Drawable value = sArtCache.get(artIndex);
                if (value == null) {
                    sArtCache.put(artIndex, d);
                } else {
                    d = value;
                }
            }
        }

        return d;
    }

    public static final int DEFAULT_ALBUM_ART = R.drawable.music_default_cover_img;

    /**
     * Currently holds a single id, so every album maps to index 0.
     */
    public static final int[] sDefalutAlbumArtId = new int[] {
        DEFAULT_ALBUM_ART
    };

    /**
     * volatile so the double-checked lazy build publishes the finished array to other threads.
     */
    private static volatile BitmapDrawable[] sDefaultAlbumArtDrawable = null;

    public static Drawable getDefaultDrawableImage(Context context, long albumId) {

        iLog.d(CLASSNAME,
                "getDefaultDrawableImage----------------------------------------------------");

        // Java's % keeps the sign of the dividend; for example, -3 % 2 is -1, which is not a valid
        // index, so negative ids are clamped to 0.
        if (albumId < 0) {
            albumId = 0;
        }

        // The unlocked check skips the lock once the array exists; the locked re-check stops two
        // threads from both building it.
        if (sDefaultAlbumArtDrawable == null) {
            iLog.d(CLASSNAME, "getDefaultDrawableImage is null, out of sync");
            synchronized (AlbumArtUtils.class) {
                if (sDefaultAlbumArtDrawable == null) {
                    iLog.d(CLASSNAME, "getDefaultDrawableImage is null, in sync 1");

                    makeDefaultDrwableImage(context);
                }
            }
        }

        // With one default id, (int) albumId % 1 is 0 for any id.
        return sDefaultAlbumArtDrawable[(int) albumId % sDefalutAlbumArtId.length];
    }

    private static void makeDefaultDrwableImage(Context context) {
        iLog.d(CLASSNAME, "makeDefaultDrwableImage start");

        if (sDefaultAlbumArtDrawable == null) {
            Resources r = context.getResources();
            BitmapDrawable[] drawables = new BitmapDrawable[sDefalutAlbumArtId.length];

            for (int i = 0; i < sDefalutAlbumArtId.length; i++) {
                Bitmap b = BitmapFactory.decodeResource(r, sDefalutAlbumArtId[i]);
                drawables[i] = new BitmapDrawable(r, b);
                // Filtering smooths the bitmap when it is drawn scaled; dithering is off.
                drawables[i].setFilterBitmap(true);
                drawables[i].setDither(false);
            }
            // The array is published only after it is fully filled, so threads reading the
            // volatile field without the lock never see empty slots.
            sDefaultAlbumArtDrawable = drawables;
        }

        iLog.d(CLASSNAME, "makeDefaultDrwableImage end");
    }

    static {
        // Runs when the class initializes, before any method can touch the cache.
        sArtCache = new HashMap<Long, Drawable>();
    }
}
