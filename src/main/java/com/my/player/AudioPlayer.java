package com.my.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.my.player.source.PlaySourceConfig;

import java.io.RandomAccessFile;

/**
 * Plays a raw PCM file over AudioTrack on a worker thread. Positions and durations are in ms;
 * listener callbacks run on the main thread.
 */
public class AudioPlayer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PlayerListener listener;
	/** The playback now running, or null. */
	private volatile Playback playback;
	/**
	 * Written by the playback thread and read from any thread, hence volatile.
	 */
	private volatile int position;
	private volatile int duration;

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	/** Plays the source (a PlaySourceConfig or PcmDataSource) from its start position, ending any playback still running. */
	public void play(PlaySourceConfig source) {
		// Only one Playback thread feeds a track. Late posts from the old one are dropped because
		// it is no longer current.
		end();
		position = source.getStartPosition();
		playback = new Playback(source);
		playback.start();
	}

	public void pause() {
		// The listener hears onPlayPaused only if something was actually playing.
		if (end()) {
			post(null, false);
		}
	}

	public void stop() {
		if (end()) {
			post(null, true);
		}
	}

	/** Ends playback without telling the listener, which is dropped. */
	public void release() {
		// Cleared before end(), so posts already queued find no listener.
		listener = null;
		end();
	}

	public boolean isPlaying() {
		return playback != null;
	}

	public int getCurrentPosition() {
		return position;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * Returns whether a playback was running. ended is set before the interrupt, so the woken
	 * thread leaves without reporting.
	 */
	private boolean end() {
		Playback p = playback;
		playback = null;
		if (p == null) {
			return false;
		}
		p.ended = true;
		p.interrupt();
		return true;
	}

	/**
	 * Tells the listener on the main thread. From a playback (from != null): started while it is
	 * still the current one, or its end (done: completed, else stopped by an error). From pause or
	 * stop (from == null): done means stopped, else paused.
	 */
	private void post(final Playback from, final boolean done) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A start or end from a playback that has since been replaced is dropped.
				if (from != null && from != playback) {
					return;
				}
				// The finished playback is forgotten on the main thread, so isPlaying turns false
				// when the listener hears of it.
				if (from != null && (done || from.ended)) {
					playback = null;
				}
				PlayerListener l = listener;
				if (l == null) {
					return;
				}
				if (from == null) {
					if (done) {
						l.onPlayStopped();
					} else {
						l.onPlayPaused();
					}
				} else if (from.ended) {
					l.onPlayStopped();
				} else if (done) {
					l.onPlayCompleted();
				} else {
					l.onPlayStarted();
				}
			}
		});
	}

	private class Playback extends Thread {
		private final PlaySourceConfig source;
		volatile boolean ended;

		Playback(PlaySourceConfig source) {
			this.source = source;
		}

		@Override
		public void run() {
			AudioTrack track = null;
			try {
				RandomAccessFile in = new RandomAccessFile(source.getPath(), "r");
				// Bytes per frame. For example, stereo 16-bit is 2 * 16 / 8 = 4.
				int frameSize = source.getChannelCount() * source.getBitDepth() / 8;
				// For example, 44100 Hz * 4 = 176400 bytes per second. A long keeps the ms
				// products below from overflowing. A channel count or bit depth of 0 makes this 0,
				// and the division below then throws into the error path.
				long bytesPerSecond = (long) source.getSampleRate() * frameSize;
				duration = (int) (in.length() * 1000 / bytesPerSecond);
				// Rounds down to a whole frame. For example, 3 ms at 176400 B/s is byte 529, moved
				// back to 528 so samples stay aligned.
				in.seek(source.getStartPosition() * bytesPerSecond / 1000 / frameSize * frameSize);

				// Any channel count other than 1 plays as stereo, and any depth other than 8 plays
				// as 16-bit.
				int channels = source.getChannelCount() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
				int encoding = source.getBitDepth() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
				int bufferSize = AudioTrack.getMinBufferSize(source.getSampleRate(), channels, encoding);
				track = new AudioTrack(AudioManager.STREAM_MUSIC, source.getSampleRate(), channels, encoding,
						bufferSize, AudioTrack.MODE_STREAM);
				track.play();
				// Posted only after the track is playing. If end() ran meanwhile, the main thread
				// drops it.
				post(this, false);

				byte[] buffer = new byte[bufferSize];
				// The amount of audio one buffer holds. For example, 7056 bytes at 176400 B/s = 40
				// ms.
				long bufferMs = bufferSize * 1000 / bytesPerSecond;
				long begin = SystemClock.elapsedRealtime();
				long writtenMs = 0;
				int read;
				while (!ended && (read = in.read(buffer)) > 0) {
					track.write(buffer, 0, read);
					// Each chunk is rounded down, so writtenMs can trail the real amount slightly.
					writtenMs += read * 1000 / bytesPerSecond;
					// A track that takes data faster than it plays it is fed at the pace of playback.
					long ahead = writtenMs - (SystemClock.elapsedRealtime() - begin);
					// Keeps at most one buffer's worth of audio ahead of the wall clock.
					if (ahead > bufferMs) {
						Thread.sleep(ahead - bufferMs);
					}
					// The smaller of written and elapsed time, so the position never runs past the
					// audio handed over.
					position = source.getStartPosition() + (int) Math.min(writtenMs, SystemClock.elapsedRealtime() - begin);
				}
				in.close();
				// If ended is set here, end() stopped the playback and pause or stop already told
				// the listener, so nothing is posted.
				if (!ended) {
					// Lets the last written data play out.
					long left = writtenMs - (SystemClock.elapsedRealtime() - begin);
					if (left > 0) {
						Thread.sleep(left);
					}
					track.stop();
					// After a completed play, getCurrentPosition equals getDuration.
					position = duration;
					post(this, true);
				}
			} catch (Exception e) {
				// An exception after end(), such as the interrupt waking sleep, stays silent.
				// Otherwise it is reported as onPlayStopped.
				if (!ended) {
					ended = true;
					post(this, true);
				}
			} finally {
				if (track != null) {
					// Released on every path, including errors.
					track.release();
				}
			}
		}
	}
}
