/*
 * Wraps the private SharedPreferences file "iflytts" in typed getters and setters for ad removal,
 * background music, voice, playback, list and tip settings. Each getter starts from a hard-coded
 * default and reads the key only if it exists; an exception during the read also yields that
 * default. Each setter opens an editor, puts one value and commits it, swallowing any exception.
 * One shared instance keeps the first Context passed to getInstance.
 */
package com.my.ttsyyhc.bl.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {

	private static AppSettings instance = null;
	private Context context;
	/**
	 * Opened once in the constructor; every read and write goes through this one file.
	 */
	private SharedPreferences prefs = null;

	public static synchronized AppSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AppSettings(context);
		}
		return instance;
	}

	private AppSettings(Context context) {
		this.context = context;
		// MODE_PRIVATE keeps the file readable only by this app's user id.
		prefs = context.getSharedPreferences("iflytts",
				Context.MODE_PRIVATE);
	}

	/**
	 * An absent key means true, so ad removal counts as on until setDelAds(false) is stored.
	 */
	public boolean isDelAds() {
		boolean ret = true;
		try {
			// If the key holds a non-boolean, getBoolean throws ClassCastException; the catch
			// swallows it and true is returned.
			if (prefs.contains("IsDelAds".toString())) {
				ret = prefs.getBoolean("IsDelAds".toString(), true);
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setDelAds(boolean value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("IsDelAds".toString(), value);
			// commit stores the value synchronously before returning; its boolean result is
			// discarded.
			editor.commit();
		} catch (Exception e) {
		}
	}

	public void setBackgroundMusic(boolean value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("IsBackgroundMusic".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public boolean isBackgroundMusic() {
		// Like the clipboard and next-tip flags, this defaults to true when the key is absent.
		boolean ret = true;
		try {
			if (prefs.contains("IsBackgroundMusic".toString())) {
				ret = prefs.getBoolean("IsBackgroundMusic".toString(), true);
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setClipboardEnable(boolean value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("IsClipboardEnable".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public boolean isClipboardEnable() {
		boolean ret = true;
		try {
			if (prefs.contains("IsClipboardEnable".toString())) {
				ret = prefs.getBoolean("IsClipboardEnable".toString(), true);
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setBackgroundMusicVolume(float value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat("BackgroundMusicVolume".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public float getBackgroundMusicVolume() {
		// Both volume settings default to 0.5f, and nothing here limits a stored float to any
		// range.
		float ret = 0.5f;
		try {
			if (prefs.contains("BackgroundMusicVolume".toString())) {
				ret = prefs.getFloat("BackgroundMusicVolume".toString(), 0.5f);
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setTextVolume(float value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat("TextVolume".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public float getTextVolume() {
		float ret = 0.5f;
		try {
			if (prefs.contains("TextVolume".toString())) {
				ret = prefs.getFloat("TextVolume".toString(), 0.5f);
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setBackgroundMusicName(String value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("BackgroundMusicName".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns version 0 when no background music version has been stored.
	 */
	public int getBackgroundMusicVersion() {
		int ret = 0;
		try {
			if (prefs.contains("BackgroundMusicVersion".toString())) {
				ret = prefs.getInt("BackgroundMusicVersion".toString(), 0);
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setBackgroundMusicVersion(int value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("BackgroundMusicVersion".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public String getBackgroundMusicName() {
		// The same literal is passed to getString below, so an absent key and an unreadable key
		// give one value.
		String ret = "\u94bb\u77f3";
		try {
			if (prefs.contains("BackgroundMusicName".toString())) {
				ret = prefs.getString("BackgroundMusicName".toString(), "\u94bb\u77f3");
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setSampleExpand(boolean value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("SampleExpand".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public boolean isSampleExpand() {
		// Both expand flags default to false, unlike the boolean settings above.
		boolean ret = false;
		try {
			if (prefs.contains("SampleExpand".toString())) {
				ret = prefs.getBoolean("SampleExpand".toString(), false);
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setWorkExpand(boolean value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("WorkExpand".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public boolean isWorkExpand() {
		boolean ret = false;
		try {
			if (prefs.contains("WorkExpand".toString())) {
				ret = prefs.getBoolean("WorkExpand".toString(), false);
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setVoiceSpeed(int value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("VoiceSpeed".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Stored as an int by setVoiceSpeed but returned as a decimal string: a stored 80 comes back
	 * as "80", and an absent key gives "50".
	 */
	public String getVoiceSpeed() {
		String ret = "50";
		try {
			if (prefs.contains("VoiceSpeed".toString())) {
				ret = String.valueOf(prefs.getInt("VoiceSpeed".toString(), 50));
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setVoicePersionName(String value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("VoicePersionName".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public String getVoicePersionName() {
		String ret = "\u5c0f\u7f8e";
		try {
			if (prefs.contains("VoicePersionName".toString())) {
				ret = prefs.getString("VoicePersionName".toString(), "\u5c0f\u7f8e");
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Writes the same VoicePersionName key as setVoicePersionName, so whichever setter ran last
	 * decides what getVoicePersionName returns.
	 */
	public void setVoicePersionNameValue(String value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("VoicePersionName".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public void setBDVoicePersionId(String value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("BDVoicePersionId".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public String getBDVoicePersionId() {
		// Returns the string "0" when no id has been stored.
		String ret = "0";
		try {
			if (prefs.contains("BDVoicePersionId".toString())) {
				ret = prefs.getString("BDVoicePersionId".toString(), "0");
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setPlayType(int value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("PlayType".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}

	public int getPlayType() {
		// Play type defaults to 2 when unset.
		int ret = 2;
		try {
			if (prefs.contains("PlayType".toString())) {
				ret = prefs.getInt("PlayType".toString(), 2);
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public boolean isShowNextTip() {
		boolean ret = true;
		try {
			// The key is spelled ISShowNextTip with a capital S, and the getter and setter must
			// keep that exact spelling to share the value.
			if (prefs.contains("ISShowNextTip".toString())) {
				ret = prefs.getBoolean("ISShowNextTip".toString(), true);
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public void setShowNextTip(boolean value) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("ISShowNextTip".toString(), value);
			editor.commit();
		} catch (Exception e) {
		}
	}
	
    public int getSampleListVersion() {
        // An absent key reads as version 3, not 0 as for the background music version.
        int ret = 3;
        try {
            if (prefs.contains("samplelistversion".toString())) {
                ret = prefs.getInt("samplelistversion".toString(), 3);
            }
        } catch (Exception e) {
        }
        return ret;
    }
    
    public void setSampleListVersion(int value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("samplelistversion".toString(), value);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Writes true under edittip_hasshow each time it is called.
     */
    public void markEditTipShown() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("edittip_hasshow".toString(), true);
            editor.commit();
        } catch (Exception e) {
        }
    }
    
    public long getLastApplyTime(){
    	// A time of 0 means no apply time has been stored; the unit is whatever the caller passed
    	// to setLastApplyTime.
    	long time = 0;
    	try{
            if (prefs.contains("LastApplyTime".toString())) {
                time = prefs.getLong("LastApplyTime".toString(), 0);
            }
    	}catch(Exception e){
    		
    	}
    	return time;
    }
    
    public void setLastApplyTime(long time){
    	try{
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("LastApplyTime".toString(), time);
            editor.commit();
    	}catch(Exception e){
    		
    	}
    }

}
