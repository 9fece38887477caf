/*
 * Stand-in for the vendor voice engine's result listener.
 */
package com.sec.android.app.IWSpeechRecognizer;

public interface IWSpeechRecognizerListener {
    void onResults(String[] results);
}
