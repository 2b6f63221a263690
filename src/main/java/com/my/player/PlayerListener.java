package com.my.player;

/**
 * Playback events of {@link AudioPlayer}, always delivered on the main thread.
 */
public interface PlayerListener {
	void onPlayStarted();

	void onPlayPaused();

	/**
	 * Sent for stop() and when playback fails. onPlayCompleted is only for a file played to its
	 * end.
	 */
	void onPlayStopped();

	void onPlayCompleted();
}
