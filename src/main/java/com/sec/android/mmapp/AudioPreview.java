/*
 * Plays one audio item handed over by an Intent in a small player screen, and lets the user step
 * through the other audio files in the same storage folder when the intent names a file.
 * processIntent resolves the URI to a title, artwork, file path and optional playlist through
 * MediaStore queries, then passes it through a DRM check into the inner Player, which wraps one
 * MediaPlayer and records its lifecycle in the shared mMediaPlayerState field. Touch, D-pad,
 * headset, broadcast, motion and voice inputs all lead into the same play, pause, seek and
 * next/previous methods, while Handlers drive repeated seeking, fade-in and a progress refresh
 * every 300 ms. Receivers and listeners are registered in onCreate and onResume and removed in
 * onStop and onDestroy. Playback must finish its asynchronous preparation before start or seeking
 * take effect.
 */
package com.sec.android.mmapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.mmapp.library.BatteryState;
import com.sec.android.mmapp.library.CallStateChecker;
import com.sec.android.mmapp.library.DrmManager;
import com.sec.android.mmapp.library.MusicFeatures;
import com.sec.android.mmapp.library.SbeamManager;
import com.sec.android.mmapp.library.SecAudioManager;
import com.sec.android.mmapp.library.SimpleMotionManager;
import com.sec.android.mmapp.library.SvoiceManager;
import com.sec.android.mmapp.library.iLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Activity that previews an audio file with a simple player UI.
 */
