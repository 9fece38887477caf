/*
 * Wraps a Smat extractor to find a suggested start point for a ringtone in an audio file and
 * report it asynchronously. Callers open a file, then call doExtract with a listener. extract
 * starts the job, and a background thread polls its status every 200 ms, delivers an extract or
 * quit result, then closes the session. mIsOpen and mListener are volatile because the caller's
 * thread writes them and the polling thread reads them. close is synchronized, so calls to it from
 * both threads run one at a time. getResultIntent turns a found position into a URI query
 * parameter.
 */
package com.sec.android.mmapp.library;

import android.content.Intent;
import android.net.Uri;

import com.samsung.audio.Smat;

public class RingtoneRecommender {
    private static final String CLASSNAME = RingtoneRecommender.class.getSimpleName();

    public interface OnHighlightResultListener {
        void onResult(int status, int position);
    }

    /**
     * Gate for the polling loop: the background thread runs only while this is true, so clearing
     * it in close ends the loop.
     */
    private volatile boolean mIsOpen = false;
    private int mMode = 0;
    private volatile OnHighlightResultListener mListener;
    private static final String HIGHLIGHT_OFFSET = "highlight_offset";

    public static final int OPEN_SUCCESS = 0;
    public static final int OPEN_ERR_NOT_ENOUGH_MEMORY = -2;
    public static final int OPEN_ERR_UNSUPPORT_FILE_TYPE = -3;
    public static final int OPEN_ERR_NOT_OPEN_FILE = -7;

    public static final int RESULT_EXTRACT = 5;
    public static final int RESULT_QUIT = 6;

    public static final int SMAT_MODE_FAST = 0;
    public static final int SMAT_MODE_FULL = 1;

    private final Smat mRecommender = new Smat();

    public boolean isOpen() {
        iLog.d(CLASSNAME, "isOpen() - " + mIsOpen);
        return mIsOpen;
    }

    public int open(String filePath) {
        return open(filePath, SMAT_MODE_FAST);
    }

    /**
     * mIsOpen becomes true only on OPEN_SUCCESS; any other code, such as OPEN_ERR_NOT_OPEN_FILE,
     * is returned unchanged and leaves the flag as it was.
     */
    public int open(String filePath, int smatMode) {
        mMode = smatMode;
        int result = mRecommender.init(filePath, smatMode);
        if (result == OPEN_SUCCESS) {
            mIsOpen = true;
        }
        iLog.d(CLASSNAME, "open() result : " + result);
        return result;
    }

    /**
     * Sets mIsOpen before extracting so the polling loop's condition holds even if open did not
     * set it; the listener is stored first so the thread can see it from the first status change.
     */
    public boolean doExtract(OnHighlightResultListener listener) {
        mIsOpen = true;
        mListener = listener;
        return extract();
    }

    /**
     * Returns true only when the session was open and deinit returned 0; a nonzero deinit keeps
     * mIsOpen and the listener, so the polling loop keeps running.
     */
    public synchronized boolean close() {
        boolean isClosed = false;
        iLog.d(CLASSNAME, "close() is opened ? " + mIsOpen);
        if (mIsOpen) {
            if (mRecommender.deinit() == 0) {
                mIsOpen = false;
                mListener = null;
                isClosed = true;
            }
        }
        return isClosed;
    }

    private boolean extract() {
        int result = mRecommender.extract();
        iLog.d(CLASSNAME, "extract() result : " + result);

        boolean isSuccess = false;
        // Only a zero result from the extractor starts polling; any other value returns false and
        // starts no thread.
        if (result == 0) {
            new Thread("Recommender thread") {
                @Override
                public void run() {
                    int oldstatus = -1;
                    while (mIsOpen) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        int status = mRecommender.get_stat();
                        iLog.d(CLASSNAME, "extract() and background thread's run() status : " + status);

                        // A status is handled only when it changes, so repeated reads of the same
                        // in-progress value are skipped.
                        if (oldstatus == status) {
                            continue;
                        } else {
                            oldstatus = status;
                        }

                        // With no listener the change is still stored in oldstatus, so that status
                        // will not be delivered later if a listener appears.
                        if (mListener == null) {
                            continue;
                        }

                        int position = 0;
                        switch(status) {
                            case RESULT_EXTRACT:
                                long highlight_data = mRecommender.get_info();

                                // round down to whole seconds, in milliseconds
                                position = (int) (highlight_data / 1000);
                                // e.g. 83750 becomes 83, then 83000; a RESULT_QUIT callback keeps
                                // position 0.
                                position = position * 1000;
                                break;
                            case RESULT_QUIT:
                                break;
                            // Any status other than RESULT_EXTRACT or RESULT_QUIT is an
                            // intermediate one and produces no callback.
                            default:
                                continue;
                        }

                        iLog.d(CLASSNAME, "extract()  status :" + status + " position : " + position);
                        // Copied to a local so that a close on another thread clearing mListener
                        // cannot null it between the check and the call.
                        OnHighlightResultListener listener = mListener;
                        if (listener != null) {
                            listener.onResult(status, position);
                            // Closing after the callback ends the session: a successful deinit
                            // clears mIsOpen and the loop exits on its next check.
                            RingtoneRecommender.this.close();
                        }
                    }

                }
            }.start();
            isSuccess = true;
        } else {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Short-circuit: the extractor's quit is called only while open, and true means it returned 0.
     */
    public boolean quit() {
        iLog.d(CLASSNAME, "quit() is opened : " + mIsOpen);
        return mIsOpen && mRecommender.quit() == 0;
    }

    public static Intent getResultIntent(Uri uri, int position) {
        iLog.d(CLASSNAME, "getResultIntent() - uri: " + uri + " offset: " + position + " msec");
        Intent intent = new Intent();
        // A zero or negative position leaves the URI untouched, as with the 0 from a quit; 83000
        // appends highlight_offset=83000 as a query parameter.
        if (position > 0) {
            intent.setData(uri.buildUpon()
                    .appendQueryParameter(HIGHLIGHT_OFFSET, String.valueOf(position)).build());
        } else {
            intent.setData(uri);
        }
        return intent;
    }
}
