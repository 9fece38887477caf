/*
 * Holds build- and device-level switches for the music library as static constants, fixed once
 * when the class is initialized. Some are literals. Others are read from system properties
 * (country, sales code, product name, OS release) or from the two feature-configuration
 * singletons, and several come from matching the product name against fixed prefixes and names.
 * Static fields initialize in declaration order, so every value that reads PRODUCT_NAME or a
 * feature singleton is declared after it. Two methods take runtime input instead:
 * isSupportMultiSim queries a Context, and isGateEnable asks GateConfig on each call.
 */
package com.sec.android.mmapp.library;

import android.content.Context;
import android.os.SystemProperties;
import android.util.GateConfig;

import com.samsung.android.feature.FloatingFeature;
import com.sec.android.app.CscFeature;

public class MusicFeatures {
    public static final boolean MUSIC_FEATURE_ENABLE_DRM_RINGTONE_CHECK = true;

    public static final boolean FLAG_DISABLE_MUSIC_STORE= false;

    @Deprecated
    public static final boolean FLAG_SUPPORT_SIDESYNC = true;

    /**
     * True only when the sales-code property equals this code exactly; the comparison is
     * case-sensitive and any other value, including an unset property, gives false.
     */
    public static final boolean FLAG_SUPPORT_PLAYLIST_REPEAT_US_ATT_FEATURE =
        "ATT".equals(SystemProperties.get("ro.csc.sales_code"));

    /**
     * The country-code property is read again for each of these flags; equals is case-sensitive,
     * so a lowercase code would leave them false.
     */
    public static final boolean FLAG_RIL_CALL_ANSWERING_MESSAGE =
        "JP".equals(getCountryCode());

    public static final boolean FLAG_NOT_SUPPORT_PLAYREADY_DRM =
        "USA".equals(getCountryCode());

    public static final boolean FLAG_JPN_LYRIC =
        "JP".equals(getCountryCode());

    /**
     * Raw property strings exposed to callers; they hold the values seen at class initialization
     * and are never refreshed.
     */
    public static final String SYSTEM_CONTRY_CODE = getCountryCode();
    public static final String SYSTEM_SALES_CODE = getSalesCode();
    public static final String SYSTEM_DEVICE_NAME = getOSDeviceName();
    public static final String SYSTEM_VERSION_RELEASE = getOSver();
    /**
     * Must stay above every field that calls isHProject, isFProject or isDefaultLandModel, because
     * static initializers run in textual order and a still-null PRODUCT_NAME there would throw
     * NullPointerException.
     */
    public static final String PRODUCT_NAME = SystemProperties.get("ro.product.name");

    /**
     * Both singletons must be set before the flags below that query them, for the same
     * declaration-order reason.
     */
    private static final FloatingFeature sFloatingFeature = FloatingFeature.getInstance();
    private static final CscFeature sCscFeature = CscFeature.getInstance();

    public static final boolean FLAG_SUPPORT_SPLIT_LIST_VIEW = sFloatingFeature.getEnableStatus("SEC_FLOATING_FEATURE_MUSICPLAYER_SUPPORT_SPLIT_VIEW");

    // For PINYIN Sorting
    public static final boolean FLAG_SUPPORT_PINYIN = sCscFeature.getEnableStatus("CscFeature_Music_SupportPinyinSort");

    /**
     * Unlike the other country checks this one ignores case, so "CHINA" or "china" also turn it
     * on.
     */
    public static final boolean FLAG_SUPPORT_DATA_CHECK_POPUP = "China".equalsIgnoreCase(getCountryCode());

    // enable LPA(Low Power Audio) in QC.
    public static final boolean FLAG_QC_LPA_ENABLE = false;

    public static final boolean FLAG_CHECK_CALL_VT_SUPPORT = false;

    public static final boolean FLAG_CHECK_KOR_LGT = false;

    public static final boolean FLAG_CHECK_KOR_SKT = false;

    // To use IMEI when handle action MEDIA BUTTON in background KOR site
    public static final boolean FLAG_CHECK_IMEI_WHEN_HANDLE_ACTION_MEDIA_BUTTON =
        (FLAG_CHECK_KOR_LGT || FLAG_CHECK_KOR_SKT);

    public static final boolean FLAG_CHECK_MTPACTIVITY = false;

    public static final boolean FLAG_ENABLE_SEEK_DELAYED_IN = false;

