/*
 * Decodes album art for list rows off the main thread, through one lazily created shared instance.
 * getArtwork queues an AlbumArtInfo on a HandlerThread, whose handler decodes it through
 * AlbumArtUtils.getArtworkAndMakeCache. If the list is scrolling, it pauses 200 ms, then posts the
 * result to a static main-looper handler. That handler sets the image only if the ImageView's
 * TagArgs still carry the requested album id, then fades it in. quit tears down the thread and
 * pending work; release only empties the shared drawable cache.
 */
package com.sec.android.mmapp.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.sec.android.mmapp.library.iLog;

public class AlbumArtLoader {
    private static final String CLASSNAME = AlbumArtLoader.class.getSimpleName();

    private static final String THREAD_NAME = "AlbumArtLoader";

    /**
     * Message code that triggers a decode; any other code skips decoding but still forwards the
     * request, so the main handler falls back to the default image.
     */
    public static final int LIST = 1;

    private static final int DECODE_COMPELETE = 0;

    /**
     * volatile so the double-checked creation in getAlbumArtLoader publishes a fully built
     * instance to other threads.
     */
    private static volatile AlbumArtLoader sAlbumArtLoader = null;

    private Handler mAlbumArtHandler = null;

    private HandlerThread mThread = null;

    /**
     * while screen scroll move, there is frequent call. so this lower
     * synchronizing is not matter
     */
    public static AlbumArtLoader getAlbumArtLoader() {
        iLog.d(CLASSNAME, "AlbumArtLoader start getAlbumArtLoader");

        // The unlocked first check keeps frequent calls cheap; the second check inside the lock
        // ensures two racing threads create only one loader.
        if (sAlbumArtLoader == null) {
            synchronized (AlbumArtLoader.class) {
                if (sAlbumArtLoader == null) {
                    sAlbumArtLoader = new AlbumArtLoader();
                }
            }
        }

        iLog.d(CLASSNAME, "AlbumArtLoader end getAlbumArtLoader");

        return sAlbumArtLoader;
    }

    public void release() {
        AlbumArtUtils.clearAlbumArtCache();
    }

    private AlbumArtLoader() {
        iLog.d(CLASSNAME, "AlbumArtLoader start creating");

        // worker thread
        mThread = new HandlerThread(THREAD_NAME);
        // The thread is started first because getLooper returns null for a HandlerThread that is
        // not alive.
        mThread.start();

        // mAlbumArtHandler is executed in WorkerThread.
        mAlbumArtHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                AlbumArtInfo ai = (AlbumArtInfo) msg.obj;

                switch (msg.what) {
                case LIST:
                    // A negative album id ends handling with no reply, so the row keeps whatever
                    // it was showing.
                    if (ai.albumId >= 0) {
                        ai.d = AlbumArtUtils.getArtworkAndMakeCache(ai.context, ai.albumId);
                    } else {
                        return;
                    }
                    break;
                default:
                    break;
                }

                // if scroll moves, don't put image immediately. if does,
                // sometimes, the imageview disappears because the imageview
                // is reused in listview.
                if (ai.scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The sleep blocks the single worker, so every request queued behind this one
                    // is delayed by 200 ms as well.
                    try {
                        HandlerThread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // arg1 is carried through unchanged and arg2 is set to -1; posting at the front
                // lets the newest finished result reach the view first.
                sListAlbumArtHandler.sendMessageAtFrontOfQueue(sListAlbumArtHandler.obtainMessage(DECODE_COMPELETE, msg.arg1,
                        -1, ai));
            }
        };

        iLog.d(CLASSNAME, "AlbumArtLoader end creating");
    }

    // just need to call this method before fire mAlbumArtHandler's runnable.
    public void quit() {
        // Clearing the singleton makes the next getAlbumArtLoader build a new thread; the drawable
        // cache is left intact.
        sAlbumArtLoader = null;
        mThread.quit();
        mAlbumArtHandler.removeCallbacksAndMessages(null);
        sListAlbumArtHandler.removeCallbacksAndMessages(null);
    }

    public void getArtwork(int message, AlbumArtInfo ai) {
        // Requests also go to the front of the queue, so the most recent request (the rows just
        // scrolled into view) is decoded before older ones.
        mAlbumArtHandler.sendMessageAtFrontOfQueue(mAlbumArtHandler.obtainMessage(message, ai));
    }

    /**
     * Carries one request to the worker and its decoded drawable d back to the main thread; iv
     * must carry a TagArgs tag, or the main handler's cast fails.
     */
    public static class AlbumArtInfo {
        public long albumId;

        public Context context;

        public ImageView iv;

        public int position;

        public int scrollState;

        public String imageLink;

        public Drawable d;
    }

    /**
     * Stored as the ImageView's tag; its albumId is compared with the finished request to detect
     * that a recycled row now shows another album.
     */
    public static class TagArgs {
        public ImageView animation;

        public ImageView button;

        public long albumId;

        public int position;

        public int scrollState;
    }

    /**
     * runs on the main thread and puts the decoded image into its view
     */
    private static final Handler sListAlbumArtHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DECODE_COMPELETE) {
                AlbumArtInfo ai = (AlbumArtInfo) msg.obj;
                // Read on the main thread at delivery time, so it reflects the row's current
                // binding, not its binding when the request was made.
                TagArgs args = (TagArgs) ai.iv.getTag();

                // Scrolling --> bind new Data
                if (args.albumId != ai.albumId) {
                    // Example: art requested for album 7, but the view is now tagged with album
                    // 12, so the result is dropped.
                    return;
                }

                // d is null when the message code skipped decoding; the default drawable is used
                // instead.
                if (ai.d == null) {
                    ai.d = AlbumArtUtils.getDefaultDrawableImage(ai.context, args.albumId);
                }

                ai.iv.setImageDrawable(ai.d);

                // Fades the image from fully transparent to opaque over 500 ms.
                AlphaAnimation alpha = new AlphaAnimation(0, 1);
                alpha.setDuration(500);
                ai.iv.startAnimation(alpha);
            }
        }
    };
}
