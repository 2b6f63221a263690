/*
 * Holds the status code and description text shared by server reply models.
 */
package com.my.ttsyyhc.bl.bizinterface.model;

import java.io.Serializable;

public class BaseResult implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public String status;
    
    public String descinfo;
}
