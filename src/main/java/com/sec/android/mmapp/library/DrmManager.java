/*
 * Wraps the platform DrmManagerClient so the music app can tell whether a media file is DRM
 * protected, whether its rights allow playback, and what the UI should show about it. The file
 * extension picks the DRM scheme and plugin MIME type. Rights status and constraint values are
 * then turned into PopupInfo (also flattened into a Bundle) or DrmDetailInfo descriptors. One
 * shared instance comes from getInstance and is torn down by release. For invalid PlayReady files,
 * license acquisition starts on a background thread; the client's event and error listeners report
 * the outcome through OnPlayReadyListener, and they share mPath and mAcquireTry with
 * acquireRights.
 */
package com.sec.android.mmapp.library;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.File;

public class DrmManager {

    /**
     * Plugin MIME types serve two purposes: canHandle uses them to detect DRM, and DrmInfoRequest
     * uses them to route a request to the matching plugin.
     */
    private static final String PR_PLUGIN_MIME = "audio/vnd.ms-playready.media.pya";
    private static final String OMA_PLUGIN_MIME = "application/vnd.oma.drm.content";

    /**
     * license_category values reported in PlayReady constraints; getPlayReadyDetailInfo maps each
     * one to a DrmDetailInfo layout.
     */
    private static final int DRM_LICENSE_STATE_NORIGHT = 0;
    private static final int DRM_LICENSE_STATE_UNLIM = 1;
    private static final int DRM_LICENSE_STATE_COUNT = 2;
    private static final int DRM_LICENSE_STATE_FROM = 3;
    private static final int DRM_LICENSE_STATE_UNTIL = 4;
    private static final int DRM_LICENSE_STATE_FROM_UNTIL = 5;
    private static final int DRM_LICENSE_STATE_COUNT_FROM = 6;
    private static final int DRM_LICENSE_STATE_COUNT_UNTIL = 7;
    private static final int DRM_LICENSE_STATE_COUNT_FROM_UNTIL = 8;
    private static final int DRM_LICENSE_STATE_EXPIRATION_AFTER_FIRSTUSE = 9;
    private static final int DRM_LICENSE_STATE_FORCE_SYNC = 10;

    private static final int DRM_TYPE_UNKNOWN = 0;
    private static final int DRM_TYPE_OMA = 1;
    private static final int DRM_TYPE_PLAYREADY = 2;
    private static final int DRM_TYPE_LGT = 3;

    /**
     * license_category values reported in OMA constraints. Although they look like bit flags, they
     * are compared with == in switches, so a combined value matches no case and yields a null
     * detail.
     */
    private static final int DRM2_UNLIMITED = 0x00;
    private static final int DRM2_COUNT = 0x01;
    private static final int DRM2_DATETIME = 0x02;
    private static final int DRM2_INTERVAL = 0x04;
    private static final int DRM2_TIMED_COUNT = 0x08;

    /**
     * Sentinel returned by getCategory and getRemainCounts when no usable value exists; it matches
     * no category case.
     */
    private static final int UNDEFINED = -1;

    /**
     * Bundle keys written by getDrmInfo, one per PopupInfo field.
     */
    public static final String INFO_URL = "url";
    public static final String INFO_COUNT = "count";
    public static final String INFO_TYPE = "type";
    public static final String INFO_PATH = "path";
    public static final String INFO_TEXT1 = "text1";
    public static final String INFO_TEXT2 = "text2";

    private static final String DRM_PATH = "drm_path";
    private static final String OMA_TYPE = "type";
    static final String UNLIMITED = "unlimited";

    /**
     * Keys read from the constraints ContentValues in addition to the standard DrmStore columns.
     */
    private static final String LICENSE_CATEGORY_COLUMN = "license_category";
    private static final String LICENSE_ORIGINAL_INTERVAL = "license_original_interval";

    private static final String DRM_OPTION_RINGTONE = "bRingtone";
    private static final String DRM_OPTION_SHARE = "bSendAs";
    private static final String INFO_STATUS = "status";

    /**
     * Plugin-specific request types sent through acquireDrmInfo to the OMA plugin.
     */
    private static final int TYPE_GET_DRMFILE_INFO = 14;
    private static final int TYPE_GET_OPTION_MENU = 16;

    /**
     * Values of the "type" field returned by the file-info request; either one sends an invalid
     * OMA file to the not-supported or unlock-now popup instead of the generic one.
     */
    private static final int OMA_SSD = 2;
    private static final int OMA_SD = 3;

    /**
     * Remaining play count at or below which a valid OMA file still gets a warning popup; for
     * example, 2 remaining shows the popup and 3 does not.
     */
    private static final int WARNING_LEVEL = 2;

    private static final boolean DEBUG = false;

    private static final String TAG = "MusicDrm";

    /**
     * Lazily created shared instance; release() sets it back to null so the next getInstance
     * builds a new client.
     */
    private static DrmManager sDrmManager = null;

    private static final boolean ENABLE_LGT_DRM = false;

    private final Context mContext;

    private DrmManagerClient mClient;

