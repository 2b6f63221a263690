/*
 * Small file helpers for the MP3 conversion: creating the output's directories, plain stream reads
 * and writes, and closing that prints errors instead of throwing.
 */
package com.my.ttsyyhc.bl.audio;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Mp3Converter的文件读写
 */
public class PcmFileIo {

    public static void prepareOutputFile(String path) {
        // Missing parent directories are created. Any failure of mkdirs is ignored here and only
        // shows when the file is opened.
        new File(path).getParentFile().mkdirs();
    }

    public static int read(InputStream in, byte[] buffer) throws IOException {
        // May fill only part of the buffer, and returns -1 at the end of the stream.
        return in.read(buffer);
    }

    public static void write(OutputStream out, byte[] buffer, int len) throws IOException {
        out.write(buffer, 0, len);
    }

    public static void closeQuietly(Closeable c) {
        // A null argument is ignored. An IOException is printed and not passed on.
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
