// Stand-in for the iflytts MP3 encoder (a native LAME binding): hands 16-bit PCM to jump3r's LameEncoder.
package com.iflytts.codec;

import de.sciss.jump3r.lowlevel.LameEncoder;
import javax.sound.sampled.AudioFormat;

public class Mp3Encoder {
    private static LameEncoder encoder;
    private static int channels;
    private static int pcmBufferSize;

    // Channels, sample rate, PCM samples per call, LAME quality (0 best .. 9); 0 means success.
    public static int init(int numChannels, int sampleRate, int bufferSize, int quality) {
        try {
            encoder = new LameEncoder(new AudioFormat(sampleRate, 16, numChannels, true, false),
                    LameEncoder.BITRATE_AUTO,
                    numChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                    quality, false);
            channels = numChannels;
            pcmBufferSize = bufferSize;
            return 0;
        } catch (RuntimeException e) {
            encoder = null;
            return -1;
        }
    }

    public static int getPCMBufferSize() {
        return encoder == null ? -1 : pcmBufferSize;
    }

    public static int getMP3BufferSize() {
        return encoder == null ? -1 : pcmBufferSize * channels * 5 / 4 + 7200;
    }

    public static int encodeBuffer(short[] left, short[] right, int samples, byte[] mp3Buf) {
        byte[] pcm = new byte[samples * channels * 2];
        for (int i = 0, p = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++) {
                short s = c == 0 ? left[i] : right[i];
                pcm[p++] = (byte) s;
                pcm[p++] = (byte) (s >> 8);
            }
        }
        try {
            return encoder.encodeBuffer(pcm, 0, pcm.length, mp3Buf);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static int encodeFlush(byte[] mp3Buf) {
        try {
            return encoder.encodeFinish(mp3Buf);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static void unInit() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