    /**
     * When non-null, isDrm, isValid, the LGT popup and the LGT expiry date use this object instead
     * of mClient.
     */
    private LgtDrmManager mLgDrm;
    private OnPlayReadyListener mOnPlayReadyListener;

    /**
     * Number of acquireRights calls since getInvalidPlayReadyDrmPopup last reset it to 0; the
     * error listener retries only while it equals 1.
     */
    private int mAcquireTry = 0;
    /**
     * Path of the most recent acquireRights call; both listeners report their results against it,
     * not against anything carried in the event.
     */
    private String mPath;

    /**
     * Evaluated once at class load, so the library check runs a single time per process.
     */
    private static final boolean FLAG_SUPPORT_OMA_FL_ONLY = isForwardLockOnly();

    /**
     * Both flags stay false unless the plugin answers with a non-"fail" status and the value "1".
     */
    public static class OptionInfo {
        public boolean ringtone = false;
        public boolean share = false;
    }

    /**
     * Logs the event's status object, then for events of type 1002 re-checks rights on mPath and
     * reports success or failure to the listener.
     */
    private final DrmManagerClient.OnEventListener mDrmEventListener = new DrmManagerClient.OnEventListener() {

        @Override
        public void onEvent(DrmManagerClient drmMangerClient, DrmEvent event) {
            iLog.d(TAG, "DrmManagerClient onEvent");
            Object obj = event.getAttribute("drm_info_status_object");

            if (obj instanceof DrmInfoStatus) {
                iLog.d(TAG, "DrmInfoStatus status code : " + ((DrmInfoStatus) obj).statusCode);
                iLog.d(TAG, "DrmInfoStatus info type : " + ((DrmInfoStatus) obj).infoType);
                iLog.d(TAG, "DrmInfoStatus getSubscriptionId : " + ((DrmInfoStatus) obj).data.getSubscriptionId());
            }
            iLog.d(TAG, "message : " + event.getMessage());
            if (event.getType() == 1002) {
                // The rights check is done again here rather than trusting the event;
                // isValidInternal counts any status other than invalid, expired or not-acquired as
                // success.
                int result = mClient.checkRightsStatus(mPath);
                if (isValidInternal(result)) {
                    if (mOnPlayReadyListener != null) {
                        mOnPlayReadyListener.onAcquireStatus(mPath,
                                OnPlayReadyListener.PLAYREADY_ACQUIRE_RIGHTS_SUCCESS);
                    }
                } else {
                    if (mOnPlayReadyListener != null) {
                        mOnPlayReadyListener.onAcquireStatus(mPath,
                                OnPlayReadyListener.PLAYREADY_ACQUIRE_RIGHTS_FAILED);
                    }
                }
            }
        }
    };

    /**
     * Error path for rights acquisition, giving one automatic retry. Trace: the popup resets
     * mAcquireTry to 0, the first acquireRights raises it to 1, and an error here starts a second
     * attempt that raises it to 2. A further error then reports FAILED.
     */
    private final DrmManagerClient.OnErrorListener mDrmErrorListener = new DrmManagerClient.OnErrorListener() {
        @Override
        public void onError(DrmManagerClient client, DrmErrorEvent event) {
            iLog.d(TAG, "DrmManagerClient onError event.getType(): " + event.getType());

            if (mAcquireTry == 1 && mPath != null) {

                // The retry runs on its own thread, as the first attempt does, so the blocking
                // client call stays off the callback thread.
                new Thread() {
                    @Override
                    public void run() {
                        acquireRights(mPath);
                    }
                }.start();

            } else {

                if (mOnPlayReadyListener != null) {
                    mOnPlayReadyListener.onAcquireStatus(mPath,
                            OnPlayReadyListener.PLAYREADY_ACQUIRE_RIGHTS_FAILED);
                }
            }
        }
    };

    /**
     * START is sent just before the first acquisition thread is launched; SUCCESS and FAILED come
     * later from the client listeners.
     */
    public interface OnPlayReadyListener {
        public static final int PLAYREADY_ACQUIRE_RIGHTS_START = 1;
        public static final int PLAYREADY_ACQUIRE_RIGHTS_SUCCESS = 2;
        public static final int PLAYREADY_ACQUIRE_RIGHTS_FAILED = 3;

        public void onAcquireStatus(String path, int status);
    }

    /**
     * Only the first caller's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static DrmManager getInstance(Context context) {
        if (sDrmManager == null) {
            sDrmManager = new DrmManager(context);
        }
        return sDrmManager;
    }

    /**
     * The listeners are registered once here so that every acquisition started through mClient
     * reports back to this instance.
     */
    private DrmManager(Context context) {
        mContext = context;
        mClient = new DrmManagerClient(context);
        mClient.setOnEventListener(mDrmEventListener);
        mClient.setOnErrorListener(mDrmErrorListener);
    }

    /**
     * After this call the instance can't be used because mClient is null; callers must obtain a
     * fresh one from getInstance.
     */
    public void release() {
        if (mLgDrm != null) {
            mLgDrm.release();
            mLgDrm = null;
        }
        mClient.release();
        mClient = null;
        sDrmManager = null;
    }

