/*
 * Drives a barge-in speech recognizer that turns spoken music commands into integer codes for one
 * registered listener. getInstance lazily creates a singleton, or returns null when the package
 * name marks a container. The constructor leaves the recognizer null if loading it fails, and the
 * public methods check for that. startRecognition passes through a chain of preconditions before
 * it starts the recognizer and posts a delayed ongoing notification through mNotificationHandler.
 * stopRecognition clears the listener, drops any pending notification message, stops the
 * recognizer and removes the notification.
 */
package com.sec.android.mmapp.library;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import com.sec.android.app.IWSpeechRecognizer.BargeInRecognizer;
import com.sec.android.app.IWSpeechRecognizer.IWSpeechRecognizerListener;

import java.util.Locale;

public class SvoiceManager {
    // Start - The value defined.
    private final static String CLASSNAME = SvoiceManager.class.getSimpleName();

    public static final int MUSIC_SPEECH_NEXT = 1;

    public static final int MUSIC_SPEECH_PREV = 2;

    public static final int MUSIC_SPEECH_PAUSE = 3;

    public static final int MUSIC_SPEECH_PLAY = 4;

    public static final int MUSIC_SPEECH_VOLUME_UP = 5;

    public static final int MUSIC_SPEECH_VOLUME_DOWN = 6;



    /**
     * Inclusive bounds checked in onResults; a code such as 0 or 7 still reaches the listener but
     * does not wake the screen.
     */
    public static final int MUSIC_SPEECH_FIRST_COMMAND = 1;

    public static final int MUSIC_SPEECH_LAST_COMMAND = 6;

    /**
     * Passed unchanged to startBargeIn when recognition begins.
     */
    public static final int MUSIC_SPEECH_COMMAND = 4;



    /**
     * Message what-code for the delayed notification; start and stop both remove pending messages
     * with this code.
     */
    private static final int SHOW_NOTIFICATION = 0;

    /**
     * Delay in milliseconds between starting the recognizer and posting the notification.
     */
    private static final int DELAY_SHOW_NOTIFICATION = 200;



    public static final String KEY_VOICE_INPUT_CONTROL = "voice_input_control";

    public static final String KEY_VOICE_INPUT_CONTROL_MUSIC = "voice_input_control_music";

    /**
     * Read in startRecognition; a value of 1 together with an HDMI audio path blocks recognition.
     */
    private static final String KEY_HDMI_AUDIO_OUTPUT = "hdmi_audio_output";

    /**
     * Notification id shared by notify and cancel, so show and hide act on the same notification.
     */
    public static final int NOTI_STATUS = 0x07010003;

    public static final String ACTION_INTENT_LAUNCH_VOICE_SETTING_BARGEIN = "android.intent.action.VOICE_SETTING_BARGEIN";

    // End

    // Start - The instance member defined.

    private Context mContext;

    private SecAudioManager mAudioManager;

    private BargeInRecognizer mRecognizer;

    /**
     * Process-wide singleton; the Context from the first call is kept for the life of the
     * instance.
     */
    private static SvoiceManager sSvoiceManager;

    /**
     * True from a successful startBargeIn until stopRecognition; it gates the screen wake in
     * onResults and the stop in startRecognition when music control is turned off.
     */
    private boolean mIsStart = false;

    private OnSvoiceListener mSvoiceListner = null;

    // End

    public static class SvoiceNotiInfo {
        /**
         * Resource id of the small icon; appName becomes the title, and notiString becomes both
         * the ticker and the content text.
         */
        public int iconId;
        public String appName;
        public String notiString;
    }

    // [Internal class]
    public interface OnSvoiceListener {
        /**
         * Called with the command number recognized by the barge-in recognizer.
         * @param commandNum the command number.
         */
        public void onResults(int commandNum);
    }

