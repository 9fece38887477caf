/*
 * Writes small test inputs into a folder and grants the storage permissions these tests need. The
 * inputs are a mono 16-bit WAV with a 44-byte header, a copy whose format code is patched to
 * float, and UTF-8 text files.
 */
package com.sec.android.mmapp;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** Test data: mono 8 kHz 16-bit PCM WAV files, quiet except for one loud second. */
final class TestFiles {
    static final int RATE = 8000;

    /**
     * loudSecond counts from 0. A value outside 0..seconds-1 leaves the whole file quiet. For
     * seconds=3 and loudSecond=1, samples 8000..15999 get amplitude 20000 and the data size is
     * 48000 bytes.
     */
    static File wav(File dir, String name, int seconds, int loudSecond) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        int samples = RATE * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            // DataOutputStream writes big-endian, so each number goes through reverseBytes to give
            // the little-endian fields WAV needs.
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(RATE));
            // The byte rate is 8000 samples × 2 bytes = 16000, the divisor
            // MediaStoreStandIn.wavDuration uses for the duration.
            out.writeInt(Integer.reverseBytes(RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                int amplitude = i / RATE == loudSecond ? 20000 : 100;
                // This makes a square wave of period 20 samples (400 Hz at 8 kHz): ten positive
                // samples, then ten negative.
                out.writeShort(Short.reverseBytes((short) (i % 20 < 10 ? amplitude : -amplitude)));
            }
        }
        return f;
    }

    /** A WAV file whose header says IEEE float samples: it plays, but the highlight finder does not read it. */
    static File floatWav(File dir, String name, int seconds) throws IOException {
        File f = wav(dir, name, seconds, 0);
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "rw")) {
            // Offset 20 is the low byte of the format code, after the 12-byte RIFF header and the
            // 8-byte fmt chunk header. Setting it to 3 marks IEEE float while the sample bytes
            // stay 16-bit.
            raf.seek(20);
            raf.write(3);
        }
        return f;
    }

    static File file(File dir, String name, String content) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        }
        return f;
    }

    static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private TestFiles() {
    }
}