    /**
     * Null or empty paths are false. Without mLgDrm, an extension with no known MIME type is also
     * false without asking the client; otherwise the plugin's canHandle decides.
     */
    public boolean isDrm(String path) {
        if (path == null || "".equals(path)) {
            return false;
        }

        if (mLgDrm != null) {
            return mLgDrm.isDrm(path);
        } else {
            String mime = getDrmMimeType(path);
            if (mime != null) {
                return mClient.canHandle(path, mime);
            }
        }
        return false;
    }

    /**
     * Without mLgDrm, this asks the client for the default-action rights status and classifies it
     * with isValidInternal.
     */
    public boolean isValid(String path) {
        if (mLgDrm != null) {
            return mLgDrm.isValid(path);
        } else {
            int status = mClient.checkRightsStatus(path);
            return isValidInternal(status);
        }
    }

    /**
     * Only these three statuses count as invalid; RIGHTS_VALID and any unrecognised code are
     * treated as playable.
     */
    private boolean isValidInternal(int status) {
        switch (status) {
            case DrmStore.RightsStatus.RIGHTS_INVALID:
                return false;
            case DrmStore.RightsStatus.RIGHTS_EXPIRED:
                return false;
            case DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED:
                return false;
            default:
                return true;
        }
    }

    public void setPlayReadyListener(OnPlayReadyListener listener) {
        mOnPlayReadyListener = listener;
    }

    /**
     * ui selects which layout to show; the subclasses carry constraint values as strings, and
     * fields the license does not define are left null.
     */
    public static class DrmDetailInfo {
        public static final int DETAIL_UNLIMITED = 0;
        public static final int DETAIL_COUNT = 1;
        public static final int DETAIL_DATETIME = 2;
        public static final int DETAIL_INTERVAL = 3;
        public static final int DETAIL_TIMED_COUNT = 4;
        public static final int DETAIL_FROM = 5;
        public static final int DETAIL_COUNT_FROM = 6;
        public static final int DETAIL_COUNT_FROM_UNTIL = 7;
        public static final int DETAIL_UNKNOWN = 8;
        public static final int DETAIL_NORIGHT = 9;

        public int ui;

        public static class Count extends DrmDetailInfo {
            public String remain;
            public String max;
        }

        public static class DateTime extends DrmDetailInfo {
            public String start;
            public String expiry;
        }

        public static class Interval extends DrmDetailInfo {
            public String original;
            public String available;
        }

        public static class TimedCount extends DrmDetailInfo {
            public String start;
            public String available;
            public String remain;
            public String max;
            public String expiry;
        }
    }

    /**
     * Text identifiers placed in PopupInfo.text1 and text2 for the caller to resolve into
     * messages.
     */
    public static class PopupString {
        public static final int DRM_TEXT_UNLOCK_NOW = 1;
        public static final int DRM_TEXT_NO_AVAILABLE = 2;
        public static final int DRM_TEXT_DELETE_ITEM = 3;
        public static final int DRM_TEXT_COUNT_INFO = 4;
        public static final int DRM_TEXT_FAIL_ACQUIRE_LICENSE = 5;
        public static final int DRM_TEXT_UNABLE_ACCESS_DURING_FLIGHT_MODE = 6;
        public static final int DRM_TEXT_SERVER_PROBLEM_TRY_LATER = 7;
        public static final int DRM_TEXT_ACQUIRING_LICENSE = 8;
        public static final int DRM_TEXT_NO_NETWORK = 9;
        public static final int DRM_TEXT_LICENSE_EXPIRED = 10;
        public static final int DRM_TEXT_NOT_SUPPORT = 11;
    }

    /**
     * type selects the popup kind; text1, text2, count, path and url are filled only where a
     * branch sets them, otherwise they keep 0 or null.
     */
    public static class PopupInfo {
        public static final int DRM_VALID_NOPOPUP = 0;
        public static final int DRM_INVALID_POPUP = 2;
        public static final int DRM_VALID_NCOUNTS = 11;
        public static final int DRM_INVALID_CD_LIST = 12;
        public static final int DRM_INVALID_CD_PLAYER = 13;
        public static final int DRM_INVALID_SD = 14;

        public static final int DRM_INVALID_PLAYREADY_DRM = 22;
        public static final int DRM_INVALID_UNKNOWN = 23;
        public static final int DRM_INVALID_AQUIRELICENSE = 24;
        public static final int DRM_INVALID_AIRPLANE_MODE = 31;
        public static final int DRM_INVALID_CONNECT_FAIL = 32;
        public static final int DRM_INVALID_EXPIRE_DATE = 33;

        public int type;
        public int text1;
        public int text2;
        public int count;
        public String path;
        public String url;
    }

