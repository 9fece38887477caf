/*
 * Lets the user apply an audio track as the device ringtone, as a per-contact ringtone through a
 * contacts editor, or as an alarm tone through the clock app, starting either from the track's
 * beginning or from a highlight offset found by RingtoneRecommender. onCreate resolves the
 * incoming Uri to a file path and wires two single-choice radio groups: start mode (normal or
 * recommend) and target (phone, caller, alarm). onClick previews the track through a MediaPlayer
 * that is rebuilt for every preview, or starts the asynchronous highlight extraction; its listener
 * stores the offset and posts to mHandler, which replays from that offset. The OK menu item writes
 * MediaStore flags and then doSetAs applies the choice, sometimes through a SIM chooser dialog
 * that finishes the activity itself. onPause and onDestroy release the recommender, audio focus
 * and player.
 */
package com.sec.android.mmapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.mmapp.library.CallStateChecker;
import com.sec.android.mmapp.library.MusicFeatures;
import com.sec.android.mmapp.library.RingtoneRecommender;
import com.sec.android.mmapp.library.TelephonyManagerCompat;
import com.sec.android.mmapp.library.iLog;
import com.sec.android.mmapp.util.ContentResolverWrapper;
import com.sec.android.mmapp.util.MusicListUtils;

import java.io.File;
import java.io.IOException;

/**
 * Lets the user set a music track as phone ringtone, caller ringtone or alarm tone,
 * optionally starting from a recommended highlight offset.<br>
 * <br>
 * The caller passes the music Uri as the "extra_uri" extra.
 */
