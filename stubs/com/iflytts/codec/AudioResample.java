// Stand-in for the iflytts codec's AudioResample: linear-interpolation resampling of 16-bit WAV input to a mono 16-bit WAV at the given rate.
package com.iflytts.codec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioResample {

    public static int resampleMono(String inWav, int rate, String out) {
        return resample(new String[] {inWav}, rate, out);
    }

    // The two channels are averaged into one.
    public static int resampleStereo(String leftWav, String rightWav, int rate, String out) {
        return resample(new String[] {leftWav, rightWav}, rate, out);
    }

    private static int resample(String[] paths, int rate, String outPath) {
        InputStream[] ins = new InputStream[paths.length];
        try {
            int srcRate = 0;
            for (int i = 0; i < paths.length; i++) {
                ins[i] = new BufferedInputStream(new FileInputStream(paths[i]));
                srcRate = readWavRate(ins[i]);
                if (srcRate < 0) {
                    return -1;
                }
            }
            OutputStream out = new BufferedOutputStream(new FileOutputStream(outPath));
            out.write(new byte[44]);
            double step = (double) srcRate / rate;
            double pos = 0;
            long index = 0;
            int a = next(ins);
            int b = next(ins);
            int dataLen = 0;
            while (b != Integer.MIN_VALUE) {
                if (pos >= index + 1) {
                    a = b;
                    b = next(ins);
                    index++;
                    continue;
                }
                int s = (int) (a + (b - a) * (pos - index));
                out.write(s);
                out.write(s >> 8);
                dataLen += 2;
                pos += step;
            }
            out.close();
            RandomAccessFile header = new RandomAccessFile(outPath, "rw");
            WavHeaderWriter.writeHeader(header, dataLen, 1, rate, 16);
            header.close();
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            for (InputStream in : ins) {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    // The rate of a WAV with the 44-byte header WavHeaderWriter writes, the stream left at its samples; -1 if not WAV.
    private static int readWavRate(InputStream in) throws IOException {
        byte[] head = new byte[44];
        new DataInputStream(in).readFully(head);
        if (!new String(head, 0, 4).equals("RIFF") || !new String(head, 8, 4).equals("WAVE")) {
            return -1;
        }
        return ByteBuffer.wrap(head, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    // The next sample, averaged over the inputs; Integer.MIN_VALUE at the end of any input.
    private static int next(InputStream[] ins) throws IOException {
        int sum = 0;
        for (InputStream in : ins) {
            int lo = in.read();
            int hi = in.read();
            if (hi < 0) {
                return Integer.MIN_VALUE;
            }
            sum += (short) (lo | hi << 8);
        }
        return sum / ins.length;
    }
}