    /**
     * Non-DRM files get a no-popup result with a null path. DRM files are dispatched by extension,
     * and the OMA and PlayReady branches first query the default-action rights status.
     */
    public PopupInfo getDrmPopupInfo(String path, boolean isFileInList) {
        PopupInfo info;
        iLog.d(TAG, "getDrmPopupInfo path : " + path + " fromList : " + isFileInList);

        if (!isDrm(path)) {
            info = new PopupInfo();
            info.type = PopupInfo.DRM_VALID_NOPOPUP;
        } else {
            int type = getDrmType(path);

            switch (type) {
                case DRM_TYPE_OMA:
                    int status = mClient.checkRightsStatus(path);
                    info = getOmaDrmPopup(status, path, isFileInList);
                    break;
                case DRM_TYPE_PLAYREADY:
                    status = mClient.checkRightsStatus(path);
                    info = getPlayRaedyPopup(path, status);
                    break;
                case DRM_TYPE_LGT:
                    info = getLgtDrmPopup(path);
                    break;
                default:
                    // drmType is undefined type
                    info = new PopupInfo();
                    info.type = PopupInfo.DRM_VALID_NOPOPUP;
                    info.path = path;
                    break;
            }
        }

        return info;
    }

    /**
     * Because the popup fields are copied unconditionally, unset values reach the Bundle as 0 or
     * null.
     */
    public Bundle getDrmInfo(String path, boolean isFileInList) {
        PopupInfo info = null;
        info = getDrmPopupInfo(path, isFileInList);

        Bundle result = new Bundle();
        result.putInt(INFO_TYPE, info.type);
        result.putInt(INFO_TEXT1, info.text1);
        result.putInt(INFO_TEXT2, info.text2);
        result.putInt(INFO_COUNT, info.count);
        result.putString(INFO_URL, info.url);
        result.putString(INFO_PATH, info.path);

        return result;
    }

    /**
     * Without mLgDrm, or when the file is valid, this returns a no-popup result; otherwise it
     * takes mLgDrm's popup and stamps the path onto it.
     */
    private PopupInfo getLgtDrmPopup(String file) {

        PopupInfo info = null;
        if (mLgDrm != null && !mLgDrm.isValid(file)) {
            info = mLgDrm.getInvalidDrmPopupInfo();
            info.path = file;
            return info;
        }

        info = new PopupInfo();
        info.type = PopupInfo.DRM_VALID_NOPOPUP;
        return info;
    }

    /**
     * Valid statuses get no popup. Invalid ones are passed on, which for expired or not-acquired
     * licenses may also start acquisition as a side effect.
     */
    private PopupInfo getPlayRaedyPopup(String path, int status) {
        iLog.d(TAG, "getPlayRaedyPopup path : " + path + " status : " + status);
        PopupInfo info;
        if (!isValidInternal(status)) {
            info = getInvalidPlayReadyDrmPopup(status, path);
            info.path = path;
            return info;
        }

        info = new PopupInfo();
        info.type = PopupInfo.DRM_VALID_NOPOPUP;
        return info;
    }

    /**
     * A valid license may still produce a warning when few plays remain. For example, 1 remaining
     * gives DRM_VALID_NCOUNTS with count 1 and COUNT_INFO text; invalid licenses go to
     * getInvalidOmaDrmPopup.
     */
    private PopupInfo getOmaDrmPopup(int status, String path, boolean isFileInList) {
        PopupInfo info = new PopupInfo();
        info.type = PopupInfo.DRM_VALID_NOPOPUP;

        if (isValidInternal(status)) {
            int nCounts = getRemainCounts(path);
            // UNDEFINED (-1) has to be excluded explicitly, because -1 <= WARNING_LEVEL would
            // otherwise show a count popup for licenses without a count.
            if (nCounts != UNDEFINED && nCounts <= WARNING_LEVEL) {
                info.type = PopupInfo.DRM_VALID_NCOUNTS;
                info.text1 = PopupString.DRM_TEXT_COUNT_INFO;
                info.count = nCounts;
                info.path = path;
            }
        } else {
            info = getInvalidOmaDrmPopup(status, path, isFileInList);
            info.path = path;
        }
        return info;
    }

    /**
     * Returns true when this system library file exists, which makes the popup logic treat
     * separate-delivery OMA types as unsupported.
     */
    private static boolean isForwardLockOnly() {
        File file = new File("/system/lib/libomafldrm.so");
        return file.exists();
    }

