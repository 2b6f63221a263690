/*
 * Hands out one lazily created synthesizer per engine, chosen by the static voiceEngine. XFVoice
 * and any unknown value fall to the default branch and get the BdSynthesizer. The method is
 * synchronized, so concurrent callers share a single instance.
 */
package com.my.ttsyyhc.bl.tts;

import android.content.Context;

/**
 * 语音转换合成管理器
 */
public class SynthesizerManage {
    public static final int BDVoice = 0;
    public static final int YZSVoice = 1;
    public static final int XFVoice = 2;
    /**
     * Read on every instance call; changing it switches which cached synthesizer later callers
     * receive.
     */
    public static int voiceEngine = BDVoice;

    public static synchronized BaseSynthesizer instance(Context context) {
        BaseSynthesizer result = null;
        switch (voiceEngine) {
            case BDVoice:
                if (mBdSynthesizer == null)
                    mBdSynthesizer = new BdSynthesizer(context);
                result = mBdSynthesizer;
                break;
            case YZSVoice:
                if (mYZSSynthesizer == null)
                    mYZSSynthesizer = new YZSSynthesizer(context);
                result = mYZSSynthesizer;
                break;
            default:
                if (mBdSynthesizer == null)
                    mBdSynthesizer = new BdSynthesizer(context);
                result = mBdSynthesizer;
                break;
        }
        return result;
    }

    /**
     * The context passed to instance is used only when this cache is still null.
     */
    private static BaseSynthesizer mBdSynthesizer = null;
    private static BaseSynthesizer mYZSSynthesizer = null;
}
