// Stand-in for Baidu TTS's AuthInfo (licence check result): there is no Baidu licence here, so it always refuses.
package com.baidu.tts.auth;

public class AuthInfo {

    public static class TtsError {
        public String getDetailMessage() {
            return "auth refused: no Baidu licence";
        }
    }

    public boolean isSuccess() {
        return false;
    }

    public TtsError getTtsError() {
        return new TtsError();
    }
}
