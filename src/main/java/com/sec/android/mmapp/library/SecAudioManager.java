package com.sec.android.mmapp.library;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.media.RemoteControlClient;
import android.media.SamsungAudioManager;
import android.provider.Settings;
import android.util.Log;

import com.sec.android.mmapp.util.ReflectionUtil;

/**
 * Wrapper around the AudioManager with helpers for Samsung specific
 * audio paths and parameters.
 */
public class SecAudioManager {
    /**
     * The device is unknown which means that the value can not be casted to integer values.
     */
    public static final int DEVICE_OUT_UNKOWN = -10;

    public static final String ACTION_AUDIO_BECOMING_NOISY_SEC = "android.media.AUDIO_BECOMING_NOISY_SEC";

    public static final String RINGER_MODE_CHANGED_ACTION = "android.media.RINGER_MODE_CHANGED";

    public static final String EXTRA_RINGER_MODE = "android.media.EXTRA_RINGER_MODE";

    public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    public static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    public static final String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";

    /**
     * The device representing the bluetooth output
     */
    public static final int DEVICE_OUT_BT = SamsungAudioManager.getDeviceOut(8);

    /**
     * The device representing the bluetooth SCO output
     */
    private static final int DEVICE_OUT_BT_SCO = SamsungAudioManager
            .getDeviceOut(7);

    /**
     * The device representing the EarJack output
     */
    public static final int DEVICE_OUT_EAR_JACK = SamsungAudioManager
            .getDeviceOut(4)
            | SamsungAudioManager.getDeviceOut(3);

    /**
     * The device representing the LineOut output
     */
    public static final int DEVICE_OUT_LINE_OUT = SamsungAudioManager
            .getDeviceOut(13);

    // AudioHW definition
    public static final int DEVICE_OUT_HDMI = SamsungAudioManager.getDeviceOut(9);
    public static final int DEVICE_OUT_SPEAKER = SamsungAudioManager
            .getDeviceOut(2);

    private AudioManager mAudioManager;

    private static SecAudioManager sSecAudioManager;

    private SecAudioManager(Context context) {
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static SecAudioManager getInstance(Context context) {
        if (sSecAudioManager == null) {
            sSecAudioManager = new SecAudioManager(context);
        }
        return sSecAudioManager;
    }

    /**
     * Registers the remote control client for providing information to display on the remote control.
     */
    public void registerRemoteControlClient(RemoteControlClient rcClient) {
        mAudioManager.registerRemoteControlClient(rcClient);
    }

    /**
     * Unregisters the remote control client that was providing information to display on the remote control.
     */
    public void unregisterRemoteControlClient(RemoteControlClient rcClient) {
        mAudioManager.unregisterRemoteControlClient(rcClient);
    }

    /**
     * Registers the remote control receiver to receive media button key events.
     */
    public void registerMediaButtonEventReceiver(ComponentName cp) {
        mAudioManager.registerMediaButtonEventReceiver(cp);
    }

    /**
     * Unregisters the remote control receiver that was receiving media button key events.
     */
    public void unregisterMediaButtonEventReceiver(ComponentName cp) {
        mAudioManager.unregisterMediaButtonEventReceiver(cp);
    }

    public int requestAudioFocus(AudioManager.OnAudioFocusChangeListener l, int streamType, int durationHint) {
        return mAudioManager.requestAudioFocus(l, streamType, durationHint);
    }

    public int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener l) {
        return mAudioManager.abandonAudioFocus(l);
    }

    /**
     * Returns true if any recording is active
     * @return true if any recording is active.
     */
    public boolean isRecordActive() {
        return Boolean.TRUE.equals(ReflectionUtil.invoke(mAudioManager,
                ReflectionUtil.getMethod(AudioManager.class, "isRecordActive")));
    }

    /**
     * Returns true if any FMRadio is active.
     * @return true if any FMRadio is active.
     */
    public boolean isFMActive() {
        return Boolean.TRUE.equals(ReflectionUtil.invoke(mAudioManager,
                ReflectionUtil.getMethod(AudioManager.class, "isFMActive")));
    }

