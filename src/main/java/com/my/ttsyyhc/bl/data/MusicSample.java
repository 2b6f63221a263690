/*
 * Public-field holder for one entry of the sample list, with its audio and lyric locations and its
 * length.
 */
package com.my.ttsyyhc.bl.data;

/**
 * 示例列表（sample.plist / demo.xml）中的一项
 */
public class MusicSample {
    public int id;
    public String title;
    public String musicName;
    public String mp3Url;
    public double totalTime;
    public String lrcUrl;
    public String voiceName;
}