    /**
     * Asks the OMA plugin for file info and reads its "type". A missing type leaves cdmtype at 0,
     * which matches neither OMA_SD nor OMA_SSD, so such files fall to the list/player branch.
     */
    private PopupInfo getInvalidOmaDrmPopup(int status, String path, boolean isFileInList) {
        PopupInfo info = new PopupInfo();
        DrmInfoRequest req = new DrmInfoRequest(TYPE_GET_DRMFILE_INFO, OMA_PLUGIN_MIME);

        req.put(DRM_PATH, path);
        DrmInfo temp = mClient.acquireDrmInfo(req);
        int cdmtype = 0;
        // A null DrmInfo from the plugin makes temp.get throw NullPointerException, which is
        // caught below and mapped to an unknown-type, no-available popup.
        try {
            Object type_o = temp.get(OMA_TYPE);

            if (type_o != null) {
                cdmtype = Integer.parseInt(type_o.toString());
            }
        } catch (NullPointerException e) {
            info.type = PopupInfo.DRM_INVALID_UNKNOWN;
            info.text1 = PopupString.DRM_TEXT_NO_AVAILABLE;
            return info;
        }

        // The forward-lock-only check comes first, so on such devices SD/SSD files show
        // not-supported even when their license has merely expired.
        if (FLAG_SUPPORT_OMA_FL_ONLY && (cdmtype == OMA_SD || cdmtype == OMA_SSD)) {
            info.type = PopupInfo.DRM_INVALID_POPUP;
            info.text1 = PopupString.DRM_TEXT_NOT_SUPPORT;
        } else if ((cdmtype == OMA_SD || cdmtype == OMA_SSD)
                && (status == DrmStore.RightsStatus.RIGHTS_EXPIRED
                || status == DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED)) {
            // Only SD/SSD files whose license is expired or not acquired get an unlock popup,
            // carrying the rights-acquisition URL from getUrlInfo.
            info.url = getUrlInfo(path);
            info.type = PopupInfo.DRM_INVALID_SD;
            info.text1 = PopupString.DRM_TEXT_UNLOCK_NOW;
        } else {
            // Inside a list the popup also offers deletion (text2); in the player it shows only
            // the no-available text.
            if (isFileInList) {
                info.type = PopupInfo.DRM_INVALID_CD_LIST;
                info.text1 = PopupString.DRM_TEXT_NO_AVAILABLE;
                info.text2 = PopupString.DRM_TEXT_DELETE_ITEM;
            } else {
                info.type = PopupInfo.DRM_INVALID_CD_PLAYER;
                info.text1 = PopupString.DRM_TEXT_NO_AVAILABLE;
            }
        }

        return info;
    }

    /**
     * When the feature flag disables PlayReady, every invalid status maps to not-supported.
     * Otherwise invalid rights give a plain popup, and expired or not-acquired rights either start
     * license acquisition (with network) or explain why it can't start.
     */
    private PopupInfo getInvalidPlayReadyDrmPopup(int status, String path) {
        iLog.d(TAG, "getInvalidPlayReadyDrmPopup path : " + path + " status : " + status);
        PopupInfo info = new PopupInfo();

        if (MusicFeatures.FLAG_NOT_SUPPORT_PLAYREADY_DRM) {
            info.type = PopupInfo.DRM_INVALID_PLAYREADY_DRM;
            info.text1 = PopupString.DRM_TEXT_NOT_SUPPORT;
        } else {
            switch (status) {
                case DrmStore.RightsStatus.RIGHTS_INVALID: {
                    info.type = PopupInfo.DRM_INVALID_POPUP;
                    info.text1 = PopupString.DRM_TEXT_NO_AVAILABLE;
                    break;
                }

                case DrmStore.RightsStatus.RIGHTS_EXPIRED:
                case DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED:
                    if (isNetworkConnected(mContext)) {
                        info.type = PopupInfo.DRM_INVALID_AQUIRELICENSE;
                        info.text1 = PopupString.DRM_TEXT_FAIL_ACQUIRE_LICENSE;
                        // Resetting the counter before the thread calls acquireRights makes the
                        // first attempt count as 1, so the error listener allows exactly one retry
                        // for this request.
                        mAcquireTry = 0;
                        if (mOnPlayReadyListener != null) {
                            mOnPlayReadyListener.onAcquireStatus(path,
                                    OnPlayReadyListener.PLAYREADY_ACQUIRE_RIGHTS_START);
                        }

                        // The popup returns immediately with AQUIRELICENSE; the real outcome
                        // arrives later through OnPlayReadyListener.
                        new Thread() {
                            @Override
                            public void run() {
                                acquireRights(path);
                            }
                        }.start();

                    } else {
                        // Without network, an expired license and a never-acquired license get
                        // different texts under the same popup type.
                        if (status == DrmStore.RightsStatus.RIGHTS_EXPIRED) {
                            info.type = PopupInfo.DRM_INVALID_PLAYREADY_DRM;
                            info.text1 = PopupString.DRM_TEXT_LICENSE_EXPIRED;
                        } else {
                            info.type = PopupInfo.DRM_INVALID_PLAYREADY_DRM;
                            info.text1 = PopupString.DRM_TEXT_NO_NETWORK;
                        }
                    }
                    break;
                // Any other status needs no popup.
                default:
                    info.type = PopupInfo.DRM_VALID_NOPOPUP;
                    break;
            }
        }

        return info;
    }

    /**
     * Starts as connected and becomes false only when a telephony manager exists, mobile data is
     * not connected and isWifiEnabled is false. A missing telephony manager therefore counts as
     * connected.
     */
    private boolean isNetworkConnected(Context context) {
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        boolean available = true;
        if (mgr != null && mgr.getDataState() != TelephonyManager.DATA_CONNECTED) {
            // No secondary data connection is available, so only Wi-Fi is left to check
            TelephonyManager secondMgr = null;
            if (secondMgr == null
                    || secondMgr.getDataState() != TelephonyManager.DATA_CONNECTED) {
                if (!isWifiEnabled(context)) {
                    available = false;
                }
            }
        }
        iLog.d(TAG, "isNetworkConnected " + available);
        return available;
    }

