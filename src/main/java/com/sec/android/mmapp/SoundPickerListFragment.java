/*
 * Shows one page of the sound picker as a list fed by a loader-managed media cursor, with one
 * extra row appended at the end that shows the item count. On track lists, a single-pick click
 * selects the track and starts, pauses or resumes a MediaPlayer preview, which can first seek to
 * an offset that RingtoneRecommender finds. A multi-pick click mirrors the check into the
 * selection set kept by the hosting SoundPickerTabActivity. On other lists, a click pushes a new
 * instance of this fragment for the sub track list onto the back stack. Main-thread Handlers defer
 * list redraws, OK button state, selection counts and back stack pops. mSelectedId, mPlayingId,
 * mMediaPlayer and the static error flag are read by the click path, the handlers and the
 * adapter's bindView, and the OK action turns them into the activity result.
 */
package com.sec.android.mmapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.mmapp.library.CallStateChecker;
import com.sec.android.mmapp.library.DrmManager;
import com.sec.android.mmapp.library.MusicFeatures;
import com.sec.android.mmapp.library.PrivateMode;
import com.sec.android.mmapp.library.RingtoneRecommender;
import com.sec.android.mmapp.library.SecAudioManager;
import com.sec.android.mmapp.library.iLog;
import com.sec.android.mmapp.util.AlbumArtLoader;
import com.sec.android.mmapp.util.AlbumArtUtils;
import com.sec.android.mmapp.util.ContentResolverWrapper;
import com.sec.android.mmapp.util.MusicCursorLoader;
import com.sec.android.mmapp.util.MusicListUtils;
import com.sec.android.mmapp.widget.TwIndexListFragment;
import com.sec.android.mmapp.widget.TwIndexListView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Fragment of a list page on SoundPickerTabActivity
 */
public class SoundPickerListFragment extends TwIndexListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        MediaPlayer.OnCompletionListener {
    /**
     * Tag passed to every iLog call in this class.
     */
    private static final String CLASSNAME = SoundPickerListFragment.class.getSimpleName();

    /**
     * Message codes for the handlers below. Only DO_UPDATE makes mOkButtonUpdateHandler stop
     * playback and clear the selection when nothing is checked; DO_UPDATE_FORCE only recomputes
     * the button state.
     */
    private static final int DO_UPDATE = 0;
    private static final int DO_UPDATE_FORCE = 1;
    /**
     * Handled only by mSelectedCountUpdateHandler.
     */
    private static final int UPDATE_SELECTION = 2;
    /**
     * Handled only by mEndSublistHandler, which pops the back stack.
     */
    private static final int END_SUBLIST = 3;

    /**
     * Play modes as returned by SoundPickerTabActivity.getPlayMode; in RECEOMMENDER_PLAY_MODE,
     * startMediaPlayer defers playback until highlight extraction has reported back.
     */
    public static final int NORMAL_PLAY_MODE = 0;
    public static final int RECEOMMENDER_PLAY_MODE = 1;

    /**
     * When false, onListItemClick ignores every click; set through setFragmentSelected.
     */
    private boolean mIsSelectedFragment = true;
    /**
     * Id of the chosen track in single-pick mode, -1 when none; drives the radio buttons, the OK
     * button and the result, and is saved across recreation.
     */
    private long mSelectedId = -1;
    /**
     * Id of the track whose player is prepared; releaseMediaPlayer resets it to -1, and bindView
     * attaches the progress bar to this row.
     */
    private long mPlayingId = -1;
    /**
     * Content Uri under EXTERNAL_CONTENT_URI matching mSelectedId; handleOkButton returns it.
     */
    private Uri mSelectedUri;
    private ProgressDialog mProgressDialog;
    private SecAudioManager mSecAudioManager;
    /**
     * Created afresh for every startMediaPlayer call when FLAG_SUPPORT_AUTO_RECOMMENDATION is set;
     * closed and cleared by releaseRecommander.
     */
    private RingtoneRecommender mRecommander;
    /**
     * Start position handed to seekTo and returned with the result; 0 unless extraction reported
     * RESULT_EXTRACT.
     */
    private int mOffset;
    /**
     * True between onPause and onResume; clicks and menu items are ignored, and focus-loss and
     * completion redraws are skipped.
     */
    private boolean mIsPause = false;
    /**
     * List type and key read from the arguments in onActivityCreated; the key is null for a
     * top-level list and holds the clicked row's keyword for a sub track list.
     */
    private int mList;
    private String mKey;
    /**
     * Player duration in milliseconds; the progress handler divides by it, and a value of 0 stops
     * its updates.
     */
    private int mDuration;
    private AudioManager mAudioManager;
    private CheckBox mAutoRecommendationCheckBox;
    private boolean mEnableRingtoneRecommender;
    /**
     * From the "isMultiple" intent extra; switches checkboxes, the select-all header and the
     * result format.
     */
    private boolean mIsMultiplePicker = false;
    /**
     * From the "isHiddenPersonal" extra; when set, a multi-pick result carries file paths instead
     * of ids.
     */
    private boolean mIsHiddenPersonal = false;
    /**
     * When true on a track list whose recommendation checkbox is unchecked, onActivityCreated
     * clicks the recommendation row once so the play mode becomes RECEOMMENDER_PLAY_MODE.
     */
    private boolean mIsFirstCreated;
    private CursorAdapter mAdapter;
    /**
     * Column indices resolved by getColumnIndicesAndSetIndex on each load; getColumnIndex gives -1
     * for a column the cursor lacks.
     */
    private int mAudioIdIdx;
    private int mKeyWordIdx;
    private int mAlbumIdIdx;
    private int mText1Idx;
    private int mText2Idx;
    private int mIndexIdx;
    /**
     * Number of real rows in the last non-empty cursor; it is also the position of the appended
     * count row, which the adapter keeps disabled.
     */
    private int mCountOfData;
    /**
     * Query built by MusicListUtils.getMusicListInfo in onActivityCreated; onCreateLoader and
     * addNumberOfView read it, so it must be set before the loader starts.
     */
    private MusicListUtils.QueryArgs mQueryArgs;
    /**
     * Plural string resource used to render the count row.
     */
    private int mNumberTextId;
    private AlbumArtLoader mAlbumArtLoader;
    private Menu mMenu;
    /**
     * Menu item for OK; stays null until onCreateOptionsMenu inflates a menu.
     */
    private MenuItem mOkButton;
    /**
     * Done button of the custom action bar, used when SUPPORT_LATEST_PHONE_UI is set in
     * single-pick mode.
     */
    private TextView mCustomOkButton;
    /**
     * Root directory from PrivateMode; a track whose path contains it is refused for preview and
     * gets the personal icon.
     */
    private final String PERSONAL_FOLDER = PrivateMode.getRootDir(getActivity());
    /**
     * Guards mMediaPlayer between releaseMediaPlayer and the recommender callback, which may start
     * the player.
     */
    private Object mMediaPlayerLock = new Object();
    /**
     * Select-all checkbox in the header built by makeSelectHeaderView.
     */
    private CheckBox mCheckBox = null;

    /**
     * Called when the highlight extraction of the recommender finishes.
     */
    private final RingtoneRecommender.OnHighlightResultListener mResultListener
            = new RingtoneRecommender.OnHighlightResultListener() {
        @Override
        public void onResult(int status, int offset) {
            // Closes the progress dialog that startMediaPlayer showed when extraction began.
            if (mProgressDialog != null) {
                iLog.d(CLASSNAME, "mResultListener: call ProgressDialog.cancel");
                mProgressDialog.cancel();
            }
            // Only the player that was current when doExtract was called may start. If the track
            // changed or the player was released meanwhile, the references differ and the result
            // is dropped without a redraw.
            synchronized (mMediaPlayerLock) {
                if (mMediaPlayer != null && mMediaPlayer == mRequestedMediaPlayer) {
                    // RESULT_EXTRACT carries a highlight offset, so playback seeks there first;
                    // any other status plays from the beginning.
                    if (status == RingtoneRecommender.RESULT_EXTRACT) {
                        mOffset = offset;
                        mMediaPlayer.seekTo(mOffset);
                        mMediaPlayer.start();
                    } else { // no hit (normal playback)
                        mMediaPlayer.start();
                    }
                } else {
                    return;
                }
            }
            // Redraws so the selected row's button switches to the pause icon.
            mListUpdateHandler.sendEmptyMessage(DO_UPDATE);
        }
    };

