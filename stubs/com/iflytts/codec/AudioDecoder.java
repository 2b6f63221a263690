// Stand-in for the iflytts codec's AudioDecoder: decodes MP3 (jlayer) or unwraps WAV into raw interleaved 16-bit little-endian PCM.
package com.iflytts.codec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class AudioDecoder {
    private InputStream in;
    private OutputStream out;
    private volatile boolean stopped;

    public void setInputStream(FileInputStream is) {
        in = new BufferedInputStream(is);
    }

    public void setOutputStream(FileOutputStream os) {
        out = new BufferedOutputStream(os);
    }

    // Blocks until the whole input is decoded; 0 on success.
    public int decode() {
        try {
            byte[] buf = new byte[8192];
            if (readWavFormat(in) != null) {
                int n;
                while (!stopped && (n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } else {
                Bitstream bitstream = new Bitstream(in);
                Decoder decoder = new Decoder();
                Header header;
                while (!stopped && (header = bitstream.readFrame()) != null) {
                    SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    short[] s = samples.getBuffer();
                    int len = samples.getBufferLength();
                    if (buf.length < len * 2) {
                        buf = new byte[len * 2];
                    }
                    for (int i = 0; i < len; i++) {
                        buf[i * 2] = (byte) s[i];
                        buf[i * 2 + 1] = (byte) (s[i] >> 8);
                    }
                    out.write(buf, 0, len * 2);
                    bitstream.closeFrame();
                }
            }
            out.flush();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // For a WAV stream: {channels, sampleRate}, the stream left at the start of the samples.
    // For anything else: null, the stream reset to where it was.
    static int[] readWavFormat(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] head = new byte[12];
        in.mark(12);
        if (in.read(head) != 12 || !new String(head, 0, 4).equals("RIFF") || !new String(head, 8, 4).equals("WAVE")) {
            in.reset();
            return null;
        }
        int[] format = new int[2];
        byte[] chunk = new byte[8];
        while (true) {
            data.readFully(chunk);
            String id = new String(chunk, 0, 4);
            int size = (chunk[4] & 0xff) | (chunk[5] & 0xff) << 8 | (chunk[6] & 0xff) << 16 | (chunk[7] & 0xff) << 24;
            if (id.equals("data")) {
                return format;
            }
            byte[] body = new byte[size];
            data.readFully(body);
            if (id.equals("fmt ")) {
                format[0] = (body[2] & 0xff) | (body[3] & 0xff) << 8;
                format[1] = (body[4] & 0xff) | (body[5] & 0xff) << 8 | (body[6] & 0xff) << 16 | (body[7] & 0xff) << 24;
            }
        }
    }
}
