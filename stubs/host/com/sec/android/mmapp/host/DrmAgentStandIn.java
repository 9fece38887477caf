/*
 * Host stand-in for the device's DRM agent (the native side of android.drm.DrmManagerClient),
 * installed as a Robolectric shadow through robolectric.properties. It knows DRM files by their
 * type (OMA .dcf and PlayReady media), reports each OMA file as forward-locked content, holds no
 * rights for any file, and every license acquisition fails through the client's error listener.
 * Its info requests include the device's own types (file info, option menu), which
 * VendorInfoRequest lets DrmInfoRequest accept.
 */
package com.sec.android.mmapp.host;

import android.content.ContentValues;
import android.drm.DrmErrorEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DrmManagerClient.class)
public class DrmAgentStandIn {
    private static final String OMA_MIME = "application/vnd.oma.drm.content";
    private static final int OMA_FORWARD_LOCK = 0;
    private static final int TYPE_GET_DRMFILE_INFO = 14;
    private static final int TYPE_GET_OPTION_MENU = 16;

    @RealObject
    private DrmManagerClient mClient;
    private DrmManagerClient.OnErrorListener mErrorListener;

    @Implementation
    protected synchronized void setOnErrorListener(DrmManagerClient.OnErrorListener listener) {
        mErrorListener = listener;
    }

    @Implementation
    protected boolean canHandle(String path, String mimeType) {
        return OMA_MIME.equals(mimeType) || (mimeType != null && mimeType.contains("ms-"));
    }

    @Implementation
    protected int checkRightsStatus(String path) {
        return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
    }

    @Implementation
    protected int checkRightsStatus(String path, int action) {
        return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
    }

    @Implementation
    protected ContentValues getConstraints(String path, int action) {
        return new ContentValues();
    }

    @Implementation
    protected DrmInfo acquireDrmInfo(DrmInfoRequest request) {
        DrmInfo info = new DrmInfo(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, new byte[] { 0 },
                request.getMimeType());
        switch (request.getInfoType()) {
            case TYPE_GET_DRMFILE_INFO:
                info.put("type", OMA_FORWARD_LOCK);
                break;
            case TYPE_GET_OPTION_MENU:
                info.put("status", "success");
                info.put("bRingtone", "0");
                info.put("bSendAs", "0");
                break;
            default:
                break;
        }
        return info;
    }

    @Implementation
    protected int acquireRights(DrmInfoRequest request) {
        final DrmManagerClient.OnErrorListener listener = mErrorListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(mClient,
                    new DrmErrorEvent(0, DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED, "no license server")));
        }
        return DrmManagerClient.ERROR_UNKNOWN;
    }

    @Implementation
    protected void release() {
        mErrorListener = null;
    }

    @Implements(DrmInfoRequest.class)
    public static class VendorInfoRequest {
        @Implementation
        protected static boolean isValidType(int infoType) {
            return (infoType >= DrmInfoRequest.TYPE_REGISTRATION_INFO
                    && infoType <= DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_PROGRESS_INFO)
                    || infoType == TYPE_GET_DRMFILE_INFO || infoType == TYPE_GET_OPTION_MENU;
        }
    }
}