    /**
     * Player that was current when extraction was requested; setSelected compares it with
     * mMediaPlayer to tell whether a highlight has already been applied to this player.
     */
    private MediaPlayer mRequestedMediaPlayer;

    private MediaPlayer mMediaPlayer;
    
    /**
     * Redraws every visible row; the message code is not checked.
     */
    private final Handler mListUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ListView view = getListView();
            if (view != null) {
                view.invalidateViews();
            }
        }
    };
    
    /**
     * Leaves a sub track list whose load came back empty by popping the back stack.
     */
    private final Handler mEndSublistHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == END_SUBLIST) {
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
            }
        }
    };

    /**
     * The ListView keeps checks per position for this fragment only, while the selection set lives
     * in the activity and spans lists. Each position's id is therefore looked up as a string in
     * that set and the check is copied back, followed by a count refresh.
     */
    private final Handler mSelectedCountUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_SELECTION) {
                AbsListView lv = getListView();
                if (lv != null) {
                    for (int i = 0; i < lv.getCount(); i++) {
                        if (((SoundPickerTabActivity) getActivity()).isItemSelected(String.valueOf(lv
                                .getItemIdAtPosition(i)))) {
                            lv.setItemChecked(i, true);
                        } else {
                            lv.setItemChecked(i, false);
                        }
                    }
                }

                updateSelectedCount();
            }
        }
    };

    /**
     * Recomputes whether OK may be pressed and applies it to the custom done button or to the menu
     * item.
     */
    private final Handler mOkButtonUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only for DO_UPDATE: with no checked row, the preview stops and the selection is
            // cleared.
            if (msg.what == DO_UPDATE) {
                if (getListView().getCheckedItemCount() <= 0) {
                    stopMediaPlayer();
                    resetSelectedId();
                }
            }

            // Enabled only on track lists. Multi-pick needs at least one checked row; single-pick
            // needs a selected id and no playback error. For example, mSelectedId 42 with sIsError
            // false enables OK, while -1 disables it.
            boolean enabled = false;
            if (MusicListUtils.isTrack(mList)) {
                if (mIsMultiplePicker) {
                    enabled = getListView().getCheckedItemCount() > 0;
                } else {
                    enabled = mSelectedId >= 0 && sIsError == false;
                }
            }

            // The custom button is dimmed to alpha 0.7 when disabled and restored to 1 when
            // enabled.
            if (ProductFeature.SUPPORT_LATEST_PHONE_UI) {
                if (mCustomOkButton != null) {
                    mCustomOkButton.setEnabled(enabled);
                    if (enabled) {
                        mCustomOkButton.setAlpha(1f);
                    } else {
                        mCustomOkButton.setAlpha(0.7f);
                    }
                }
            } else if (mOkButton != null) {
                mOkButton.setEnabled(enabled);
            }
        }
    };

    /**
     * Builds a fragment whose list type and key travel in the arguments, where onActivityCreated
     * reads them. Retaining the instance keeps the fragment and its preview player when the
     * activity is recreated.
     */
    public static SoundPickerListFragment getNewInstance(int list, String key) {
        Bundle data = new Bundle();
        data.putInt(LIST, list);
        data.putString(KEY, key);

        SoundPickerListFragment fg = new SoundPickerListFragment();
        fg.setArguments(data);
        fg.setRetainInstance(true);

        return fg;
    }

    /**
     * Read in onActivityCreated to decide whether the recommendation row is clicked automatically.
     */
    public void setFirstCreated(boolean firstCreated) {
        mIsFirstCreated = firstCreated;
    }

    private static final String LIST = "list";

    private static final String KEY = "key";

    /**
     * Static, so it is shared by every instance; the player error listeners set it, setSelected
     * and autoStartAfterToggle clear it, and it is saved with the instance state.
     */
    private static boolean sIsError = false;

    /**
     * Intent extra that, together with FLAG_SUPPORT_AUTO_RECOMMENDATION, shows the recommendation
     * row.
     */
    private static final String ENABLE_RINGTONE_RECOMMENDER = "enable_ringtone_recommender";

    /**
     * Lets the host react after each load has been applied to this fragment.
     */
    public interface OnLoadFinishListener {
        public void onLoadFinished(SoundPickerListFragment f);
    }

    private OnLoadFinishListener mLoadFinishListener;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        iLog.d(CLASSNAME, "onCreateLoader : " + this);
        CursorLoader cl = new MusicCursorLoader(getActivity().getApplicationContext(), mQueryArgs.uri,
                mQueryArgs.projection, mQueryArgs.selection, mQueryArgs.selectionArgs, mQueryArgs.orderBy);
        cl.setUpdateThrottle(2000);
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        iLog.d(CLASSNAME,
                "onLoadFinished : " + this + " data.getCount(): " + (data == null ? "null" : data.getCount()));
        if ((data == null || data.getCount() == 0) && MusicListUtils.isTrack(mList)) {
            mEndSublistHandler.sendEmptyMessage(END_SUBLIST);
        }

        // Must run before the cursor is attached, because bindView reads the column indices it
        // sets.
        getColumnIndicesAndSetIndex(data);
        // changeCursor also closes the previous cursor.
        mAdapter.changeCursor(addNumberOfView(data));
        setListShown(true);

        // Removing the pending message first means a burst of loads leads to a single OK
        // recompute, 300 ms after the last one.
        mOkButtonUpdateHandler.removeMessages(DO_UPDATE);
        mOkButtonUpdateHandler.sendEmptyMessageDelayed(DO_UPDATE, 300);

        // Re-applies the activity's selection to the new rows a moment after the cursor is
        // attached.
        if (mIsMultiplePicker) {
            mSelectedCountUpdateHandler.sendEmptyMessageDelayed(UPDATE_SELECTION, 50);
        }

        if (mLoadFinishListener != null) {
            mLoadFinishListener.onLoadFinished(this);
        }
    }

    public void setOnLoadFinishListener(OnLoadFinishListener l) {
        mLoadFinishListener = l;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        iLog.d(CLASSNAME, "onLoaderReset : " + this);
        mAdapter.swapCursor(null);
    }

    /**
     * Appends one row with the same columns: COUNT_OF_SONGS_ID in the first column and the row
     * count in each of the others. For 12 rows and 4 columns, the extra row is [COUNT_OF_SONGS_ID,
     * 12, 12, 12] at position 12, and mCountOfData becomes 12. A null or empty cursor is returned
     * unchanged and leaves mCountOfData as it was.
     */
    private Cursor addNumberOfView(Cursor c) {
        if (c != null) {
            int count = c.getCount();
            if (count != 0) {
                MatrixCursor countOfItems = new MatrixCursor(mQueryArgs.projection);
                ArrayList<Object> countItems = new ArrayList<Object>(mQueryArgs.projection.length);

                for (int i = 0; i < mQueryArgs.projection.length; ++i) {
                    if (i == 0) {
                        // COUNT_OF_SONGS_ID in the first column marks the item count row
                        countItems.add(MusicListUtils.COUNT_OF_SONGS_ID);
                    } else {
                        countItems.add(count);
                    }
                }

                countOfItems.addRow(countItems);

                mCountOfData = count;
                c = new MergeCursor(new Cursor[] {
                        c, countOfItems
                });
            }
        }
        return c;
    }

    private void getColumnIndicesAndSetIndex(Cursor c) {
        // A column missing from the cursor yields -1 from getColumnIndex, which later code treats
        // as absent.
        if (c != null) {
            mAudioIdIdx = c.getColumnIndex(mQueryArgs.audioIdCol);
            mKeyWordIdx = c.getColumnIndex(mQueryArgs.keyWord);
            mAlbumIdIdx = c.getColumnIndex(mQueryArgs.albumIdCol);
            mText1Idx = c.getColumnIndex(mQueryArgs.text1Col);
            mText2Idx = c.getColumnIndex(mQueryArgs.text2Col);
            // mIndexIdx is updated only when the query names an index column.
            if (mQueryArgs.indexBy != null) {
                mIndexIdx = c.getColumnIndex(mQueryArgs.indexBy);
            }

            // The fast-scroll index is built only when the index column exists.
            if (mIndexIdx != -1) {
                setIndexer(c, mIndexIdx);
            }
        }

        // Runs even for a null cursor. An empty list loses its right margin and hides the index
        // view.
        FrameLayout rootView = (FrameLayout) getView().findViewById(R.id.listContainer);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        if (c == null || c.getCount() == 0) {
            params.rightMargin = 0;
            setIndexViewVisibility(View.GONE);
        } else {
            setIndexViewVisibility(View.VISIBLE);
        }

        rootView.setLayoutParams(params);
    }

    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener
            = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every kind of focus loss falls through to the same handling: a playing preview is
            // stopped and focus abandoned. The redraw is skipped while paused.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // permanently loss audio focus
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // temporary loss focus
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // loss focus but can duck
                    iLog.v(CLASSNAME, "AudioFocus: "+focusChange);
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        stopMediaPlayer();
                        if (!mIsPause) {
                            getListView().invalidateViews();
                        }
                    }
                    break;
                // Gains and any other codes are only logged.
                default:
                    iLog.d(CLASSNAME, "Unknown audio focus change code," + focusChange);
                    break;
            }

        }

    };

    /**
     * Asks for transient focus on the music stream; a refusal is only logged and playback still
     * goes ahead.
     */
    private void requestAudioFocus() {
        if (mAudioManager != null) {
            int result = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                iLog.w(CLASSNAME, "requestAudioFocus fail. it may be during call");
            }
        }
    }
    
    /**
     * During a call, only a toast is shown. Otherwise focus is requested first; a null path
     * resumes the current player, and any other path goes through startMediaPlayer.
     */
    private void play(String path) {
        Context context = getActivity().getApplicationContext();
        if (!CallStateChecker.isCallIdle(context)) {
            Toast.makeText(context, getText(R.string.unable_to_play_during_call), Toast.LENGTH_SHORT).show();
        } else {
            requestAudioFocus();
            if (path != null) {
                startMediaPlayer(path);
            } else {
                mMediaPlayer.start();
            }
        }
    }

    /**
     * The previous recommender and its dialog are closed before a new preview starts.
     */
    private void startMediaPlayer(String path) {
        releaseRecommander();
        if (MusicFeatures.FLAG_SUPPORT_AUTO_RECOMMENDATION) {
            mRecommander = new RingtoneRecommender();
        }

        // Reset so a preview without a highlight returns offset 0.
        mOffset = 0;
        Activity a = getActivity();
        Context context = a.getApplicationContext();
        // In recommender mode, opening the file decides what happens. On success, a progress
        // dialog is shown and extraction runs; mResultListener starts the player later, and only
        // if it is still this one. On failure, a toast is shown, focus is abandoned and nothing
        // plays.
        if (mRecommander != null && ((SoundPickerTabActivity) a).getPlayMode() == RECEOMMENDER_PLAY_MODE) {
            if (!mRecommander.isOpen()) {
                switch (mRecommander.open(path)) {
                    case RingtoneRecommender.OPEN_SUCCESS:
                        mProgressDialog = ProgressDialog.show(a, null,
                                getText(R.string.processing));
                        mRecommander.doExtract(mResultListener);
                        mRequestedMediaPlayer = mMediaPlayer;
                        break;
                    case RingtoneRecommender.OPEN_ERR_UNSUPPORT_FILE_TYPE:
                        Toast.makeText(context, R.string.error_not_support_type,
                                Toast.LENGTH_SHORT).show();
                        mAudioManager.abandonAudioFocus(mAudioFocusListener);
                        break;
                    default:
                        Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT)
                                .show();
                        mAudioManager.abandonAudioFocus(mAudioFocusListener);
                        break;
                }
            }
        } else {
            mMediaPlayer.start();
        }
    }

    /**
     * Closes and drops the recommender and cancels its progress dialog; called before each new
     * preview and from onStop.
     */
    private void releaseRecommander() {
        if (mRecommander != null) {
            mRecommander.close();
            mRecommander = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    /**
     * Selects a track by id from outside the list. The row is found by a linear search; if no row
     * matches, i ends at the adapter count and the list scrolls to that position.
     */
    public void setSelected(long id) {
        int i;
        // find the index of the row with this id
        for (i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItemId(i) == id) {
                setSelected(i, id);
                break;
            }
        }
        
        ListView lv = getListView();
        // need to do this work around.
        lv.setAdapter(mAdapter);
        lv.setSelection(i);
        if (mSelectedId == id) {
            // setAdapter cleared the check of the selected row
            lv.setItemChecked(i, true);
        }
    }

    /**
     * Handles a single-pick click. Negative ids are ignored. Clicking the preview's own id toggles
     * pause and resume, and any other id replaces the player. The selection fields are committed
     * at the end, except on the early returns.
     */
    private void setSelected(int position, long newId) {
        if (newId >= 0) {
            Uri newUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newId);
            // Repeated click on the track being previewed.
            if (newId == mPlayingId && mMediaPlayer != null) {
                // this id is playing
                if (mMediaPlayer != null) {
                    if (newId == mPlayingId) {
                        // Playing, so the player pauses and audio focus is released.
                        if (mMediaPlayer.isPlaying()) {
                            mAudioManager.abandonAudioFocus(mAudioFocusListener);
                            mMediaPlayer.pause();
                        } else if (MusicFeatures.FLAG_SUPPORT_AUTO_RECOMMENDATION
                                && mRequestedMediaPlayer != mMediaPlayer
                                && RECEOMMENDER_PLAY_MODE
                                        == ((SoundPickerTabActivity) getActivity()).getPlayMode()) {
                            String path = getAudioFilePath(getActivity(), newUri);
                            play(path);
                        } else {
                            play(null);
                        }
                    } else {
                        stopMediaPlayer();
                    }
                }
            } else {
                // this id is not playing
                stopMediaPlayer();
                // There was no track selected or playing, make this our current
                // selection
                mMediaPlayer = new MediaPlayer();
                sIsError = false;

                try {
                    String path = getAudioFilePath(getActivity(), newUri);

                    // No media row for this id: return without changing the selection.
                    if (path == null) {
                        return;
                    }

                    Context context = getActivity();
                    DrmManager drmManager = DrmManager.getInstance(context);

                    // DRM content that may not serve as a ringtone is refused with a toast, and
                    // the selection stays unchanged.
                    if (drmManager.isDrm(path) && !drmManager.supportRingtone(path)) {
                        Toast.makeText(context, R.string.playback_failed,
                                Toast.LENGTH_SHORT).show();

                        return;
                    }

                    // Files under the personal root are refused; the redraw clears the click's
                    // visual state.
                    if (path.contains(PERSONAL_FOLDER)) {
                        Toast.makeText(getActivity(),
                                R.string.personal_item_set_as_error,
                                Toast.LENGTH_SHORT).show();
                        getListView().invalidateViews();
                        return;
                    }

                    mMediaPlayer.setDataSource(path);
                    mMediaPlayer.setOnCompletionListener(this);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    // prepare is synchronous, so an unreadable file surfaces as the IOException
                    // handled below.
                    mMediaPlayer.prepare();

                    // Set after preparing: a later playback error sets the static flag and
                    // disables OK in whichever form it has.
                    mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            sIsError = true;
                            Toast.makeText(getActivity().getApplicationContext(),
                                    getText(R.string.playback_failed), Toast.LENGTH_SHORT)
                                    .show();
                            if (ProductFeature.SUPPORT_LATEST_PHONE_UI) {
                                mCustomOkButton.setEnabled(false);
                                mCustomOkButton.setAlpha(0.6f);
                            } else {
                                mOkButton.setEnabled(false);
                            }
                            return true;
                        }
                    });

                    play(path);

                    // Read after play so the progress handler has a duration to scale against.
                    mDuration = mMediaPlayer.getDuration();

                    mPlayingId = newId;

                } catch (IOException e) {
                    newId = mSelectedId;
                    newUri = mSelectedUri;

                    iLog.w(CLASSNAME, "Unable to play track", e);
                    Toast.makeText(getActivity().getApplicationContext(),
                            getText(R.string.playback_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
            mSelectedId = newId;
            mSelectedUri = newUri;
            // A usable selection marks its row checked. Without a menu item, a DO_UPDATE message
            // computes the custom button state; otherwise the menu item is enabled directly.
            if (mSelectedId >= 0 && sIsError == false) {
                getListView().setItemChecked(position, true);
                if (mOkButton == null) {
                    mOkButtonUpdateHandler.removeMessages(DO_UPDATE);
                    mOkButtonUpdateHandler.sendEmptyMessage(DO_UPDATE);
                } else {
                    mOkButton.setEnabled(true);
                }
            }
            getListView().invalidateViews();
        }

    }

    /**
     * Returns the DATA column of the single row behind the Uri, or null unless the query returns
     * exactly one row; the cursor is always closed.
     */
    private String getAudioFilePath(Context context, Uri uri) {
        Cursor c = ContentResolverWrapper.query(context, uri,
                new String[] {
                    MediaStore.Audio.Media.DATA
                }, null, null, null);
        String path = null;

        try {
            if (c != null && c.getCount() == 1) {
                c.moveToFirst();
                path = c.getString(c
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return path;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mMediaPlayer == mp) {
            releaseMediaPlayer();
            if (!mIsPause) {
                getListView().invalidateViews();
            }
        }
    }

    /**
     * Positions 0 to mCountOfData - 1 are the real rows, so the count row is never checked. Each
     * change is mirrored into the activity's selection set, and the select-all box follows.
     */
    public void setAllItemChecked(boolean isChecked) {
        if (mCountOfData > 0) {
            for (int i = 0; i < mCountOfData; i++) {
                ((SoundPickerTabActivity) getActivity()).updateSelectedIDs(isChecked,
                        getListView().getItemIdAtPosition(i));
                getListView().setItemChecked(i, isChecked);
            }
        }

        mCheckBox.setChecked(isChecked);
    }

    /**
     * Clears the single-pick selection; in multi-pick mode on an active track list it also
     * unchecks every row.
     */
    public void resetSelectedId() {
        mSelectedId = -1;
        // only track rows are selectable: the ids of album, artist and folder rows are no track ids
        if (mIsMultiplePicker && !mIsPause && MusicListUtils.isTrack(mList)) {
            setAllItemChecked(false);
        }
    }

    /**
     * Order: stop progress polling, close the extraction dialog, release the player, then give up
     * audio focus.
     */
    public void stopMediaPlayer() {
        ListAdapter adapter = getListAdapter();
        if (adapter instanceof SoundPickerListAdapter) {
            ((SoundPickerListAdapter) adapter).releaseProgressHandler();
        }

        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }

        releaseMediaPlayer();

        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    /**
     * Held under mMediaPlayerLock so the recommender callback cannot start a player that is being
     * released. A second call does nothing.
     */
    public void releaseMediaPlayer() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;

                mPlayingId = -1;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        iLog.d(CLASSNAME, "onAttach : " + this);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        iLog.d(CLASSNAME, "onCreate : " + this);
        mAlbumArtLoader = AlbumArtLoader.getAlbumArtLoader();
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mSecAudioManager = SecAudioManager.getInstance(getActivity().getApplicationContext());

        if (savedInstanceState != null) {
            mSelectedId = savedInstanceState.getLong("selectedId", -1);
            if (mSelectedId >= 0) {
                mSelectedUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mSelectedId);
            }

            sIsError = savedInstanceState.getBoolean("isError", false);
            if (sIsError) {
                if (ProductFeature.SUPPORT_LATEST_PHONE_UI) {
                    if (mCustomOkButton != null) {
                        mCustomOkButton.setEnabled(false);
                        mCustomOkButton.setAlpha(0.7f);
                    }
                } else if (mOkButton != null) {
                    mOkButton.setEnabled(false);
                }
            }
        }

        // Enables onCreateOptionsMenu, where the OK menu item is created.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        iLog.d(CLASSNAME, "onCreateView : " + this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        iLog.d(CLASSNAME, "onActivityCreated : " + this);
        FragmentManager fm = getFragmentManager();
        // detach all fragment, but not the track list that a tab item has just opened
        for (int i = 0; getArguments().getString(KEY) == null && i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }

        // The recommendation row needs both the intent extra and the feature flag.
        mEnableRingtoneRecommender = getActivity().getIntent().getBooleanExtra(ENABLE_RINGTONE_RECOMMENDER,
                false) && MusicFeatures.FLAG_SUPPORT_AUTO_RECOMMENDATION;

        Intent i = getActivity().getIntent();
        mIsMultiplePicker = i.getBooleanExtra("isMultiple", false);
        mIsHiddenPersonal = i.getBooleanExtra("isHiddenPersonal", false);

        if (mIsMultiplePicker) {
            getActivity().getActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        Bundle data = getArguments();
        mList = data.getInt(LIST);
        mKey = data.getString(KEY);

        boolean isMusic = i.getBooleanExtra("isMusic", false);
        MusicListUtils.MusicListInfo info = MusicListUtils.getMusicListInfo(mList, mKey, isMusic);
        if (info != null) {
            mQueryArgs = info.queryArgs;
            mNumberTextId = info.numberOfTextId;

            final Activity a = getActivity();
            if (a instanceof SoundPickerTabActivity) {
                // Track lists get checkable rows; a forced OK update after 300 ms sets the initial
                // button state without clearing the selection.
                if (MusicListUtils.isTrack(mList)) {

                    iLog.d(CLASSNAME, "onActivityCreated :isDetached " + this.isDetached() + " isRemoving "
                            + this.isRemoving());

                    if (mIsMultiplePicker) {
                        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                        makeSelectHeaderView();
                    } else {
                        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                    }
                    mOkButtonUpdateHandler.sendEmptyMessageDelayed(DO_UPDATE_FORCE, 300);
                } else if (mIsMultiplePicker) {
                    makeSelectHeaderView();
                    updateSelectedCount();
                }

                View autoRecommendationSelection = a.findViewById(R.id.auto_recommendation_selection);

                // Swallows hover events on the recommendation row.
                autoRecommendationSelection.setOnHoverListener(new View.OnHoverListener() {
                    @Override
                    public boolean onHover(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });

                // A click flips the play mode, syncs the checkbox and stops the preview, then
                // restarts the same track under the new mode.
                if (mEnableRingtoneRecommender) {
                    autoRecommendationSelection.setVisibility(View.VISIBLE);
                    autoRecommendationSelection
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (((SoundPickerTabActivity) a).getPlayMode()) {
                                        case NORMAL_PLAY_MODE:
                                            ((SoundPickerTabActivity) a)
                                                    .setPlayMode(RECEOMMENDER_PLAY_MODE);
                                            break;
                                        case RECEOMMENDER_PLAY_MODE:
                                            ((SoundPickerTabActivity) a)
                                                    .setPlayMode(NORMAL_PLAY_MODE);
                                            break;
                                    }
                                    updatePlayModeButtonText();

                                    if (mAutoRecommendationCheckBox != null) {
                                        mAutoRecommendationCheckBox.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                                    }

                                    // Captured before stopMediaPlayer resets mPlayingId to -1.
                                    long playId = mPlayingId;
                                    stopMediaPlayer();
                                    getListView().invalidateViews();
                                    autoStartAfterToggle(playId);
                                }
                            });

                    mAutoRecommendationCheckBox = (CheckBox) a
                            .findViewById(R.id.auto_recommendation_check_box);
                    mAutoRecommendationCheckBox.setBackground(null);

                    updatePlayModeButtonText();

                    // On the first track list, an unchecked box means normal mode, so one click
                    // switches to recommender mode.
                    if (MusicListUtils.getListType(mList) == MusicListUtils.LIST_TYPE_TRACK
                            && mIsFirstCreated && !mAutoRecommendationCheckBox.isChecked()) {
                        autoRecommendationSelection.performClick();
                    }
                }
            }

            // Any cursor-related operation that we do now will wind up
            // initializing the
            // loader and restarting it if needed.
            mAdapter = new SoundPickerListAdapter(a, R.layout.music_picker_list_item, null, 0);
            // The adapter starts without a cursor; restartLoader with id 0 drops any earlier
            // result and onLoadFinished supplies the rows.
            setListAdapter(mAdapter);
            setListShown(false);
            setEmptyText(getActivity().getText(info.noItemTextId), mList, mKey);
            getLoaderManager().restartLoader(0, null, this);

            // Both receivers are unregistered in onDestroyView.
            registerMediaScannerReceiver();
            registerLocaleReceiver();

            initCustomActionBar();
            setCustomActionBarLayoutParams();
            setNoItemBackground(getActivity().getResources().getConfiguration().orientation);

            super.onActivityCreated(savedInstanceState);
        }
    }

    /**
     * Only with SUPPORT_LATEST_PHONE_UI. Multi-pick gets the select header; single-pick gets a
     * custom cancel/done bar whose done button starts disabled at alpha 0.7 and whose cancel
     * finishes the activity. Tablets keep the title and hide the filler view.
     */
    private void initCustomActionBar() {
        if(ProductFeature.SUPPORT_LATEST_PHONE_UI) {
            if (mIsMultiplePicker) {
                makeSelectHeaderView();
            } else {
                ActionBar bar = getActivity().getActionBar();
                bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                View customView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.custom_cancel_done, null);
                bar.setCustomView(customView);
                bar.setIcon(null);

                if(ProductFeature.IS_TABLET) {
                    bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE , ActionBar.DISPLAY_SHOW_TITLE);
                    customView.findViewById(R.id.menu_empty).setVisibility(View.GONE);
                }

                mCustomOkButton = (TextView) customView.findViewById(R.id.menu_ok);
                mCustomOkButton.setEnabled(false);
                mCustomOkButton.setAlpha(0.7f);
                mCustomOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleOkButton();
                    }
                });

                customView.findViewById(R.id.menu_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity a = getActivity();
                        if (a != null) {
                            a.finish();
                            if (ProductFeature.IS_TABLET) {
                                a.overridePendingTransition(
                                        R.anim.player_slide_left_in, R.anim.player_slide_right_out);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Tablets and landscape phones get a wrap-content bar aligned right; portrait phones get a
     * full-width bar aligned left.
     */
    public void setCustomActionBarLayoutParams() {
        if (ProductFeature.SUPPORT_LATEST_PHONE_UI && !mIsMultiplePicker) {
            ActionBar bar = getActivity().getActionBar();
            int gravity = Gravity.RIGHT;
            int width = ActionBar.LayoutParams.MATCH_PARENT;

            if (ProductFeature.IS_TABLET || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = ActionBar.LayoutParams.WRAP_CONTENT;
                gravity = Gravity.RIGHT;
            } else {
                gravity = Gravity.LEFT;
            }

            View cv = bar.getCustomView();
            if (cv != null) {
                if (cv instanceof LinearLayout) {
                    ((LinearLayout) cv).setDividerPadding(getResources().getDimensionPixelSize(
                            R.dimen.custom_action_bar_button_divider));
                }

                cv.setLayoutParams(new ActionBar.LayoutParams(width, ActionBar.LayoutParams.WRAP_CONTENT, gravity));
            }
        }
    }

    /**
     * Replaces the action bar with a header showing the activity-wide selected count and a
     * select-all control. That control is enabled only on track lists, and a click there checks
     * all rows or none depending on the box's current state.
     */
    private void makeSelectHeaderView() {
        Activity a = getActivity();
        View actionModeView = LayoutInflater.from(a).inflate(R.layout.list_main_header_select_all, null);
        actionModeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        int totalSelectedcount = ((SoundPickerTabActivity) a).getSelectedItemsCount();
        TextView actionBarTitle = (TextView) actionModeView.findViewById(R.id.select_all_text);
        actionBarTitle.setText(getResources().getString(R.string.number_of_items_selected,
                totalSelectedcount));
        ActionBar ab = a.getActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setCustomView(actionModeView);
        }

        View selectAllLayout = actionModeView.findViewById(R.id.list_main_header_select_all_layout);
        mCheckBox = (CheckBox) selectAllLayout.findViewById(R.id.select_all_checkbox);
        selectAllLayout.setVisibility(View.VISIBLE);
        if (!MusicListUtils.isTrack(mList)) {
            selectAllLayout.setEnabled(false);
            selectAllLayout.setAlpha(0.6f);
        } else {
            selectAllLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MusicListUtils.isTrack(mList) && mCheckBox != null) {
                        if (mCheckBox.isChecked()) {
                            setAllItemChecked(false);
                        } else {
                            setAllItemChecked(true);
                        }
    
                        updateSelectedCount();
    
                        mCheckBox.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    }
                }
            });
        }
    }

    /**
     * True only for multi-pick track lists.
     */
    private boolean isEnableSelect() {
        boolean result = false;
        if (MusicListUtils.isTrack(mList) && mIsMultiplePicker) {
            result = true;
        }

        return result;
    }

    /**
     * Writes the activity-wide selected count to the header in multi-pick mode, or to the title
     * otherwise, then syncs the select-all box and the OK control.
     */
    private void updateSelectedCount() {
        Activity a = getActivity();
        if (a != null) {
            int totalSelectedcount = ((SoundPickerTabActivity) a).getSelectedItemsCount();
            if (mIsMultiplePicker) {
                TextView actionBarTitle = (TextView) a.getActionBar().getCustomView()
                        .findViewById(R.id.select_all_text);
                if (actionBarTitle != null) {
                    actionBarTitle
                            .setText(getResources().getString(R.string.number_of_items_selected,
                                    totalSelectedcount));
                }

                if (mOkButton != null) {
                    mOkButton.setEnabled(totalSelectedcount > 0);
                }

            } else {
                String title = String.format(a.getString(R.string.number_of_items_selected),
                        totalSelectedcount);
                a.getActionBar().setTitle(title);
            }

            int currentSelectedcount = getListView().getCheckedItemCount();
            // Select-all shows checked only when every real row is checked, for example 12 checked
            // of mCountOfData 12; an empty list leaves it unchecked.
            if (mCountOfData > 0 && currentSelectedcount == mCountOfData) {
                mCheckBox.setChecked(true);
            } else {
                mCheckBox.setChecked(false);
            }

            // The latest UI needs the custom button and older UIs need the menu item; either way,
            // OK is enabled when the activity-wide count is above 0.
            if (!ProductFeature.SUPPORT_LATEST_PHONE_UI || mCustomOkButton != null) {
                if (ProductFeature.SUPPORT_LATEST_PHONE_UI || mOkButton != null) {
                    boolean enabled = false;
                    if (totalSelectedcount > 0) {
                        enabled = true;
                    }
                    if (ProductFeature.SUPPORT_LATEST_PHONE_UI) {
                        mCustomOkButton.setEnabled(enabled);
                        if (enabled) {
                            mCustomOkButton.setAlpha(1f);
                        } else {
                            mCustomOkButton.setAlpha(0.7f);
                        }
                    } else {
                        mOkButton.setEnabled(enabled);
                    }
                }
            }
        }
    }

    /**
     * A negative id means nothing was previewing, so nothing restarts. Otherwise a new player is
     * prepared for the same track and passed to play, which applies the now current play mode. The
     * selection fields are left as they were.
     */
    private void autoStartAfterToggle(long playId) {
        if (playId >= 0) {
            Uri playUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    playId);
            mMediaPlayer = new MediaPlayer();
            sIsError = false;

            try {
                String path = getAudioFilePath(getActivity(), playUri);
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.prepare();

                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        sIsError = true;
                        Toast.makeText(getActivity().getApplicationContext(),
                                getText(R.string.playback_failed), Toast.LENGTH_SHORT)
                                .show();

                        if (ProductFeature.SUPPORT_LATEST_PHONE_UI) {
                            mCustomOkButton.setEnabled(false);
                            mCustomOkButton.setAlpha(0.7f);
                        } else {
                            mOkButton.setEnabled(false);
                        }
                        return true;
                    }
                });

                play(path);

                mDuration = mMediaPlayer.getDuration();

                mPlayingId = playId;
            } catch (IOException e) {
                iLog.w(CLASSNAME, "Unable to play track", e);
                Toast.makeText(getActivity().getApplicationContext(),
                        getText(R.string.playback_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStart() {
        iLog.d(CLASSNAME, "onStart : " + this);
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        iLog.d(CLASSNAME, "onSaveInstanceState : " + this);
        // need to store the selected item so we don't lose it in case
        // of an orientation switch.
        outState.putLong("selectedId", mSelectedId);
        // The static error flag is saved too, so a failed preview keeps OK disabled after
        // recreation.
        outState.putBoolean("isError", sIsError);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        iLog.d(CLASSNAME, "onResume : " + this);

        getListView().invalidateViews();
        super.onResume();
        mIsPause = false;
    }

    @Override
    public void onPause() {
        iLog.d(CLASSNAME, "onPause : " + this);
        mIsPause = true;
        super.onPause();
    }

    @Override
    public void onStop() {
        iLog.d(CLASSNAME, "onStop : " + this);
        releaseRecommander();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        iLog.d(CLASSNAME, "onDestroyView : " + this);

        getActivity().unregisterReceiver(mMediaReceiver);
        getActivity().unregisterReceiver(mLocaleReceiver);

        mOkButtonUpdateHandler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mAlbumArtLoader.release();

        iLog.d(CLASSNAME, "onDestroy : " + this);

        stopMediaPlayer();

        mEndSublistHandler.removeCallbacksAndMessages(null);
        
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        iLog.d(CLASSNAME, "onDetach : " + this);
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (ProductFeature.SUPPORT_LATEST_PHONE_UI && mIsMultiplePicker) {
            inflater.inflate(R.menu.select_all_done_menu, menu);
            mOkButton = menu.findItem(R.id.menu_ok);
            mOkButton.setIcon(null);
            mOkButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            mOkButton.setEnabled(((SoundPickerTabActivity) getActivity())
                    .getSelectedItemsCount() > 0);
            mMenu = menu;
            setButtonStyle(mMenu);
        } else if (MusicListUtils.isTrack(mList) && !ProductFeature.SUPPORT_LATEST_PHONE_UI) {
            inflater.inflate(R.menu.sound_picker_menu, menu);
            mOkButton = menu.findItem(R.id.menu_ok);

            if ((!mIsMultiplePicker && mSelectedId < 0)
                    || (mIsMultiplePicker && getListView().getCheckedItemCount() <= 0)) {
                mOkButton.setEnabled(false);
            }

            mMenu = menu;
            setButtonStyle(mMenu);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setButtonStyle(mMenu);
        super.onConfigurationChanged(newConfig);

        if (getActivity() != null) {
            setCustomActionBarLayoutParams();
            setNoItemBackground(newConfig.orientation);
        }
    }

    private void setNoItemBackground(int orientation) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (!mIsPause) {
            boolean result;
            switch (item.getItemId()) {
                // It doesn't support up navigation.
                case android.R.id.home :
                case R.id.menu_cancel :
                    // Abandon the done
                    getActivity().finish();
                    break;

                case R.id.menu_ok :
                    result = handleOkButton();
                    if (result) {
                        return true;
                    }
                    break;

                default :
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Multi-pick returns "selectedList" as a list of paths or an array of ids and reports true.
     * Single-pick returns the Uri and mOffset through RingtoneRecommender.getResultIntent, or does
     * nothing without a selection, and reports false in both cases.
     */
    private boolean handleOkButton() {
        Activity a = getActivity();
        boolean outcome = false;
        // Send the data back
        if (mIsMultiplePicker) {
            Intent result = new Intent();
            if (mIsHiddenPersonal) {
                long[] ids = getAlignedSelectedItemId();
                result.putStringArrayListExtra("selectedList", getSelectedItemPath(ids));
            } else {
                result.putExtra("selectedList", getAlignedSelectedItemId());
            }
            a.setResult(Activity.RESULT_OK, result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            a.finish();
            outcome = true;
        } else {
            if (mSelectedId >= 0) {
                iLog.d(CLASSNAME, "onClick done selected Uri is : " + mSelectedUri + " this : " + this);
                a.setResult(Activity.RESULT_OK,
                        RingtoneRecommender.getResultIntent(mSelectedUri, mOffset).addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION));
                a.finish();
            }
        }
        return outcome;
    }

    /**
     * Returns null when there are no ids; an entry is null when its id has no single media row.
     */
    private ArrayList<String> getSelectedItemPath(long[] ids) {
        ArrayList<String> pathList = null;

        if (ids != null && ids.length != 0) {
            pathList = new ArrayList<String>();
            for(long id : ids) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                pathList.add(getAudioFilePath(getActivity(), uri));
            }

        }

        return pathList;
    }

    /**
     * Collects the ids of the checked list positions.
     * @return selected long array.
     */
    public long[] getAlignedSelectedItemId() {
        // Reads the checked positions in ascending order and skips entries stored as false. For
        // {2: true, 5: false, 7: true}, the result holds the ids at positions 2 and 7.
        final ListView lv = getListView();
        final SparseBooleanArray sp = lv.getCheckedItemPositions();
        long[] ids;
        if (sp == null) {
            ids = new long[0];
        } else {
            ArrayList<Long> idStates = new ArrayList<Long>();
            for(int i =0; i < sp.size(); i++) {
                if (sp.valueAt(i)) {
                    idStates.add(lv.getItemIdAtPosition(sp.keyAt(i)));
                }
            }

            int count = idStates.size();
            ids = new long[count];
            for(int i = 0 ; i < count; i++) {
                ids[i] = idStates.get(i);
            }
        }

        return ids;
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        iLog.d(CLASSNAME, "isThis fragment paused ? " + mIsPause + " onListItemClick position : "
                + position + " id: " + id + " this : " + this);

        if (!mIsPause && mIsSelectedFragment) {
            if (MusicListUtils.isTrack(mList)) {
                if (mIsMultiplePicker) {
                    ListView lv = getListView();
                    if (lv.isItemChecked(position)) {
                        lv.setItemChecked(position, true);
                    } else {
                        lv.setItemChecked(position, false);
                    }
                    ((SoundPickerTabActivity) getActivity()).updateSelectedIDs(
                            lv.isItemChecked(position), id);

                    updateSelectedCount();
                } else {
                    setSelected(position, id);
                }
            } else {
                String key = getKeyWord(position);
                int subList = MusicListUtils.getSubTrackList(mList);
                Fragment fg = SoundPickerListFragment.getNewInstance(subList, key);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.music_picker_list_view, fg, Integer.toString(subList));
                ft.addToBackStack(Integer.toString(subList));
                ft.commit();
            }
        }
    }

    /**
     * On scanner or mount changes with nothing checked, the selection is cleared and the preview
     * stopped.
     */
    private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            iLog.d(CLASSNAME, "mMediaReceiver:onReceive() is called, action : " + action);

            int selected = getListView().getCheckedItemCount();
            if (selected <= 0) {
                resetSelectedId();
                stopMediaPlayer();
            }
        }
    };

    /**
     * A locale change ends the activity in multi-pick mode only.
     */
    private final BroadcastReceiver mLocaleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                if (mIsMultiplePicker) {
                    getActivity().finish();
                }
            }
        }
    };

    private void registerMediaScannerReceiver() {
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addAction(Intent.ACTION_MEDIA_EJECT);
        // These media broadcasts carry file Uris, so the filter needs the file scheme to match
        // them.
        f.addDataScheme("file");
        getActivity().registerReceiver(mMediaReceiver, f);
    }

    private void registerLocaleReceiver() {
        IntentFilter localeFilter = new IntentFilter();
        localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        getActivity().registerReceiver(mLocaleReceiver, localeFilter);
    }

    /**
     * Returns "" when the row has no cursor or the keyword column is missing.
     */
    private String getKeyWord(int position) {
        String keyWord = "";
        Cursor c = (Cursor) getListAdapter().getItem(position);
        if (c != null && mKeyWordIdx > -1 && mKeyWordIdx < c.getColumnCount()) {
            try {
                keyWord = c.getString(mKeyWordIdx);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return keyWord;
    }

    /**
     * Keeps the checkbox in step with the activity's play mode.
     */
    private void updatePlayModeButtonText() {
        Activity a = getActivity();

        switch (((SoundPickerTabActivity) a).getPlayMode()) {
            case NORMAL_PLAY_MODE:
                mAutoRecommendationCheckBox.setChecked(false);
                break;
            case RECEOMMENDER_PLAY_MODE:
                mAutoRecommendationCheckBox.setChecked(true);
                break;
        }
    }

    /**
     * Landscape phones show the buttons as icons with text, or text only in latest-UI multi-pick
     * mode. Elsewhere, older UIs show text-only items.
     */
    public void setButtonStyle(Menu menu) {
        if (menu != null) {
            int orientation = getResources().getConfiguration().orientation;
            if ((orientation == Configuration.ORIENTATION_LANDSCAPE && 
                    !ProductFeature.IS_TABLET)) {
                if (ProductFeature.SUPPORT_LATEST_PHONE_UI && mIsMultiplePicker) {
                    menu.findItem(R.id.menu_ok).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                } else {
                    menu.findItem(R.id.menu_ok).setIcon(R.drawable.header_check_btn)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    menu.findItem(R.id.menu_cancel)
                            .setIcon(R.drawable.header_cancel_btn)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            } else {
                if (!ProductFeature.SUPPORT_LATEST_PHONE_UI) {
                    menu.findItem(R.id.menu_ok).setIcon(null)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menu.findItem(R.id.menu_cancel).setIcon(null)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
    }

    public void setFragmentSelected(boolean b) {
        // False makes onListItemClick ignore clicks.
        mIsSelectedFragment = b;
    }


    /**
     * Binds cursor rows plus the appended count row, and owns the progress polling for the playing
     * row.
     */
    private class SoundPickerListAdapter extends ResourceCursorAdapter {

        public SoundPickerListAdapter(Context context, int layout, Cursor c, int flags) {
            super(context, layout, c, flags);
        }

        @Override
        public boolean isEnabled(int position) {
            // The count row sits at position mCountOfData and can never be clicked or checked.
            if (mCountOfData == position) {
                return false;
            } else {
                return super.isEnabled(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The count row always inflates its own layout. Views without a holder, which are
            // count rows, are not reused for track rows. Views whose progress bar shares
            // mProgress's id are also built fresh instead of recycled.
            if (mCountOfData == position) {
                convertView = null;
            }

            if (convertView != null && convertView.getTag() == null) {
                convertView = null;
            }

            if (convertView != null && convertView.getTag() != null) {
                ViewHolder vh = (ViewHolder) convertView.getTag();
                if (mProgress != null && mProgress.getId() == vh.progress.getId()) {
                    convertView = null;
                }
            }
            return super.getView(position, convertView, parent);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Must be false so the ListView consults isEnabled for each position.
            return false;
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            iLog.v(CLASSNAME, SoundPickerListFragment.this + " newView");
            View v;
            // The count row gets its own layout and no holder tag; other rows get a holder set up
            // for the list type and choice mode.
            if (MusicListUtils.COUNT_OF_SONGS_ID == c.getLong(0)) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_item_count_info, null);
            } else {
                v = super.newView(context, c, parent);
                ViewHolder vh = new ViewHolder();

                if (MusicListUtils.isTrack(mList)) {
                    if (mIsMultiplePicker) {
                        vh.checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                        vh.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        vh.radio = (RadioButton) v.findViewById(R.id.radio);
                        if (vh.radio != null) {
                            vh.radio.setVisibility(View.VISIBLE);
                            vh.radio.setBackground(null);
                        }
                    }
                }

                vh.thumbnail = (ImageView) v.findViewById(R.id.albumart);
                if (mList == MusicListUtils.FOLDER_TAB) {
                    vh.thumbnailIcon = (ImageView) v.findViewById(R.id.icon);
                    vh.thumbnailIcon.setVisibility(View.VISIBLE);
                }
                vh.thumbBtn = (ImageView) v.findViewById(R.id.albumart_button);
                vh.progress = (ProgressBar) v.findViewById(R.id.progress);
                if (MusicListUtils.isTrack(mList)) {
                    vh.progress.setVisibility(View.VISIBLE);
                    // The bar spans 0 to MAX_PROGRESS, and bindView shows it only on the playing
                    // row.
                    vh.progress.setMax(MAX_PROGRESS);
                    vh.progress.setProgress(0);
                }
                vh.text2 = (TextView) v.findViewById(R.id.text2);
                if (vh.text2 != null) {
                    if (mText2Idx >= 0) {
                        vh.text2.setVisibility(View.VISIBLE);
                    } else {
                        vh.text2.setVisibility(View.GONE);
                    }
                }

                vh.text1 = (TextView) v.findViewById(R.id.text1);
                vh.divider = v.findViewById(R.id.list_item_divider_bottom);
                if (mIsMultiplePicker && MusicListUtils.isTrack(mList) && vh.divider != null) {
                    vh.divider.setBackgroundResource(R.color.list_item_title_divider_color);
                }

                v.setTag(vh);
            }

            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            // The count row shows a plural text; for example, 12 selects the quantity form for 12
            // and inserts the number.
            if (MusicListUtils.COUNT_OF_SONGS_ID == c.getLong(0)) {
                iLog.d(CLASSNAME, "bindView mCountOfData : " + mCountOfData);
                TextView text = (TextView) v.findViewById(R.id.text1);
                int countOfItems = c.getInt(1);
                String number = context.getResources().getQuantityString(mNumberTextId,
                        countOfItems, countOfItems);
                text.setText(number);
            } else {
                ViewHolder vh = (ViewHolder) v.getTag();
                // The first row hides its top divider.
                if (c.getPosition() == 0) {
                    if (vh.divider != null) {
                        vh.divider.setVisibility(View.GONE);
                    }
                } else {
                    if (vh.divider != null) {
                        vh.divider.setVisibility(View.VISIBLE);
                    }
                }

                setThumbnailView(context, vh, c);
                setPersonalIcon(v, vh, c);

                String text1 = c.getString(mText1Idx);
                // Artist rows with no name or "<unknown>" show the localized unknown text.
                if (mList == MusicListUtils.ARTIST_TAB && (text1 == null || "<unknown>".equals(text1))) {
                    text1 = "<" + getResources().getString(R.string.unknown) + ">";
                }
                vh.text1.setText(text1);
                vh.text1.setTextColor(context.getResources().getColorStateList(
                        R.color.music_picker_list_item_text_color));

                if (vh.text2 != null && mText2Idx >= 0) {
                    String text2 = c.getString(mText2Idx);
                    // Folder paths are cut from the second slash to the last one. For example,
                    // "/root/Music/Pop/x" gives indexOf 5 and lastIndexOf 15, which yields
                    // "/Music/Pop".
                    if (mList == MusicListUtils.FOLDER_TAB) {
                        iLog.d(CLASSNAME, "bindView - folderTab - text2: " + text2);
                        if (!"".equals(text2)) {
                            int start = text2.indexOf("/", 1);
                            int end = text2.lastIndexOf("/");
                            if (start != -1 && end != -1) {
                                text2 = text2.substring(start, end);
                            }
                        }
                    }
                    if (mList != MusicListUtils.ARTIST_TAB && (text2 == null || "<unknown>".equals(text2))) {
                        text2 = "<" + getResources().getString(R.string.unknown) + ">";
                    }
                    vh.text2.setText(text2);
                }

                // Multi-pick rows take their check from the ListView and never show progress;
                // single-pick radios show the selected id.
                if (MusicListUtils.isTrack(mList)) {
                    long id = c.getLong(mAudioIdIdx);
                    if (mIsMultiplePicker) {
                        vh.checkBox.setChecked(getListView().isItemChecked(c.getPosition()));
                        vh.progress.setVisibility(View.GONE);
                    } else {
                        vh.radio.setChecked(id == mSelectedId);
                    }
                    iLog.v(CLASSNAME, SoundPickerListFragment.this + " bindView id="
                            + id + " sel=" + mSelectedId + " playing="
                            + mPlayingId + " cursor=" + c);
                    // The selected row shows the play or pause button matching the player state
                    // and is kept in mPlayingButton.
                    if (id == mSelectedId) {
                        mPlayingButton = vh.thumbBtn;
                        mPlayingButton.setVisibility(View.VISIBLE);
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mPlayingButton.setImageResource(R.drawable.music_list_btn_pause_normal);
                        } else {
                            mPlayingButton.setImageResource(R.drawable.music_list_btn_play_normal);
                        }
                        vh.text1.setTextColor(context.getResources().getColorStateList(
                                R.color.title_text_color_selector));
                    } else {
                        vh.thumbBtn.setVisibility(View.GONE);
                    }

                    // The playing row owns the progress bar; polling restarts from this bind.
                    if (id == mPlayingId) {

                        mProgress = vh.progress;
                        mProgress.setVisibility(View.VISIBLE);
                        mProgressUpdateHandler.removeMessages(0);
                        mProgressUpdateHandler.sendEmptyMessage(0);
                    } else {
                        vh.progress.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        /**
         * Applies only to track lists and folder lists; the icon view is looked up only when the
         * row is personal.
         */
        private void setPersonalIcon(View v, ViewHolder vh, Cursor c) {
            if (MusicListUtils.isTrack(mList) || MusicListUtils.getPreDefinedList(mList) == MusicListUtils.FOLDER_TAB) {
                if (isPersonalFile(c)) {
                    vh.personalIcon = (ImageView) v.findViewById(R.id.personal_icon);
                    if (vh.personalIcon != null) {
                        vh.personalIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh.personalIcon != null) {
                        vh.personalIcon.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Folder rows compare their path text with the personal root; track rows read the
         * "is_secretbox" column, where 1 means personal.
         */
        private boolean isPersonalFile(Cursor c) {
            boolean result = false;

            if (MusicListUtils.getPreDefinedList(mList) == MusicListUtils.FOLDER_TAB) {
                String path = c.getString(mText2Idx);
                if (path.contains(PERSONAL_FOLDER)) {
                    result = true;
                }
            } else {
                int i = c.getColumnIndex("is_secretbox");

                if (i > 0 && c.getInt(i) == 1) {
                    result = true;
                }
            }
            return result;
        }

        /**
         * Cached child views of a track row, stored as the view's tag by newView.
         */
        class ViewHolder {
            TextView text1;
            TextView text2;
            ImageView thumbnail;
            ImageView thumbnailIcon;
            CheckBox checkBox;
            ImageView personalIcon;
            ImageView thumbBtn;
            ProgressBar progress;
            RadioButton radio;
            View divider;
        }

        private ImageView mPlayingButton;

        private ProgressBar mProgress;

        /**
         * Scales position to 0..MAX_PROGRESS and polls every 500 ms until the player is gone. For
         * example, 30000 of 120000 ms gives 250. The long cast avoids overflow once the position
         * times 1000 exceeds the int range, beyond about 2147483 ms.
         */
        private final Handler mProgressUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mMediaPlayer != null && mProgress != null && mDuration > 0) {
                    int position = mMediaPlayer.getCurrentPosition();
                    int progress = (int) ((long) position * MAX_PROGRESS / mDuration);
                    mProgress.setProgress(progress);

                    sendEmptyMessageDelayed(0, 500);
                }
            }
        };

        private static final int MAX_PROGRESS = 1000;

        /**
         * Stops polling and resets the current bar; called by stopMediaPlayer.
         */
        public void releaseProgressHandler() {
            mProgressUpdateHandler.removeCallbacksAndMessages(null);
            if (mProgress != null) {
                mProgress.setProgress(0);
            }
        }

        /**
         * Tags the thumbnail with the row position, album id, button and scroll state for the
         * loader, and tags the button with the position. The album id stays -1 when the list has
         * no album column.
         */
        protected void setThumbnailView(Context context, ViewHolder vh, Cursor c) {
            long albumId = -1;
            // set coverart
            if (mAlbumIdIdx >= 0) {
                albumId = c.getLong(mAlbumIdIdx);
            }

            int position = c.getPosition();
            AlbumArtLoader.TagArgs args = new AlbumArtLoader.TagArgs();
            args.position = position;
            args.albumId = albumId;
            args.button = vh.thumbBtn;
            args.scrollState = ((TwIndexListView) getListView()).mScrollState;
            vh.thumbnail.setTag(args);
            if (vh.thumbBtn != null) {
                vh.thumbBtn.setTag(Integer.valueOf(c.getPosition()));
            }
            Drawable d = getArtwork(context, c, vh, args);

            if (d != null) {
                vh.thumbnail.setImageDrawable(d);
            }
        }

        private Drawable getArtwork(Context context, Cursor c, ViewHolder vh, AlbumArtLoader.TagArgs args) {
            // A cached image is returned at once; otherwise the view is cleared and the loader
            // fills it asynchronously, so null is returned.
            Drawable d = AlbumArtUtils.getCachedArtworkWithoutMaking(args.albumId);

            if (d == null) {
                vh.thumbnail.setImageDrawable(null);

                AlbumArtLoader.AlbumArtInfo ai = new AlbumArtLoader.AlbumArtInfo();
                ai.iv = vh.thumbnail;
                ai.albumId = args.albumId;
                ai.context = context;
                ai.scrollState = args.scrollState;

                // not cached yet: load it asynchronously
                mAlbumArtLoader.getArtwork(AlbumArtLoader.LIST, ai);
            }

            return d;
        }
    }

}
