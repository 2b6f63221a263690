/*
 * Reports whether external storage is mounted, gives its root path, and gives the usable space
 * under a path.
 */
package com.my.util;

import android.os.Environment;

import java.io.File;

/**
 * 存储卡状态和空间
 */
public class StorageUtil {

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 可用空间（字节）
     */
    public static long getAvailableSize(String path) {
        // getUsableSpace returns 0 when the path names no partition, for example when it doesn't
        // exist.
        return new File(path).getUsableSpace();
    }
}
