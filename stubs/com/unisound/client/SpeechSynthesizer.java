// Stand-in for Unisound's offline SpeechSynthesizer: playText writes a 200 ms tone per character (16-bit mono 16 kHz PCM) through the IAudioSource, with events 2102, 2106 and 2107.
package com.unisound.client;

import android.content.Context;

public class SpeechSynthesizer {
    private static final int EVENT_SYNTHESIZE_START = 2102;
    private static final int EVENT_PLAYING_START = 2106;
    private static final int EVENT_PLAYING_END = 2107;

    private static final int RATE = 16000;
    private static final int SAMPLES_PER_CHAR = RATE / 5;

    private SpeechSynthesizerListener listener;
    private IAudioSource audioSource;
    private volatile int job;
    private volatile boolean paused;

    public SpeechSynthesizer(Context context, String appKey, String secret) {
    }

    // Options (service mode, speed, volume, voice name) are accepted; the tones do not depend on them.
    public void setOption(int key, Object value) {
    }

    public void setTTSListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public void init(String config) {
    }

    public void setAudioSource(IAudioSource audioSource) {
        this.audioSource = audioSource;
    }

    // Starts a new job on a worker thread; a job still running is dropped.
    public void playText(final String text) {
        final int myJob = ++job;
        paused = false;
        new Thread(new Runnable() {
            public void run() {
                listener.onEvent(EVENT_SYNTHESIZE_START);
                if (audioSource.openAudioOut() != 0) {
                    listener.onError(-1, "openAudioOut failed");
                    return;
                }
                listener.onEvent(EVENT_PLAYING_START);
                for (int i = 0; i < text.length(); i++) {
                    while (paused && myJob == job) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (myJob != job) {
                        audioSource.closeAudioOut();
                        return;
                    }
                    byte[] pcm = tone(text.charAt(i));
                    audioSource.writeData(pcm, pcm.length);
                }
                audioSource.closeAudioOut();
                if (myJob == job) {
                    listener.onEvent(EVENT_PLAYING_END);
                }
            }
        }).start();
    }

    // 160 ms of sine at a pitch taken from the character (two octaves from 220 Hz), then 40 ms of silence.
    private static byte[] tone(char c) {
        double freq = 220 * Math.pow(2, (c % 24) / 12.0);
        byte[] pcm = new byte[SAMPLES_PER_CHAR * 2];
        for (int i = 0; i < SAMPLES_PER_CHAR * 4 / 5; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * freq * i / RATE));
            pcm[i * 2] = (byte) s;
            pcm[i * 2 + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    public void stop() {
        job++;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
