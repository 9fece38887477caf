/*
 * Offers the current track over an NFC beam from an Activity, choosing between a direct-share MIME
 * record and a plain file URI push. The constructor registers two NfcAdapter callbacks only when
 * the device has an adapter, and callers set the path with setFilePath before a beam.
 * createNdefMessage reads the direct-share switch from the settings package's preferences. It then
 * either builds a JSON payload record through createMimeRecord and getDirectShareMessage, or falls
 * back to beam push URIs. Each outcome is stored in mMode, which the push-complete callback reads
 * to decide whether to start the direct-share service; failing cases open a help popup instead.
 */
package com.sec.android.mmapp.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Environment;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SbeamManager {
    private static final String CLASSNAME = SbeamManager.class.getSimpleName();

    // PREFS NAMEs and KEY VALUEs
    private static final String GLOBAL_SETTINGS_PREFERENCE_PACKAGE = "com.android.settings";
    /**
     * Name and key of the preferences file, inside the settings package, that holds the
     * direct-share on/off switch.
     */
    private static final String PREF_SBEAM_NAME = "pref_sbeam";
    private static final String PREF_KEY_SBEAM = "SBeam_on_off";

    // Direct Share Definitions
    private static final String MIME_TYPE_DIRECT_SHARE_MUSIC = "text/DirectShareMusic";
    private static final String SBEAM_APPLICATION_PACKAGE = "com.sec.android.directshare";
    private static final String EXTRA_SBEAM_OFF = "s_beam_off";
    private static final String EXTRA_SBEAM_NO_FILE = "no_file_selected";
    private static final String EXTRA_SBEAM_DRM = "from_drm_file";
    private static final String EXTRA_SBEAM_CLOUD = "from_cloud_file";
    private static final String ACTION_DIRECT_SHARE_HELP_POPUP = "com.sec.android.directshare.DirectSharePopUp";
    private static final String ACTION_DIRECT_SHARE = "com.sec.android.directshare.DIRECT_SHARE_START_ACTION";
    private static final String EXTRA_POPUP_MODE = "POPUP_MODE";

    /**
     * Outcome codes stored in mMode; only SBEAM_MODE_NORMAL, or a mode never set, leads to the
     * direct-share service being started after a push.
     */
    private static final int SBEAM_MODE_NORMAL = 1;
    private static final int SBEAM_MODE_OFF = 2;
    private static final int SBEAM_MODE_NO_FILE = 3;
    private static final int SBEAM_MODE_DRM = 4;
    private static final int SBEAM_MODE_CLOUD = 5;
    private static final int ABEAM_MODE_NORMAL = 6;

    /**
     * Written by the NFC message callback and read in onNdefPushComplete; it starts at 0, which
     * matches no constant.
     */
    private int mMode;
    private String mPath;
    private Activity mActivity;
    private DrmManager mDrmManager;

    /**
     * Paths that begin with this prefix are treated as streamed rather than local files.
     */
    private static final String STREAM_PATH = "http";

    /**
     * If the device has no NFC adapter, mActivity and mDrmManager stay null and no callbacks are
     * registered, so setFilePath only stores the path.
     */
    public SbeamManager(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter == null) {
            iLog.d(CLASSNAME, "This device does not support NFC");
        } else {
            mActivity = activity;
            mDrmManager = DrmManager.getInstance(mActivity);

            nfcAdapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
                @Override
                public NdefMessage createNdefMessage(NfcEvent event) {
                    NdefMessage ndefMessage = null;
                    iLog.d(CLASSNAME, "createNdefMessage - isEnableSBeam()" + isEnableSBeam());
                        // With no path set, no message is produced and mMode keeps its previous
                        // value.
                        if (mPath == null) {
                            iLog.e(CLASSNAME, "createNdefMessage - mPath is null");
                        } else if (isEnableSBeam()) {
                            NdefRecord directShareRecord = createMimeRecord(
                                    MIME_TYPE_DIRECT_SHARE_MUSIC,
                                    mPath);
                            // A null record, as in any help-popup case, returns a null message and
                            // leaves the beam push URIs as they were.
                            if (directShareRecord != null) {
                                // Clears any URI set by an earlier fallback beam so that only the
                                // NDEF message is offered.
                                nfcAdapter.setBeamPushUris(null, mActivity);
                                ndefMessage = new NdefMessage(new NdefRecord[] { directShareRecord,
                                        NdefRecord.createApplicationRecord(SBEAM_APPLICATION_PACKAGE) });
                            }
                        } else {
                            // Switch off: the file is beamed by URI instead, except DRM files, for
                            // which the push URIs are cleared so nothing is offered.
                            Uri uri = Uri.fromFile(new File(mPath));
                            if (!mDrmManager.isDrm(mPath)) { // Check for drm contents
                                nfcAdapter.setBeamPushUris(new Uri[] { uri }, mActivity);
                            } else {
                                nfcAdapter.setBeamPushUris(null, mActivity);
                            }
                            mMode = ABEAM_MODE_NORMAL;
                        }
                    return ndefMessage;
                }
            }, activity);

            nfcAdapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback() {

                @Override
                public void onNdefPushComplete(NfcEvent event) {
                    // The listed failure modes and the URI fallback stop here; the default branch
                    // covers SBEAM_MODE_NORMAL and the initial 0.
                    switch (mMode) {
                        case SBEAM_MODE_OFF:
                        case SBEAM_MODE_NO_FILE:
                        case SBEAM_MODE_DRM:
                        case SBEAM_MODE_CLOUD:
                        case ABEAM_MODE_NORMAL:
                            break;
                        default:
                            Intent intent = new Intent(ACTION_DIRECT_SHARE);
                            mActivity.startService(intent);
                            break;
                    }
                    iLog.d(CLASSNAME, "onNdefPushComplete mMode : " + mMode);
                }
            }, activity);
        }
    }

    /**
     * Reads another package's preferences through createPackageContext; a missing package, a
     * denied read or an absent key all give false.
     */
    private boolean isEnableSBeam() {
        boolean isEnableSbeam = false;
        try {
            SharedPreferences sharedPreferences = mActivity.createPackageContext(
                    GLOBAL_SETTINGS_PREFERENCE_PACKAGE, 0).getSharedPreferences(
                    PREF_SBEAM_NAME,
                    Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS);
            isEnableSbeam = sharedPreferences.getBoolean(PREF_KEY_SBEAM, false);
        } catch (PackageManager.NameNotFoundException e) {
            iLog.e(CLASSNAME, e.getMessage());
        } catch (SecurityException e) {
            iLog.e(CLASSNAME, e.getMessage());
        }
        return isEnableSbeam;
    }

    public void setFilePath(String path) {
        iLog.d(CLASSNAME, "setFilePath - path: " + path);
        mPath = path;
    }

    private NdefRecord createMimeRecord(String mimeType, String path) {
        NdefRecord record = null;
        String message = getDirectShareMessage(mimeType, new String[] { path });
        // Checks run in this order, so the switch outranks an empty payload, a streamed path and
        // DRM; the payload is built before the checks even when it goes unused. Each failing case
        // records its mode and opens the matching help popup.
        if (!isEnableSBeam()) {
            mMode = SBEAM_MODE_OFF;
            startDirectShareHelpPopup(EXTRA_SBEAM_OFF);
        } else if ("".equals(message)) {
            mMode = SBEAM_MODE_NO_FILE;
            startDirectShareHelpPopup(EXTRA_SBEAM_NO_FILE);
        } else if(path != null && path.startsWith(STREAM_PATH)) {
            mMode = SBEAM_MODE_CLOUD;
            startDirectShareHelpPopup(EXTRA_SBEAM_CLOUD);
        } else if (mDrmManager.isDrm(mPath)) {
            mMode = SBEAM_MODE_DRM;
            startDirectShareHelpPopup(EXTRA_SBEAM_DRM);
        } else {
            mMode = SBEAM_MODE_NORMAL;
            byte[] bMessage = message.getBytes();
            iLog.d(CLASSNAME, "createMimeRecord mMode : " + mMode);
            // The payload is the JSON string's bytes in the platform default charset, with an
            // empty record id.
            record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, MIME_TYPE_DIRECT_SHARE_MUSIC.getBytes(),
                    new byte[0], bMessage);
        }
        return record;
    }

    private void startDirectShareHelpPopup(String extra) {
        iLog.d(CLASSNAME, "startDirectShareHelpPopup - extra: " + extra);
        Intent intent = new Intent(ACTION_DIRECT_SHARE_HELP_POPUP);
        intent.putExtra(EXTRA_POPUP_MODE, extra);
        mActivity.startActivity(intent);
    }

    /**
     * Builds the JSON payload: the Wi-Fi MAC with its first octet changed, the MIME type, and one
     * entry per path holding its name, its path relative to external storage, its length and its
     * absolute path. A failure in number parsing, JSON building or a null value gives an empty
     * string.
     */
    private String getDirectShareMessage(String mimeType, String[] fileName) {
        String ret = "";
        JSONObject jsonObject = new JSONObject();
        try {
            WifiManager mng = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = mng.getConnectionInfo();
            if (wifiInfo != null) {
                // Splits the MAC string after its first two hex digits, e.g. "a4" and the rest.
                String macAddressFirst = wifiInfo.getMacAddress().substring(0, 2);
                String macAddressLast = wifiInfo.getMacAddress().substring(2,
                        wifiInfo.getMacAddress().length());

                // set the locally administered bit of the first octet
                if (macAddressFirst.substring(0, 1).equals("0")) {
                    // Integer.toHexString drops a leading zero, so it is put back: "00" gives 0|2
                    // = 2, hex "2", then "02".
                    jsonObject.put("mac", ("0" + Integer.toHexString(Integer.parseInt(
                            macAddressFirst, 16) | 0x02)
                            + macAddressLast).toLowerCase());
                } else {
                    // e.g. "a4" gives 164|2 = 166, hex "a6"; lowercasing keeps the joined string
                    // in one case.
                    jsonObject.put("mac", (Integer.toHexString(Integer.parseInt(macAddressFirst,
                            16) | 0x02) + macAddressLast).toLowerCase());
                }
            }

            jsonObject.put("mimeType", mimeType);
            JSONArray fileList = new JSONArray();
            // createMimeRecord passes a single path, so the list holds one item there.
            for (int i = 0; fileName.length > i; i++) {
                File file = new File(fileName[i]);
                File exPath = Environment.getExternalStorageDirectory();
                JSONObject item = new JSONObject();
                item.put("fileName", file.getName());
                // e.g. /storage/emulated/0/Music/a.mp3 under an external root of
                // /storage/emulated/0 gives /Music/a.mp3; a path outside that root is kept whole.
                item.put("subPath", file.getAbsolutePath().replace(exPath.getAbsolutePath(), ""));
                // File.length returns 0 for a missing file, so no error is raised here.
                item.put("fileLen", file.length());
                item.put("filepath", file.getAbsolutePath());
                fileList.put(item);
            }
            jsonObject.put("list", fileList);
            ret = jsonObject.toString();
        } catch (NumberFormatException e) {
            iLog.e(CLASSNAME, e.getMessage());
        } catch (JSONException e) {
            iLog.e(CLASSNAME, e.getMessage());
        } catch (NullPointerException e) {
            iLog.e(CLASSNAME, e.getMessage());
        }
        return ret;
    }
}