    /**
     * Inverted: the CSC entry disables tag search, so find-tag stays on unless that entry is
     * enabled.
     */
    public static final boolean FLAG_ENABLE_FIND_TAG = !sCscFeature.getEnableStatus("CscFeature_Music_DisableFindTag");

    public static final boolean FLAG_SUPPORT_BIGPOND = sCscFeature.getEnableStatus("CscFeature_Music_EnableBigPondTop10Feeds");

    /**
     * Taken as-is from the CSC integer entry, with no range check here.
     */
    public static final int MUSIC_RINGTONE_SIZE_LIMIT = sCscFeature.getInteger("CscFeature_Music_RingtoneSizeLimit");

    public static final boolean FLAG_SUPPORT_SMART_CLIP_META = isHProject();
    public static final boolean FLAG_MUSIC_REPEAT_AB = sFloatingFeature.getEnableStatus("SEC_FLOATING_FEATURE_MUSICPLAYER_ENABLE_REPEAT_AB");

    public static final boolean FLAG_SUPPORT_SET_BATTERY_ADC = false;
    public static final boolean FLAG_SUPPORT_NUMERIC_KEYPAD = false;

    public static final boolean FLAG_SUPPORT_MOTION_PALM_PAUSE = false;

    public static final boolean FLAG_SUPPORT_MOTION_TURN_OVER = false;

    public static final boolean FLAG_SUPPORT_MOTION_BOUNCE = isFProject();

    public static final boolean FLAG_SUPPORT_S_STREAM = true;

    public static final boolean FLAG_SUPPORT_SBEAM = false;

    public static final boolean FLAG_SUPPORT_MIRROR_CALL = false;

    /**
     * True for either product family, as the OR of the two name tests.
     */
    public static final boolean FLAG_SUPPORT_SVIEW_COVER_V2 = isHProject() || isFProject();

    public static final boolean FLAG_SUPPORT_OPTION_END = false;

    public static final boolean FLAG_SUPPORT_INDEPENDENT_MIDI_VOLUME = true;

    public static final boolean FLAG_SELECT_ALL_ACTIONBAR = true;

    public static final boolean FLAG_SUPPORT_UNKNOWN_TRANS = sCscFeature.getEnableStatus("CscFeature_Music_TranslateUnknownTitle");

    // it's for display square update count
    public static final boolean FLAG_SUPPORT_DISPLAY_SQUARE_UPDATE_COUNT = false;

    public static final boolean FLAG_SUPPROT_ENHANCED_PLAY_SPEED = true;

    public static final boolean FLAG_SUPPORT_AUTO_RECOMMENDATION =
        sFloatingFeature.getEnableStatus("SEC_FLOATING_FEATURE_MMFW_SUPPORT_MUSIC_AUTO_RECOMMENDATION");
    public static final boolean FLAG_SUPPORT_DLNA_DMC_ONLY = false;
    public static final boolean FLAG_SUPPORT_DLNA_MULTI_SPEAKER = false;

    public static final boolean FLAG_SUPPORT_PLAYING_MUSIC_DURING_CALL = false;

    public static final boolean FLAG_SMART_VOLUME = sFloatingFeature.getEnableStatus("SEC_FLOATING_FEATURE_MUSICPLAYER_ENABLE_SMART_VOLUME");
    public static final boolean FLAG_MUSIC_LDB = sFloatingFeature.getEnableStatus("SEC_FLOATING_FEATURE_MUSICPLAYER_ENABLE_LDB_LYLIC");

    public static final boolean FLAG_SUPPROT_OMA13_ENCODING = false;
    public static final boolean FLAG_SUPPORT_UHQA = true;
    public static final boolean FLAG_SUPPORT_MULTI_SPEAKER = false;
    public static final boolean FLAG_SUPPORT_ADAPT_SOUND = true;
    public static final boolean IS_MASS_PROJECT = false;
    public static final boolean FLAG_SUPPORT_NEW_SOUNDALIVE = true;
    @Deprecated
    public static final boolean FLAG_MUSIC_MID_VOLUME_CONTROL = false;

