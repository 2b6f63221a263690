/*
 * One local audio track as read by LocalMusicScanner from MediaStore.
 */
package com.my.ttsyyhc.bl.music;

public class LocalMusicItem
{
    public String title;
    
    public String artist;
    
    public String path;
    
    /** 单位：毫秒 */
    public int duration;
    
    public long size;
}
