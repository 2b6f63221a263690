/*
 * Deletes a file or a whole directory tree, and reads a file's size.
 */
package com.my.util.file;

import java.io.File;

public class FileHelper {

    /**
     * 删除文件或目录（连同目录里的内容）
     */
    public static boolean delete(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File f) {
        // listFiles is null for a plain file, so the recursion stops there; children go first
        // because only an empty directory can be deleted.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        return f.delete();
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }
}