    /**
     * False when Wi-Fi is off, or when it is on but the connection reports IP address 0. A null
     * connection info leaves the result true.
     */
    private boolean isWifiEnabled(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean available = true;
        if (!manager.isWifiEnabled()) {
            available = false;
        } else {
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getIpAddress() == 0) {
                available = false;
            }
        }
        iLog.d(TAG, "isWifiEnabled " + available);
        return available;
    }

    /**
     * The path's MIME type selects the plugin. The counter and mPath are updated before the client
     * call so that listener callbacks triggered by it see this attempt. Callers ignore the
     * returned status.
     */
    private int acquireRights(String path) {
        DrmInfoRequest reqInfo = new DrmInfoRequest(
                DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, getDrmMimeType(path));
        reqInfo.put("drm_path", path);
        mAcquireTry++;
        mPath = path;
        return mClient.acquireRights(reqInfo);
    }

    /**
     * Returns -1 unless the PLAY constraints have category DRM2_COUNT and a remaining-count value;
     * for example, category "1" with remaining "2" returns 2.
     */
    private int getRemainCounts(String path) {
        int remain = -1;
        ContentValues values = mClient.getConstraints(path, DrmStore.Action.PLAY);

        // getCategory returns UNDEFINED for null constraints, so values is only dereferenced after
        // a COUNT category has been confirmed.
        if (getCategory(values) == DRM2_COUNT) {
            Object remainCount = values.get(DrmStore.ConstraintsColumns.REMAINING_REPEAT_COUNT);

            if (remainCount != null) {
                iLog.d(TAG, "getRemainedCounts() : " + remainCount);
                remain = Integer.parseInt(remainCount.toString());
            }
        }

        return remain;
    }

    /**
     * The MIME type comes from the extension, and the plugin's "URL" entry is returned as is, null
     * when the plugin gives none.
     */
    public String getUrlInfo(String path) {
        String mime = getDrmMimeType(path);
        DrmInfoRequest request = new DrmInfoRequest(
                DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, mime);
        request.put("drm_path", path);
        DrmInfo info = mClient.acquireDrmInfo(request);

        return (String) info.get("URL");
    }

    /**
     * Returns null for unrecognised extensions. For LGT files it returns a DateTime whose ui stays
     * 0 (DETAIL_UNLIMITED), and expiry is filled only when mLgDrm exists.
     */
    public DrmDetailInfo getDrmDetailInfo(String path) {
        DrmDetailInfo info = null;
        int type = getDrmType(path);

        switch (type) {
            case DRM_TYPE_OMA:
                info = getOmaDetailInfo(path);
                break;
            case DRM_TYPE_PLAYREADY:
                info = getPlayReadyDetailInfo(path);
                break;
            case DRM_TYPE_LGT:
                DrmDetailInfo.DateTime d = new DrmDetailInfo.DateTime();
                if (mLgDrm != null) {
                    d.expiry = mLgDrm.getExpireDate(path);
                }
                info = d;
                break;
            default:
                // Nothing to do
                break;
        }

        return info;
    }

    /**
     * Maps the OMA PLAY-constraint category to a detail layout. Each branch expects the columns
     * for its category to be present, and UNDEFINED or combined categories yield null.
     */
    private DrmDetailInfo getOmaDetailInfo(String path) {
        DrmDetailInfo info = null;
        ContentValues values = mClient.getConstraints(path, DrmStore.Action.PLAY);

        switch (getCategory(values)) {
            case DRM2_UNLIMITED: {
                info = new DrmDetailInfo();
                info.ui = DrmDetailInfo.DETAIL_UNLIMITED;
                break;
            }
            case DRM2_COUNT: {
                DrmDetailInfo.Count count = new DrmDetailInfo.Count();
                count.ui = DrmDetailInfo.DETAIL_COUNT;

                count.remain =
                        values.get(DrmStore.ConstraintsColumns.REMAINING_REPEAT_COUNT).toString();
                count.max = values.get(DrmStore.ConstraintsColumns.MAX_REPEAT_COUNT).toString();

                info = count;
                break;
            }
            case DRM2_DATETIME: {
                DrmDetailInfo.DateTime date = new DrmDetailInfo.DateTime();
                date.ui = DrmDetailInfo.DETAIL_DATETIME;

                date.start =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_START_TIME).toString();
                date.expiry =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_EXPIRY_TIME).toString();

                info = date;
                break;
            }
            case DRM2_INTERVAL: {
                DrmDetailInfo.Interval interval = new DrmDetailInfo.Interval();
                interval.ui = DrmDetailInfo.DETAIL_INTERVAL;

                interval.original =
                        values.get(LICENSE_ORIGINAL_INTERVAL).toString();
                interval.available =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_AVAILABLE_TIME).toString();

                info = interval;
                break;
            }
            case DRM2_TIMED_COUNT: {
                DrmDetailInfo.TimedCount tCount = new DrmDetailInfo.TimedCount();
                tCount.ui = DrmDetailInfo.DETAIL_TIMED_COUNT;

                tCount.start =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_START_TIME).toString();
                tCount.available =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_AVAILABLE_TIME).toString();
                tCount.remain =
                        values.get(DrmStore.ConstraintsColumns.REMAINING_REPEAT_COUNT).toString();
                tCount.max = values.get(DrmStore.ConstraintsColumns.MAX_REPEAT_COUNT).toString();

                info = tCount;
                break;
            }
            default:
                // Nothing to do
                info = null;
                break;
        }

        return info;
    }

    /**
     * Maps PlayReady license states to detail layouts. UNTIL and FROM_UNTIL share DETAIL_DATETIME
     * and differ only in whether start is set. COUNT_FROM, COUNT_UNTIL and COUNT_FROM_UNTIL all
     * use DETAIL_COUNT_FROM_UNTIL, with only their own fields filled.
     */
    private DrmDetailInfo getPlayReadyDetailInfo(String path) {
        DrmDetailInfo info = null;
        ContentValues values = mClient.getConstraints(path, DrmStore.Action.PLAY);

        switch (getCategory(values)) {
            case DRM_LICENSE_STATE_NORIGHT: {
                info = new DrmDetailInfo();
                info.ui = DrmDetailInfo.DETAIL_NORIGHT;
                break;
            }
            case DRM_LICENSE_STATE_UNLIM: {
                info = new DrmDetailInfo();
                info.ui = DrmDetailInfo.DETAIL_UNLIMITED;
                break;
            }
            case DRM_LICENSE_STATE_COUNT: {
                DrmDetailInfo.Count count = new DrmDetailInfo.Count();
                count.ui = DrmDetailInfo.DETAIL_COUNT;

                count.remain =
                        values.get(DrmStore.ConstraintsColumns.REMAINING_REPEAT_COUNT).toString();
                count.max = values.get(DrmStore.ConstraintsColumns.MAX_REPEAT_COUNT).toString();

                info = count;
                break;
            }
            case DRM_LICENSE_STATE_FROM: {
                DrmDetailInfo.DateTime date = new DrmDetailInfo.DateTime();
                date.ui = DrmDetailInfo.DETAIL_FROM;
                date.start =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_START_TIME).toString();
                info = date;
                break;
            }
            case DRM_LICENSE_STATE_UNTIL: {
                DrmDetailInfo.DateTime date = new DrmDetailInfo.DateTime();
                date.ui = DrmDetailInfo.DETAIL_DATETIME;
                date.expiry =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_EXPIRY_TIME).toString();
                info = date;
                break;
            }
            case DRM_LICENSE_STATE_FROM_UNTIL: {
                DrmDetailInfo.DateTime date = new DrmDetailInfo.DateTime();
                date.ui = DrmDetailInfo.DETAIL_DATETIME;
                date.start =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_START_TIME).toString();
                date.expiry =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_EXPIRY_TIME).toString();
                info = date;
                break;
            }
            case DRM_LICENSE_STATE_COUNT_FROM: {
                DrmDetailInfo.TimedCount tCount = new DrmDetailInfo.TimedCount();
                tCount.ui = DrmDetailInfo.DETAIL_COUNT_FROM_UNTIL;
                tCount.start =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_START_TIME).toString();
                tCount.remain =
                        values.get(DrmStore.ConstraintsColumns.REMAINING_REPEAT_COUNT).toString();
                tCount.max =
                        values.get(DrmStore.ConstraintsColumns.MAX_REPEAT_COUNT).toString();
                info = tCount;
                break;
            }
            case DRM_LICENSE_STATE_COUNT_UNTIL: {
                DrmDetailInfo.TimedCount tCount = new DrmDetailInfo.TimedCount();
                tCount.ui = DrmDetailInfo.DETAIL_COUNT_FROM_UNTIL;
                tCount.expiry =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_EXPIRY_TIME).toString();
                tCount.remain =
                        values.get(DrmStore.ConstraintsColumns.REMAINING_REPEAT_COUNT).toString();
                tCount.max =
                        values.get(DrmStore.ConstraintsColumns.MAX_REPEAT_COUNT).toString();
                info = tCount;
                break;
            }
            case DRM_LICENSE_STATE_COUNT_FROM_UNTIL: {
                DrmDetailInfo.TimedCount tCount = new DrmDetailInfo.TimedCount();
                tCount.ui = DrmDetailInfo.DETAIL_COUNT_FROM_UNTIL;
                tCount.start =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_START_TIME).toString();
                tCount.expiry =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_EXPIRY_TIME).toString();
                tCount.remain =
                        values.get(DrmStore.ConstraintsColumns.REMAINING_REPEAT_COUNT).toString();
                tCount.max =
                        values.get(DrmStore.ConstraintsColumns.MAX_REPEAT_COUNT).toString();
                info = tCount;
                break;
            }
            case DRM_LICENSE_STATE_EXPIRATION_AFTER_FIRSTUSE: {
                DrmDetailInfo.Interval interval = new DrmDetailInfo.Interval();
                interval.ui = DrmDetailInfo.DETAIL_INTERVAL;
                interval.original =
                        values.get(LICENSE_ORIGINAL_INTERVAL).toString();
                interval.available =
                        values.get(DrmStore.ConstraintsColumns.LICENSE_AVAILABLE_TIME).toString();
                info = interval;
                break;
            }
            case DRM_LICENSE_STATE_FORCE_SYNC: {
                info = new DrmDetailInfo();
                info.ui = DrmDetailInfo.DETAIL_UNKNOWN;
                break;
            }
            default:
                // Nothing to do
                info = null;
                break;
        }

        return info;
    }

    /**
     * Parses license_category from the constraints. Null constraints, a missing value or a
     * non-numeric value (after its stack trace is printed) all give UNDEFINED; for example, "3"
     * gives 3 and "abc" gives -1.
     */
    private int getCategory(ContentValues values) {
        if (values == null) {
            iLog.d(TAG, "getCategory constraint is null ");
            return UNDEFINED;
        }

        Object type = values.get(LICENSE_CATEGORY_COLUMN);
        if (type == null) {
            return UNDEFINED;
        }

        int categoryType = UNDEFINED;
        try {
            categoryType = Integer.parseInt(type.toString());
            iLog.d(TAG, "getCategory: categoryType : " + categoryType);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return categoryType;
    }

    /**
     * The option-menu request always goes to the OMA plugin, whatever the file's extension. A null
     * answer or a "fail" status leaves both options false.
     */
    public OptionInfo getOptionInfo(String path) {
        DrmInfoRequest reqInfo = new DrmInfoRequest(TYPE_GET_OPTION_MENU, OMA_PLUGIN_MIME);
        reqInfo.put("drm_path", path);
        DrmInfo optionInfo = mClient.acquireDrmInfo(reqInfo);
        OptionInfo optionResult = new OptionInfo();
        if (optionInfo != null) {
            String status = optionInfo.get(INFO_STATUS).toString();
            iLog.i(TAG, "status req1: " + "TYPE_GET_OPTION_MENU" + status);
            if (!"fail".equals(status)) {
                optionResult.ringtone = optionInfo.get(DRM_OPTION_RINGTONE).toString()
                        .equals("1");
                optionResult.share = optionInfo.get(DRM_OPTION_SHARE).toString().equals("1");
            }
        }
        return optionResult;

    }

    /**
     * Builds the full OptionInfo and returns only its ringtone flag.
     */
    public boolean supportRingtone(String path) {
        OptionInfo options = getOptionInfo(path);

        return (options.ringtone) ? true : false;
    }

    /**
     * Stricter than isValidInternal: only RIGHTS_VALID for the RINGTONE action passes, so
     * unrecognised codes are rejected here.
     */
    public boolean isValidRingTone(String path) {
        int status = mClient.checkRightsStatus(path, DrmStore.Action.RINGTONE);
        if (status == DrmStore.RightsStatus.RIGHTS_VALID) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches the suffix case-insensitively; for example, "Song.DCF" gives DRM_TYPE_OMA and
     * "a.wma" gives DRM_TYPE_PLAYREADY.
     */
    private int getDrmType(String file) {
        int type = DRM_TYPE_UNKNOWN;

        if (file != null) {
            file = file.toLowerCase();
            if (file.endsWith(".dcf")) {
                type = DRM_TYPE_OMA;
            } else if (file.endsWith(".pya") ||
                    file.endsWith(".wmv") ||
                    file.endsWith(".wma") ||
                    file.endsWith(".pyv")) {
                type = DRM_TYPE_PLAYREADY;
            }
        }
        return type;
    }

    /**
     * Covers more extensions than getDrmType. A .avi, .mkv or .divx file can therefore pass isDrm
     * yet get DRM_TYPE_UNKNOWN, which leads to the no-popup default in getDrmPopupInfo and a null
     * detail.
     */
    private String getDrmMimeType(String file) {
        String mime = null;

        if (file != null) {
            file = file.toLowerCase();
            if (file.endsWith(".dcf")) {
                mime = OMA_PLUGIN_MIME;
            } else if (file.endsWith(".pya")) {
                mime = PR_PLUGIN_MIME;
            } else if (file.endsWith(".wmv")) {
                mime = "video/x-ms-wmv";
            } else if (file.endsWith(".wma")) {
                mime = "audio/x-ms-wma";
            } else if (file.endsWith(".pyv")) {
                mime = "video/vnd.ms-playready.media.pyv";
            } else if (file.endsWith(".avi")) {
                mime = "video/mux/AVI";
            } else if (file.endsWith(".mkv")) {
                mime = "video/mux/MKV";
            } else if (file.endsWith(".divx")) {
                mime = "video/mux/DivX";
            }
        }
        return mime;
    }

}
