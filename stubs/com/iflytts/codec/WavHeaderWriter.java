// Stand-in for the iflytts codec's WavHeaderWriter: writes the 44-byte PCM WAV header at the start of a file.
package com.iflytts.codec;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavHeaderWriter {

    public static void writeHeader(RandomAccessFile file, int dataLen, int channels, int sampleRate, int bits)
            throws IOException {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        b.putInt(sampleRate).putInt(sampleRate * channels * bits / 8)
                .putShort((short) (channels * bits / 8)).putShort((short) bits);
        b.put("data".getBytes()).putInt(dataLen);
        file.seek(0);
        file.write(b.array());
    }
}
