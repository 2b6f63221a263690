// Stand-in for the iflytts codec's AudioInfo: sample rate and channel count of an audio file.
package com.iflytts.codec;

public class AudioInfo {
    private final int sampleRate;
    private final int channels;

    public AudioInfo(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }
}
