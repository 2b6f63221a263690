/*
 * Turns samples back into little-endian bytes, and mixes two sample streams, each at its own
 * volume.
 */
package com.my.util.audio;

public class ShortToByteConverter {

    /**
     * 小端16位
     */
    public static byte[] toBytes(short[] src) {
        byte[] dst = new byte[src.length * 2];
        for (int i = 0; i < src.length; i++) {
            // The low byte comes first; the cast keeps only the lower 8 bits.
            dst[2 * i] = (byte) src[i];
            dst[2 * i + 1] = (byte) (src[i] >> 8);
        }
        return dst;
    }

    /**
     * 两路按各自音量相加，取前count个采样，超出16位的截到边界
     */
    public static short[] mix(short[] bgm, float bgmVol, short[] voice, float voiceVol, int count) {
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            // Both arrays need at least count samples. Example: 30000*0.8 + 20000*0.5 = 34000,
            // clamped to 32767.
            int v = (int) (bgm[i] * bgmVol + voice[i] * voiceVol);
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
        return out;
    }
}