    /**
     * @return true if the extra speaker is on.
     */
    public boolean isExtraSpeakerDockOn() {
        return Boolean.TRUE.equals(ReflectionUtil.invoke(mAudioManager,
                ReflectionUtil.getMethod(AudioManager.class, "isExtraSpeakerDockOn")));
    }

    /**
     * Checks whether wired headset is connected or not
     * @return true if the wired headset is connected.
     */
    public boolean isWiredHeadsetOn() {
        return mAudioManager.isWiredHeadsetOn();
    }

    public void dismissVolumePanel() {
        ReflectionUtil.invoke(mAudioManager, ReflectionUtil.getMethod(AudioManager.class, "dismissVolumePanel"));
    }

    public float getMidiVolume() {
        return Float.parseFloat(mAudioManager.getParameters(SITUATION_MIDI + IMPLICIT));
    }

    public float getMidiSpeakerVolume() {
        return Float.parseFloat(mAudioManager.getParameters(SITUATION_MIDI + SPEAKER_VOLUME));
    }

    public float getMidiHeadsetVolume() {
        return Float.parseFloat(mAudioManager.getParameters(SITUATION_MIDI + HEADSET_VOLUME));
    }

    /**
     * [Internal function] To get current audioPath
     *
     * @return current audioPath device
     */
    private int getAudioPath() {
        String audioPathString = mAudioManager
                .getParameters("audioParam;outDevice");

        int audioPath = SecAudioManager.DEVICE_OUT_SPEAKER; // For the case of any error,
                                                            // here sets it as Speaker

        if (audioPathString == null || "".equals(audioPathString)) {
            Log.e("AudioManager", "AudioManager.getParameters('audioParam;outDevice')"
                    + " is wrong so return as Speaker. Path is : " + audioPathString);
        } else {
            try {
                audioPath = Integer.valueOf(audioPathString);
            } catch (NumberFormatException e) {
                Log.e("AudioManager", "AudioManager.getParameters('audioParam;outDevice')"
                        + " is wrong so return as Speaker. Path is : " + audioPathString);
            }
        }
        return audioPath;
    }

    public int getCurrentAudioPath() {
        int audioPath = getAudioPath();
        int path = SecAudioManager.DEVICE_OUT_SPEAKER;

        if (isSpeaker(audioPath)) {
            path = SecAudioManager.DEVICE_OUT_SPEAKER;
        } else if (isBt(audioPath) || isBtSco(audioPath)) {
            path = SecAudioManager.DEVICE_OUT_BT;
        } else if (isLineOut(audioPath)) {
            path = SecAudioManager.DEVICE_OUT_LINE_OUT;
        } else if (isHdmi(audioPath)) {
            path = SecAudioManager.DEVICE_OUT_HDMI;
        } else if (isEarjack(audioPath)) {
            path = SecAudioManager.DEVICE_OUT_EAR_JACK;
        }

        return path;
    }

    /**
    * @return true if headset connected.
    */
    private boolean isEarjack(int audioPath) {
        return ((SecAudioManager.DEVICE_OUT_EAR_JACK & audioPath) != 0);
    }

    /**
     * @return true if bt connected.
     */
    private boolean isBt(int audioPath) {
        return ((SecAudioManager.DEVICE_OUT_BT & audioPath) != 0);
    }

    /**
     * @return true if sco connected.
     */
    private boolean isBtSco(int audioPath) {
        return ((SecAudioManager.DEVICE_OUT_BT_SCO & audioPath) != 0);
    }

    /**
     * @return true if speaker connected
     */
    private boolean isSpeaker(int audioPath) {
        return ((SecAudioManager.DEVICE_OUT_SPEAKER & audioPath) != 0);
    }

    /**
     * @return true if HDMI connected
     */
    private boolean isHdmi(int audioPath) {
        return ((SecAudioManager.DEVICE_OUT_HDMI & audioPath) != 0);
    }

    /**
     * @return true if LineOut connected
     */
    private boolean isLineOut(int audioPath) {
        return ((SecAudioManager.DEVICE_OUT_LINE_OUT & audioPath) != 0);
    }

