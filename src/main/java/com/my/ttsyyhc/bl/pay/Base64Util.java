/*
 * Wraps the platform Base64: decode accepts the default alphabet, line breaks included, and encode
 * emits a single line with no breaks.
 */
package com.my.ttsyyhc.bl.pay;

import android.util.Base64;

public class Base64Util {

    public static byte[] decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
