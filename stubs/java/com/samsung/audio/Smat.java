/*
 * Stand-in for the vendor highlight extractor (native code not available here). It reads PCM WAV
 * files and finds their loudest stretch: the whole seconds up to the loudest one that are at least
 * half as loud as it; the highlight starts at the first of them. Other file types get the
 * unsupported-type code.
 * Codes: init 0 / -3 unsupported type / -7 cannot open; get_stat 5 extracted, 6 quit.
 */
package com.samsung.audio;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Smat {
    private static final int OK = 0;
    private static final int ERR_UNSUPPORT_FILE_TYPE = -3;
    private static final int ERR_NOT_OPEN_FILE = -7;
    private static final int STAT_IDLE = 0;
    private static final int STAT_EXTRACT = 5;
    private static final int STAT_QUIT = 6;

    private String mPath;
    private volatile int mStat = STAT_IDLE;
    private volatile long mHighlightMs;

    public int init(String path, int mode) {
        mStat = STAT_IDLE;
        try (InputStream in = new FileInputStream(path)) {
            mPath = path;
            return readFormat(new DataInputStream(in)) != null ? OK : ERR_UNSUPPORT_FILE_TYPE;
        } catch (IOException e) {
            return ERR_NOT_OPEN_FILE;
        }
    }

    public int extract() {
        if (mPath == null) {
            return ERR_NOT_OPEN_FILE;
        }
        new Thread("Smat extract") {
            @Override
            public void run() {
                long[] energy = secondEnergies(mPath);
                if (mStat == STAT_QUIT) {
                    return;
                }
                int loudest = 0;
                for (int i = 1; i < energy.length; i++) {
                    if (energy[i] > energy[loudest]) {
                        loudest = i;
                    }
                }
                // the stretch runs back over the seconds at least half as loud as the loudest one
                int bestStart = loudest;
                while (bestStart > 0 && energy[bestStart - 1] * 2 >= energy[loudest]) {
                    bestStart--;
                }
                mHighlightMs = bestStart * 1000L;
                mStat = STAT_EXTRACT;
            }
        }.start();
        return OK;
    }

    public int get_stat() {
        return mStat;
    }

    public long get_info() {
        return mHighlightMs;
    }

    public int quit() {
        mStat = STAT_QUIT;
        return OK;
    }

    public int deinit() {
        mPath = null;
        return OK;
    }

    /** Reads the RIFF header up to the data chunk: {channels, sampleRate, bitsPerSample, dataSize}. */
    private static int[] readFormat(DataInputStream in) throws IOException {
        try {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                return null;
            }
            readLE(in, 4);
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) {
                return null;
            }
            int[] format = null;
            while (true) {
                in.readFully(id);
                String chunk = new String(id, "US-ASCII");
                int size = readLE(in, 4);
                if ("fmt ".equals(chunk)) {
                    int audioFormat = readLE(in, 2);
                    int channels = readLE(in, 2);
                    int sampleRate = readLE(in, 4);
                    readLE(in, 6);
                    int bits = readLE(in, 2);
                    in.skipBytes(size - 16);
                    if (audioFormat != 1 || (bits != 8 && bits != 16) || channels < 1 || sampleRate < 1) {
                        return null;
                    }
                    format = new int[] { channels, sampleRate, bits, 0 };
                } else if ("data".equals(chunk)) {
                    if (format != null) {
                        format[3] = size;
                    }
                    return format;
                } else {
                    in.skipBytes(size + (size & 1));
                }
            }
        } catch (EOFException e) {
            return null;
        }
    }

    private static int readLE(DataInputStream in, int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value |= in.readUnsignedByte() << (8 * i);
        }
        return value;
    }

    /** Sum of squared samples of each whole second of the data chunk. */
    private static long[] secondEnergies(String path) {
        try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(path)))) {
            int[] f = readFormat(in);
            int bytesPerSample = f[2] / 8;
            int samplesPerSecond = f[0] * f[1];
            int seconds = Math.max(1, f[3] / (bytesPerSample * samplesPerSecond));
            long[] energy = new long[seconds];
            for (int s = 0; s < seconds; s++) {
                for (int i = 0; i < samplesPerSecond; i++) {
                    int sample = bytesPerSample == 2 ? (short) readLE(in, 2) : in.readUnsignedByte() - 128;
                    energy[s] += (long) sample * sample;
                }
            }
            return energy;
        } catch (IOException | NullPointerException e) {
            return new long[1];
        }
    }
}
