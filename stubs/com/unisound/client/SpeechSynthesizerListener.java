// Stand-in for Unisound's SpeechSynthesizerListener: engine events and errors.
package com.unisound.client;

public interface SpeechSynthesizerListener {
    void onEvent(int event);

    void onError(int code, String message);
}
