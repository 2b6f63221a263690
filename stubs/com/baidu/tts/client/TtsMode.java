// Stand-in for Baidu TTS's TtsMode: offline-mixed or online synthesis.
package com.baidu.tts.client;

public enum TtsMode {
    MIX, ONLINE
}
