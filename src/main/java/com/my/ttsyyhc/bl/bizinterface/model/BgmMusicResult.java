/*
 * A status-carrying reply holding background music groups; items may be null.
 */
package com.my.ttsyyhc.bl.bizinterface.model;

import java.util.ArrayList;

public class BgmMusicResult extends BaseResult
{
    private static final long serialVersionUID = 1L;
    
    public ArrayList<BgMusicItems> items;
}