public class AudioPreview extends Activity implements View.OnClickListener, View.OnKeyListener,
        View.OnTouchListener, DrmManager.OnPlayReadyListener {
    private static final String CLASSNAME = AudioPreview.class.getSimpleName();

    /**
     * Seek step in milliseconds for each repeat of a held rewind or fast-forward. The index
     * advances once per 300 ms tick and then stays on the last entry, so holding a button seeks 1,
     * 2, 4 and 8 seconds and then 16 seconds per tick.
     */
    private static final int[] SEEK_INTERVAL = { 1000, 2000, 4000, 8000, 16000 };
    /**
     * Base for album art lookups; an album id is appended to form the URI that is opened and
     * decoded.
     */
    private static final Uri ALBUM_ART_BASE_URI = Uri.parse("content://media/external/audio/albumart");

    public static String SOUNDPLAYER_MEDIA_BUTTON = "com.sec.android.app.soundplayer.MediaKey";

    // SimpleMediaPlayer State
    private static final int MEDIA_PLAYER_STATE_IDLE = 0;
    /**
     * These values follow MediaPlayer's own lifecycle. Player writes them into mMediaPlayerState,
     * and canPlayState treats STARTED, PAUSED and PREPARED as the states where position queries
     * and seeks are allowed.
     */
    private static final int MEDIA_PLAYER_STATE_INITIALIZED = 1;
    private static final int MEDIA_PLAYER_STATE_PREPARED = 2;
    private static final int MEDIA_PLAYER_STATE_PREPARING = 3;
    private static final int MEDIA_PLAYER_STATE_STARTED = 4;
    private static final int MEDIA_PLAYER_STATE_PAUSED = 5;
    private static final int MEDIA_PLAYER_STATE_STOPPED = 6;
    private static final int MEDIA_PLAYER_STATE_PLAYBACK_COMPLETED = 7;

    // DRM popup types reported by DrmManager
    private static final int DRM_POPUP_TYPE_OK = 0;
    /**
     * A popup of this type is not shown by checkDrm. Its info is kept in mInfo so onAcquireStatus
     * can show it if license acquisition later fails.
     */
    private static final int DRM_POPUP_TYPE_PLAY_READY = 24;

    // DRM license acquire status
    private static final int ON_ACQUIRE_ACQUIRING = 1;
    /**
     * Status codes passed to onAcquireStatus: acquiring shows a progress dialog, acquired prepares
     * mUri again with auto-play, and failed shows the saved popup.
     */
    private static final int ON_ACQUIRE_ACQUIRED = 2;
    private static final int ON_ACQUIRE_FAILED = 3;

    /**
     * Motion code that pauses playback while it is started. Player registers the motion listener
     * only while it is playing.
     */
    private static final int MOTION_EVENT_OVERTURN = 10;

    // S-Voice commands
    private static final int VOICE_COMMAND_NEXT = 1;
    /**
     * Command codes from voice recognition, dispatched by sendMusicCommand.
     */
    private static final int VOICE_COMMAND_PREVIOUS = 2;
    private static final int VOICE_COMMAND_PAUSE = 3;
    private static final int VOICE_COMMAND_PLAY = 4;
    private static final int VOICE_COMMAND_VOLUME_UP = 5;
    private static final int VOICE_COMMAND_VOLUME_DOWN = 6;

    /**
     * Direction argument for changeVolume, which injects the matching volume key.
     */
    private static final int STREAM_VOLUME_UP = 1;
    private static final int STREAM_VOLUME_DOWN = -1;

    /**
     * Custom broadcast actions handled by mRemoteControlReceiver between onResume and onStop.
     */
    private static final String ACTION_REMOTE_BECOMING_NOISY = "com.sec.android.mmapp.audiopreview.BECOMING_NOSIY";
    private static final String ACTION_REMOTE_MEDIA_BUTTON = "com.sec.android.mmapp.audiopreview.MEDIA_BUTTON";

    private TextView mTitleText;
    private ImageView mAlbumView;
    private ImageView mPlayPauseBtn;
    private TextView mRemainText;
    private TextView mProgressText;
    private SeekBar mProgressBar;
    private ProgressDialog mAcquireProgressBar;

    /**
     * PlayReady popup info saved by checkDrm so that a failed license acquisition can show the
     * matching dialog.
     */
    private DrmManager.PopupInfo mInfo;
    private Toast mToast;
    /**
     * Created in onCreate and set to null in onDestroy after release; several handlers and
     * listeners test it for null for that reason.
     */
    private Player mPlayer;
    private DrmManager mDrmManager;
    private AudioManager mAudioManager;
    private SecAudioManager mSecAudioManager;

    /**
     * URI that is loaded or will be loaded. setDataSource overwrites it, so after next or previous
     * the new track becomes the target for play/pause reloads and for license acquisition.
     */
    private Uri mUri;
    /**
     * Path handed to checkDrm. It stays null for content URIs that are not in MediaStore, and
     * checkDrm then treats the item as playable.
     */
    private String mFilePath;
    /**
     * Selects the MIDI volume from SecAudioManager as the volume ceiling instead of 1.0.
     */
    private boolean mIsMidiFile;
    /**
     * Lifecycle state shared by Player, the activity, the receivers and the handlers; it always
     * holds one of the MEDIA_PLAYER_STATE_* values.
     */
    private int mMediaPlayerState;
    /**
     * Index into SEEK_INTERVAL for the current hold. The seek handler resets it to 0 only when it
     * finds the button released.
     */
    private int mSeekIntervalIndex;
    /**
     * MediaStore audio ids of the folder playlist in sort order. It is null until an intent with a
     * file name extra builds a playlist, and while null next and previous do nothing.
     */
    private long[] mList;
    private int mListPosition;
    /**
     * True while a rewind or fast-forward button or key is held. The seek handler reschedules
     * itself only while this stays true, and the down handlers use it to ignore repeated down
     * events.
     */
    private boolean mIsPressedBtn;
    /**
     * Set when rewinding reaches the start during playback and pauses it; the rewind release
     * handlers restart playback and clear it.
     */
    private boolean mPlayerPausedForSeek;
    /**
     * Progress in thousandths of the duration, from 0 to 1000, the same scale as the SeekBar.
     * onPrepared seeks to it when it is above zero.
     */
    private int mProgressPosition;

    /**
     * True after pause, stop, or a fast-forward clamped at the end. Next and previous then load
     * the new track without starting it.
     */
    private boolean mPauseState = false;
    /**
     * Tracks a held center or enter key on a seek button, so that onKey can synthesize touch
     * events that share one down time.
     */
    private boolean mPressed = false;
    private long mPressedAt = 0;

    private SbeamManager mSbeamManager;

    /**
     * True while the user drags the SeekBar, so the periodic progress update does not move the
     * thumb under the finger.
     */
    private boolean mIsSeekNow = false;
    /**
     * D-pad left and right on the SeekBar act like the rewind and fast-forward buttons. A key down
     * starts repeated seeking, and a key up within LONG_KEY_PRESS_INTERVAL of the down counts as a
     * tap that skips. For example, a 150 ms left press at 5000 ms restarts the track at 0, while
     * the same press at 2000 ms moves to the previous song.
     */
    private final View.OnKeyListener mProgressBarKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                handled = true;
                switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (!mIsPressedBtn) {
                        // Recorded for the tap-versus-hold test on key up. The media-key rewind
                        // branch of mRemoteControlReceiver reads the same field.
                        pressDownTime = event.getEventTime();
                        iLog.d(CLASSNAME, "rew down");
                        mSeekHandler.sendEmptyMessage(SEEK_MESSAGE_REW);
                        mIsPressedBtn = true;
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    long differenceTime = event.getEventTime() - pressDownTime;
                    iLog.d(CLASSNAME, "rew up");
                    // Under 300 ms counts as a tap. A longer hold has already seeked through the
                    // handler, so only the flag is cleared.
                    if (differenceTime < LONG_KEY_PRESS_INTERVAL) {
                        if (mIsPressedBtn) {
                            // More than 3 seconds into a seekable track, a tap restarts the
                            // current track instead of going back one entry.
                            if ((mPlayer != null) && mPlayer.canPlayState() && mPlayer.getCurrentPosition() > 3000) {
                                mPlayer.seekTo(0);
                                mProgressText.setText(getTimeString(0));
                            } else {
                                playPreviousSong();
                            }
                        }
                    }
                    // Clearing the flag ends the seek handler's loop on its next tick, and that
                    // tick also resets the interval index.
                    mIsPressedBtn = false;
                    break;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = true;
                switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (!mIsPressedBtn) {
                        pressDownTime = event.getEventTime();
                        iLog.d(CLASSNAME, "ff down");
                        mSeekHandler.sendEmptyMessage(SEEK_MESSAGE_FF);
                        mIsPressedBtn = true;
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    long differenceTime = event.getEventTime() - pressDownTime;
                    iLog.d(CLASSNAME, "ff up");
                    if (differenceTime < LONG_KEY_PRESS_INTERVAL) {
                        if (mIsPressedBtn) {
                            playNextSong();
                        }
                    }
                    mIsPressedBtn = false;
                    break;
                }
                break;
            }
            // Other keys return false, so the SeekBar keeps its default key handling for them.
            return handled;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        iLog.d(CLASSNAME, "onCreate() - savedInstanceState: " + savedInstanceState);

        Context context = getApplicationContext();

        // The layout must be set before initiateView looks up views, and the views must exist
        // before processIntent writes the title and artwork.
        setContentView(R.layout.audio_preview_main);

        initiateView();

        // Player must exist before processIntent, which ends with a DRM check and a setDataSource
        // call on it.
        mPlayer = new Player();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSecAudioManager = SecAudioManager.getInstance(context);
        mDrmManager = DrmManager.getInstance(context);
        // Registers this activity for license acquisition callbacks, which arrive in
        // onAcquireStatus.
        mDrmManager.setPlayReadyListener(this);

        // The motion manager is created here, but its listener is registered only in Player.start
        // and removed in pause and stop.
        mMotionManager = new SimpleMotionManager(context, mMotionListener);
        mSvoice = SvoiceManager.getInstance(getApplicationContext());

        // Loads the launching intent. This can begin asynchronous preparation, which auto-plays in
        // onPrepared.
        processIntent(getIntent());

        registerMediaScannerReceiver();

        // Both the platform noisy action and a variant with a _SEC suffix pause playback through
        // mAudioReceiver. The receiver is removed in onDestroy.
        IntentFilter f = new IntentFilter();
        f.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        f.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY + "_SEC");
        registerReceiver(mAudioReceiver, f);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the current item. Playback stops first so the old track does not
        // keep sounding while processIntent prepares the new one. mList is replaced only when the
        // new intent builds a folder playlist.
        if (intent != null) {
            if ((mPlayer != null) && mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            processIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        iLog.d(CLASSNAME, "onResume()");
        // Voice recognition runs only while the activity is in the foreground; onPause stops it.
        if (mSvoice != null) {
            mSvoice.startRecognition(getSvoiceNotificationInfo(), mVoiceListener);
        }

        // The flag inside the register method keeps repeated resumes from registering twice.
        registerRemoteControlReceiver();

        super.onResume();
    }

    @Override
    protected void onPause() {
        iLog.d(CLASSNAME, "onPause()");
        if (mSvoice != null) {
            mSvoice.stopRecognition();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        boolean isKeyguardLocked = km.isKeyguardLocked();
        // Pausing and dropping remote control happen only when the screen is on and not locked.
        // When the stop comes from the screen turning off or from the lock screen, playback and
        // headset keys keep working.
        if (isScreenOn && !isKeyguardLocked) {
            unregisterRemoteControlReceiver();
            mPlayer.pause();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        iLog.d(CLASSNAME, "onDestroy");
        // Release frees the MediaPlayer and abandons audio focus. mPlayer then becomes null, so
        // late handler messages that check it do nothing.
        unregisterReceiver(mAudioReceiver);
        unregisterRemoteControlReceiver();

        mPlayer.release();
        mPlayer = null;
        unregisterReceiver(mMediaReceiver);
        super.onDestroy();
    }

    /**
     * get SongInfo from database using content uri.
     */
    private SongInfo getSongInfo(Uri uri) {
        // Returns a SongInfo whose fields stay null or zero when the query finds no row. It
        // returns null only when the provider throws UnsupportedOperationException.
        SongInfo songInfo = new SongInfo();
        String uriString = uri.toString();
        boolean isMediaProviderUri = uriString.startsWith(Audio.Media.EXTERNAL_CONTENT_URI.toString());
        iLog.d(CLASSNAME, "getSongInfo() - isMediaProviderUri: " + isMediaProviderUri + " uri: " + uri);

        String[] projection = null;
        // For MediaStore URIs only the four needed columns are requested. Other providers get a
        // null projection, which asks them for all of their columns.
        if (isMediaProviderUri) {
            projection = new String[] { AudioColumns.DISPLAY_NAME, AudioColumns.ALBUM_ID, AudioColumns.DATA,
                    AudioColumns.MIME_TYPE };
        }

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int displayNameIdx = -1;
                // Message attachment providers keep the name in column cl rather than
                // DISPLAY_NAME.
                boolean isMmsAttachFile = uriString.startsWith("content://mms/part/")
                        || uriString.startsWith("content://spammms/spampart/")
                        || uriString.startsWith("content://security_mms/part/");
                if (isMmsAttachFile) {
                    displayNameIdx = cursor.getColumnIndex("cl");
                } else {
                    displayNameIdx = cursor.getColumnIndex(Audio.Media.DISPLAY_NAME);
                }

                if (displayNameIdx >= 0 && cursor.moveToFirst()) {
                    songInfo.title = cursor.getString(displayNameIdx);
                    if (isMmsAttachFile && (songInfo.title != null)) {
                        try {
                            // Re-encodes the attachment name: its characters are turned back into
                            // ISO-8859-1 bytes, and those bytes are decoded again with the
                            // platform default charset.
                            songInfo.title = new String(songInfo.title.getBytes("ISO-8859-1"));
                        } catch (UnsupportedEncodingException ex) {
                            iLog.e(CLASSNAME, "getSongInfo() method get RuntimeException," + ex.getMessage());
                            songInfo.title = getString(R.string.unknown);
                        }
                    }
                }
                // Album id, path and MIDI flag are read only for MediaStore rows, where the
                // projection guarantees that these columns exist.
                if (isMediaProviderUri) {
                    songInfo.albumId = cursor.getInt(cursor.getColumnIndex(Audio.Media.ALBUM_ID));
                    songInfo.filePath = cursor.getString(cursor.getColumnIndex(Audio.Media.DATA));
                    songInfo.isMidiFile = isMidiFile(cursor.getString(cursor.getColumnIndex(Audio.Media.MIME_TYPE)));
                }
            }
        } catch (UnsupportedOperationException ex) {
            iLog.d(CLASSNAME, "getSongInfo() - UnsupportedOperationException: " + ex.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        iLog.d(CLASSNAME, "getSongInfo() - title: " + songInfo.title + " albumId: " + songInfo.albumId
                + " filePath: " + songInfo.filePath);
        return songInfo;
    }

    /**
     * get a list of music files from the bucket, and the index position of the given file in it
     * 
     * @param filePath
     *            - file path of file
     * @param bucketId
     *            - Bucket id of the folder which the file is in
     * @param sortOrderType
     *            - Date, Type, Name, Size
     * @return a list of music files from the bucket
     */
    private PlayListInfo getPlayListInfo(String filePath, String bucketId, String sortOrderType) {
        // listPosition defaults to 0 when no row's DATA equals filePath, so the first song of the
        // folder is selected in that case.
        PlayListInfo playListInfo = new PlayListInfo();

        String[] projection = { Audio.Media._ID, Audio.Media.DATA };
        String[] selectArgs = { bucketId };

        Cursor cursor = null;
        try {
            // Selects every MediaStore audio row in the same bucket. sortOrderType may be null
            // when the intent's sort code is unknown, which leaves the order to the provider.
            cursor = getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, projection, "bucket_id = ?",
                    selectArgs, sortOrderType);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getCount();
                playListInfo.list = new long[count];
                // A single pass over the cursor stores each id at index i and remembers the index
                // whose path matches. For example, paths a, b and c with filePath b give a list of
                // three ids and listPosition 1.
                for (int i = 0; i < count; i++) {
                    playListInfo.list[i] = cursor.getLong(cursor.getColumnIndex(Audio.Media._ID));

                    if (filePath.equals(cursor.getString(cursor.getColumnIndex(Audio.Media.DATA)))) {
                        playListInfo.listPosition = i;
                    }
                    cursor.moveToNext();
                }
            }
        } catch (RuntimeException ex) {
            iLog.e(CLASSNAME, "getPlayListInfo() method get RuntimeException, please check your DB or your codes the message is : " + ex.getMessage());
            playListInfo = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (playListInfo != null) {
            iLog.d(CLASSNAME, "getListFromFileUri() - list length: " + playListInfo.list.length + " list position: "
                    + playListInfo.listPosition);
        }
        return playListInfo;
    }

    /**
     * Looks up the MediaStore bucket id for an exact DATA path; returns null when no row matches.
     */
    private String getBucketId(String filePath) {
        String bucketId = null;
        String[] projection = { "bucket_id" };
        String[] selectArgs = { filePath };
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    Audio.Media.DATA + " = ?", selectArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                bucketId = cursor.getString(cursor.getColumnIndex("bucket_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bucketId;
    }

    /**
     * Maps the intent's sort_order code to an ORDER BY clause: 0 puts the newest modified first, 1
     * sorts by MIME type, 2 by name (the pinyin column when that feature flag is set), and 3 puts
     * the largest first. Any other code, including the -1 default, returns null.
     */
    private String getSortOrderType(int sortOrder) {
        String sortOrderType = null;
        switch (sortOrder) {
        case 0: // Date
            sortOrderType = Audio.Media.DATE_MODIFIED + " DESC";
            break;
        case 1: // type
            sortOrderType = Audio.Media.MIME_TYPE + " ASC";
            break;
        case 2: // name
            String sortField = MusicFeatures.FLAG_SUPPORT_PINYIN ? "_display_name_pinyin"
                    : Audio.Media.DISPLAY_NAME;
            sortOrderType = sortField + " ASC";
            break;
        case 3: // size
            sortOrderType = Audio.Media.SIZE + " DESC";
            break;
        default:
            break;
        }

        return sortOrderType;
    }

    /**
     * get Album bitmap.
     */
    private Bitmap getArtwork(long songId, long albumId) {
        // With a positive album id, the album art URI is opened and decoded with RGB_565 options.
        // If no art file exists, it retries through getArtworkFromFile with the same album id.
        // Without an album id, it falls back to per-song art when the first argument is not
        // negative. Callers pass a MediaStore song id or 0 in that argument.
        Bitmap bm = null;
        if (albumId > 0) {
            ContentResolver res = getApplicationContext().getContentResolver();
            Uri uri = ContentUris.withAppendedId(ALBUM_ART_BASE_URI, albumId);
            if (uri != null) {
                InputStream in = null;
                try {
                    in = res.openInputStream(uri);
                    bm = BitmapFactory.decodeStream(in, null, sBitmapOptions);
                } catch (FileNotFoundException ex) {
                    bm = getArtworkFromFile(songId, albumId);
                    // A decoded bitmap whose config is unknown is copied into an immutable RGB_565
                    // bitmap.
                    if (bm != null && bm.getConfig() == null) {
                        bm = bm.copy(Bitmap.Config.RGB_565, false);
                    }
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (songId >= 0) {
            bm = getArtworkFromFile(songId, -1);
        }
        return bm;
    }

    /**
     * Opens album art by album id when albumid is not negative, otherwise through the song's
     * albumart path. A file that cannot be found yields null instead of an exception.
     */
    private Bitmap getArtworkFromFile(long songid, long albumid) {
        Bitmap bm = null;
        Context context = getApplicationContext();
        // getArtwork calls this only with a positive album id or a non-negative song id, so the
        // exception is not reached from there.
        if (albumid < 0 && songid < 0) {
            throw new IllegalArgumentException("Must specify an album or a song id");
        }
        try {
            if (albumid < 0) {
                Uri uri = Uri.parse("content://media/external/audio/media/" + songid + "/albumart");
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                    pfd.close();
                }
            } else {
                Uri uri = ContentUris.withAppendedId(ALBUM_ART_BASE_URI, albumid);
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                    pfd.close();
                }
            }
        } catch (IOException ex) {
            iLog.d(CLASSNAME, "getArtworkFromFile() : " + ex.getMessage());
        }
        return bm;
    }

    /**
     * Sets title, artwork, file path and playlist from the intent, taking the first branch that
     * applies: a key_filename extra (folder playlist), an http URI, a file URI, a MediaStore
     * external URI, or any other content URI. It then chooses the seek button images, runs the DRM
     * check on mFilePath and, if that passes, starts asynchronous preparation with auto-play.
     */
    private void processIntent(Intent intent) {
        // The intent must carry a data URI, because mUri is dereferenced right away.
        mUri = intent.getData();
        String uriString = mUri.toString();
        // The intent's MIME type gives the first MIDI guess; the playlist branch replaces it with
        // the MIME type from MediaStore.
        mIsMidiFile = isMidiFile(intent.getType());

        // With a file name extra, the data URI's path is taken as the file path and its folder
        // becomes the playlist.
        if (intent.getStringExtra("key_filename") != null) {
            mFilePath = mUri.getPath();
            String bucketId = getBucketId(mFilePath);
            // A missing sort_order extra maps -1 to a null ORDER BY.
            String sortOrderType = getSortOrderType(intent.getIntExtra(DATA_SORT_ORDER, -1));
            // get the list of songs in same folder
            PlayListInfo playListInfo = getPlayListInfo(mFilePath, bucketId, sortOrderType);

            if (playListInfo != null) {
                mList = playListInfo.list;
                mListPosition = playListInfo.listPosition;

                // Title and artwork come from the MediaStore row at the matched position; the same
                // id serves as the song id for per-song artwork.
                Uri uri = ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, mList[mListPosition]);
                SongInfo songInfo = getSongInfo(uri);

                mTitleText.setText(songInfo.title);
                mAlbumView.setImageBitmap(getArtwork(mList[mListPosition], songInfo.albumId));
                mIsMidiFile = songInfo.isMidiFile;
            } else {
                // use file path as title to ensure display is not blank
                mTitleText.setText(mFilePath);
            }
        } else if (uriString.startsWith("http")) {
            // the intent contains a uri from the web
            mTitleText.setText(mUri.getLastPathSegment());
            // Web URIs are shown by their last path segment and never build a playlist.
            mFilePath = mUri.getPath();
        } else if (uriString.startsWith("file")) {
            // the intent contains a uri of a file, e.g. file:// content
            Uri newUri = convertFileUriToContentUri(mUri);
            if (newUri != null) {
                SongInfo songInfo = getSongInfo(newUri);
                mTitleText.setText(songInfo.title);
                mAlbumView.setImageBitmap(getArtwork(0, songInfo.albumId));
            } else {
                mTitleText.setText(mUri.getLastPathSegment());
            }
            mFilePath = mUri.getPath();
        } else if (uriString.startsWith(Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
            // For MediaStore URIs the file path comes from the DATA column, which gives the DRM
            // check a real path to inspect.
            SongInfo songInfo = getSongInfo(mUri);
            mTitleText.setText(songInfo.title);
            mAlbumView.setImageBitmap(getArtwork(0, songInfo.albumId));
            mFilePath = songInfo.filePath;
        } else {
            // check whether the content provider for the uri is accessible
            SongInfo songInfo = getSongInfo(mUri);
            // Other providers may refuse the query; a null result falls back to the URI path as
            // the title.
            if (songInfo != null) {
                mTitleText.setText(songInfo.title);
            } else {
                mTitleText.setText(mUri.getPath());
            }
            // no file path is known for such a uri
            mFilePath = null;
        }

        ImageView rewBtn = (ImageView) findViewById(R.id.rew_btn);
        ImageView ffBtn = (ImageView) findViewById(R.id.ff_btn);
        // The button images show whether skipping has somewhere to go, which needs more than one
        // entry in the folder.
        if ((mList != null) && (mList.length > 1)) {
            // more than 1 file in the folder
            rewBtn.setImageResource(R.drawable.rew_btn);
            ffBtn.setImageResource(R.drawable.ff_btn);
        } else {
            rewBtn.setImageResource(R.drawable.rew_only_btn);
            ffBtn.setImageResource(R.drawable.ff_only_btn);
        }
        // Preparation starts only if the DRM check passes; otherwise a popup is shown or the code
        // waits for license acquisition. mProgressPosition is cleared so onPrepared does not seek
        // into the new track.
        if (mPlayer.checkDrm(mFilePath)) {
            mProgressPosition = 0;
            mPlayer.setDataSource(mUri, true);
        }
        if (mSbeamManager != null && mFilePath != null && !"".equals(mFilePath)) {
            mSbeamManager.setFilePath(mFilePath);
        }
        iLog.d(CLASSNAME, "processIntent() - uri: " + mUri + " filePath: " + mFilePath + " mimeType: " + intent.getType());
    }

    /**
     * Caches the views and wires listeners. Play/pause and close use onClick, while rewind and
     * fast-forward use onTouch for press-and-hold seeking and onKey so that hardware keys produce
     * the same touches.
     */
    private void initiateView() {
        mTitleText = (TextView) findViewById(R.id.title);
        mProgressBar = (SeekBar) findViewById(R.id.progress_bar);
        mAlbumView = (ImageView) findViewById(R.id.album_art);

        mPlayPauseBtn = (ImageView) findViewById(R.id.play_pause_btn);
        ImageView rewBtn = (ImageView) findViewById(R.id.rew_btn);
        ImageView ffBtn = (ImageView) findViewById(R.id.ff_btn);
        ImageView closeBtn = (ImageView) findViewById(R.id.close_btn);

        mProgressText = (TextView) findViewById(R.id.play_time);
        mRemainText = (TextView) findViewById(R.id.remain_time);

        mProgressBar.setOnSeekBarChangeListener(mSeekBarListener);
        mProgressBar.setOnKeyListener(mProgressBarKeyListener);

        mPlayPauseBtn.setOnClickListener(AudioPreview.this);
        rewBtn.setOnTouchListener(AudioPreview.this);
        rewBtn.setOnKeyListener(AudioPreview.this);
        ffBtn.setOnTouchListener(AudioPreview.this);
        ffBtn.setOnKeyListener(AudioPreview.this);
        closeBtn.setOnClickListener(AudioPreview.this);
    }

    @Override
    public void onClick(View v) {
        iLog.d(CLASSNAME, "onClick() - id: " + v.getId());
        switch (v.getId()) {
        case R.id.play_pause_btn:
            togglePlayPauseButton();
            break;
        case R.id.close_btn:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
        case R.id.rew_btn:
            handleRewBtn(event);
            break;
        case R.id.ff_btn:
            handleFFBtn(event);
            break;
        default:
            break;
        }
        return false;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (mPressed && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return false; // ignore repeated press down
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!mPressed) {
                        mPressed = true;
                        mPressedAt = SystemClock.uptimeMillis();
                    }
                } else {
                    // Any up of these keys ends the tracked press.
                    mPressed = false;
                }
                Rect r = new Rect();
                view.getFocusedRect(r);
                // KeyEvent's ACTION_DOWN and ACTION_UP have the same values as MotionEvent's, so
                // the key action passes straight through as the touch action.
                MotionEvent me = MotionEvent.obtain(mPressedAt, SystemClock.uptimeMillis(), event.getAction(),
                        r.exactCenterX(), r.exactCenterY(), 0);
                view.dispatchTouchEvent(me);
            } else {
                // Releasing any other key while a press is tracked also clears the flag.
                if (mPressed && event.getAction() == KeyEvent.ACTION_UP) {
                    mPressed = false;
                }
            }
        }
        return false;
    }

    /**
     * A down starts the repeating rewind loop in mSeekHandler; up, pointer up or cancel ends it. A
     * release within 300 ms of the down is a tap: more than 3 seconds into the track it restarts
     * at 0, otherwise it goes to the previous folder entry.
     */
    private void handleRewBtn(MotionEvent event) {
        // The hold length comes from the event's own down time. For example, a down at 1000 and an
        // up at 1250 give 250 ms, which is a tap.
        long pressTime = event.getEventTime() - event.getDownTime();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!mIsPressedBtn) {
                iLog.d(CLASSNAME, "rew down");
                mSeekHandler.sendEmptyMessage(SEEK_MESSAGE_REW);
                mIsPressedBtn = true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            iLog.d(CLASSNAME, "rew up");
            // If rewinding reached the start and paused playback, the release resumes it before
            // any tap handling.
            if (mPlayerPausedForSeek) {
                mPlayer.start();
                mPlayerPausedForSeek = false;
            }
            if (pressTime < LONG_KEY_PRESS_INTERVAL) { // 300m sec
                if ((mPlayer != null) && mPlayer.canPlayState() && mPlayer.getCurrentPosition() > 3000) {
                    mPlayer.seekTo(0);
                    mProgressText.setText(getTimeString(0));
                } else {
                    playPreviousSong();
                }
            }
            // Clearing the flag makes the next seek message stop the loop and reset the interval
            // index.
            mIsPressedBtn = false;
            break;
        }
    }

    /**
     * Same press model as rewind: a down starts repeated forward seeks, and a tap under 300 ms
     * skips to the next folder entry.
     */
    private void handleFFBtn(MotionEvent event) {
        long pressTime = event.getEventTime() - event.getDownTime();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!mIsPressedBtn) {
                iLog.d(CLASSNAME, "ff down");
                mSeekHandler.sendEmptyMessage(SEEK_MESSAGE_FF);
                mIsPressedBtn = true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            iLog.d(CLASSNAME, "ff up");
            if (pressTime < LONG_KEY_PRESS_INTERVAL) { // 300m sec
                playNextSong();
            }
            mIsPressedBtn = false;
            break;
        }
    }

    private void resetProgressBarPosition() {
        mProgressBar.setProgress(0);
        mProgressBar.invalidate(); // force repaint
    }

    /**
     * If playing, playback pauses and mPlayerPausedForSeek is set so the rewind release handlers
     * start it again.
     */
    private void rewindToBeginning() {
        resetProgressBarPosition();
        // rewind to beginning of the track by seeking to zero
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            mPlayerPausedForSeek = true;
        }
        mPlayer.seekTo(0);
    }

    /**
     * Moves back SEEK_INTERVAL[index] from the current position, and goes to the beginning when
     * the result is 0 or less. For example, at 5000 ms with index 2 the target is 1000 ms; at 3000
     * ms with index 2 it is -1000, so it seeks to 0.
     */
    private void rewind(int index) {
        int seekPosition = mPlayer.getCurrentPosition();
        seekPosition -= SEEK_INTERVAL[index];

        if (seekPosition <= 0) {
            rewindToBeginning();
        } else {
            mPlayer.seekTo(seekPosition);
        }

        // A negative target is passed through unchanged, and getTimeString renders it as 00:00.
        mProgressText.setText(getTimeString((long) seekPosition));
    }

    /**
     * Adds SEEK_INTERVAL[index] to the current position. From the second tick on, a target beyond
     * the duration is clamped and mPauseState is set, so a following next or previous loads its
     * track paused. For example, with a duration of 60000 at 57000, index 1 gives 59000, and index
     * 2 gives 61000, clamped to 60000.
     */
    private void fastForward(int index) {
        int seekPosition = mPlayer.getCurrentPosition();
        seekPosition += SEEK_INTERVAL[index];

        if (index > 0) {
            if (seekPosition > mPlayer.mDuration) {
                seekPosition = mPlayer.mDuration;
                mPauseState = true;
            }
        }
        mPlayer.seekTo(seekPosition);
        mProgressText.setText(getTimeString((long) seekPosition));
    }

    /**
     * toggle play pause button.
     */
    private void togglePlayPauseButton() {
        iLog.d(CLASSNAME, "togglePlayPause() - getSimpleMediaPlayerState: " + mPlayer.getMediaPlayerState());

        // Idle and stopped players need a fresh data source, which plays once prepared. Prepared
        // or paused players resume, and a started player pauses. The preparing and completed
        // states do nothing, so taps during preparation are ignored.
        switch (mPlayer.getMediaPlayerState()) {
        case MEDIA_PLAYER_STATE_IDLE:
            if (mPlayer.checkDrm(mFilePath)) {
                mPlayer.setDataSource(mUri, true);
            }
            break;
        case MEDIA_PLAYER_STATE_STOPPED:
            if (mPlayer.checkDrm(mFilePath)) {
                mPlayer.setDataSource(mUri, true);
            }
            break;
        case MEDIA_PLAYER_STATE_PREPARED:
        case MEDIA_PLAYER_STATE_PAUSED:
            mPlayer.start();
            break;
        case MEDIA_PLAYER_STATE_STARTED:
            mPlayer.pause();
            break;
        default:
            break;
        }
        // The button is refreshed even while preparation is pending; the start in onPrepared
        // refreshes it again.
        updatePlayPauseBtn();
    }

    /**
     * Moves mListPosition forward with wraparound, for example from the last of five entries (4)
     * back to 0. It then loads title, artwork and MIDI flag for the new id and resets progress.
     * The body runs only when a playlist exists and its length is not 1.
     */
    private void playNextSong() {
        if ((mList != null) && (mList.length != 1)) {
            if (mListPosition == mList.length - 1) {
                mListPosition = 0;
            } else {
                mListPosition++;
            }
            Uri uri = ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, mList[mListPosition]);
            SongInfo songInfo = getSongInfo(uri);
            mTitleText.setText(songInfo.title);
            mAlbumView.setImageBitmap(getArtwork(mList[mListPosition], songInfo.albumId));
            mIsMidiFile = songInfo.isMidiFile;
            mProgressPosition = 0;
            mProgressBar.setProgress(0);
            mProgressText.setText(getTimeString(0));

            // If DRM passes, the new URI is prepared, auto-playing unless the previous track was
            // paused or stopped. If it fails, the player is reset to idle and the button shows
            // play.
            if (mPlayer.checkDrm(songInfo.filePath)) {
                if (mPauseState) {
                    mPlayer.setDataSource(uri, false);
                } else {
                    mPlayer.setDataSource(uri, true);
                }
            } else {
                mPlayer.reset();
                updatePlayPauseBtn();
            }
        }
    }

    /**
     * Mirror of playNextSong moving backwards with wraparound: from 0 it jumps to the last entry.
     */
    private void playPreviousSong() {
        if ((mList != null) && (mList.length != 1)) {
            if (mListPosition == 0) {
                mListPosition = mList.length - 1;
            } else {
                mListPosition--;
            }
            Uri uri = ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, mList[mListPosition]);
            SongInfo songInfo = getSongInfo(uri);
            mTitleText.setText(songInfo.title);
            mIsMidiFile = songInfo.isMidiFile;
            mAlbumView.setImageBitmap(getArtwork(mList[mListPosition], songInfo.albumId));

            mProgressPosition = 0;
            mProgressBar.setProgress(0);
            mProgressText.setText(getTimeString(0));

            if (mPlayer.checkDrm(songInfo.filePath)) {
                if (mPauseState) {
                    mPlayer.setDataSource(uri, false);
                } else {
                    mPlayer.setDataSource(uri, true);
                }
            } else {
                mPlayer.reset();
                updatePlayPauseBtn();
            }
        }
    }

    /**
     * Only the started state shows the pause icon; every other state, including preparing, shows
     * play. The content description switches along with the icon.
     */
    private void updatePlayPauseBtn() {
        iLog.d(CLASSNAME, "updatePlayPauseBtn() - getSimpleMediaPlayerState: " + mPlayer.getMediaPlayerState());

        switch (mPlayer.getMediaPlayerState()) {
        case MEDIA_PLAYER_STATE_STARTED:
            mPlayPauseBtn.setImageResource(R.drawable.pause_btn);
            mPlayPauseBtn.setContentDescription(getText(R.string.tts_pause_button));
            break;
        default:
            mPlayPauseBtn.setImageResource(R.drawable.play_btn);
            mPlayPauseBtn.setContentDescription(getText(R.string.tts_play_button));
            break;
        }
    }

    /**
     * Row values from getSongInfo. Fields that were not read stay null, 0 or false, and an albumId
     * of 0 makes getArtwork skip album art.
     */
    private class SongInfo {
        private String title;
        private int albumId;
        private String filePath;
        private boolean isMidiFile;
    }

    /**
     * Ids of a folder's audio files in sort order, and the index of the opened file among them.
     */
    private class PlayListInfo {
        private long[] list;
        private int listPosition;
    }

    /**
     * Wraps one MediaPlayer on the music stream and keeps mMediaPlayerState in step with it.
     * Loading runs setDataSource, then prepareAsync, then onPrepared, which starts playback when
     * mDoPlay was requested. Completion stops the player 300 ms later through mUiUpdateHandler.
     * Player also handles audio focus, fade-in and the periodic progress update.
     */
    private class Player implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

        /**
         * Duration in ms, read in onPrepared. It scales positions to the 0 to 1000 progress range
         * and is the limit for fast-forward.
         */
        private int mDuration;
        /**
         * Auto-start request, consumed once by onPrepared.
         */
        private boolean mDoPlay;
        /**
         * Fade-in target and normal volume: 1.0, or the MIDI volume for MIDI files.
         */
        private float mMaxVolume;
        /**
         * One hundredth of mMaxVolume, added every 20 ms during fade-in, so a full fade from 0
         * takes about 100 steps, roughly two seconds.
         */
        private float mVolumeIncrement;
        /**
         * Set only when a transient focus loss paused playback, so regaining focus resumes
         * playback only in that case.
         */
        private boolean mPausedByTransientLossOfFocus = false;
        private MediaPlayer mMediaPlayer = new MediaPlayer();

        public Player() {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnErrorListener(this);

            // Sets the activity's shared state field, not a Player field.
            mMediaPlayerState = MEDIA_PLAYER_STATE_IDLE;
        }

        /**
         * This method let DrmManager to determine DRM status of the file bases on DRM file type.
         * 
         * @param filePath
         *            Absolute path to the file to be accessed.
         */
        private boolean checkDrm(String filePath) {
            // A null path skips the check and counts as playable. Any popup type other than OK
            // returns false and stores the path in mFilePath. The PlayReady type keeps the info
            // for a later license result instead of showing a dialog; all other types show
            // DrmPopupFragment.
            boolean valid = true;
            if (filePath == null) {
                iLog.d(CLASSNAME, "checkDrm() - filePath is null, return true");
            } else {
                DrmManager.PopupInfo info = mDrmManager.getDrmPopupInfo(filePath, true);
                if (info.type != DRM_POPUP_TYPE_OK) {
                    if (info.type == DRM_POPUP_TYPE_PLAY_READY) {
                        updatePlayPauseBtn();
                        mInfo = info;
                        iLog.d(CLASSNAME, "checkDrm() - playReadyDrm, try again");
                    } else {
                        DrmPopupFragment.newInstance(info).show(getFragmentManager(), "dialog");
                    }

                    valid = false;
                    mFilePath = filePath;
                }
                iLog.d(CLASSNAME, "checkDrm() - filePath: " + filePath + " valid: " + valid);
            }
            return valid;
        }

        /**
         * Resets the player, sets the new URI and starts asynchronous preparation, moving the
         * state through INITIALIZED to PREPARING. mUri changes only after the data source is
         * accepted. An IOException shows a playback-failed toast and closes the activity.
         */
        private void setDataSource(Uri uri, boolean doPlay) {
            iLog.d(CLASSNAME, "setDataSource() - path: " + uri + " doPlay: " + doPlay + " previous filePath: "
                    + mFilePath);
            try {
                reset();
                mMediaPlayer.setDataSource(getApplicationContext(), uri);
                mMediaPlayerState = MEDIA_PLAYER_STATE_INITIALIZED;
                mUri = uri;
                mDoPlay = doPlay;
                // Preparation completes in onPrepared. Until then canPlayState is false, and the
                // seek handler only waits.
                mMediaPlayer.prepareAsync();
                mMediaPlayerState = MEDIA_PLAYER_STATE_PREPARING;
            } catch (IOException ex) {
                iLog.e(CLASSNAME, "setDataSource() - IOException " + ex.toString());
                // The toast goes through mToastHandler, with the string resource id as the
                // message's what.
                mToastHandler.sendEmptyMessage(R.string.playback_failed);
                finish();
            }
        }

        /**
         * Plain start at full volume with a new focus request.
         */
        private void start() {
            start(false, false);
        }

        /**
         * Start with fade-in, used when focus returns after a transient loss.
         */
        private void start(boolean isFadeIn) {
            start(isFadeIn, false);
        }

        /**
         * With isFadeIn, only the fade-in handler is queued. Its first message finds the player
         * not started, sets volume 0 and calls back here with isRunning true to do the real start,
         * then raises the volume step by step. The real start requests focus, sets full volume
         * unless fading, registers motion and media-button receivers, starts the MediaPlayer and
         * the progress loop, and clears mPauseState.
         */
        private void start(boolean isFadeIn, boolean isRunning) {
            iLog.d(CLASSNAME, "start() - previous state: " + mMediaPlayerState + " fadeInEffect: " + isFadeIn
                        + " fadeInEffectMode: "
                        + isRunning);

            // Without the during-call feature, any call state other than idle blocks playback and
            // closes the activity.
            if (!MusicFeatures.FLAG_SUPPORT_PLAYING_MUSIC_DURING_CALL) {
                Context context = getApplicationContext();
                if (!CallStateChecker.isCallIdle(context)) {
                    Toast.makeText(context, getText(R.string.unable_to_play_during_call),
                            Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
            if (isFadeIn) {
                setMaxVolumeLevel();
                mMpHandler.removeMessages(MP_HANDLER_FADEIN);
                mMpHandler.sendEmptyMessage(MP_HANDLER_FADEIN);
            } else {
                int requestResult = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                // If focus is refused, start returns unless the during-call feature is on and a
                // call is active; only in that case does playback go ahead without focus.
                if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    iLog.e(CLASSNAME, "start() - requestAudioFocus is failed");
                    if (!MusicFeatures.FLAG_SUPPORT_PLAYING_MUSIC_DURING_CALL
                            || (MusicFeatures.FLAG_SUPPORT_PLAYING_MUSIC_DURING_CALL && CallStateChecker
                            .isCallIdle(getApplicationContext()))) {
                        return;
                    }
                }
                // During a fade-in the handler has already set volume 0, so the volume is not
                // raised to maximum here.
                if (!isRunning) {
                    setMaxVolumeLevel();
                    mMediaPlayer.setVolume(mMaxVolume, mMaxVolume);
                }
                if (MusicFeatures.isGateEnable()) {
                    Log.i("GATE", "<GATE-M> AUDI_PLAYING: " + mFilePath + "</GATE-M>");
                }
                mMotionManager.registerMotionListener();
                mAudioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(),
                        RemoteControlReceiver.class.getName()));

                mMediaPlayer.start();
                // Starts the progress refresh loop, which then reschedules itself every 300 ms.
                mMpHandler.sendEmptyMessage(MP_HANDLER_PROGRESSBAR_UPDATE);
                mMediaPlayerState = MEDIA_PLAYER_STATE_STARTED;

                updatePlayPauseBtn();
                mPauseState = false;
                // Temperature checking is turned on while playing and turned off again in pause.
                BatteryState.setTemperatureCheck(true);
            }
        }

        /**
         * Set MidiVolume to max level, when isMidiFile is true & set full to other codec.
         */
        private void setMaxVolumeLevel() {
            if (mIsMidiFile) {
                mMaxVolume = mSecAudioManager.getMidiVolume();
            } else {
                mMaxVolume = 1.0f;
            }
            // Example: a maximum of 1.0 gives a step of 0.01, and a MIDI volume of 0.5 gives
            // 0.005, so both fades take 100 steps.
            mVolumeIncrement = mMaxVolume / 100.0f;
            iLog.d(CLASSNAME, "changeMaxVolumeLevel() - isMidiFile: " + mIsMidiFile + " mMaxVolume: " + mMaxVolume
                    + " mVolumeIncrement: " + mVolumeIncrement);
        }

        /**
         * Acts only from the started state, so pausing while preparing, paused or stopped does
         * nothing. It cancels any fade-in, drops the motion listener and sets mPauseState so the
         * next track loads paused.
         */
        private void pause() {
            iLog.d(CLASSNAME, "pause() - previous state: " + mMediaPlayerState);
            if (mMediaPlayerState == MEDIA_PLAYER_STATE_STARTED) {
                mMotionManager.unregisterMotionListener();
                mMpHandler.removeMessages(MP_HANDLER_FADEIN);
                mMediaPlayer.pause();
                mMediaPlayerState = MEDIA_PLAYER_STATE_PAUSED;
                updatePlayPauseBtn();
                mPauseState = true;
                BatteryState.setTemperatureCheck(false);
            }
        }

        private boolean isPlaying() {
            return mMediaPlayer.isPlaying();
        }

        /**
         * Seeks the MediaPlayer. When paused or prepared it also updates the progress bar at once,
         * because the periodic loop updates only while started.
         */
        private void seekTo(int msec) {
            iLog.d(CLASSNAME, "seek() - seek: " + msec + "msec");
            mMediaPlayer.seekTo(msec);

            if (mMediaPlayerState == MEDIA_PLAYER_STATE_PAUSED
                    || mMediaPlayerState == MEDIA_PLAYER_STATE_PREPARED) {
                int progress = 0;
                if (mDuration > 0) {
                    // The int division truncates before rounding. For example, 12345 ms of 60000
                    // gives 205.
                    progress = Math.round((getCurrentPosition() * 1000L) / mDuration);
                }
                mProgressPosition = progress;
                mProgressBar.setProgress(progress);
            }
        }

        /**
         * Cancels fade-in and the progress loop, stops the MediaPlayer and resets the position
         * display to 0. The stopped state makes play/pause reload the data source.
         */
        private void stop() {
            iLog.d(CLASSNAME, "stop() - previous state: " + mMediaPlayerState);
            mMotionManager.unregisterMotionListener();
            mMpHandler.removeMessages(MP_HANDLER_FADEIN);
            mMpHandler.removeMessages(MP_HANDLER_PROGRESSBAR_UPDATE);

            mMediaPlayer.stop();
            mMediaPlayerState = MEDIA_PLAYER_STATE_STOPPED;
            mPauseState = true;
            mProgressPosition = 0;
            mProgressBar.setProgress(0);
            mProgressText.setText(getTimeString(0));
            updatePlayPauseBtn();
        }

        /**
         * Final teardown: the handlers are cleared and focus abandoned before release.
         * mMediaPlayer becomes null, which ends the progress loop at its next message.
         */
        private void release() {
            iLog.d(CLASSNAME, "release() - previous state: " + mMediaPlayerState);
            mMpHandler.removeMessages(MP_HANDLER_FADEIN);
            mMpHandler.removeMessages(MP_HANDLER_PROGRESSBAR_UPDATE);

            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        /**
         * Returns the MediaPlayer to idle. setDataSource calls this first, so loading works from
         * any state.
         */
        private void reset() {
            iLog.d(CLASSNAME, "reset() - previous state: " + mMediaPlayerState);
            mMediaPlayer.reset();
            mMediaPlayerState = MEDIA_PLAYER_STATE_IDLE;
        }

        private int getMediaPlayerState() {
            return mMediaPlayerState;
        }

        /**
         * Only these states allow position queries and seeking; idle, initialized, preparing,
         * stopped and completed are excluded.
         */
        private boolean canPlayState() {
            int state = getMediaPlayerState();
            return (state == MEDIA_PLAYER_STATE_STARTED)
                    || (state == MEDIA_PLAYER_STATE_PAUSED)
                    || (state == MEDIA_PLAYER_STATE_PREPARED);
        }

        private int getCurrentPosition() {
            return mMediaPlayer.getCurrentPosition();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            iLog.e(CLASSNAME, "onError - mp: " + mp + " what: " + what + " extra: " + extra);
            mToastHandler.sendEmptyMessage(R.string.playback_failed);
            finish();
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            iLog.d(CLASSNAME, "onBufferingUpdate - mp: " + mp + " percent: " + percent + "%");
            // Maps the buffered percentage to the bar's 0 to 1000 range; for example, 45 percent
            // becomes 450.
            mProgressBar.setSecondaryProgress(percent * 1000 / 100);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            iLog.d(CLASSNAME, "onCompletion - mp: " + mp);
            mProgressBar.setProgress(1000);
            mProgressText.setText(getTimeString((long) mDuration));
            mMediaPlayerState = MEDIA_PLAYER_STATE_PLAYBACK_COMPLETED;
            mUiUpdateHandler.sendEmptyMessageDelayed(UI_UPDATE_STOP, 300);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            iLog.d(CLASSNAME, "onPrepared - mp: " + mp + " mDoPlay: " + mDoPlay + " mProgressPosition: "
                    + mProgressPosition);
            mMediaPlayerState = MEDIA_PLAYER_STATE_PREPARED;
            mDuration = mMediaPlayer.getDuration();
            mRemainText.setText(getTimeString((long) mDuration));

            if (mProgressPosition > 0) {
                mMediaPlayer.seekTo((int) getNewPosition(mProgressPosition));
            }
            if (mDoPlay) {
                start();
                mDoPlay = false;
            }
        }

        /**
         * Used when audio output becomes noisy: pauses and clears the transient-loss flag, so a
         * later focus gain does not resume playback.
         */
        public void pauseWithDisablePlayByAudioFocus() {
            if (isPlaying()) {
                pause();
            }
            // usesTransientLossOfFocus reset.
            mPausedByTransientLossOfFocus = false;
        }

        /**
         * Permanent loss pauses without marking a resume. Transient loss, including the duckable
         * kind, pauses and marks playback for resume. Gain restarts with fade-in only when the
         * earlier pause came from a transient loss.
         */
        private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    iLog.d(CLASSNAME, "AudioFocus: received AUDIOFOCUS_LOSS");
                    if (mMediaPlayerState == MEDIA_PLAYER_STATE_STARTED) {

                        mPausedByTransientLossOfFocus = false;
                        pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    iLog.d(CLASSNAME, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                    // A pending fade-in is cancelled even if the player is not started.
                    mMpHandler.removeMessages(MP_HANDLER_FADEIN);
                    if (mMediaPlayerState == MEDIA_PLAYER_STATE_STARTED) {
                        mPausedByTransientLossOfFocus = true;
                        pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    iLog.d(CLASSNAME, "AudioFocus: received AUDIOFOCUS_GAIN");
                    if (mMediaPlayerState != MEDIA_PLAYER_STATE_STARTED) {

                        if (mPausedByTransientLossOfFocus) {
                            mPausedByTransientLossOfFocus = false;
                            start(true);
                        }
                    }
                    break;
                default:
                    iLog.d(CLASSNAME, "Unknown audio focus change code," + focusChange);
                    break;
                }
            }
        };

        /**
         * Runs the fade-in steps and the progress refresh on the thread that created the activity.
         */
        private final Handler mMpHandler = new Handler() {
            // Fade-in volume kept across messages. It starts at 1.0, but the first fade-in
            // message, which finds the player not started, sets it to 0.
            float mCurrentVolume = 1.0f;

            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                case MP_HANDLER_FADEIN:
                    iLog.d(CLASSNAME, "mMpHandler() - MP_HANDLER_FADEIN - mCurrentVolume: " + mCurrentVolume);
                    // Already started: add one step every 20 ms until the ceiling is reached, then
                    // clamp to mMaxVolume and stop rescheduling.
                    if (mMediaPlayerState == MEDIA_PLAYER_STATE_STARTED) {
                        mCurrentVolume += mVolumeIncrement;
                        if (mCurrentVolume < mMaxVolume) {
                            mMpHandler.sendEmptyMessageDelayed(MP_HANDLER_FADEIN, 20);
                        } else {
                            mCurrentVolume = mMaxVolume;
                        }
                        mMediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
                    } else {
                        mCurrentVolume = 0.0f;
                        mMediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
                        start(false, true);
                        mMpHandler.sendEmptyMessageDelayed(MP_HANDLER_FADEIN, 20);
                    }
                    break;
                case MP_HANDLER_PROGRESSBAR_UPDATE:
                    // The loop ends once release sets mMediaPlayer to null. Otherwise it
                    // reschedules every 300 ms, updating the UI only while started and not being
                    // dragged.
                    if (mMediaPlayer != null) {
                        if (getMediaPlayerState() == MEDIA_PLAYER_STATE_STARTED
                                && !mIsSeekNow) {
                            int progress = 0;
                            if (mDuration > 0) {
                                // Long arithmetic keeps the product from overflowing; for example,
                                // 90000 ms of 240000 gives 375.
                                long pos = getCurrentPosition() * 1000L / mDuration;
                                progress = Math.round(pos);
                                iLog.d(CLASSNAME, "mProgressBarHandler: " + progress);
                            }
                            mProgressPosition = progress;
                            mProgressBar.setProgress(mProgressPosition);
                            mProgressText.setText(getTimeString((long) getCurrentPosition()));
                        }
                        mMpHandler.sendEmptyMessageDelayed(MP_HANDLER_PROGRESSBAR_UPDATE, 300);
                    }

                    break;
                default:
                    break;
                }
            }
        };
    }

    /**
     * to display if the file cannot be read.
     */
    private final Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // message.what carries a string resource id. One Toast is reused, so repeated failures
            // replace the text instead of stacking toasts.
            String text = getString(message.what);

            if (mToast != null) {
                mToast.setText(text);
            } else {
                mToast = Toast.makeText(AudioPreview.this, text, Toast.LENGTH_SHORT);
            }
            mToast.show();
        }
    };

    /**
     * Messages for mSeekHandler. Each tick while a button is held performs one seek step and
     * reschedules itself after 300 ms.
     */
    private static final int SEEK_MESSAGE_REW = 0;
    private static final int SEEK_MESSAGE_FF = 1;
    /**
     * Repeating seek loop driven by mIsPressedBtn. While the player can seek, each tick seeks by
     * SEEK_INTERVAL[index] and raises the index up to the last entry. While preparing it only
     * waits, and otherwise it resets the index to 0 and stops. The first message is sent at press
     * time, so even a tap performs one 1-second step before the tap's skip or restart.
     */
    private final Handler mSeekHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            iLog.d(CLASSNAME, "msg.what: " + msg.what + " mIsPressedBtn: " + mIsPressedBtn);
            switch (msg.what) {
            case SEEK_MESSAGE_REW:
                if (mIsPressedBtn && mPlayer.canPlayState()) {
                    rewind(mSeekIntervalIndex);
                    if (mSeekIntervalIndex < SEEK_INTERVAL.length - 1) {
                        mSeekIntervalIndex += 1;
                    }
                    mSeekHandler.sendEmptyMessageDelayed(SEEK_MESSAGE_REW, 300);
                } else if (mIsPressedBtn
                        && (mPlayer
                                .getMediaPlayerState() == MEDIA_PLAYER_STATE_PREPARING)) {
                    mSeekHandler.sendEmptyMessageDelayed(SEEK_MESSAGE_REW, 300);
                } else {
                    mSeekIntervalIndex = 0;
                }
                break;
            case SEEK_MESSAGE_FF:
                if (mIsPressedBtn && mPlayer.canPlayState()) {
                    fastForward(mSeekIntervalIndex);
                    if (mSeekIntervalIndex < SEEK_INTERVAL.length - 1) {
                        mSeekIntervalIndex += 1;
                    }
                    mSeekHandler.sendEmptyMessageDelayed(SEEK_MESSAGE_FF, 300);
                } else if (mIsPressedBtn
                        && (mPlayer
                                .getMediaPlayerState() == MEDIA_PLAYER_STATE_PREPARING)) {
                    mSeekHandler.sendEmptyMessageDelayed(SEEK_MESSAGE_FF, 300);
                } else {
                    mSeekIntervalIndex = 0;
                }
                break;
            }
        }
    };

    /**
     * Converts progress in thousandths to milliseconds and truncates the result to a whole number.
     * For example, 375 of a 240000 ms track gives 90000, and 1 of a 1234 ms track gives 1.234,
     * truncated to 1.
     */
    private double getNewPosition(int progressPosition) {
        return (int) ((progressPosition / 1000.0) * mPlayer.mDuration);
    }

    /**
     * Dragging only updates mProgressPosition and the time label. The real seek happens once on
     * release, and mIsSeekNow blocks the refresh loop in the meantime.
     */
    SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                mProgressPosition = progress;
                // getTimeString(int) treats its argument as progress, not milliseconds.
                mProgressText.setText(getTimeString(mProgressPosition));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsSeekNow = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsSeekNow = false;
            // No seek happens when the player is not prepared; if it is preparing, onPrepared
            // later seeks to the saved mProgressPosition.
            if (mPlayer != null && mPlayer.canPlayState()) {
                mPlayer.seekTo((int) getNewPosition(mProgressPosition));
            }
            mProgressText.setText(getTimeString(mProgressPosition));
        }
    };

    /**
     * Overload for progress values, which converts through getNewPosition before formatting. Calls
     * with the int literal 0 pick this overload and yield 00:00.
     */
    private String getTimeString(int progressPosition) {
        return getTimeString((long) getNewPosition(progressPosition));
    }

    /**
     * Formats milliseconds as mm:ss, or as h:mm:ss from one hour up; zero and negative values show
     * 00:00. For example, 75000 ms gives 01:15, and 3725000 ms is 3725 s, which gives 1:02:05.
     */
    private String getTimeString(long msec) {
        int seconds;
        int minutes;
        int hours;

        if (msec <= 0) {
            seconds = minutes = hours = 0;
        } else {
            seconds = (int) (msec / 1000);
            minutes = seconds == 0 ? 0 : seconds / 60;
            seconds = seconds % 60;
            hours = minutes / 60;
            minutes = minutes % 60;
        }

        if (hours == 0) {
            return String.format("%02d:%02d", minutes, seconds);
        } else {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
    }

    /**
     * what codes for mMpHandler: fade-in steps repeat every 20 ms and progress updates every 300
     * ms.
     */
    private static final int MP_HANDLER_FADEIN = 0;
    private static final int MP_HANDLER_PROGRESSBAR_UPDATE = 1;

    private static final int UI_UPDATE_STOP = 0;
    /**
     * Receives the delayed stop posted by onCompletion. The null check covers a message that
     * arrives after onDestroy.
     */
    private final Handler mUiUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == UI_UPDATE_STOP) {
                if (mPlayer != null) {
                    mPlayer.stop();
                }
            }
        }
    };

    /**
     * Pauses playback when the audio output becomes noisy.
     */
    private final BroadcastReceiver mAudioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through pauseWithDisablePlayByAudioFocus so that regaining focus later does not
            // restart playback.
            mPlayer.pauseWithDisablePlayByAudioFocus();
        }
    };

    /**
     * Closes the preview when storage is unmounted or ejected.
     */
    private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            iLog.d(CLASSNAME, "mMediaReceiver - action: " + action);
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)) {
                // SD card unavailable
                AudioPreview.this.finish();
            }
        }
    };

    /**
     * Decode options that prefer 16-bit RGB_565 without dithering, set once in the static block.
     */
    private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
    private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    static {
        // for the cache:
        sBitmapOptionsCache.inPreferredConfig = Bitmap.Config.RGB_565;
        sBitmapOptionsCache.inDither = false;

        // for the artwork:
        sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        sBitmapOptions.inDither = false;
    }

    /**
     * Finds the MediaStore id for a file URI's path with a case-insensitive match, trying external
     * storage first and then internal. A match is used only when exactly one row is found, so zero
     * or several matches give null.
     */
    private Uri convertFileUriToContentUri(Uri fileUri) {
        Uri contentUri = null;

        // check external storage
        Uri baseUri = Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { Audio.Media._ID };
        String[] selectArgs = { fileUri.getPath() };
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(baseUri, projection, Audio.Media.DATA + " COLLATE NOCASE" + " = ?",
                    selectArgs, null);
            if ((cursor != null) && (cursor.getCount() == 1)) {
                if (cursor.moveToFirst()) {
                    contentUri = ContentUris.withAppendedId(baseUri, cursor.getLong(cursor
                            .getColumnIndex(Audio.Media._ID)));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (contentUri == null) {
            // check internal storage
            baseUri = Audio.Media.INTERNAL_CONTENT_URI;
            String[] secProjection = { Audio.Media._ID };
            String[] secSelectArgs = { fileUri.getPath() };
            try {
                cursor = getContentResolver()
                        .query(baseUri, secProjection, Audio.Media.DATA + " COLLATE NOCASE" + " = ?",
                                secSelectArgs, null);
                if ((cursor != null) && (cursor.getCount() == 1)) {
                    if (cursor.moveToFirst()) {
                        contentUri = ContentUris.withAppendedId(baseUri, cursor.getLong(cursor
                                .getColumnIndex(Audio.Media._ID)));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        iLog.d(CLASSNAME, "convertFileUriToContentUri() - result: " + fileUri + " -> " + contentUri);
        return contentUri;
    }

    /**
     * Dialog for DRM outcomes, built from a PopupInfo that is copied into the fragment arguments
     * so the fragment manager can recreate it. The type selects the buttons: delete offers to
     * remove the file, buy opens a URL, play loads the path into the activity's player, and any
     * other type shows a message with OK.
     */
    public static class DrmPopupFragment extends DialogFragment {
        // DRM popup types that offer an action
        private static final int POPUP_TYPE_PLAY = 11;
        private static final int POPUP_TYPE_DELETE = 12;
        private static final int POPUP_TYPE_BUY = 14;

        // DRM message ids
        private static final int MESSAGE_DRM_WANT_UNLOCK = 1;
        /**
         * Message ids carried in text1 and text2 and mapped to strings by getMessage. An unknown
         * id yields null.
         */
        private static final int MESSAGE_DRM_EXPIRED = 2;
        private static final int MESSAGE_DRM_WANT_DELETE = 3;
        private static final int MESSAGE_DRM_CAN_PLAY_THREE_TIMES = 4;
        private static final int MESSAGE_DRM_FAIL_ACQUIRE_LICENSE = 5;
        private static final int MESSAGE_DRM_UNABLE_ACCESS_SERVER = 6;
        private static final int MESSAGE_DRM_SERVER_EXPERIENCING_PROBLEM_TRY_LATER = 7;
        private static final int MESSAGE_DRM_ACQUIRING_LICENSE = 8;
        private static final int MESSAGE_DRM_NO_DATA_CONNECTIVITY = 9;
        private static final int MESSAGE_LICENSE_EXPIRED = 10;
        private static final int MESSAGE_PLAYBACK_FAILED = 11;

        private final DialogInterface.OnClickListener mBuyListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startBrowser(getArguments().getString("url"));
                dismiss();
            }
        };

        /**
         * Deletes the file, asks the media scanner to rescan its path, shows a toast and closes
         * the activity, whose item no longer exists.
         */
        private final DialogInterface.OnClickListener mDeleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String path = getArguments().getString("path");
                File f = new File(path);
                f.delete();
                Uri uri = Uri.parse("file://" + path);
                getActivity().getApplicationContext().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                Toast.makeText(getActivity().getApplicationContext(), R.string.deleted, Toast.LENGTH_SHORT).show();
                dismiss();
                getActivity().finish();
            }
        };

        /**
         * The stored path is parsed as a URI and prepared with auto-play on the host's player. The
         * cast requires the hosting activity to be an AudioPreview.
         */
        private final DialogInterface.OnClickListener mPlayListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse(getArguments().getString("path"));
                ((AudioPreview) getActivity()).mPlayer.setDataSource(uri, true);
                dismiss();
            }
        };

        private final DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        };

        public DrmPopupFragment() {
        }

        /**
         * Copies every PopupInfo field into the argument bundle under fixed keys that the dialog
         * code reads back.
         */
        public static DrmPopupFragment newInstance(DrmManager.PopupInfo info) {
            DrmPopupFragment f = new DrmPopupFragment();

            Bundle args = new Bundle();
            args.putInt("type", info.type);
            args.putInt("text1", info.text1);
            args.putInt("text2", info.text2);
            args.putInt("count", info.count);
            args.putString("url", info.url);
            args.putString("path", info.path);

            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return getDrmDialogFactory();
        }

        /**
         * Returns the text after the last slash, or the unknown string when the path ends in a
         * slash. With no slash, pos is -1 and the whole path is returned. The path must not be
         * null.
         */
        private String getFileName(String filePath) {
            int pos = filePath.lastIndexOf('/');
            String name;

            if (pos < (filePath.length() - 1)) {
                name = filePath.substring(pos + 1);
            } else {
                name = getString(R.string.unknown);
            }
            return name;
        }

        private AlertDialog getDrmDialogFactory() {
            AlertDialog dialog;
            Bundle bundle = getArguments();

            String fileName = getFileName(bundle.getString("path"));

            // The default case is written first, but it still applies only to types that no other
            // case matches.
            switch (bundle.getInt("type")) {
            default:
                dialog = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(fileName).setMessage(getMessage(bundle.getInt("text1")))
                        .setNeutralButton(android.R.string.ok, mCancelListener).create();
                break;
            case POPUP_TYPE_DELETE:
                dialog = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(fileName)
                        .setMessage(getMessage(bundle.getInt("text1")) + ".\n" + getMessage(bundle.getInt("text2")))
                        .setPositiveButton(android.R.string.yes, mDeleteListener)
                        .setNegativeButton(android.R.string.no, mCancelListener).create();
                break;
            case POPUP_TYPE_BUY:
                dialog = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(fileName).setMessage(getMessage(bundle.getInt("text1")))
                        .setPositiveButton(android.R.string.yes, mBuyListener)
                        .setNegativeButton(android.R.string.no, mCancelListener).create();
                break;
            case POPUP_TYPE_PLAY:
                dialog = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(fileName).setMessage(getMessage(bundle.getInt("text1"), fileName, bundle.getInt("count")))
                        .setPositiveButton(android.R.string.yes, mPlayListener)
                        .setNegativeButton(android.R.string.no, mCancelListener).create();
                break;
            }
            return dialog;
        }

        private String getMessage(int id) {
            return getMessage(id, null, -1);
        }

        private String getMessage(int id, String title, int count) {
            String msg = null;
            switch (id) {
            case MESSAGE_DRM_WANT_UNLOCK:
                msg = getString(R.string.drm_want_unlock);
                break;
            case MESSAGE_DRM_CAN_PLAY_THREE_TIMES:
                // The plural form is chosen by count, with the title and a trailing space
                // inserted, and the play-now prompt follows.
                msg = getResources().getQuantityString(R.plurals.drm_can_use_n_times, count, title + " ", count) + ". "
                        + getString(R.string.drm_play_now);
                break;
            case MESSAGE_DRM_EXPIRED:
                msg = getString(R.string.drm_no_longer_available);
                break;
            case MESSAGE_DRM_FAIL_ACQUIRE_LICENSE:
                msg = getString(R.string.drm_fail_acquire_license);
                break;
            case MESSAGE_DRM_ACQUIRING_LICENSE:
                msg = getString(R.string.drm_acquiring_license);
                break;
            case MESSAGE_DRM_NO_DATA_CONNECTIVITY:
                msg = getString(R.string.drm_no_data_connectivity);
                break;
            case MESSAGE_DRM_UNABLE_ACCESS_SERVER:
                msg = getString(R.string.drm_unable_access_server_roaming_flight_mode);
                break;
            case MESSAGE_DRM_SERVER_EXPERIENCING_PROBLEM_TRY_LATER:
                msg = getString(R.string.drm_server_experiencing_problem_try_later);
                break;
            case MESSAGE_DRM_WANT_DELETE:
                msg = getString(R.string.drm_want_delete);
                break;
            case MESSAGE_LICENSE_EXPIRED:
                msg = getString(R.string.drm_license_expired);
                break;
            case MESSAGE_PLAYBACK_FAILED:
                msg = getString(R.string.playback_failed);
                break;
            default:
                break;
            }
            return msg;
        }

        /**
         * Opens the license URL in a new task only when some activity can handle it; the catch
         * still covers a failed launch.
         */
        private void startBrowser(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            PackageManager pm = getActivity().getPackageManager();

            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    iLog.e(CLASSNAME, "DrmPopupFragment() - could not find a suitable activity for launching license url: " + url);
                }
            }
        }
    }

    /**
     * Intent extra holding the folder sort code read by processIntent.
     */
    private static final String DATA_SORT_ORDER = "sort_order";
    /**
     * Presses shorter than this many milliseconds count as taps that skip or restart; longer holds
     * only seek.
     */
    private static final long LONG_KEY_PRESS_INTERVAL = 300;
    /**
     * Event time of the last key-down seen by the SeekBar D-pad handler or the remote rewind key;
     * touch presses do not set it.
     */
    private long pressDownTime;

    /**
     * Handles the custom noisy and media-button broadcasts while registered. Key downs map to
     * play/pause, stop, next, previous and the start of repeated seeking. Key ups end the seek
     * loop, and a short rewind press counts as a tap.
     */
    private final BroadcastReceiver mRemoteControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            iLog.d(CLASSNAME, "RemoteControllReceiver - onReceive() - action: " + intent.getAction());
            String action = intent.getAction();
            if (ACTION_REMOTE_BECOMING_NOISY.equals(action)) {
                mPlayer.pause();
            } else if (ACTION_REMOTE_MEDIA_BUTTON.equals(action)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                int keyCode = event.getKeyCode();
                int keyAction = event.getAction();
                iLog.d(CLASSNAME, "onReceive() - event: " + event + " keyCode: " + keyCode + " keyAction: "
                        + keyAction);
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // Toggles when possible; from idle or stopped it reloads mUri after a DRM
                        // check.
                        if (mMediaPlayerState == MEDIA_PLAYER_STATE_STARTED) {
                            mPlayer.pause();
                        } else if (mPlayer.canPlayState()) {
                            mPlayer.start();
                        } else if (mPlayer.checkDrm(mFilePath)) {
                            mPlayer.setDataSource(mUri, true);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        mPlayer.stop();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        playNextSong();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        // Previous restarts the current track when more than 3 seconds in,
                        // otherwise goes back one entry.
                        if ((mPlayer != null) && mPlayer.getCurrentPosition() > 3000) {
                            mPlayer.seekTo(0);
                            mProgressText.setText(getTimeString(0));
                        } else {
                            playPreviousSong();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        if (!mIsPressedBtn) {
                            iLog.d(CLASSNAME, "KEYCODE_MEDIA_REWIND");
                            pressDownTime = event.getEventTime();
                            mIsPressedBtn = true;
                            mSeekHandler.sendEmptyMessage(SEEK_MESSAGE_REW);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        if (!mIsPressedBtn) {
                            iLog.d(CLASSNAME, "KEYCODE_MEDIA_FAST_FORWARD");
                            mIsPressedBtn = true;
                            mSeekHandler.sendEmptyMessage(SEEK_MESSAGE_FF);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (mPlayer.canPlayState()) {
                            mPlayer.start();
                        } else if (mPlayer.checkDrm(mFilePath)) {
                            mPlayer.setDataSource(mUri, true);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        mPlayer.pause();
                        break;
                    default:
                        break;
                    }
                } else if (keyAction == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        if (mPlayerPausedForSeek) {
                            mPlayer.start();
                            mPlayerPausedForSeek = false;
                        }
                        // The hold length is measured from pressDownTime; a tap restarts or goes
                        // back just like the on-screen rewind button.
                        if (event.getEventTime() - pressDownTime < LONG_KEY_PRESS_INTERVAL && mIsPressedBtn) {
                            if ((mPlayer != null) && mPlayer.canPlayState() && mPlayer.getCurrentPosition() > 3000) {
                                mPlayer.seekTo(0);
                                mProgressText.setText(getTimeString(0));
                            } else {
                                playPreviousSong();
                            }
                        }
                        mIsPressedBtn = false;
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        // A fast-forward release only ends the seek loop; this path never skips on
                        // a tap.
                        mIsPressedBtn = false;
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    };
    /**
     * Guards registration and unregistration so that each happens once per pair of calls.
     */
    private boolean mRegisteredRemoteControlReceiver;

    private SimpleMotionManager mMotionManager;
    /**
     * An overturn motion pauses playback, but only while it is started.
     */
    private final SimpleMotionManager.OnMotionListener mMotionListener = new SimpleMotionManager.OnMotionListener() {

        @Override
        public void onMotionEvent(int what) {
            switch (what) {
            case MOTION_EVENT_OVERTURN:
                if (mMediaPlayerState == MEDIA_PLAYER_STATE_STARTED) {
                    mPlayer.pause();
                }
                break;
            }
        }
    };

    private SvoiceManager mSvoice;
    /**
     * Recognition results arrive as command codes and are forwarded to sendMusicCommand.
     */
    private final SvoiceManager.OnSvoiceListener mVoiceListener = new SvoiceManager.OnSvoiceListener() {
        @Override
        public void onResults(int command) {
            sendMusicCommand(command);
        }
    };

    /**
     * Create information for the S-Voice notification
     * 
     * @return svoice notification information to be display
     */
    private SvoiceManager.SvoiceNotiInfo getSvoiceNotificationInfo() {
        SvoiceManager.SvoiceNotiInfo info = new SvoiceManager.SvoiceNotiInfo();
        info.appName = getString(R.string.app_name);
        info.iconId = R.drawable.stat_notify_voice_input;
        // The command array must hold at least six entries, in the order previous, pause,
        // pause-and, play, play-and, next, matching the placeholders of the notification string.
        String[] array = getResources().getStringArray(R.array.svoice_in_commands);
        String previous = array[0];
        String pause = array[1];
        String pause_and = array[2];
        String play = array[3];
        String play_and = array[4];
        String next = array[5];
        info.notiString = getString(R.string.svoice_in_notification, previous, pause, pause_and,
                play, play_and, next);
        return info;
    }

    /**
     * Voice pause acts only when started and voice play only when paused, so voice play never
     * loads an idle or stopped item.
     */
    private void sendMusicCommand(int command) {
        switch (command) {
        case VOICE_COMMAND_NEXT:
            playNextSong();
            break;
        case VOICE_COMMAND_PREVIOUS:
            playPreviousSong();
            break;
        case VOICE_COMMAND_PAUSE:
            if (mPlayer.getMediaPlayerState() == MEDIA_PLAYER_STATE_STARTED) {
                mPlayer.pause();
            }
            break;
        case VOICE_COMMAND_PLAY:
            if (mPlayer.getMediaPlayerState() == MEDIA_PLAYER_STATE_PAUSED) {
                mPlayer.start();
            }
            break;
        case VOICE_COMMAND_VOLUME_UP:
            changeVolume(STREAM_VOLUME_UP);
            break;
        case VOICE_COMMAND_VOLUME_DOWN:
            changeVolume(STREAM_VOLUME_DOWN);
            break;
        default:
            break;
        }
    }

    /**
     * Injects a volume key press and release through Instrumentation on a new thread, because the
     * synchronous send blocks until the key is delivered. Codes other than the two directions are
     * ignored.
     */
    private void changeVolume(final int keyCode) {
        switch (keyCode) {
        case STREAM_VOLUME_UP:
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Instrumentation instrumentation = new Instrumentation();
                    instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_UP);
                }
            }).start();
            break;
        case STREAM_VOLUME_DOWN:
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Instrumentation instrumentation = new Instrumentation();
                    instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_DOWN);
                }
            }).start();
            break;
        default:
            break;
        }
    }

    /**
     * To register media scanner intent.
     */
    private void registerMediaScannerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Storage broadcasts carry a file URI, so the filter needs the file scheme to match them.
        intentFilter.addDataScheme("file");
        registerReceiver(mMediaReceiver, intentFilter);
    }

    /**
     * Registers both the in-process receiver for the custom actions and the RemoteControlReceiver
     * component with AudioManager. Player.start registers the component again each time playback
     * starts.
     */
    private void registerRemoteControlReceiver() {
        if (!mRegisteredRemoteControlReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_REMOTE_BECOMING_NOISY);
            filter.addAction(ACTION_REMOTE_MEDIA_BUTTON);
            registerReceiver(mRemoteControlReceiver, filter);
            mAudioManager
                    .registerMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class
                            .getName()));
            mRegisteredRemoteControlReceiver = true;
        }
    }

    private void unregisterRemoteControlReceiver() {
        // Undoes both registrations, and only if they were made.
        if (mRegisteredRemoteControlReceiver) {
            unregisterReceiver(mRemoteControlReceiver);
            mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(),
                    RemoteControlReceiver.class.getName()));
            mRegisteredRemoteControlReceiver = false;
        }
    }

    @Override
    public void onAcquireStatus(String path, int status) {
        switch (status) {
        case ON_ACQUIRE_ACQUIRING:
            showAcquireProgressBar();
            break;
        case ON_ACQUIRE_ACQUIRED:
            mPlayer.setDataSource(mUri, true);
            hideAcquireProgressBar();
            break;
        case ON_ACQUIRE_FAILED:
            hideAcquireProgressBar();
            // mInfo holds the popup that checkDrm saved when it reported the PlayReady type.
            DialogFragment newFragment = DrmPopupFragment.newInstance(mInfo);
            newFragment.show(getFragmentManager(), "dialog");
            break;
        default:
            hideAcquireProgressBar();
            break;
        }
    }

    private void showAcquireProgressBar() {
        // The dialog is created lazily and reused while it exists. Hiding sets it back to null, so
        // each acquisition gets a new dialog.
        if (mAcquireProgressBar == null) {
            mAcquireProgressBar = new ProgressDialog(this);
            mAcquireProgressBar.setMessage(getString(R.string.drm_acquiring_license));
            mAcquireProgressBar.setIndeterminate(true);
            mAcquireProgressBar.setCancelable(false);
        }
        mAcquireProgressBar.show();
    }

    private void hideAcquireProgressBar() {
        if (mAcquireProgressBar != null && mAcquireProgressBar.isShowing()) {
            mAcquireProgressBar.dismiss();
            mAcquireProgressBar = null;
        }
    }

    /**
     * True for four MIDI-style MIME types, matched exactly and case-sensitively; null or any other
     * type returns false.
     */
    private boolean isMidiFile(String type) {
        boolean isMidiFile = false;
        if ("audio/midi".equals(type) || "audio/mid".equals(type)
                || "audio/imelody".equals(type) || "audio/sp-midi".equals(type)) {
            isMidiFile = true;
        }
        iLog.d(CLASSNAME, "isMidiFile() - mimeType: " + type + " isMidiFile: " + isMidiFile);
        return isMidiFile;
    }

}
