/*
 * Duration in milliseconds: 32000 bytes at 16 bits and 16000 Hz gives 1000.
 */
package com.my.util.audio;

public class AudioUtils {

    /**
     * 单声道PCM的时长（毫秒）
     */
    public static int getPcmDuration(long bytes, int bits, int rate) {
        return (int) (bytes * 1000 / (bits / 8 * rate));
    }
}
