// Stand-in for the iflytts codec's AudioInfoParser: reads rate and channels from the first MP3 frame (jlayer).
package com.iflytts.codec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

public class AudioInfoParser {

    // null when the file is not MP3.
    public AudioInfo parse(File file) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            Header header = new Bitstream(in).readFrame();
            if (header == null) {
                return null;
            }
            return new AudioInfo(header.frequency(), header.mode() == Header.SINGLE_CHANNEL ? 1 : 2);
        } catch (BitstreamException e) {
            return null;
        } finally {
            in.close();
        }
    }
}
