/*
 * Creates the app's folders and saves or loads single objects through Java serialization, turning
 * read and write failures into null or false.
 */
package com.my.ttsyyhc.bl.data;

import android.content.Context;

import com.my.ttsyyhc.bl.config.AppPathConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 应用目录和本地数据文件（对象序列化保存）
 */
public class DataStore {

    public static void init(Context context) {
        // The root folder is made first; each subfolder path comes from AppPathConfig, and folders
        // that already exist are left alone.
        AppPathConfig.ensureRootPath();
        String[] dirs = {AppPathConfig.getSamplesDir(), AppPathConfig.getVoiceDataDir(), AppPathConfig.getConfDir(),
                AppPathConfig.getLogDir(), AppPathConfig.getMusicDir(), AppPathConfig.getTmpDir(), AppPathConfig.getWorksDir()};
        for (String dir : dirs) {
            new File(dir).mkdirs();
        }
    }

    /**
     * Any failure, such as a missing file, a corrupt stream or a class mismatch, returns null, so
     * callers treat null as no data.
     */
    public static Object read(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean write(String path, Serializable data) {
        // Parent folders are created first, so a new path can be written directly.
        new File(path).getParentFile().mkdirs();
        // try-with-resources closes the stream even when writing throws. The file is replaced, not
        // appended to.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(data);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
