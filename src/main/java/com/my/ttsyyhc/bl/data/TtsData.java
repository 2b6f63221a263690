/*
 * Serializable record of one work or sample: the text, voice, background music, file paths and
 * lyric data, with a formatter for its length.
 */
package com.my.ttsyyhc.bl.data;

import java.io.Serializable;

/**
 * 作品或示例：合成的文本、声音文件和歌词
 */
public class TtsData implements Serializable {
    /**
     * Keeping this fixed lets lists saved earlier deserialize. If it changes, DataStore.read
     * returns null for old files.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String fileName;
    public String title;
    public String desc;
    public String displayName;
    public String birthTime;
    public String text;
    public int textLength;
    public String anchor; // 发音人
    public String bgm; // 背景音乐名
    public int duration; // 毫秒
    public String ttsPcmPath; // 合成的原声PCM
    public String pcmFilePath;
    public String mixPcmPath; // 混音后的PCM
    public String lrcPath;
    public String lrcUrl;
    public String lrcContent;
    public int lrcLength;
    public String audioUrl;

    public String getDuration() {
        int seconds = duration / 1000;
        // Example: 125000 ms gives 125 s, shown as "02:05". Minutes are not limited to two digits.
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
