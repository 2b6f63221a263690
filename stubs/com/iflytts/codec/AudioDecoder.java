// Stand-in for the iflytts codec's AudioDecoder: decodes MP3 (jlayer) into raw interleaved 16-bit little-endian PCM.
package com.iflytts.codec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
}
