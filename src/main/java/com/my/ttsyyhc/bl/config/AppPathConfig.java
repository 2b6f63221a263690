/*
 * Builds every app storage path from one root folder, ttsyyhc under the device storage root.
 * Directory getters return the root, the folder name and a trailing separator, so callers append a
 * file name directly. ensureRootPath creates the root when it is missing, and getSampleFilePath
 * creates the samples folder.
 */
package com.my.ttsyyhc.bl.config;

import com.my.util.FileUtils;
import com.my.util.StorageUtil;
import com.my.util.log.DebugLogger;

import java.io.File;

/**
 * 文件路径配置
 *
 */
public class AppPathConfig {
    public static final char separator = File.separatorChar;
    /**
     * These names are public and not final, and the getters read them on each call, so changing
     * one moves all later paths.
     */
    public static String samplesDirName = "samples"; // 样音目录
    public static String voiceDataDirName = "voicedata"; // 语调数据目录
    public static String confDirName = "conf"; // 配置文件目录
    public static String logDirName = "log"; // 日志目录
    public static String musicDirName = "music"; // 原创音乐目录
    public static String tmpDirName = "tmp"; // 临时目录
    public static String worksDirName = "works"; //作品目录

    private static final String defaultRootPath = StorageUtil.getStorageRoot() + separator + "ttsyyhc"; // 主目录默认值

    private static String rootPath = defaultRootPath; // 主目录

    /**
     * A failed mkdirs is only logged, so later writes under the root can still fail.
     */
    public static void ensureRootPath() {
        File rootDir = new File(rootPath);
        if (!rootDir.exists()) {
            boolean mkdirsResult = rootDir.mkdirs();
            if (!mkdirsResult)
                DebugLogger.error("CommonConfig", "initRootPath fail！");
        }
    }

    public static String getSamplesDir() {
        // With the default root this is the storage root, then ttsyyhc, then samples, each
        // followed by the separator.
        return rootPath + separator + samplesDirName + separator;
    }

    public static String getLogDir() {
        return rootPath + separator + logDirName + separator;
    }

    public static String getVoiceDataDir() {
        return rootPath + separator + voiceDataDirName + separator;
    }

    public static String getConfDir() {
        return rootPath + separator + confDirName + separator;
    }

    public static String getSamplePlistPath() {
        // Unlike the directory getters, this returns a file path without a trailing separator.
        return rootPath + separator + confDirName + separator + "sample.plist";
    }

    public static String getMusicDir() {
        return rootPath + separator + musicDirName + separator;
    }

    public static String getTmpDir() {
        return rootPath + separator + tmpDirName + separator;
    }

    public static String getWorksDir() {
        return rootPath + separator + worksDirName + separator;
    }

    /**
     * 根据URL获取样本路径
     *
     * @param url 样本文件URL
     * @return 文件名，不是来源URL
     */
    public static String getSampleFilePath(String url) {
        String fileName = getSamplesDir();
        File f = new File(fileName);
        if (!f.exists()) {
            f.mkdirs();
        }
        fileName += FileUtils.toFileName(url);
        return fileName;
    }
}
