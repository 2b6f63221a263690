/*
 * One server background music track: id, score, name, size, download URL and md5, each kept as a
 * string.
 */
package com.my.ttsyyhc.bl.bizinterface.model;

import java.io.Serializable;

public class BgMusicItem implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public String id;
    
    public String score;
    
    public String name;
    
    public String size;
    
    public String url;
    
    public String md5;
}
