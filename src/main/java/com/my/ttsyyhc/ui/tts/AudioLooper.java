/*
 * Builds a looped speech file at outputPath: a lead of zeroed bytes, then the source file copied
 * repeatCount times from its start, with zeroed gaps between copies. run computes a target length
 * and writes that whole sequence. It writes the sequence again until its byte tally reaches the
 * target, then reports onComplete or onError to the listener. startWithListener sets the listener,
 * clears cancelled and calls start to begin the work.
 */
package com.my.ttsyyhc.ui.tts;

import com.my.common.audio.MixTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioLooper extends MixTask {

    /**
     * TTS文件路径
     */
    private String sourcePath;

    private int repeatCount;

    private int gapCount;

    private int leadCount;

    private String outputPath;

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
     * The constructor only stores values. Each lead or gap unit counts as 1000 in totalLength and
     * is written as two 16000-byte chunks, so the two measures agree.
     */
    public AudioLooper(String sourcePath, int repeatCount, int gapCount, int leadCount, String outputPath, MixCallback listener, double segmentMillis) {
        this.sourcePath = sourcePath;
        this.repeatCount = repeatCount;
        this.gapCount = gapCount;
        this.leadCount = leadCount;
        this.outputPath = outputPath;
        this.listener = listener;
        this.segmentMillis = segmentMillis;
    }

    /**
     * 计算总时间
     */
    private void computeLength() {
        // Lead and gap counts are scaled by 1000 and segmentMillis is added as is. For example
        // lead 1, repeat 3, segmentMillis 5000 and gap 2 give 1000 + 15000 + 4000 = 20000. With
        // repeatCount 0 the gap term goes negative.
        totalLength = (leadCount * 1000) + ((repeatCount * segmentMillis) + (repeatCount - 1) * gapCount * 1000);
    }

    @Override
    public void run() {
        FileInputStream in = null;
        FileOutputStream out = null;
        // The source is opened first inside the try, so a missing file reaches onError before the
        // output file is deleted.
        try {
            in = new FileInputStream(sourcePath);
            computeLength();
            // Byte limit at 32 bytes per unit of totalLength; a totalLength of 20000 gives 640000
            // bytes.
            int maxBufferLength = (int) (32 * totalLength);
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }
            out = new FileOutputStream(outputPath, false);
            // Two 16000-byte chunks make 32000 bytes, which matches 1000 units of totalLength at
            // 32 bytes each.
            int readBufferLength = 8000 * 2;// 每次读取的数据
            byte[] readBuffer = new byte[readBufferLength];
            byte[] gapBuffer = new byte[readBufferLength];
            for (int i = 0; i < gapBuffer.length; i++) {
                gapBuffer[i] = 0;
            }

            int writed = 0;

            // Each pass writes the lead, the copies and the gaps again until writed reaches
            // maxBufferLength. The check runs only between passes, so the last pass can go past
            // the limit.
            while (!cancelled && writed < maxBufferLength) {
                if (leadCount > 0) {
                    int times = 2 * leadCount;
                    for (int i = 0; i < times; i++) {
                        out.write(gapBuffer);
                        writed += readBufferLength;
                    }
                }
                for (int i = 0; i < repeatCount; i++) {
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                    // 从头读
                    in = new FileInputStream(sourcePath);
                    int length = in.read(readBuffer);
                    while (length > 0) {
                        out.write(readBuffer, 0, length);
                        // Each read adds a full 16000 to writed even when fewer bytes came back,
                        // so the tally can run ahead of the bytes actually written.
                        writed += readBufferLength;
                        length = in.read(readBuffer);
                    }
                    // Gaps go only between copies, not after the last one.
                    if (i < repeatCount - 1) {
                        if (gapCount <= 0) {
                            continue;
                        }
                        int times = 2 * gapCount;
                        for (int j = 0; j < times; j++) {
                            out.write(gapBuffer);
                            writed += readBufferLength;
                        }
                    }
                }
            }
            if (cancelled) {
                File f = new File(outputPath);
                // On cancel, the output is marked for deletion when the JVM exits rather than
                // removed now, and no callback fires.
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
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void startWithListener(MixCallback listener) {
        this.listener = listener;
        this.cancelled = false;
        start();
    }
}
