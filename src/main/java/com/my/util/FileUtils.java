/*
 * Small helpers to check that a file exists, tell a local path from a URL, rename, copy, and take
 * a file name from a URL.
 */
package com.my.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * 是本地文件路径（不是网址）
     */
    public static boolean isFilePath(String path) {
        // A path counts as local only if it starts with the separator, so relative paths and URLs
        // both give false.
        return path != null && path.startsWith(File.separator);
    }

    public static boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public static void copyFile(File src, File dst) throws IOException {
        // The parent directories are created first so the output stream can open; dst must have a
        // parent, and an existing file is overwritten.
        dst.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static boolean copyFile(String src, String dst) {
        try {
            copyFile(new File(src), new File(dst));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 网址最后一段作为文件名
     */
    public static String toFileName(String url) {
        // With no '/', lastIndexOf gives -1 and the whole string comes back; a trailing '/' gives
        // an empty name.
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