public class SetAsActivity extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener,
        View.OnKeyListener {
    /**
     * Log tag passed to every iLog call in this class.
     */
    private static final String CLASSNAME = SetAsActivity.class.getSimpleName();

    /**
     * These package names are used only to load the icons shown beside the three target rows; a
     * package that is not installed leaves its icon null.
     */
    private static final String PHONE_PACKAGE_NAME = "com.android.phone";
    private static final String COTACT_PACKAGE_NAME = "com.android.contacts";
    private static final String ALARM_PACKAGE_NAME = "com.sec.android.app.clockpackage";

    /**
     * Taken from the "extra_uri" extra; doSetAs may replace it with a copy carrying a
     * highlight_offset query parameter, and the SIM dialog and log lines then use that replaced
     * value.
     */
    private Uri mUri = null;
    /**
     * DATA column of mUri, read once in onCreate; stays null when the query finds no row, in which
     * case the activity is already finishing.
     */
    private String mFilePath = null;

    private RingtoneRecommender mRecommender;
    private ProgressDialog mProgressDialog;
    /**
     * Highlight offset in milliseconds; 0 means none has been found, and onClick treats any value
     * above 0 as ready to replay without extracting again. Kept across recreation under the
     * "offset" key.
     */
    private int mOffset;

    private RadioButton mNormalRadioButton;
    private RadioButton mRecommendRadioButton;
    private RadioButton mPhoneRingtoneRadioButton;
    private RadioButton mCallerRingtoneRadioButton;
    private RadioButton mAlarmtoneRadioButton;
    private AlertDialog.Builder simCardDialog = null;
    /**
     * Set when both SIM slots report READY, so the OK handler leaves finishing to the SIM dialog's
     * click handler.
     */
    private boolean mIsMultiSIMSetAsMode = false;

    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;

    private View mMainView;

    private static final String SIM_STATE_ABSENT = "ABSENT";
    private static final String SIM_STATE_READY = "READY";
    /**
     * System property keys holding per-slot SIM state; reads default to SIM_STATE_ABSENT, so an
     * unset property counts as no SIM in that slot.
     */
    private static final String SIM_SLOT_1 = "gsm.sim.state";
    private static final String SIM_SLOT_DSDS = "gsm.sim.state_1";
    private static final String SIM_SLOT_2 = "gsm.sim.state2";
    private static final String SIM_SLOT_NUM = "ril.MSIMM";
    /**
     * List positions in the SIM chooser dialog, matching the order of its items array (first SIM
     * name, then second).
     */
    public static final int SIMSLOT1 = 0;
    public static final int SIMSLOT2 = 1;

    private static final boolean FLAG_SUPPORT_NUMERIC_KEYPAD = false;
    private Menu mMenu;
    /**
     * Null until onCreateOptionsMenu runs, so updateRadioButon checks it before use.
     */
    private MenuItem mOkButton;

    /**
     * Called with the outcome of doExtract. Only a successful result stores the offset and posts
     * to mHandler, so the player work runs on the handler's looper thread rather than wherever the
     * callback arrives.
     */
    private final RingtoneRecommender.OnHighlightResultListener mResultListener = new RingtoneRecommender.OnHighlightResultListener() {
        @Override
        public void onResult(int result, int offset) {
            iLog.d(CLASSNAME, "mResultListener() - status: " + result + " offset: " + offset);
            if (mProgressDialog != null) {
                // Cancelled for every result, so the processing dialog never stays up after a
                // failed extraction.
                mProgressDialog.cancel();
            }
            if (result == RingtoneRecommender.RESULT_EXTRACT) {
                mOffset = offset;
                iLog.d(CLASSNAME, "mResultListener() - offset: " + mOffset + " msec");
                mHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Hidden until initProgressInfo first shows it for a found offset.
     */
    private View mProgressInfoView;

    /**
     * Every kind of focus loss, even a duckable one, stops and releases the player instead of
     * pausing, so the next preview rebuilds it from setDataSource.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    iLog.v(CLASSNAME, "AudioFocus: " + focusChange);
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        stopMediaPlayer();
                    }
                    break;
                default:
                    iLog.d(CLASSNAME, "Unknown audio focus change code," + focusChange);
                    break;
            }
        }
    };

    /**
     * Ignores the message contents: any message releases the old player, prepares a new one, seeks
     * it to mOffset through initProgressInfo and plays. The stop must come first because
     * setDataSource always allocates a fresh player.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            stopMediaPlayer();

            setDataSource();
            initProgressInfo();
            play();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets slide this screen in; finish plays the matching exit animation.
        if (ProductFeature.IS_TABLET) {
            overridePendingTransition(R.anim.slide_left_out, R.anim.hold);
        }

        iLog.d(CLASSNAME, "onCreate()");
        setContentView(R.layout.set_as_activity);

        ActionBar actionBar = getActionBar();
        if (ProductFeature.IS_TABLET) {
            // On a tablet with no telephony service or no device id, the title switches to the
            // Wi-Fi variant.
            TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony == null || telephony.getDeviceId() == null || telephony.getDeviceId().equals("")) {
                actionBar.setTitle(R.string.option_set_as_wifi);
            }
        }

        // setDisplayOptions(int) replaces all flags, so the phone branch below overrides this call
        // to add the up affordance.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);
        if (!ProductFeature.IS_TABLET) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
        }

        if (ProductFeature.IS_TABLET) {
            int gravity = Gravity.RIGHT | Gravity.TOP;
            mMainView = findViewById(R.id.container);
            // In landscape only the width comes from resources and height stays at -1 when handed
            // to updateWindowLayout.
            int width = -1;
            int height = -1;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = getResources().getDimensionPixelSize(R.dimen.create_dialog_set_as_width);
                height = getResources().getDimensionPixelSize(R.dimen.create_dialog_set_as_height);
            } else {
                width = getResources().getDimensionPixelSize(R.dimen.create_dialog_set_as_width);
            }

            setFinishOnTouchOutside(true);
            MusicListUtils.updateWindowLayout(getApplicationContext(), mMainView, getWindow(), gravity, width, height);
            // Writes the window's current attributes back so the window applies them again after
            // the layout update.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            getWindow().setAttributes(layoutParams);
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Bundle bundle = getIntent().getExtras();
        // With no extras at all mUri stays null and getPath finishes the activity; with extras
        // that lack "extra_uri", onCreate throws instead.
        if (bundle != null) {
            mUri = (Uri) bundle.get("extra_uri");
            if (mUri == null) {
                throw new IllegalArgumentException("Did you miss MusicIntent.EXTRA_URI as extra value?");
            }
        }

        mFilePath = getPath(mUri);

        View phoneRingtone = findViewById(R.id.phone_ringtone);
        View callerRingtone = findViewById(R.id.caller_ringtone);
        View alarmTone = findViewById(R.id.alarm_tone);
        View normal = findViewById(R.id.normal);
        View recommend = findViewById(R.id.recommend);
        setAppIconImage();
        // The start-mode rows and their dividers appear only when auto recommendation is
        // supported; otherwise neither start-mode radio can be checked, which the OK-enabling
        // checks allow for.
        if (MusicFeatures.FLAG_SUPPORT_AUTO_RECOMMENDATION) {
            recommend.setVisibility(View.VISIBLE);
            normal.setVisibility(View.VISIBLE);
            findViewById(R.id.auto_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.set_as).setVisibility(View.VISIBLE);
            if (ProductFeature.IS_TABLET) {
                findViewById(R.id.setAsDivider).setVisibility(View.VISIBLE);
            }
        }

        normal.setOnClickListener(this);
        recommend.setOnClickListener(this);
        phoneRingtone.setOnClickListener(this);
        callerRingtone.setOnClickListener(this);
        alarmTone.setOnClickListener(this);

        mNormalRadioButton = (RadioButton) findViewById(R.id.normal_radio);
        mRecommendRadioButton = (RadioButton) findViewById(R.id.recommend_radio);
        mPhoneRingtoneRadioButton = (RadioButton) findViewById(R.id.phone_ringtone_radio);
        mCallerRingtoneRadioButton = (RadioButton) findViewById(R.id.caller_ringtone_radio);
        mAlarmtoneRadioButton = (RadioButton) findViewById(R.id.alarm_tone_radio);
        // Without voice capability only the alarm row remains, and it is pre-checked so the target
        // group already has a selection.
        if (!isVoiceCapable()) {
            phoneRingtone.setVisibility(View.GONE);
            findViewById(R.id.phone_ringtone_divider).setVisibility(View.GONE);
            callerRingtone.setVisibility(View.GONE);
            findViewById(R.id.caller_ringtone_divider).setVisibility(View.GONE);
            mAlarmtoneRadioButton.setChecked(true);
        }

        mProgressInfoView = findViewById(R.id.progress_info);

        // Restoring the offset lets a recreated activity replay the highlight without extracting
        // it again.
        if (savedInstanceState != null) {
            mOffset = savedInstanceState.getInt("offset", 0);
        }
    }

    /**
     * On tablets, if recommend is checked and an offset is known, this re-prepares the player and
     * redraws the progress strip at the offset without starting playback.
     */
    @Override
    protected void onResume() {
        iLog.d(CLASSNAME, "onResume()");
        if (ProductFeature.IS_TABLET) {
            if (mRecommendRadioButton.isChecked() && mOffset > 0) {
                stopMediaPlayer();
                setDataSource();
                initProgressInfo();
            }
        }

        super.onResume();
    }

    /**
     * Releasing the recommender abandons any extraction in progress, and the player is stopped so
     * no preview keeps sounding in the background.
     */
    @Override
    protected void onPause() {
        iLog.d(CLASSNAME, "onPause()");

        releaseRecommander();
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        stopMediaPlayer();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        if (ProductFeature.IS_TABLET) {
            overridePendingTransition(R.anim.hold, R.anim.slide_right_in);
        }
    }

   /**
    * Repeats the onPause releases; each helper nulls its field, so a second call does nothing.
    */
   @Override
    protected void onDestroy() {
        iLog.d(CLASSNAME, "onDestroy()");
        releaseRecommander();
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        stopMediaPlayer();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.set_as_menu, menu);
        mOkButton = menu.findItem(R.id.menu_ok);
        mMenu = menu;
        setButtonStyle(mMenu);

        //If anything is not checked ok option will be disable
        if ((!mNormalRadioButton.isChecked() && !mRecommendRadioButton.isChecked() && MusicFeatures.FLAG_SUPPORT_AUTO_RECOMMENDATION)
                || (!mPhoneRingtoneRadioButton.isChecked() && !mCallerRingtoneRadioButton.isChecked() && !mAlarmtoneRadioButton.isChecked())) {
            mOkButton.setEnabled(false);
        } else {
            mOkButton.setEnabled(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // mMenu is null if the menu has not been created yet; setButtonStyle ignores null. The
        // tablet window is then resized with the same rules as in onCreate.
        setButtonStyle(mMenu);
        if (ProductFeature.IS_TABLET) {
            int gravity = Gravity.RIGHT | Gravity.TOP;
            int width = -1;
            int height = -1;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = getResources().getDimensionPixelSize(R.dimen.create_dialog_set_as_width);
                height = getResources().getDimensionPixelSize(R.dimen.create_dialog_set_as_height);
            } else {
                width = getResources().getDimensionPixelSize(R.dimen.create_dialog_set_as_width);
            }

            MusicListUtils.updateWindowLayout(getApplicationContext(), mMainView, getWindow(), gravity, width, height);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * getAppIcon returns null for a missing package, so that ImageView simply shows no image.
     */
    private void setAppIconImage() {
        Drawable appIcon;
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.phone_ringtone_icon);
        appIcon = getAppIcon(PHONE_PACKAGE_NAME);
        imageView.setImageDrawable(appIcon);

        imageView = (ImageView) findViewById(R.id.caller_ringtone_icon);
        appIcon = getAppIcon(COTACT_PACKAGE_NAME);
        imageView.setImageDrawable(appIcon);

        imageView = (ImageView) findViewById(R.id.alarm_tone_icon);
        appIcon = getAppIcon(ALARM_PACKAGE_NAME);
        imageView.setImageDrawable(appIcon);
    }

    private Drawable getAppIcon(String packageName) {
        PackageManager manager = getPackageManager();
        Drawable appIcon = null;
        if (manager != null) {
            try {
                appIcon = manager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                iLog.d(CLASSNAME, "getAppIcon() - not found exception!! : " + packageName);
            }
        }

        return appIcon;
    }

    /**
     * In phone landscape both action items show an icon with text; otherwise icons are cleared and
     * only text shows. Both items are always placed in the action bar.
     */
    public void setButtonStyle(Menu menu) {
        if (menu != null) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && !ProductFeature.IS_TABLET) {
                menu.findItem(R.id.menu_ok).setIcon(R.drawable.header_check_btn)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                menu.findItem(R.id.menu_cancel).setIcon(R.drawable.header_cancel_btn)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                menu.findItem(R.id.menu_ok).setIcon(null).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.menu_cancel).setIcon(null).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        ContentValues values;

        switch (item.getItemId()) {
            case R.id.menu_ok:

                // Checks the file still exists, since it may have been removed after onCreate read
                // the path; if it is gone the activity toasts and finishes without changing any
                // setting.
                File file = new File(mFilePath);
                if (!file.exists()) {
                    Toast.makeText(this, getString(R.string.unable_to_find_item), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                }
                // Flags are written to the track's MediaStore row before doSetAs: both ringtone
                // targets set IS_RINGTONE and the alarm target sets IS_ALARM, leaving the values
                // empty if no target is checked.
                values = new ContentValues();
                try {
                    if (mPhoneRingtoneRadioButton.isChecked()) {
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
                    } else if (mCallerRingtoneRadioButton.isChecked()) {
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
                   } else if (mAlarmtoneRadioButton.isChecked()) {
                       values.put(MediaStore.Audio.Media.IS_ALARM, "1");
                    }
                } catch (IllegalArgumentException ex) {
                    iLog.e(CLASSNAME, "IllegalArgumentException occured :" + ex.toString());
                } catch (UnsupportedOperationException ex) {
                    iLog.e(CLASSNAME, "UnsupportedOperationException occured :" + ex.toString());
                }

                ContentResolverWrapper.update(getApplicationContext(), mUri, values, null, null);
                doSetAs();
                // In multi-SIM mode the chooser dialog calls finish after the user picks a slot.
                if (!mIsMultiSIMSetAsMode) {
                    finish();
                }
                break;
            case R.id.menu_cancel:
                finish();
                if (ProductFeature.IS_TABLET) {
                    overridePendingTransition(R.anim.hold, R.anim.slide_right_in);
                }
                break;
            default:
                finish();
                break;
        }
        // Any other item, including home/up, finishes the activity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        // Normal toggles preview: tapping it while it is checked and playing stops; any other tap
        // restarts playback from the track's start.
        switch (v.getId()) {
            case R.id.normal:
                if (mNormalRadioButton != null && mNormalRadioButton.isChecked()) {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        stopMediaPlayer();
                    } else {
                        stopMediaPlayer();
                        setDataSource();
                        play();
                    }
                } else {
                   stopMediaPlayer();
                   setDataSource();
                   play();
                }
                if (mNormalRadioButton != null) {
                    updateRadioButon(mNormalRadioButton);
                    mNormalRadioButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                }

                break;
            case R.id.recommend:
                // With a known offset, recommend toggles the same way but seeks to mOffset before
                // playing. Without one it opens the recommender and starts extraction; the radio
                // is checked either way, so OK can be pressed before an offset arrives and doSetAs
                // then uses offset 0.
                if (mOffset > 0) {
                    if (mRecommendRadioButton.isChecked() && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        stopMediaPlayer();
                    } else {
                        stopMediaPlayer();
                        setDataSource();
                        if (mMediaPlayer != null) {
                            mMediaPlayer.seekTo(mOffset);
                        }
                        play();
                    }
                } else {
                    if (mRecommender == null) {
                        mRecommender = new RingtoneRecommender();
                    }

                    // The isOpen check keeps a second tap from starting another extraction on a
                    // recommender that is already open.
                    if (!mRecommender.isOpen()) {
                        switch (mRecommender.open(mFilePath)) {
                            case RingtoneRecommender.OPEN_ERR_UNSUPPORT_FILE_TYPE:
                                Toast.makeText(this, R.string.error_not_support_type, Toast.LENGTH_SHORT).show();
                                break;
                            case RingtoneRecommender.OPEN_SUCCESS:
                                // Shown before extraction starts, so the result listener finds
                                // it to cancel.
                                mProgressDialog = ProgressDialog.show(this, null, getText(R.string.processing));
                                mRecommender.doExtract(mResultListener);
                                break;
                            default:
                                // error
                                Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }

                if (mRecommendRadioButton != null) {
                    updateRadioButon(mRecommendRadioButton);
                    mRecommendRadioButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                }
                break;
            case R.id.phone_ringtone:
                if (mPhoneRingtoneRadioButton != null) {
                    updateRadioButon(mPhoneRingtoneRadioButton);
                    mPhoneRingtoneRadioButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                }
                break;
            case R.id.caller_ringtone:
                if (mCallerRingtoneRadioButton != null) {
                    updateRadioButon(mCallerRingtoneRadioButton);
                    mCallerRingtoneRadioButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                }
                break;
            case R.id.alarm_tone:
                if (mAlarmtoneRadioButton != null) {
                    updateRadioButon(mAlarmtoneRadioButton);
                    mAlarmtoneRadioButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        iLog.d(CLASSNAME, "onSaveInstanceState : " + this);
        outState.putInt("offset", mOffset);
        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps each radio group single-choice by hand: unchecks every button in the selected button's
     * group, then checks the selected one. It only ever enables OK, since a selection can be moved
     * but never cleared.
     */
    private void updateRadioButon(RadioButton selectedRadioButton) {
        if (selectedRadioButton == mNormalRadioButton || selectedRadioButton == mRecommendRadioButton) {
            // Normal radio selected
            mNormalRadioButton.setChecked(false);
            mRecommendRadioButton.setChecked(false);
        } else if (selectedRadioButton == mPhoneRingtoneRadioButton || selectedRadioButton == mCallerRingtoneRadioButton
                || selectedRadioButton == mAlarmtoneRadioButton) {
            // Ringtone type radio selected
            mPhoneRingtoneRadioButton.setChecked(false);
            mCallerRingtoneRadioButton.setChecked(false);
            mAlarmtoneRadioButton.setChecked(false);
        }

        selectedRadioButton.setChecked(true);
        
        //If anything is not checked ok option will be disable
        if (mOkButton != null) {
            // Example: recommendation supported, alarm checked, no start mode leaves OK disabled;
            // tapping normal then satisfies both parts and enables it.
            if (((mNormalRadioButton.isChecked() || mRecommendRadioButton.isChecked()) || !MusicFeatures.FLAG_SUPPORT_AUTO_RECOMMENDATION)
                    && (mPhoneRingtoneRadioButton.isChecked() || mCallerRingtoneRadioButton.isChecked() || mAlarmtoneRadioButton
                            .isChecked())) {
                mOkButton.setEnabled(true);
            }
        }
       
    }

    /**
     * Open appropriate application according to specified item
     */
    private void doSetAs() {

        iLog.d(CLASSNAME, "doSetAs()");

        // Both slots READY opens the SIM chooser; otherwise slot-2-only or slot 2 READY sets the
        // second-SIM ringtone, else the first. Example: slot 1 READY, slot 2 ABSENT and ril.MSIMM
        // unset ends in TYPE_RINGTONE with "recommendation_time".
        if (mPhoneRingtoneRadioButton.isChecked()) {
            String sim1 = SystemProperties.get(SIM_SLOT_1, SIM_STATE_ABSENT);
            String sim2 = SystemProperties.get(SIM_SLOT_2, SIM_STATE_ABSENT);
            if (SIM_STATE_READY.equals(sim1) && SIM_STATE_READY.equals(sim2)) {        
                mIsMultiSIMSetAsMode = true;
                showChooseSimCardDialog();
            } else {
                if(isSIMInsertedOnlyInSlot2() || SIM_STATE_READY.equals(sim2)) {
                   if (mRecommendRadioButton.isChecked()) {
                       // The offset travels two ways: as a highlight_offset query parameter on the
                       // ringtone Uri and in a per-slot settings key.
                       mUri = mUri.buildUpon().appendQueryParameter("highlight_offset", String.valueOf(mOffset)).build();
                       Settings.System.putInt(getContentResolver(), "recommendation_time_2", mOffset);
                  }
                   // 128: ringtone of the second SIM
                   RingtoneManager.setActualDefaultRingtoneUri(this, 128, mUri);
                } else {
                   if (mRecommendRadioButton.isChecked()) {
                       mUri = mUri.buildUpon().appendQueryParameter("highlight_offset", String.valueOf(mOffset)).build();
                       Settings.System.putInt(getContentResolver(), "recommendation_time", mOffset);
                   }
                   RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, mUri);
                }
                // Records the last Uri set as ringtone in a system setting.
                Settings.System.putString(getContentResolver(), "DEBUG_RINGTONE", "MusicPlayer : " + mUri.toString());
                iLog.d(CLASSNAME, "doSetAs() - PhoneRingtone - recommendation: " + mRecommendRadioButton.isChecked()
                        + " mUri: " + mUri + " mOffset: " + mOffset);
                Toast.makeText(this, getString(R.string.ringtone_added), Toast.LENGTH_SHORT).show();
            }
        } else if (mCallerRingtoneRadioButton.isChecked()) {
            // The contact application performs the actual assignment; this only passes the Uri as
            // "ringtone_uri" to an insert-or-edit contact screen, and a missing handler is only
            // logged.
            Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            if (mRecommendRadioButton.isChecked()) {
                mUri = mUri.buildUpon().appendQueryParameter("highlight_offset", String.valueOf(mOffset)).build();
            }

            i.putExtra("ringtone_uri", mUri.toString());
            i.setType("vnd.android.cursor.item/contact");
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                iLog.e(CLASSNAME, "doSetAs() - Not found contact application :" + e);
            }
            iLog.d(CLASSNAME, "doSetAs() - CallerRingtone - recommendation: " + mRecommendRadioButton.isChecked()
                    + " mUri: " + mUri + " mOffset: " + mOffset);
        } else if (mAlarmtoneRadioButton.isChecked()) {

            // Opens the clock package's alarm list with the Uri as "alarm_uri"; the alarm itself
            // is set there, and a missing handler is only logged.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("alarm://com.sec.android.app.clockpackage/alarmlist/"));
            if (mRecommendRadioButton.isChecked()) {
                mUri = mUri.buildUpon().appendQueryParameter("highlight_offset", String.valueOf(mOffset)).build();
            }
            i.putExtra("alarm_uri", mUri.toString());
            try {
                startActivity(i);

            } catch (ActivityNotFoundException e) {
                iLog.e(CLASSNAME, "doSetAs() - Not found alarm application :" + e);
            }
            iLog.d(CLASSNAME, "doSetAs() - AlarmTone - recommendation: " + mRecommendRadioButton.isChecked()
                    + " mUri: " + mUri);
        }
    }

    private static boolean isSIMInsertedOnlyInSlot2(){
        // check logic to figure out whatever slot 2 only
        String simSlotNum = SystemProperties.get(SIM_SLOT_NUM);
        boolean isSlot2Only = false;
        if("1".equals(simSlotNum)) {
           isSlot2Only = true;
        }
        return isSlot2Only;
    }
    
    private void showChooseSimCardDialog() {
        final CharSequence[] items;
        final String SELECTED_SIM1 = "select_name_1";
        final String SELECTED_SIM2 = "select_name_2";
        // Dialog labels are the SIM names stored in these settings; a missing setting gives a null
        // label.
        String strSim1 = Settings.System.getString(getContentResolver(), SELECTED_SIM1);
        String strSim2 = Settings.System.getString(getContentResolver(), SELECTED_SIM2);
        items = new CharSequence[] {
                strSim1, strSim2
        };
        simCardDialog = new AlertDialog.Builder(this);
        simCardDialog.setTitle(R.string.select_sim);
        simCardDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                iLog.d("MusicPlayer", "showChooseSimCardDialog position=" + position);
                // Unlike the single-SIM path, mUri here carries no highlight_offset parameter;
                // only the settings key records the offset.
                if (position == SIMSLOT1) {
                    RingtoneManager.setActualDefaultRingtoneUri(SetAsActivity.this, RingtoneManager.TYPE_RINGTONE, mUri);
                    if (mRecommendRadioButton.isChecked()) {
                        Settings.System.putInt(getContentResolver(), "recommendation_time", mOffset);
                    }
                } else {
                    // 128: ringtone of the second SIM
                    RingtoneManager.setActualDefaultRingtoneUri(SetAsActivity.this, 128, mUri);
                    if (mRecommendRadioButton.isChecked()) {
                        Settings.System.putInt(getContentResolver(), "recommendation_time_2", mOffset);
                    }
                }
                Settings.System.putString(getContentResolver(), "DEBUG_RINGTONE", "MusicPlayer : " + mUri.toString());
                iLog.d(CLASSNAME, "setDualModeRingtone() - PhoneRingtone - recommendation: " + mRecommendRadioButton.isChecked()
                        + " mUri: " + String.valueOf(mUri) + " mOffset: " + mOffset);
                Toast.makeText(SetAsActivity.this, getString(R.string.ringtone_added), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        AlertDialog alert = simCardDialog.create();
        alert.show();

    }

    /**
     * Returns the DATA column of the first matching row. A null Uri or an empty result finishes
     * the activity and returns null; the cursor is closed in finally even on the early return.
     */
    private String getPath(Uri uri) {
        if (uri == null) {
            finish();
            return null;
        } else {
            Cursor cursor = null;
            try {
                cursor = ContentResolverWrapper.query(getApplication(), uri, new String[] {
                    MediaStore.Audio.Media.DATA
                }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                } else {
                    Toast.makeText(this, getText(R.string.unable_to_find_item), Toast.LENGTH_SHORT).show();
                    finish();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return null;
    }

    /**
     * Refuses to preview while a call is not idle. A failed focus request is only logged and
     * playback still starts; nothing plays when setDataSource could not prepare a player.
     */
    private void play() {
        Context context = getApplicationContext();
        if (!CallStateChecker.isCallIdle(context)) {
            Toast.makeText(this, getText(R.string.unable_to_play_during_call), Toast.LENGTH_SHORT).show();
        } else if (mMediaPlayer != null) {
            requestAudioFocus();
            mMediaPlayer.start();
        }
    }

    /**
     * Always allocates a new player, so callers stop the previous one first. On IOException the
     * unprepared player is released and mMediaPlayer is left null after the toast.
     */
    private void setDataSource() {
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(mFilePath);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.prepare();

        } catch (IOException e) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            Toast.makeText(this, getText(R.string.playback_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops, releases and clears the player; repeated calls do nothing once the field is null.
     */
    private void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void releaseRecommander() {
        if (mRecommender != null) {
            mRecommender.close();
            mRecommender = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    /**
     * Transient focus only; losing it is handled by mAudioFocusListener, which stops the preview.
     */
    private void requestAudioFocus() {
        if (mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            iLog.w(CLASSNAME, "requestAudioFocus fail. it may be during call");
        }
    }

    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from one hour up. Example: 3725000 gives seconds
     * 3725, minute 62, then seconds 5, hour 1, minute 2, so "1:02:05"; 65000 gives "01:05"; zero
     * or negative gives "00:00".
     */
    private String getTimeString(long millis) {
        int hour;
        int minute;
        int seconds;

        if (millis <= 0) {
            hour = minute = seconds = 0;
        } else {
            seconds = (int) (millis / 1000);

            if (seconds == 0) {
                minute = 0;
            } else {
                minute = seconds / 60;
            }

            seconds %= 60;
            hour = minute / 60;
            minute %= 60;
        }

        return hour == 0 ? String.format("%02d:%02d", minute, seconds) : String.format("%d:%02d:%02d", hour, minute,
                seconds);
    }

    /**
     * Seeks the player to mOffset and lays out the start, offset and duration labels under the
     * progress image.
     */
    private void initProgressInfo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(mOffset);

            int gap;
            int padding;
            mProgressInfoView.setVisibility(View.VISIBLE);
            ImageView progressImage = (ImageView) mProgressInfoView.findViewById(R.id.progress);
            TextView startingTimeTextView = (TextView) mProgressInfoView.findViewById(R.id.starting_time_text);
            TextView offsetTimeTextView = (TextView) mProgressInfoView.findViewById(R.id.offset_time_text);
            TextView durationTimeTextView = (TextView) mProgressInfoView.findViewById(R.id.duration_time_text);

            // Left position of offset_time_text
            int progressWidth = getResources().getDimensionPixelOffset(R.dimen.set_as_progress_bar_width);
            // Scales the offset to the bar width. Example: offset 30000 ms, bar 600 px, duration
            // 180000 ms gives padding 100 px for the marker.
            padding = Math.round((float) mOffset * progressWidth / mMediaPlayer.getDuration());
            progressImage.setPadding(padding, 0, 0, 0);

            // Set starting / current / duration time
            startingTimeTextView.setText(getTimeString(0));
            offsetTimeTextView.setText(getTimeString(mOffset));
            // The offset label is shifted left of the marker by a fixed gap.
            gap = 27;
            offsetTimeTextView.setPadding(padding - gap, 0, 0, 0);
            durationTimeTextView.setText(getTimeString(mMediaPlayer.getDuration()));

            // Right position of duration_time_text
            progressWidth = getResources().getDimensionPixelSize(R.dimen.set_as_progress_bar_width);
            padding = getResources().getDimensionPixelSize(R.dimen.set_as_left_space);
            gap = (int) (progressWidth - padding - durationTimeTextView.getTextSize());
            durationTimeTextView.setPadding(gap, 0, 0, 0);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopMediaPlayer();
    }

    /**
     * False when the telephony service is missing or the device is not voice capable.
     */
    private boolean isVoiceCapable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony != null && TelephonyManagerCompat.isVoiceCapable(telephony));
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }
}
