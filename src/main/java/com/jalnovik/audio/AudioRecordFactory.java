/*
 * Opens a 16-bit PCM recorder by trying audio sources in a fixed order and returning the first one
 * that initializes, or null if none does. The caller's sample rate, channel setting and buffer
 * size are reused unchanged for each source.
 */
package com.jalnovik.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.braletro.tookkit.log.Logger;

public class AudioRecordFactory {
    private static final int[] sourceCandidates = {
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION
    };

    public static AudioRecord create(int samplesRate, int channels, int minBufferSize) {
        AudioRecord audioRecord = null;
        for (int audioSource : sourceCandidates) {
            try {
                audioRecord = new AudioRecord(audioSource,
                        samplesRate,
                        channels,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize);
                // A constructed AudioRecord can still be unusable, so any state other than
                // STATE_INITIALIZED counts as failure and the loop moves on to the next source.
                if (audioRecord != null && (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)) {
                    audioRecord = null;
                    Logger.d("AudioRecorderCreator", "audio record is not initialized, source:" + audioSource);
                }
            } catch (Exception e) {
                // A constructor exception, such as one for rejected parameters, is handled like a
                // failed init.
                audioRecord = null;
            }
            if (audioRecord != null) {
                break;
            }
        }
        return audioRecord;
    }
}
