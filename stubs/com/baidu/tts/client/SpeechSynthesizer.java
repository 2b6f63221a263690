// Stand-in for Baidu TTS's SpeechSynthesizer: auth() always refuses (licence check), so the engine is never initialised and synthesizes nothing.
package com.baidu.tts.client;

import android.content.Context;
import com.baidu.tts.auth.AuthInfo;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_AUDIO_ENCODE = "audio_encode";
    public static final String AUDIO_ENCODE_AMR = "amr";
    public static final String PARAM_AUDIO_RATE = "audio_rate";
    public static final String AUDIO_BITRATE_AMR_18K25 = "amr_18k25";
    public static final String PARAM_PITCH = "pitch";
    public static final String PARAM_VOLUME = "volume";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "speech_model_file";

    private static final SpeechSynthesizer instance = new SpeechSynthesizer();

    public static SpeechSynthesizer getInstance() {
        return instance;
    }

    public void setContext(Context context) {
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
    }

    public void setAppId(String appId) {
    }

    public void setApiKey(String apiKey, String secretKey) {
    }

    public AuthInfo auth(TtsMode mode) {
        return new AuthInfo();
    }

    /**
     * Every parameter is discarded, so speaker, speed, pitch and volume have no effect here,
     * unlike the engine, which applies them to later synthesis.
     */
    public void setParam(String key, String value) {
    }

    public void initTts(TtsMode mode) {
    }

    public void loadEnglishModel(String speechModel, String textModel) {
    }

    public void loadModel(String speechModel, String textModel) {
    }

    // Without a passed auth the engine is not initialised: nothing is synthesized, no callback, -1.
    public int synthesize(String text) {
        return -1;
    }

    public void stop() {
    }

    public void pause() {
    }

    public void release() {
    }
}
