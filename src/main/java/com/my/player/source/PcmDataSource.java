package com.my.player.source;

/**
 * A PCM file given with its format in one call.
 */
public class PcmDataSource extends PlaySourceConfig {

	public PcmDataSource(String path, int sampleRate, int channelCount, int bitDepth) {
		// Type 0 with start position 0, so playback begins at the start of the file.
		super(0);
		setPath(path);
		setSampleRate(sampleRate);
		setChannelCount(channelCount);
		setBitDepth(bitDepth);
	}
}
