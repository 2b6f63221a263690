/*
 * Mixes a speech PCM file, repeated repeatCount times, over a background track and writes the
 * result to outputPath. The track comes from inputPath, or from the raw resource rawResId when
 * inputPath is empty. run first computes totalLength, then extendSource may join copies of the
 * track into a temp file and point inputPath at it; only then is the track opened, so this call
 * order matters. Each pass writes a lead, the speech copies with gaps, and then a tail or the rest
 * of the track, with fade chunks at the edges of speech. The temp file is removed in finally.
 */
package com.my.ttsyyhc.ui.tts;

import com.my.util.ByteToShortConverter;
import com.my.util.audio.AudioUtils;
import com.my.common.audio.MixTask;
import com.my.util.audio.ShortToByteConverter;
import com.my.util.text.StringUtils;
import com.my.ttsyyhc.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BgmMixer extends MixTask {

    /**
     * TTS文件路径
     */
    private String sourcePath;

    private int repeatCount;

    private int gapCount;

    private int leadCount;

    private int tailCount;

    private int rawResId;

    private String inputPath;

    /**
     * 是否要循环
     */
    private boolean fillRemaining;

    private String outputPath;

    /**
     * BGM的音量
     */
    private float bgmVolume;

    /**
     * TTS的音量
     */
    private float ttsVolume;

    /**
     * 截取的片段长度
     */
    private double segmentMillis;

    /**
     * 总时间
     */
    private double totalLength;

    private MixCallback listener;

    /**
     * 停止混音
     */
    private boolean cancelled;

    /**
     * 开始TTS的时候，降低背景音音量
     */
    private boolean ducking;

    /**
     * 发音过程中背景音也需要降低得音量
     */
    private float duckVolume;

    /**
     * rawResId is read only by openSource, and only when inputPath is empty; ducking only decides
     * duckVolume.
     */
    public BgmMixer(String sourcePath, String inputPath, int rawResId, int repeatCount, int gapCount, int leadCount, int tailCount, String outputPath, float bgmVolume, float ttsVolume, MixCallback listener, double segmentMillis, boolean ducking,
                    boolean fillRemaining) {
        this.sourcePath = sourcePath;
        this.repeatCount = repeatCount;
        this.gapCount = gapCount;
        this.leadCount = leadCount;
        this.tailCount = tailCount;
        this.rawResId = rawResId;
        this.outputPath = outputPath;
        this.bgmVolume = bgmVolume;
        this.ttsVolume = ttsVolume;
        this.inputPath = inputPath;
        this.listener = listener;
        this.segmentMillis = segmentMillis;
        this.ducking = ducking;
        this.fillRemaining = fillRemaining;
        // When ducking is on, the background plays at 30% of bgmVolume under the speech. For
        // example 0.8 becomes 0.24.
        if (ducking) {
            this.duckVolume = 0.3f * bgmVolume;
        } else {
            this.duckVolume = bgmVolume;
        }
    }

    /**
     * 读取音频流
     */
    private InputStream openSource() throws IOException {
        // Both branches skip 44 bytes, the size of a canonical WAV header, so callers start at the
        // samples after it; the count that skip returns is not checked.
        InputStream in;
        if (StringUtils.isEmpty(inputPath)) {
            in = MyApplication.getInstance().getResources().openRawResource(rawResId);
            in.skip(44);
        } else {
            in = new FileInputStream(inputPath);
            in.skip(44);
        }
        return in;
    }

    /**
     * 计算总时间
     */
    private void computeTotalLength() {
        // Same formula as the plain looper plus a tail term. Lead 1, repeat 3, segmentMillis
        // 5000, gap 2 and tail 1 give 21000.
        totalLength = (leadCount * 1000) + ((repeatCount * segmentMillis) + (repeatCount - 1) * gapCount * 1000) + (tailCount * 1000);
    }

    /**
     * 拓展Bgm
     */
    private void extendSource() throws IOException {
        // Opens and closes the track once, only to take available() after the header skip as its
        // byte count.
        InputStream in = openSource();
        int length = in.available();
        in.close();
        int bgmLength = AudioUtils.getPcmDuration(length, 16, 16000);// 获取BGM的时间
        if (bgmLength < totalLength) {// BGM的时间小于文章的总时
            // Number of copies needed to cover totalLength; a track duration of 8000 against 21000
            // gives ceil(2.625) = 3.
            int times = (int) Math.ceil(totalLength / bgmLength);
            if (times <= 1) {
                return;
            }

            // The temp file sits beside the speech file. It is marked for deletion on exit and is
            // also deleted in run's finally block.
            String path = sourcePath + ".bgmtmp";
            File f = new File(path);
            f.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(f);
            byte[] bytes = new byte[16000];
            for (int i = 0; i < times; i++) {
                // inputPath still names the original here, so each copy is read from it with its
                // header skipped, and the temp file holds the samples joined end to end.
                InputStream source = openSource();
                int readed = source.read(bytes);
                while (readed > 0) {
                    fos.write(bytes, 0, readed);// 将BGM写入文件
                    readed = source.read(bytes);
                }
                source.close();
            }
            fos.close();
            // From now on openSource reads the temp file and still skips its first 44 bytes.
            inputPath = path;
        }
    }

    /**
     * Scales each sample by (1 - 0.7*(i+1)/length) * 1.5 and clamps it to the short range, so gain
     * falls from about 1.5 at the start to 0.45 at the end. For 8000 samples the first factor is
     * about 1.4999 and the last is 0.3 * 1.5.
     */
    private void fadeOut(short[] samples) {
        int length = samples.length;
        float gain = 1.5f;
        float variation = 0.7f;
        for (int i = 0; i < length; i++) {
            int sample = (int) ((1 - variation * (i + 1) / length) * samples[i] * gain);
            if (sample > Short.MAX_VALUE) {
                sample = Short.MAX_VALUE;
            }
            if (sample < Short.MIN_VALUE) {
                sample = Short.MIN_VALUE;
            }
            samples[i] = (short) sample;
        }
    }

    /**
     * Mirror of fadeOut: the factor uses length - i - 1, so gain rises from 0.45 at the first
     * sample to 1.5 at the last, with the same clamping.
     */
    private void fadeIn(short[] samples) {
        int length = samples.length;
        float gain = 1.5f;
        float variation = 0.7f;
        for (int i = 0; i < length; i++) {
            int sample = (int) ((1 - variation * (length - i - 1) / length) * samples[i] * gain);
            if (sample > Short.MAX_VALUE) {
                sample = Short.MAX_VALUE;
            }
            if (sample < Short.MIN_VALUE) {
                sample = Short.MIN_VALUE;
            }
            samples[i] = (short) sample;
        }
    }

    @Override
    public void run() {
        FileInputStream in = null;
        FileOutputStream out = null;
        InputStream bgm = null;
        // The speech file is opened first inside the try, so a missing file fails before any other
        // work and reaches onError.
        try {
            in = new FileInputStream(sourcePath);
            computeTotalLength();
            // Must follow computeTotalLength, since it compares against totalLength. Must come
            // before openSource below, which then picks up the temp file.
            extendSource();
            // 32 bytes per unit of totalLength; a totalLength of 21000 gives 672000 bytes.
            int maxBufferLength = (int) (32 * totalLength);
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }
            bgm = openSource();
            out = new FileOutputStream(outputPath, false);
            // 16000 bytes is 8000 samples of 16-bit audio; two chunks make up one lead, gap or
            // tail unit.
            int readBufferLength = 8000 * 2;// bgm每次读取的数据
            byte[] readBuffer = new byte[readBufferLength];
            byte[] bgmBuffer = new byte[readBufferLength];
            short[] S_readBuffer = new short[readBufferLength / 2];
            short[] S_bgmBuffer = new short[readBufferLength / 2];
            byte[] gapBuffer = new byte[readBufferLength];
            for (int i = 0; i < gapBuffer.length; i++) {
                gapBuffer[i] = 0;
            }

            int writed = 0;

            // The whole sequence repeats until writed reaches maxBufferLength; the check is made
            // only between passes.
            while (!cancelled && writed < maxBufferLength) {
                // Lead chunks mix the track with the all-zero buffer in place of speech, at
                // bgmVolume rather than duckVolume.
                if (leadCount > 0) {// 提前
                    // Lead 2 gives 3 chunks of the track mixed with silence at full bgmVolume,
                    // followed by one chunk that passes through fadeOut.
                    int times = 2 * leadCount - 1;
                    for (int i = 0; i < times; i++) {// 提前播放n轮
                        bgm.read(bgmBuffer);
                        S_bgmBuffer = ByteToShortConverter.convert(bgmBuffer, readBufferLength, S_bgmBuffer);
                        S_readBuffer = ByteToShortConverter.convert(gapBuffer, readBufferLength, S_readBuffer);
                        short[] mixed = ShortToByteConverter.mix(S_bgmBuffer, bgmVolume, S_readBuffer, ttsVolume, S_readBuffer.length);// 音量控制
                        byte[] bytes = ShortToByteConverter.toBytes(mixed);
                        out.write(bytes);
                        writed += readBufferLength;
                    }
                    bgm.read(bgmBuffer);
                    S_bgmBuffer = ByteToShortConverter.convert(bgmBuffer, readBufferLength, S_bgmBuffer);
                    // Fade chunks go straight from the converted track to bytes without the mix
                    // call, so neither bgmVolume nor ttsVolume applies to them, only the fade
                    // gain.
                    fadeOut(S_bgmBuffer);
                    out.write(ShortToByteConverter.toBytes(S_bgmBuffer));
                    writed += readBufferLength;
                }
                // 主要数据
                for (int i = 0; i < repeatCount; i++) {
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                    // 从头读
                    in = new FileInputStream(sourcePath);
                    // During speech the track is mixed at duckVolume, and exactly as many track
                    // bytes are read as speech bytes.
                    int length = in.read(readBuffer);
                    while (length > 0) {
                        // A short final read gets a track buffer of the same size and mixes only
                        // length / 2 samples, and writed grows by length rather than by a full
                        // chunk.
                        if (length < readBufferLength) {
                            byte[] tempBgmBuffer = new byte[length];
                            bgm.read(tempBgmBuffer);
                            S_bgmBuffer = ByteToShortConverter.convert(tempBgmBuffer, length, S_bgmBuffer);
                            S_readBuffer = ByteToShortConverter.convert(readBuffer, length, S_readBuffer);
                            short[] mixed = ShortToByteConverter.mix(S_bgmBuffer, duckVolume, S_readBuffer, ttsVolume, length / 2);// 音量控制
                            byte[] bytes = ShortToByteConverter.toBytes(mixed);
                            out.write(bytes);
                            writed += length;
                        } else {
                            bgm.read(bgmBuffer);
                            S_bgmBuffer = ByteToShortConverter.convert(bgmBuffer, readBufferLength, S_bgmBuffer);
                            S_readBuffer = ByteToShortConverter.convert(readBuffer, readBufferLength, S_readBuffer);
                            short[] mixed = ShortToByteConverter.mix(S_bgmBuffer, duckVolume, S_readBuffer, ttsVolume, S_readBuffer.length);// 音量控制
                            byte[] bytes = ShortToByteConverter.toBytes(mixed);
                            out.write(bytes);
                            writed += readBufferLength;
                        }
                        length = in.read(readBuffer);// 再读一轮
                    }

                    // Between copies the gap is one fadeIn chunk, then 2 * gapCount - 2 chunks at
                    // bgmVolume, then one fadeOut chunk, 2 * gapCount chunks in all. A gapCount of
                    // 1 gives just the two fade chunks.
                    if (i < repeatCount - 1) {
                        if (gapCount <= 0) {
                            continue;
                        }
                        bgm.read(bgmBuffer);
                        S_bgmBuffer = ByteToShortConverter.convert(bgmBuffer, readBufferLength, S_bgmBuffer);
                        fadeIn(S_bgmBuffer);
                        out.write(ShortToByteConverter.toBytes(S_bgmBuffer));
                        writed += readBufferLength;
                        // 间隔时间的bgm
                        int times = 2 * gapCount - 2;
                        for (int j = 0; j < times; j++) {
                            bgm.read(bgmBuffer);
                            S_bgmBuffer = ByteToShortConverter.convert(bgmBuffer, readBufferLength, S_bgmBuffer);
                            S_readBuffer = ByteToShortConverter.convert(gapBuffer, readBufferLength, S_readBuffer);
                            short[] mixed = ShortToByteConverter.mix(S_bgmBuffer, bgmVolume, S_readBuffer, ttsVolume, S_readBuffer.length);// 音量控制
                            byte[] bytes = ShortToByteConverter.toBytes(mixed);
                            out.write(bytes);
                            writed += readBufferLength;
                        }
                        bgm.read(bgmBuffer);
                        S_bgmBuffer = ByteToShortConverter.convert(bgmBuffer, readBufferLength, S_bgmBuffer);
                        fadeOut(S_bgmBuffer);
                        out.write(ShortToByteConverter.toBytes(S_bgmBuffer));
                        writed += readBufferLength;
                    } else {
                        // 随音
                        bgm.read(bgmBuffer);
                        S_bgmBuffer = ByteToShortConverter.convert(bgmBuffer, readBufferLength, S_bgmBuffer);
                        fadeIn(S_bgmBuffer);
                        out.write(ShortToByteConverter.toBytes(S_bgmBuffer));
                        writed += readBufferLength;
                    }
                }

                if (tailCount > 0) {
                    int times = 2 * tailCount - 1;
                    // Stops early once a track read returns no bytes, so a short track can cut the
                    // tail short.
                    for (int i = 0; i < times && bgm.read(bgmBuffer) > 0; i++) {
                        S_bgmBuffer = ByteToShortConverter.convert(bgmBuffer, readBufferLength, S_bgmBuffer);
                        S_readBuffer = ByteToShortConverter.convert(gapBuffer, readBufferLength, S_readBuffer);
                        short[] mixed = ShortToByteConverter.mix(S_bgmBuffer, bgmVolume, S_readBuffer, ttsVolume, S_readBuffer.length);// 音量控制
                        byte[] bytes = ShortToByteConverter.toBytes(mixed);
                        out.write(bytes);
                        writed += readBufferLength;
                    }
                } else if (fillRemaining) {// 全程循环
                    // Reached only when tailCount is 0 or less: the rest of the track is written
                    // until a read returns nothing. writed adds the count of the next read, not
                    // the one just written.
                    int rc = bgm.read(bgmBuffer);
                    while (rc > 0) {
                        S_bgmBuffer = ByteToShortConverter.convert(bgmBuffer, readBufferLength, S_bgmBuffer);
                        S_readBuffer = ByteToShortConverter.convert(gapBuffer, readBufferLength, S_readBuffer);
                        short[] mixed = ShortToByteConverter.mix(S_bgmBuffer, bgmVolume, S_readBuffer, ttsVolume, S_readBuffer.length);// 音量控制
                        byte[] bytes = ShortToByteConverter.toBytes(mixed);
                        out.write(bytes);

                        rc = bgm.read(bgmBuffer);
                        writed += rc;
                    }
                }
            }
            if (cancelled) {
                File f = new File(outputPath);
                // Cancel marks the output for deletion on exit and skips both callbacks.
                f.deleteOnExit();
            } else {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError();
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (bgm != null) {
                    bgm.close();
                }
                if (out != null) {
                    out.close();
                }
                // 删除临时文件
                if (StringUtils.isNotEmpty(inputPath) && inputPath.endsWith(".bgmtmp")) {
                    // Removes the temp copy made by extendSource, found by its .bgmtmp suffix; it
                    // also runs after errors.
                    File f = new File(inputPath);
                    f.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the listener given to the constructor, clears cancelled and calls start from
     * MixTask.
     */
    public void startWithListener(MixCallback listener) {
        this.listener = listener;
        this.cancelled = false;
        start();
    }
}
