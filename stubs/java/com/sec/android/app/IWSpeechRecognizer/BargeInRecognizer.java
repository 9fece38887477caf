/*
 * Stand-in for the vendor barge-in voice recognizer. There is no speech engine here: the host
 * hands recognised words to onSpeech. While started, words of the music command set are turned
 * into command numbers (1 next, 2 previous, 3 pause, 4 play, 5 volume up, 6 volume down) and the
 * listener is told.
 */
package com.sec.android.app.IWSpeechRecognizer;

public class BargeInRecognizer {
    private static final int MUSIC_COMMAND_SET = 4;
    private static final String[] MUSIC_COMMANDS = {
        "next", "previous", "pause", "play", "volume up", "volume down"
    };

    private static boolean sEnabled = true;

    private IWSpeechRecognizerListener mListener;
    private int mCommandSet = -1;
    private int mResult = -1;

    public void InitBargeInRecognizer(IWSpeechRecognizerListener listener) {
        mListener = listener;
    }

    public boolean isBargeInEnabled() {
        return sEnabled;
    }

    public void startBargeIn(int commandSet) {
        mCommandSet = commandSet;
    }

    public void stopBargeIn() {
        mCommandSet = -1;
    }

    public int getIntBargeInResult() {
        return mResult;
    }

    /** Hands recognised speech to the recognizer; ignored while it is not started. */
    public void onSpeech(String words) {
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