    public boolean isAudioPathEarjack() {
        int audioPath = getAudioPath();
        return isEarjack(audioPath);
    }

    public boolean isAudioPathBT() {
        int audioPath = getAudioPath();
        return isBt(audioPath);
    }

    public boolean isAudioPathBtModeSco() {
        int audioPath = getAudioPath();
        return isBtSco(audioPath);
    }

    public boolean isAudioPathSpeaker() {
        int audioPath = getAudioPath();
        return isSpeaker(audioPath);
    }

    public boolean isAudioPathLineOut() {
        int audioPath = getAudioPath();
        return isLineOut(audioPath);
    }

    /**
     * Checks whether HDMI is connected or not
     * @return true if the HDMI is connected.
     */
    public boolean isHDMIConnect() {
        int audioPath = getAudioPath();
        return isHdmi(audioPath);
    }

    public void setMediaSilentMode(boolean isMediaSilentMode) {
        ReflectionUtil.invoke(null, ReflectionUtil.getMethod(AudioManager.class, "setMediaSilentMode", boolean.class),
                isMediaSilentMode);
    }

    public boolean isMediaSilentMode() {
        return Boolean.TRUE.equals(ReflectionUtil.invoke(null,
                ReflectionUtil.getMethod(AudioManager.class, "isMediaSilentMode")));
    }

    public static boolean isAllSoundOff(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "all_sound_off", 0) == 1;
    }

    public boolean isStreamMute(int streamType) {
        return mAudioManager.getStreamVolume(streamType) == 0;
    }

    public void setRingerMode(int ringerMode) {
        mAudioManager.setRingerMode(ringerMode);
    }

    public int getRingerMode() {
        return mAudioManager.getRingerMode();
    }

    /**
     * This method is deprecated and blocked mode.
     * @deprecated
     * @hide
     */
    @Deprecated
    public int getLastAudibleStreamVolume(int streamType) {
        return -1;
    }

    public int getStreamMaxVolume(int streamType) {
        return mAudioManager.getStreamMaxVolume(streamType);
    }

    public void adjustStreamVolume(int streamType, int direction, int flags) {
        mAudioManager.adjustStreamVolume(streamType, direction, flags);
    }

    public void setStreamVolume(int streamType, int index, int flags) {
        mAudioManager.setStreamVolume(streamType, index, flags);
    }

    public int getStreamVolume(int streamType) {
        return mAudioManager.getStreamVolume(streamType);
    }

    public void setSmartVoumeEnable(boolean enableSmartVolume) {
        ReflectionUtil.invoke(null, ReflectionUtil.getMethod(AudioManager.class, "setSmartVoumeEnable", boolean.class),
                enableSmartVolume);
    }

    /**
     * Set the sound route to BT.
     *
     * @param context
     */
    public void setSoundPathToBT(Context context) {
        selectRouteInt(1, context);
    }

    /**
     * Set the sound route to Device.
     *
     * @param context
     */
    public void setSoundPathToDevice(Context context) {
        selectRouteInt(0, context);
    }

    private void selectRouteInt(int newRouteInt, Context context) {
        MediaRouter mediaRouter = (MediaRouter)context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (mediaRouter == null) {
            Log.d("AudioManager", "selectRouteInt : mediaRouter is NULL!");
            return;
        }
        final MediaRouter.RouteInfo route;
        if (newRouteInt == 0) {
            route = mediaRouter.getDefaultRoute();
        } else if (newRouteInt == 1) {
            route = (MediaRouter.RouteInfo) ReflectionUtil.invoke(mediaRouter,
                    ReflectionUtil.getMethod(MediaRouter.class, "getA2dpRoute"));
        } else {
            route = null;
        }
        if (route != null) {
            mediaRouter.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, route);
        } else {
            Log.d("AudioManager", "selectRouteInt : routeInfo is NULL!");
        }
    }
    private static final String SITUATION_MIDI = "situation=6";
    private static final String SPEAKER_VOLUME = ";device=1";
    private static final String HEADSET_VOLUME = ";device=2";
    private static final String IMPLICIT = ";device=0";
}
