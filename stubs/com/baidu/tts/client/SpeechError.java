// Stand-in for Baidu TTS's SpeechError: an error code and its text, handed to SpeechSynthesizerListener.onError.
package com.baidu.tts.client;

public class SpeechError {
    public int code;
    public String description;
}
