/*
 * Hands start-up straight to EncoderBase.init; this class does nothing else.
 */
package com.jalnovik.audio;

import sdk.miraeye.codec.EncoderBase;

/**
 * Set up once at application start, before any encoder is configured.
 */
public class AudioModule {
    public static void init() {
        EncoderBase.init();
    }
}
