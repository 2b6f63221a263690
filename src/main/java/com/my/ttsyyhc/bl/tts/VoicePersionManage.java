/*
 * Keeps the app's catalogue of speech voices and the record of which paid voices the user owns.
 * One lazily created instance builds four voice lists in its constructor: two basic engine lists,
 * their concatenation, and a paid list. It also builds two lookup maps, one from key to a
 * single-bit purchase flag and one from key to display name. A purchase ORs the voice's bit into
 * the flag integer kept by CoinManager, and an ownership check ANDs against it, so both rely on
 * the same bit layout. Name lookup falls back from the name map to the combined list and then to
 * the key itself.
 */
package com.my.ttsyyhc.bl.tts;

import android.content.Context;

import com.my.util.text.StringUtils;
import com.my.ttsyyhc.MyApplication;
import com.my.ttsyyhc.bl.account.CoinManager;
import com.my.ttsyyhc.bl.config.EventTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoicePersionManage {
	/** 存储发音人对应的二进制Key */
	private Map<String, Integer> mVoicePersionMap;

	/** 存储发音人Key对应的中文名字 */
	public Map<String, String> mAnchorNameMap;

	public List<VoicePersion> mBdBasicArray;
	public List<VoicePersion> mYZSBasicArray;
	/**
	 * Built from the two lists above by initBasicArray, so it only reflects them as they were when
	 * that ran.
	 */
	public List<VoicePersion> mBasicArray;
	public List<VoicePersion> mPurchaseArray;

	private Context mContext;

	private static VoicePersionManage mSelf = null;

	/**
	 * Creation is synchronized and lazy: the first caller's context is kept, and later calls
	 * ignore their argument.
	 */
	public static synchronized VoicePersionManage instance(Context context) {
		if (mSelf == null) {
			mSelf = new VoicePersionManage(context);
		}
		return mSelf;
	}

	/**
	 * The getters return the live lists, so a caller that edits one changes what every other
	 * caller sees.
	 */
	public List<VoicePersion> getBdList() {
		return mBdBasicArray;
	}

	public List<VoicePersion> getYZSList() {
		return mYZSBasicArray;
	}

	public List<VoicePersion> getFreeList() {
		return mBasicArray;
	}

	public List<VoicePersion> getPayList() {
		return mPurchaseArray;
	}	

	/**
	 * initBasicArray copies the Bd and YZS lists, so those two must be filled first; calling it
	 * earlier would fail because those fields are still null.
	 */
	public VoicePersionManage(Context context) {
		mContext = context;
		initBdBasicArray();
		initYZSBasicArray();
		initBasicArray();
		initPurchaseArray();

		mVoicePersionMap = new HashMap<String, Integer>();
		mVoicePersionMap.put("vixm", 1);// 粤语
		mVoicePersionMap.put("vixr", 2);// 四川话
		mVoicePersionMap.put("vixyun", 4);// 东北话
		mVoicePersionMap.put("vixk", 8);// 河南话
		mVoicePersionMap.put("vixqa", 16);// 湖南话
		mVoicePersionMap.put("vixying", 32);// 陕西话
		mVoicePersionMap.put("vinn", 64);// 楠楠
		mVoicePersionMap.put("vixx", 128);// 蜡笔小新
		mVoicePersionMap.put("vixq", 256);// 小琪
		mVoicePersionMap.put("vixf", 512);// 小峰
		mVoicePersionMap.put("vils", 1024);// 老孙
		mVoicePersionMap.put("vixl", 2048);// 小莉
		mVoicePersionMap.put("vixy", 4096);// 小研
		mVoicePersionMap.put("vimary", 8192);// 玛丽
		mVoicePersionMap.put("Mariane", 16384);// Mariane

		mAnchorNameMap = new HashMap<String, String>();

		mAnchorNameMap.put("xiaoyan", "小燕");
		mAnchorNameMap.put("xiaoyu", "小宇");
		mAnchorNameMap.put("henry", "亨利");
		mAnchorNameMap.put("Catherine", "凯瑟琳");

		mAnchorNameMap.put("vixm", "粤语");
		mAnchorNameMap.put("vixr", "四川话");
		mAnchorNameMap.put("vixyun", "东北话");
		mAnchorNameMap.put("vixk", "河南话");
		mAnchorNameMap.put("vixqa", "湖南话");
		mAnchorNameMap.put("vixying", "陕西话");
		mAnchorNameMap.put("vinn", "楠楠");
		mAnchorNameMap.put("vixx", "蜡笔小新");
		mAnchorNameMap.put("vixq", "小琪");
		mAnchorNameMap.put("vixf", "小峰");
		mAnchorNameMap.put("vils", "老孙");
		mAnchorNameMap.put("vixl", "小莉");
		mAnchorNameMap.put("vixy", "小研");
		mAnchorNameMap.put("vimary", "玛丽");
	}

	public void initBdBasicArray() {
		mBdBasicArray = new ArrayList<VoicePersion>();
		// Uses the constructor overload that takes the boolean before the language tag, unlike the
		// paid list below.
		VoicePersion voicePersion1 = new VoicePersion("0", "小美", false, "ZH_EN");
		mBdBasicArray.add(voicePersion1);
		VoicePersion voicePersion2 = new VoicePersion("1", "小语", true, "ZH_EN");
		mBdBasicArray.add(voicePersion2);
		VoicePersion voicePersion3 = new VoicePersion("3", "老李", true, "ZH_EN");
		mBdBasicArray.add(voicePersion3);
		VoicePersion voicePersion4 = new VoicePersion("4", "丫丫", false, "ZH_EN");
		mBdBasicArray.add(voicePersion4);
		VoicePersion voicePersion5 = new VoicePersion("2", "小风", true, "ZH_EN");
		mBdBasicArray.add(voicePersion5);
	}

	public void initYZSBasicArray() {
		mYZSBasicArray = new ArrayList<VoicePersion>();
		VoicePersion voicePersion1 = new VoicePersion("xiaoli", "小丽", false, "ZH");
		mYZSBasicArray.add(voicePersion1);
		VoicePersion voicePersion2 = new VoicePersion("tangtang", "小丸子", false,"ZH");
		mYZSBasicArray.add(voicePersion2);
		VoicePersion voicePersion3 = new VoicePersion("boy", "小杰", true, "ZH");
		mYZSBasicArray.add(voicePersion3);
		VoicePersion voicePersion4 = new VoicePersion("lzl", "志玲", false, "ZH");
		mYZSBasicArray.add(voicePersion4);
		VoicePersion voicePersion5 = new VoicePersion("sweet", "圆圆", false, "ZH");
		mYZSBasicArray.add(voicePersion5);
		VoicePersion voicePersion6 = new VoicePersion("xiaoming", "小明", true, "ZH");
		mYZSBasicArray.add(voicePersion6);
		VoicePersion voicePersion7 = new VoicePersion("Joe", "Joe(英语)", true, "EN");
		mYZSBasicArray.add(voicePersion7);
	}

	private void initBasicArray() {
		mBasicArray = new ArrayList<VoicePersion>();
		mBasicArray.addAll(mBdBasicArray);
		mBasicArray.addAll(mYZSBasicArray);
	}

	private void initPurchaseArray() {
		mPurchaseArray = new ArrayList<VoicePersion>();
		// Each key here also has a flag in mVoicePersionMap, which is what lets
		// purchaseVoicePersion find it and fire the callback.
		VoicePersion voicePersion1 = new VoicePersion("vixm", "粤语", "ZH", false);
		mPurchaseArray.add(voicePersion1);
		VoicePersion voicePersion2 = new VoicePersion("vixr", "四川话", "ZH", false);
		mPurchaseArray.add(voicePersion2);
		VoicePersion voicePersion3 = new VoicePersion("vixyun", "东北话", "ZH", false);
		mPurchaseArray.add(voicePersion3);
		VoicePersion voicePersion4 = new VoicePersion("vixk", "河南话", "ZH", false);
		mPurchaseArray.add(voicePersion4);
		VoicePersion voicePersion5 = new VoicePersion("vixqa", "湖南话", "ZH", false);
		mPurchaseArray.add(voicePersion5);
		VoicePersion voicePersion6 = new VoicePersion("vixying", "陕西话", "ZH", false);
		mPurchaseArray.add(voicePersion6);
		VoicePersion voicePersion7 = new VoicePersion("vinn", "楠楠\n中文", "ZH", false);
		mPurchaseArray.add(voicePersion7);
		VoicePersion voicePersion8 = new VoicePersion("vixx", "蜡笔小新\n中文", "ZH", false);
		mPurchaseArray.add(voicePersion8);
		VoicePersion voicePersion9 = new VoicePersion("vixq", "小琪\n中文", "ZH", false);
		mPurchaseArray.add(voicePersion9);
		VoicePersion voicePersion10 = new VoicePersion("vixf", "小峰\n中文", "ZH", false);
		mPurchaseArray.add(voicePersion10);
		VoicePersion voicePersion11 = new VoicePersion("vils", "老孙\n中文", "ZH", false);
		mPurchaseArray.add(voicePersion11);
		VoicePersion voicePersion13 = new VoicePersion("vixl", "小莉\n中文", "ZH", false);
		mPurchaseArray.add(voicePersion13);
		VoicePersion voicePersion12 = new VoicePersion("vixy", "小研\n中文", "ZH", false);
		mPurchaseArray.add(voicePersion12);
		VoicePersion voicePersion14 = new VoicePersion("vimary", "玛丽\n英文", "EN", false);
		mPurchaseArray.add(voicePersion14);
	}

	/** 购买发音人事件 */
	public void purchaseVoicePersion(String voicePersion, VoicePersionManageListener listener) {
		// Keys without a flag, including every basic voice, are ignored: nothing is stored and the
		// listener is not called.
		Integer persionInteger = mVoicePersionMap.get(voicePersion);
		if (persionInteger != null) {
			int coinKey = CoinManager.getInstance(mContext).getPurchasedVoiceFlags();
			// Example: stored flags 1 (vixm) plus a purchase of vixr (2) gives 1 | 2 = 3; buying
			// vixm again leaves 3 unchanged.
			coinKey |= persionInteger.intValue();
			CoinManager.getInstance(mContext).setPurchasedVoiceFlags(coinKey);
			// The event and callback fire once per matching paid entry; Mariane has a flag but no
			// entry here, so its bit is saved with no event or callback.
			for (int i = 0; i < mPurchaseArray.size(); i++) {
				VoicePersion persion = mPurchaseArray.get(i);
				if (persion.mName.equals(voicePersion)) {
					EventTracker.reportEvent(mContext, "VoicePersion_Coin_Consume", persion.mShow);
					listener.onPurcaseSuccess(voicePersion);
				}
			}
		}
	}

	/** 判断是否购买了发音人 */
	public boolean isPurchaseVoicePersion(String key) {
		// Starts as true, so any key without a flag, such as a basic voice, counts as owned.
		boolean bool = true;
		if(mVoicePersionMap.get(key)!=null) {
			int coinKey = CoinManager.getInstance(mContext).getPurchasedVoiceFlags();
			// Example: flags 3 with key vixyun (4) gives 3 & 4 = 0, not owned; key vixr (2) gives
			// 2, owned.
			bool = (mVoicePersionMap.get(key).intValue() & coinKey) != 0;
		}
		return bool;
	}

	/** 通过发音人的Key获取名字 */
	public String getVoiceNameByKey(String key) {
		// Reads the map through the singleton rather than through this object, so a separately
		// constructed instance still uses the shared names.
		String name = VoicePersionManage.instance(MyApplication.getInstance()).mAnchorNameMap.get(key);
		// The loop condition stops the scan once a name is found; an empty name from the map also
		// falls through to this scan.
		for (int i = 0; StringUtils.isEmpty(name) && i < mBasicArray.size(); i++) {
			if (mBasicArray.get(i).mName.equals(key)) {
				name = mBasicArray.get(i).mShow;
			}
		}
		if (StringUtils.isEmpty(name)) {
			// The last resort returns the key up to its first newline, e.g. "abc\nxyz" gives
			// "abc", or the whole key if it has none.
			name = key.split("\n")[0];
		}
		return name;
	}

	/**
	 * purchaseVoicePersion calls this directly on its own thread, after the new flags are stored.
	 */
	public interface VoicePersionManageListener {
		void onPurcaseSuccess(String voicePersion);
	}

}
