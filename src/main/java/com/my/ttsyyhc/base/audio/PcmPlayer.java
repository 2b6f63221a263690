/*
 * Plays a 16 kHz mono 16-bit PCM file on its own thread while the file may still be growing.
 * playThread marks the playback that is currently running. play() ends any older one and starts a
 * new thread, which runs playFile. stop() and the end of playFile both go through the synchronized
 * release. Only the caller that clears the field reports, so each thread ends with exactly one of
 * onPlayPaused, onPlayFinished or onPlayError.
 */
package com.my.ttsyyhc.base.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.RandomAccessFile;

/**
 * 边合成边播放：读取仍在写入的 16-bit 单声道 16kHz PCM 文件，经 AudioTrack 播放。
 * 读到文件末尾后等待文件继续增长，超过 WAIT_MS 没有新数据即视为播放结束。
 */
public class PcmPlayer {

    private static final int SAMPLE_RATE = 16000;
    private static final int WAIT_MS = 1000;

    public interface PcmPlayerListener {
        void onPlayStarted();

        void onPlayPaused();

        void onPlayError(String message);

        void onPlayFinished();
    }

    private PcmPlayerListener listener;
    /**
     * Compared by identity inside the play loop, so clearing or replacing it makes a running
     * thread leave its loop at the next pass.
     */
    private volatile Thread playThread;

    public PcmPlayer(PcmPlayerListener listener) {
        this.listener = listener;
    }

    public void play(final String path) {
        // An older playback is reported as paused before the new thread starts.
        stop();
        Thread thread = new Thread() {
            public void run() {
                playFile(this, path);
            }
        };
        playThread = thread;
        thread.start();
    }

    /** 用户停止：通知 onPlayPaused */
    public void stop() {
        Thread thread = playThread;
        if (thread != null && release(thread)) {
            // Called on the caller's thread. The other callbacks come from the play thread.
            listener.onPlayPaused();
        }
    }

    /**
     * Clears the field only if it still holds this thread. A thread already replaced by a newer
     * play() returns false and stays silent.
     */
    private synchronized boolean release(Thread thread) {
        if (playThread != thread) {
            return false;
        }
        playThread = null;
        return true;
    }

    private void playFile(Thread self, String path) {
        AudioTrack track = null;
        RandomAccessFile file = null;
        String error = null;
        try {
            file = new RandomAccessFile(path, "r");
            // 3200 bytes is 100 ms of audio at 16000 samples/s * 2 bytes, used when the platform
            // minimum is smaller.
            int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            track.play();
            listener.onPlayStarted();
            byte[] buffer = new byte[3200];
            int idle = 0;
            // Ends when this thread is no longer current, or after WAIT_MS of idle time: 50 sleeps
            // of 20 ms with no new data.
            while (playThread == self && idle < WAIT_MS) {
                // 只读整帧（2字节），文件还在写入时末尾可能是半个采样
                int read = file.read(buffer, 0, (int) Math.min(buffer.length, (file.length() - file.getFilePointer()) / 2 * 2));
                if (read > 0) {
                    track.write(buffer, 0, read);
                    // Any data resets the idle count, so a file that keeps growing keeps playing.
                    idle = 0;
                } else {
                    Thread.sleep(20);
                    idle += 20;
                }
            }
            track.stop();
        } catch (Exception e) {
            error = e.toString();
        } finally {
            try {
                if (track != null) {
                    track.release();
                }
                if (file != null) {
                    file.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reports only if neither stop() nor a newer play() took the thread first; error carries
        // the exception text.
        if (release(self)) {
            if (error == null) {
                listener.onPlayFinished();
            } else {
                listener.onPlayError(error);
            }
        }
    }
}
