/*
 * Computes a file's MD5 as lowercase hex, reading the file in 8 KB blocks.
 */
package com.my.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtils2 {

    /**
     * 文件内容的MD5，小写十六进制；读不了返回null
     */
    public static String getFileHash(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                md.update(buf, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Each of the 16 digest bytes becomes two hex digits, so a result is always 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