    // [Internal class]
    private final Handler mNotificationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            iLog.d(CLASSNAME, "mNotificationHandler - showBargeInNotification()");
            // Every message posted here carries, in msg.obj, the SvoiceNotiInfo that was passed to
            // startRecognition.
            SvoiceManager.SvoiceNotiInfo svoiceNotiInfo = (SvoiceManager.SvoiceNotiInfo)msg.obj;
            showBargeInNotification(svoiceNotiInfo);
        }
    };

    private SvoiceManager(Context context) {
        // Creating BargeInRecognizer can throw linkage errors on models without the recognizer;
        // all three are caught, so the manager is still built, with a null recognizer.
        try {
            mRecognizer = new BargeInRecognizer();
            mContext = context;
            mAudioManager = SecAudioManager.getInstance(mContext);
        } catch (UnsatisfiedLinkError e) {
            iLog.d(CLASSNAME, "not support barge in recognizer in this model");
            mRecognizer = null;
        } catch (ExceptionInInitializerError e) {
            iLog.d(CLASSNAME, "not support barge in recognizer in this model");
            mRecognizer = null;
        } catch (NoClassDefFoundError e) {
            iLog.d(CLASSNAME, "not support barge in recognizer in this model");
            mRecognizer = null;
        }
        if (mRecognizer != null) {
            mRecognizer.InitBargeInRecognizer(new IWSpeechRecognizerListener() {
                @Override
                public void onResults(String[] result) {
                    // The result strings are ignored; the command is read back from the recognizer
                    // as an integer.
                    int command = mRecognizer.getIntBargeInResult();
                    iLog.d(CLASSNAME, "command : " + command + " mSvoiceListner : " + mSvoiceListner);
                    if (mIsStart && (command >= MUSIC_SPEECH_FIRST_COMMAND && command <= MUSIC_SPEECH_LAST_COMMAND)) {
                        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                        if (pm != null) {
                            // A screen-bright wake lock with ON_AFTER_RELEASE turns the display on
                            // for a recognized command while recognition is running.
                            PowerManager.WakeLock bargeInWakeLock = pm.newWakeLock(
                                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                            | PowerManager.ON_AFTER_RELEASE, "barge in lcd on");
                            bargeInWakeLock.acquire(1);
                        }
                    }

                    // The listener is called even for codes outside the command range, so it has
                    // to ignore values it does not know.
                    if (mSvoiceListner != null) {
                        mSvoiceListner.onResults(command);
                    }

                }
            });
        }
    }

    /**
     * Callers must check for null; otherwise the first call creates the instance, and the Context
     * of any later call is ignored.
     */
    public static SvoiceManager getInstance(Context context) {
        if (isKnoxMode(context)) {
            iLog.d(CLASSNAME, "KNOX mode : return null");
            return null;
        }

        if (sSvoiceManager == null) {
            sSvoiceManager = new SvoiceManager(context);
        }

        return sSvoiceManager;
    }

    public void startRecognition(SvoiceNotiInfo svoiceNotiInfo, OnSvoiceListener svoiceListner) {

        // intent action (barge in) resolve
        PackageManager packageManager = mContext.getPackageManager();
        // The settings activity for this action must resolve; the same action later backs the
        // notification's tap intent.
        Intent intent = new Intent(ACTION_INTENT_LAUNCH_VOICE_SETTING_BARGEIN);
        ResolveInfo rInfo = packageManager.resolveActivity(intent, 0);

        iLog.d(CLASSNAME, "startRecognition svoiceListner : " + svoiceListner);
        iLog.d(CLASSNAME, "startRecognition mRecognizer is " + mRecognizer + " svoiceListner : " + svoiceListner);

        if (rInfo == null) {
            iLog.e(CLASSNAME, "startRecognition : Intent action is ActivityNotFound ");
        } else if (mRecognizer == null) {
        } else if (!isEnabledBargeIn()) {
            iLog.e(CLASSNAME, "startRecognition : BargeIn doesn't enable");
        } else {
            // The listener is stored as soon as barge-in is found enabled, even if a later setting
            // check returns early.
            mSvoiceListner = svoiceListner;
            ContentResolver contentResolver = mContext.getContentResolver();
            // Both voice settings count as 0 (off) when they are absent.
            int voiceControlEnable = Settings.System.getInt(contentResolver, KEY_VOICE_INPUT_CONTROL, 0);

            // check voice setting control
            if (voiceControlEnable == 0) {
                iLog.d(CLASSNAME, "voice input setting was off");
                return;
            }
            // check voice settings music control
            int musicControlEnable = Settings.System.getInt(contentResolver, KEY_VOICE_INPUT_CONTROL_MUSIC, 0);
            if (musicControlEnable == 0) {
                iLog.d(CLASSNAME, "voice input music setting was off");
                // With music control off, a session that is already running is stopped rather than
                // just refused.
                if (mIsStart) {
                    stopRecognition();
                }
                return;
            }
            // Check key guard Locked
            KeyguardManager km = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
            if (km.inKeyguardRestrictedInputMode()) {
                iLog.d(CLASSNAME, "key guard locked, voice input will not start");
                return;
            }

            // FMRadio playing check
            if (mAudioManager.isFMActive()) {
                iLog.d(CLASSNAME, "FM radio activated, voice input will not start");
                return;
            }
            // Rec. playing check
            if (mAudioManager.isRecordActive()) {
                iLog.d(CLASSNAME, "Rec activated, voice input will not start");
                return;
            }

            // HDMI connected check
            int hdmiAudioEnable = Settings.System.getInt(contentResolver, KEY_HDMI_AUDIO_OUTPUT, 0);
            // HDMI blocks recognition only when the audio path includes HDMI and the HDMI audio
            // setting is 1.
            if (mAudioManager.isHDMIConnect() && hdmiAudioEnable == 1) {
                iLog.d(CLASSNAME, "HDMI connected, voice input will not start");
                return;
            }
            try {
                // mIsStart is set only after startBargeIn returns, so a linkage error leaves it
                // false and nulls the recognizer for later calls.
                mRecognizer.startBargeIn(MUSIC_SPEECH_COMMAND);
                mIsStart = true;

                // A pending notification from an earlier start is dropped, so quick restarts post
                // only one notification.
                if (mNotificationHandler.hasMessages(SHOW_NOTIFICATION)) {
                    mNotificationHandler.removeMessages(SHOW_NOTIFICATION);
                }

                Message msg = mNotificationHandler.obtainMessage();
                msg.obj = svoiceNotiInfo;
                msg.what = SHOW_NOTIFICATION;
                mNotificationHandler.sendMessageDelayed(msg, DELAY_SHOW_NOTIFICATION);
            } catch (UnsatisfiedLinkError e) {
                iLog.d(CLASSNAME, "not support barge in recognizer in this model");
                mRecognizer = null;
            } catch (ExceptionInInitializerError e) {
                iLog.d(CLASSNAME, "not support barge in recognizer in this model");
                mRecognizer = null;
            } catch (NoClassDefFoundError e) {
                iLog.d(CLASSNAME, "not support barge in recognizer in this model");
                mRecognizer = null;
            }
        }
    }

    public void stopRecognition() {
        iLog.d(CLASSNAME, "stopRecognition mRecognizer is " + mRecognizer);

        // Does nothing at all when the recognizer is null.
        if (mRecognizer == null) {
        } else {

            mSvoiceListner = null;
            // Removing the pending message first stops a delayed show from posting the
            // notification again after hideBargeInNotification cancels it.
            mNotificationHandler.removeMessages(SHOW_NOTIFICATION);
            mRecognizer.stopBargeIn();
            mIsStart = false;

            hideBargeInNotification();

        }

    }

    /**
     * Switches the resource locale to the voice language while the notification is built, then
     * puts back the default locale.
     */
    private void showBargeInNotification(SvoiceNotiInfo svoiceNotiInfo) {

        Resources res = mContext.getResources();
        Configuration config = res.getConfiguration();

        Locale org = Locale.getDefault();
        String voicetalk_language = Settings.System.getString(mContext.getContentResolver(),
                "voicetalk_language");
        String language = null;

        // Start: If voicetalk_language is null,
        // system setting language is set to default voicetalk language.
        if (voicetalk_language == null) {
            // With no stored voice language, the system language is used if isSupportSvoice
            // accepts it, otherwise English; for example a default de_DE gives "de".
            language = org.getLanguage();
            String country = org.getCountry();
            if (isSupportSvoice(country, language)) {
                // default settting is system language
                voicetalk_language = language;
            } else {
                // default setting is English
                voicetalk_language = "en";
            }
        }
        // End
        if (voicetalk_language.equals("v-es-LA"))
            voicetalk_language = "es";

        String[] split_language = new String[2];

        // check if "pt", "pt-BR", "zh" language is selected
        if (voicetalk_language.startsWith("zh") || voicetalk_language.startsWith("pt")) {
            // Codes starting with zh or pt keep their region, so "zh-CN" becomes language zh with
            // country CN; a bare "zh" leaves config.locale unchanged.
            split_language = voicetalk_language.split("-");
            if (split_language.length > 1)
                config.locale = new Locale(split_language[0], split_language[1]);
        } else if ("pt-BR".equals(voicetalk_language) || "es-ES".equals(voicetalk_language) || "es-US".equals(voicetalk_language)) {
            // Splits into language and country, so "es-US" becomes es_US.
            split_language = voicetalk_language.split("-");
            if (split_language != null) {
                Locale loc = new Locale(split_language[0], split_language[1]);
                config.locale = loc;
            }
        } else {
            // Any other code keeps the default country and variant, so "fr" with a default of
            // en_US gives fr_US.
            config.locale = new Locale(voicetalk_language, org.getCountry(), org.getVariant());
        }

        res.updateConfiguration(config, null);

        Intent intent = new Intent(ACTION_INTENT_LAUNCH_VOICE_SETTING_BARGEIN);

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, intent, 0);
        // Marked ongoing, so the user cannot swipe it away and only hideBargeInNotification
        // removes it.
        Notification noti =
                new Notification.Builder(mContext)
                        .setSmallIcon(svoiceNotiInfo.iconId).setTicker(svoiceNotiInfo.notiString)
                        .setContentTitle(svoiceNotiInfo.appName).setContentText(svoiceNotiInfo.notiString)
                        .setContentIntent(pendingIntent).setOngoing(true).build();

        NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTI_STATUS, noti);
        // Puts the original locale back once notify has run, so the app's resources return to
        // their earlier language.
        config.locale = org;
        res.updateConfiguration(config, null);
    }

    private void hideBargeInNotification() {
        NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTI_STATUS);
    }

    /**
     * The Locale constants reduce to the language codes en, ko, fr, de and it, so pairs such as UK
     * and US match the same value; pt is accepted only with country BR and a system country code
     * other than Taiwan or Hong Kong.
     */
    private boolean isSupportSvoice(String country, String language) {
        // Supported languages; apart from Brazilian Portuguese only the language code is checked
        if ("pt".equals(language) && "BR".equals(country)
                && "Taiwan".equalsIgnoreCase(MusicFeatures.SYSTEM_CONTRY_CODE) == false
                && "Hong Kong".equalsIgnoreCase(MusicFeatures.SYSTEM_CONTRY_CODE) == false) {
        } else if (Locale.UK.getLanguage().equals(language)) {
        } else if (Locale.US.getLanguage().equals(language)) {
        } else if (Locale.ENGLISH.getLanguage().equals(language)) {
        } else if (Locale.KOREA.getLanguage().equals(language)) {
        } else if (Locale.KOREAN.getLanguage().equals(language)) {
        } else if (Locale.FRANCE.getLanguage().equals(language)) {
        } else if (Locale.FRENCH.getLanguage().equals(language)) {
        } else if (Locale.GERMAN.getLanguage().equals(language)) {
        } else if (Locale.GERMANY.getLanguage().equals(language)) {
        } else if (Locale.ITALIAN.getLanguage().equals(language)) {
        } else if (Locale.ITALY.getLanguage().equals(language)) {
        } else if ("ru".equals(language)) {
        } else if ("es".equals(language)) {
        } else if ("es-rES".equals(language)) {
        } else if ("es-rUS".equals(language)) {
        } else if ("zh".equals(language)) {
        } else {
            return false;
        }
        return true;
    }

    private static boolean isKnoxMode(Context context) {
        final String containerString = "sec_container_";
        String packageName = context.getPackageName();

        // Any package name containing this substring counts as a container; nothing else is
        // checked.
        if (packageName.contains(containerString)) {
            return true;
        }
        return false;
    }

    /**
     * Looks up a fixed package with its activities and services; a null context or a missing
     * package gives false, and the lookup failure is printed.
     */
    public static boolean isExistsSvoiceApp(Context context) {
        boolean isExists = false;

        PackageInfo packageInfo = null;
        if (context != null) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo("com.vlingo.midas",
                        PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (packageInfo != null) {
            isExists = true;
        }
        return isExists;
    }

    public boolean isVoiceControlEnabled() {
        // The recognizer is tested first because isEnabledBargeIn uses it without a null check.
        return (mRecognizer != null) && isEnabledBargeIn();
    }

    private boolean isEnabledBargeIn() {
        return mRecognizer.isBargeInEnabled();
    }
}
