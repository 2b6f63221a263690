package com.my.player.source;

/**
 * A raw PCM file to play: its path, format, and where to start (ms).
 */
public class PlaySourceConfig {
	private String path;
	private int sampleRate;
	/**
	 * AudioPlayer plays 1 as mono and any other value as stereo.
	 */
	private int channelCount;
	/**
	 * AudioPlayer plays 8 as 8-bit and any other value as 16-bit. Its byte arithmetic divides by
	 * 8.
	 */
	private int bitDepth;
	/**
	 * Defaults to 0, the file start. AudioPlayer rounds it down to a whole frame.
	 */
	private int startPosition;

	/** @param type the kind of source; 0, a PCM file, is the only kind. */
	public PlaySourceConfig(int type) {
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public int getBitDepth() {
		return bitDepth;
	}

	public void setBitDepth(int bitDepth) {
		this.bitDepth = bitDepth;
	}

	public int getStartPosition() {
		return startPosition;
	}

	/** Where playback starts, in ms from the beginning of the file. */
	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}
}
