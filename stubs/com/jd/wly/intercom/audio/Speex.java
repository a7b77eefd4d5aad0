package com.jd.wly.intercom.audio;

import org.xiph.speex.SpeexDecoder;

import java.io.StreamCorruptedException;

/**
 * Stand-in for the intercom library's Speex codec (not served): decodes narrowband Speex
 * (8 kHz, mono, 160-sample frames) with JSpeex.
 */
public class Speex {
    private static final int FRAME_SIZE = 160;
    private static Speex speex;
    private final SpeexDecoder decoder = new SpeexDecoder();

    private Speex() {
        decoder.init(0, 8000, 1, false);
    }

    public static synchronized Speex getInstance() {
        if (speex == null) {
            speex = new Speex();
        }
        return speex;
    }

    public int getFrameSize() {
        return FRAME_SIZE;
    }

    /**
     * Decodes size bytes of one encoded frame into lin and returns the number of samples.
     */
    public synchronized int decode(byte[] encoded, short[] lin, int size) {
        try {
            decoder.processData(encoded, 0, size);
        } catch (StreamCorruptedException e) {
            return 0;
        }
        return decoder.getProcessedData(lin, 0);
    }

    public void close() {
        synchronized (Speex.class) {
            speex = null;
        }
    }
}