    public static final boolean FLAG_SUPPORT_DUALMODE = false;
    public static final boolean FLAG_MUSIC_SUPPORT_SRS_SOUNDALIVE = false; //SRS SOUNDALIVE
    public static final boolean FLAG_MUSIC_VIEW = false;
    public static final boolean FLAG_SUPPORT_WHITE_THEME = true;
    public static final boolean FLAG_SUPPORT_FINGER_AIR_VIEW = true;
    public static final boolean FLAG_SUPPORT_GESTURE_AIR_MOTION = false;
    public static final boolean FLAG_SUPPORT_ALLSHARE = true;
    public static final boolean FLAG_SUPPORT_CALL_RINGTONE_DUOS_CGG = false;
    public static final boolean FLAG_SUPPORT_CALL_RINGTONE_DUOS_CDMAGSM = false;
    public static final boolean FLAG_SUPPORT_SAMSUNG_MUSIC = false;
    //Wi-Fi Display feature
    public static final boolean FLAG_SUPPORT_WIFI_DISPLAY = true;
    public static final boolean FLAG_SUPPORT_WIFIDISPLAY_OLD = false;
    public static final boolean FLAG_SUPPORT_SQUARE_VISUAL_INTERACTION_ANIMATION = true;
    public static final boolean FLAG_SUPPORT_DSDS = false;
    public static final boolean FLAG_SUPPORT_MULTI_SIM = false;
    public static final boolean FLAG_SUPPORT_SVOICE_FOR_GEAR = true;
    public static final boolean FLAG_SUPPORT_SECRET_BOX = true;
    public static final int NUMBER_OF_SPEAKER = 1;

    public static final boolean FLAG_SUPPORT_UWA_CALL = false;

    /**
     * Not cached like the constants: GateConfig is queried on every call.
     */
    public static final boolean isGateEnable() { return GateConfig.isGateEnabled();}

    private static String getCountryCode() {
        return SystemProperties.get("ro.csc.country_code");
    }

    private static String getSalesCode() {
        return SystemProperties.get("ro.csc.sales_code");
    }

    private static final String getOSDeviceName() {
        return SystemProperties.get("model.device.name");
    }

    private static final String getOSver() {
        return SystemProperties.get("ro.build.version.release");
    }

    /**
     * Returns false rather than throwing when the context or its PackageManager is null; otherwise
     * asks the package manager whether the multi-SIM system feature is declared. The package
     * manager is fetched twice, once for the check and once for the query.
     */
    public static boolean isSupportMultiSim(Context context) {
        boolean isSupport = false;
        if (context != null && context.getPackageManager() != null) {
            isSupport = context.getPackageManager().hasSystemFeature("com.sec.feature.multisim");
        }
        return isSupport;
    }

    /**
     * Mixes prefix matches, which cover whole product-name families, with exact equals matches for
     * single names; all comparisons are case-sensitive.
     */
    public static boolean isHProject() {
        return PRODUCT_NAME.startsWith("h3g") || PRODUCT_NAME.startsWith("ha3g")
                || PRODUCT_NAME.startsWith("hlte") || PRODUCT_NAME.equals("Madrid") || PRODUCT_NAME.equals("ASH") || PRODUCT_NAME.equals("SC-01F") || PRODUCT_NAME.equals("SCL22");
    }
    public static boolean isFProject() {
        return PRODUCT_NAME.startsWith("flte");
    }
    /**
     * Prefix tests only: any product name that begins with a listed prefix counts, so a name
     * starting with "v2" matches whatever follows it.
     */
    private static boolean isDefaultLandModel(){
        return PRODUCT_NAME.startsWith("vienna") || PRODUCT_NAME.startsWith("v1a")
                || PRODUCT_NAME.startsWith("v2") || PRODUCT_NAME.startsWith("lt03")
                || PRODUCT_NAME.startsWith("picasso") || PRODUCT_NAME.startsWith("matisse") || PRODUCT_NAME.startsWith("chagall") || PRODUCT_NAME.startsWith("mondrian");
    }
    /**
     * Safe to compute here because PRODUCT_NAME, which isDefaultLandModel reads, is already
     * initialized above.
     */
    public static final boolean IS_DEFAULT_LAND_MODEL = isDefaultLandModel();
    /**
     * Not final, so unlike its neighbours it can be reassigned at runtime; it starts out equal to
     * isHProject().
     */
    @Deprecated
    public static boolean FLAG_SUPPORT_MOVE_TO_KNOX = isHProject();
    public static final boolean FALG_SUPPORT_SWEEP_ON_TABS = sFloatingFeature.getEnableStatus("SEC_FLOATING_FEATURE_MUSICPLAYER_SUPPORT_SWEEP_ON_TABS");
}
