/*
 * Stand-in for the vendor audio manager: maps an output index to its audio device bit, in the
 * order of the platform's output device bits (2 = speaker, 3 = wired headset, 4 = headphone, ...).
 */
package android.media;

public class SamsungAudioManager {
    public static int getDeviceOut(int index) {
        return 1 << (index - 1);
    }
}
