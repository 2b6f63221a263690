/*
 * A reply with status plus a flat track list that starts empty.
 */
package com.my.ttsyyhc.bl.bizinterface.model;

import java.util.ArrayList;

public class UserMusicItems extends BaseResult
{
    private static final long serialVersionUID = 1L;
    
    public ArrayList<BgMusicItem> items = new ArrayList<BgMusicItem>();
}
