/*
 * Converts a raw PCM file into an MP3 file on a worker thread using the native Mp3Encoder, and
 * reports the outcome through ConvertListener. convert starts a new EncodeThread for each call and
 * interrupts any earlier one. cancel sets a flag that the thread checks between its read, encode
 * and write steps. The thread initialises the encoder and streams the input in chunks of the
 * encoder's PCM buffer size, turning bytes into 16-bit samples and encoding them. It then flushes
 * the encoder tail and writes it before signalling success.
 */
package com.my.ttsyyhc.bl.audio;

import com.iflytts.codec.Mp3Encoder;
import com.my.util.ByteToShortConverter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3Converter {
    /**
     * Both callbacks are invoked on the encoding thread, not on the thread that called convert.
     */
    public interface ConvertListener {

        void onSuccess();
        void onError();
    }

    private static class EncodeThread extends Thread {

        /**
         * Set by cancel and polled by run between steps; run resets it to false when it starts.
         */
        private boolean cancelled;
        private ConvertListener listener;
        private String inputPath;
        private String outputPath;

        /**
         * The fields are assigned before start() so run sees them; a Thread can only be started
         * once, so a second call on the same instance throws.
         */
        public void startEncoding(String inputPath, String outputPath,
                ConvertListener listener) {
            this.inputPath = inputPath;
            this.outputPath = outputPath;
            this.listener = listener;
            start();
        }

        public void cancel() {
            cancelled = true;
        }

        private void notifyError() {
            if (null != listener)
                listener.onError();
        }

        private void notifySuccess() {
            if (null != listener)
                listener.onSuccess();
        }

        @Override
        public void run() {
            cancelled = false;
            int read;
            // last encoder result; starts as the successful init result
            int write = 0;

            // The init arguments are fixed; any nonzero result is treated as failure and reported
            // through onError.
            int initResult = Mp3Encoder.init(1, 16000, 4096, 2);
            if (cancelled) {
                notifyError();
                return;
            }

            if (0 != initResult) {
                notifyError();
                return;
            }

            try {
                final FileInputStream inr = new FileInputStream(inputPath);
                // available() is taken as the whole PCM length, and an empty input file is
                // reported as an error.
                int pcmBytesTotalLen = inr.available();

                if (pcmBytesTotalLen <= 0) {
                    notifyError();
                    inr.close();
                    return;
                }

                PcmFileIo.prepareOutputFile(outputPath);
                final FileOutputStream outf = new FileOutputStream(outputPath);

                int pcmBufferSize = Mp3Encoder.getPCMBufferSize();
                int mp3BufferSize = Mp3Encoder.getMP3BufferSize();

                // A negative buffer size from the encoder is reported as an error, while a cancel
                // here ends the thread without calling either listener method.
                if (pcmBufferSize < 0 || mp3BufferSize < 0 || cancelled) {
                    PcmFileIo.closeQuietly(inr);
                    PcmFileIo.closeQuietly(outf);

                    if (!cancelled)
                        notifyError();

                    return;
                }

                // The byte buffer is twice the sample buffer because each 16-bit sample takes two
                // bytes; e.g. a PCM buffer size of 1000 samples reads 2000 bytes per chunk.
                byte[] pcmBytesBuffer = new byte[pcmBufferSize * 2];
                short[] pcmShortsBuffer = new short[pcmBufferSize];
                byte[] mp3Buffer = new byte[mp3BufferSize];

                int totalBytesRead = 0;

                while (totalBytesRead < pcmBytesTotalLen) {
                    if (cancelled)
                        break;

                    if (Thread.interrupted())
                        break;

                    read = PcmFileIo.read(inr, pcmBytesBuffer);
                    totalBytesRead += read;

                    // For a short final chunk the sample buffer is resized to match; e.g. 300
                    // bytes read gives a 150-sample buffer, so the encoder sees only real samples.
                    if (read < pcmBufferSize * 2) {
                        pcmShortsBuffer = new short[read / 2];
                    }

                    short[] shortsReadBuffer = ByteToShortConverter.convert(
                            pcmBytesBuffer, read, pcmShortsBuffer);

                    if (cancelled)
                        break;

                    // The same sample array is passed for both buffer arguments, with read / 2
                    // samples, and the return value is the count of MP3 bytes placed in mp3Buffer.
                    write = Mp3Encoder.encodeBuffer(shortsReadBuffer,
                            shortsReadBuffer, read / 2,
                            mp3Buffer);

                    // A negative encoder result stops the loop and skips the flush, which leads to
                    // the error branch below.
                    if (0 > write)
                        break;

                    if (cancelled)
                        break;

                    PcmFileIo.write(outf, mp3Buffer, write);

                    if (cancelled)
                        break;
                }

                // The flush runs only when no encode step failed; write is still 0 here if the
                // loop ended on cancel or interrupt before encoding anything.
                if (write >= 0) {
                    write = Mp3Encoder.encodeFlush(mp3Buffer);
                }

                if (write >= 0) {
                    // A cancel at this point returns without calling either listener method.
                    if (cancelled)
                        return;

                    PcmFileIo.write(outf, mp3Buffer, write);
                    // Success is reported before the streams are closed and the encoder is
                    // released.
                    notifySuccess();

                    if (inr != null)
                        inr.close();
                    if (outf != null)
                        outf.close();
                    Mp3Encoder.unInit();
                } else {
                    notifyError();
                }

            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                notifyError();
            } catch (IOException e1) {
                e1.printStackTrace();
                notifyError();
            }
        }
    }

    /**
     * Holds only the most recently started thread, so cancel affects that conversion alone.
     */
    private EncodeThread encoder;

    public void convert(String pcmPath, String mp3Path,
            ConvertListener listener) {

        // After interrupt, the earlier loop stops at its next chunk check, but that thread still
        // flushes, writes the output and reports to its own listener.
        if (null != encoder) {
            encoder.interrupt();
            encoder = null;
        }

        encoder = new EncodeThread();
        encoder.startEncoding(pcmPath, mp3Path, listener);
    }

    public void cancel() {
        if (null != encoder)
            encoder.cancel();
    }
}
