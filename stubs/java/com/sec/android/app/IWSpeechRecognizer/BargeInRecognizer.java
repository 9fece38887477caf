/*
 * Stand-in for the vendor barge-in voice recognizer. There is no speech engine or microphone here:
 * the host hands what the user says to hear. While started, words of the music command set are turned
 * into command numbers (1 next, 2 previous, 3 pause, 4 play, 5 volume up, 6 volume down) and the
 * listener is told.
 */
package com.sec.android.app.IWSpeechRecognizer;

public class BargeInRecognizer {
    private static final int MUSIC_COMMAND_SET = 4;
    private static final String[] MUSIC_COMMANDS = {
        "next", "previous", "pause", "play", "volume up", "volume down"
    };

    private static final java.util.List<BargeInRecognizer> sStarted = new java.util.ArrayList<BargeInRecognizer>();

    private IWSpeechRecognizerListener mListener;
    private int mCommandSet = -1;
    private int mResult = -1;

    public void InitBargeInRecognizer(IWSpeechRecognizerListener listener) {
        mListener = listener;
    }

    public boolean isBargeInEnabled() {
        return true;
    }

    public void startBargeIn(int commandSet) {
        mCommandSet = commandSet;
        sStarted.add(this);
    }

    public void stopBargeIn() {
        mCommandSet = -1;
        sStarted.remove(this);
    }

    public int getIntBargeInResult() {
        return mResult;
    }

    /** Hands what the user says to every started recognizer. */
    public static void hear(String words) {
        for (BargeInRecognizer r : new java.util.ArrayList<BargeInRecognizer>(sStarted)) {
            r.onSpeech(words);
        }
    }

    private void onSpeech(String words) {
        if (mCommandSet != MUSIC_COMMAND_SET || mListener == null) {
            return;
        }
        mResult = -1;
        for (int i = 0; i < MUSIC_COMMANDS.length; i++) {
            if (MUSIC_COMMANDS[i].equalsIgnoreCase(words.trim())) {
                mResult = i + 1;
            }
        }
        mListener.onResults(new String[] { words });
    }
}
