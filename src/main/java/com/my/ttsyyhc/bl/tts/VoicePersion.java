/*
 * Holds the data describing one voice: name, display text, language code (ZH, ZH_EN or EN) and two
 * flags.
 */
package com.my.ttsyyhc.bl.tts;

public class VoicePersion {
	public boolean mIsFree = true;
	public boolean mIsMan = true;
	public String  mShow;
	public String  mLanguage;
	public String  mName;
	public static final String ZH = "ZH";
	public static final String ZH_EN = "ZH_EN";
	public static final String EN = "EN";
	
	/**
	 * Each constructor sets one flag and leaves the other at its default of true.
	 */
	public VoicePersion(String name,String show,String language ,boolean isFree) {
		mName = name;
		mShow = show;
		mLanguage = language;
		mIsFree = isFree;
	}
	public VoicePersion(String name,String show, boolean isMan ,String language) {
		mName = name;
		mShow = show;
		mLanguage = language;
		mIsMan = isMan;
	}
}
