/*
 * Groups background music tracks under one type id and name; the item list starts empty rather
 * than null.
 */
package com.my.ttsyyhc.bl.bizinterface.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BgMusicItems implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public String typeid;
    
    public String typename;
    
    public ArrayList<BgMusicItem> item = new ArrayList<BgMusicItem>();
}
