/*
 * Turns little-endian 16-bit PCM bytes into samples and reuses the caller's buffer when it is long
 * enough.
 */
package com.my.util;

public class ByteToShortConverter {

    /**
     * 把len个字节按小端16位转成len/2个short，写进dst的开头；dst不够长时重新分配
     */
    public static short[] convert(byte[] src, int len, short[] dst) {
        // An odd trailing byte is dropped: len 5 gives 2 samples.
        int count = len / 2;
        if (dst == null || dst.length < count) {
            dst = new short[count];
        }
        for (int i = 0; i < count; i++) {
            // The low byte is masked so it stays unsigned, and the high byte carries the sign:
            // 0xFF,0xFF gives -1.
            dst[i] = (short) ((src[2 * i] & 0xff) | (src[2 * i + 1] << 8));
        }
        return dst;
    }
}
