/*
 * Converts a source audio file into raw decoded data at the target path, resampled to 16 kHz when
 * the source is not already 16 kHz mono. run first checks the source hash. convert then parses the
 * format and decodes. If needed, resampleAudio splits stereo into per-channel files, addWavHeader
 * wraps each file in a WAV header, and the resampler writes a replacement. Results go out through
 * ConvertCallback with codes -1, -2 and -3. The shared cancelled flag stops the copy loops and
 * silences every report made after it is set.
 */
package com.my.ttsyyhc.ui.tts;

import android.os.Environment;
import android.os.Handler;

import com.iflytts.codec.AudioDecoder;
import com.iflytts.codec.AudioInfo;
import com.iflytts.codec.AudioInfoParser;
import com.iflytts.codec.AudioResample;
import com.iflytts.codec.WavHeaderWriter;
import com.my.util.FileUtils2;
import com.my.util.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 音频转换器
 */
public class AudioConvertTask implements Runnable {

	private boolean notifyEnabled = false;
	private Handler handler = null;

	public interface ConvertCallback{
		/**
		 * 转换进度
		 * @param currentPos		当前进度值
		 * @param maxProgress		最大进度值
		 */
		public void onProgress(int currentPos, int maxProgress, int maxProgressValue);

		/**
		 * 转换完成
		 * @param outputPath		输出目标文件
		 */
		public void onComplete(String outputPath, int maxProgressValue);
		/**
		 * 转换错误
		 * @param errorCode			错误码
		 */
		public void onError(int errorCode, int maxProgressValue);
	}
	/**
	 * Receives progress, completion and error reports; when it is null, reports are dropped.
	 */
	private ConvertCallback callback;

	private int maxProgress;
	/**
	 * Set only by addWavHeader when storage runs out; resampleAudio then skips the stereo resample
	 * and deletes its output files.
	 */
	private boolean cancelled = false;

	private AudioDecoder decoder;
	private AudioInfo audioInfo;

	private String sourcePath;
	private String targetPath;
	/**
	 * The hash the source must match, compared case-insensitively; null skips the comparison but
	 * still requires a readable hash.
	 */
	private String expectedHash;

	public AudioConvertTask(String sourcePath, String targetPath, ConvertCallback cb, String expectedHash){
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		callback = cb;
		this.expectedHash = expectedHash;
	}

	/**
	 * Progress uses a 0 to 100 scale, and maxProgress is passed along as the third argument.
	 */
	protected void reportProgress(int newProgress){
		if (callback != null && !cancelled) {
			callback.onProgress(newProgress, 100, maxProgress);
		}
	}

	protected void reportError(int error){
		if (callback != null && !cancelled) {
			callback.onError(error, maxProgress);
		}
	}
	protected void reportComplete(){
		if (!cancelled && callback != null) {
			callback.onComplete(targetPath, maxProgress);
		}
	}

	@Override
	public void run(){
		// A null hash or a mismatch with expectedHash fails with -3 before any parsing or
		// decoding.
		String thisfileHash = FileUtils2.getFileHash(sourcePath);
		if (thisfileHash == null || (expectedHash != null && !thisfileHash.equalsIgnoreCase(expectedHash))) {
			reportError(-3);
			return;
		}
		convert();
	}
	/**
	 * start convert
	 */
	private void convert() {
		try {
			File tmp = new File(sourcePath);

			audioInfo = new AudioInfoParser().parse(tmp);
			if(audioInfo == null){ //不是音频
				reportError(-3);
				return;
			}
			if (cancelled)
				return;
			// Parsing the format counts as the first 5 of 100 progress points.
			reportProgress(5);

			decoder = new AudioDecoder();
			FileOutputStream os = new FileOutputStream(targetPath);
			FileInputStream is = new FileInputStream(tmp);

			decoder.setInputStream(is);
			decoder.setOutputStream(os);

			if(notifyEnabled){
				handler.sendEmptyMessageDelayed(0,1000);
			}
			// Decodes the source stream into targetPath; a result of 0 means success.
			int error_code = decoder.decode();

			if(!cancelled) {
				if (error_code == 0) {
					// Output that is already 16 kHz mono needs no resampling; any other rate or
					// channel count goes through resampleAudio, and its nonzero result is reported
					// as -1.
					if (audioInfo.getSampleRate() == 16000 && audioInfo.getChannels() == 1)
						reportComplete();
					else  {
						error_code = resampleAudio();
						if (error_code == 0) reportComplete(); else reportError(-1);
					}
				} else if(!cancelled) {
					reportError(-1);
				}

				if(!cancelled) {
					decoder.release();
				}
			}
		} catch (IOException e) {
			// Running out of storage is recognised only by this exact exception message and
			// reported as -2; every other I/O failure is reported as -1.
			if ("No space left on device".equalsIgnoreCase(e.getMessage())) {
				reportError(-2);
			} else {
				reportError(-1);
			}
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			reportError(-1);
		}


		// Runs after the try block finishes or throws; decoder is still null if parsing failed
		// before it was created.
		try {
			if(decoder != null) {
				decoder.stop();
				decoder.release();
				decoder = null;
			}
		} catch (Exception e){
			//ignore
		}
	}

	/**
	 * Rewrites a raw PCM file in place with a WAV header. The data is copied behind the header
	 * into pcmFile + ".wav", the original is deleted, and the copy is renamed to the original
	 * name. Free space on external storage must exceed the file size plus the 44-byte header;
	 * otherwise it reports -2 and sets cancelled.
	 */
	private void addWavHeader(String pcmFile) throws Exception {

		int total = 1024 * 40; // byte
		byte[] buffer = new byte[total];
		String stored_path = Environment.getExternalStorageDirectory().getAbsolutePath();
		long free = 0;
		free = StorageUtil.getAvailableSize(stored_path);
		File file = new File(pcmFile);

		if (free > file.length() + 44) {
			FileInputStream pcmIn = new FileInputStream(pcmFile);
			RandomAccessFile wavOut = new RandomAccessFile(pcmFile + ".wav", "rw");
			// The data length is the raw file's length. The header is written as mono, 16-bit, at
			// the source sample rate.
			WavHeaderWriter.writeHeader(wavOut,
					(int) file.length(), 1, audioInfo.getSampleRate(), 16);
			// Copies in 40 KiB chunks, appending each chunk at the current end of the file after
			// the header.
			int readLen = pcmIn.read(buffer);
			while (readLen > 0) {
				if(cancelled) break;
				wavOut.seek(wavOut.length());
				wavOut.write(buffer, 0, readLen);
				if(cancelled) break;
				readLen = pcmIn.read(buffer);
			}
			pcmIn.close();
			wavOut.close();
			File wavFile = new File(pcmFile + ".wav");
			file.delete();
			wavFile.renameTo(file);
		} else {
			reportError(-2);
			cancelled = true;
			return;
		}
	}

	/**
	 * Resamples the decoded file at targetPath to 16 kHz into targetPath + ".resample" and, on
	 * success, replaces targetPath with it. It returns 0 on success, the resampler's result
	 * otherwise, or -1 on any exception. Mono input gets a WAV header and is resampled directly,
	 * while stereo input is first split into two mono files.
	 */
	private int resampleAudio() {

		int total = 1024 * 40; // byte
		byte[] buffer = new byte[total];
		byte[] leftBuffer = new byte[total / 2];
		byte[] rightBuffer = new byte[total / 2];
		int ret = 0;

		String output = targetPath + ".resample";

		FileInputStream is = null;
		FileOutputStream leftOut = null, rightOut = null;
		String tmp_right = null, tmp_left = null;
		try {
			if (audioInfo.getChannels() == 1) { // 单声道
				addWavHeader(targetPath);
				ret = AudioResample.resampleMono(targetPath, 16000, output);
			} else {
				tmp_right = targetPath + ".right";
				tmp_left = targetPath + ".left";
				is = new FileInputStream(targetPath);
				leftOut = new FileOutputStream(tmp_left);
				rightOut = new FileOutputStream(tmp_right);
				int readLen = is.read(buffer);
				while (readLen > 0) {
					int ii = 0, pos = 0;
					// Each 4-byte frame holds one 16-bit sample per channel, left bytes first; for
					// readLen 40960, 10240 frames yield 20480 bytes per channel, which is readLen
					// / 2.
					for (ii = 0; ii < readLen / 4; ii++) {
						leftBuffer[pos] = buffer[ii * 4];
						rightBuffer[pos] = buffer[ii * 4 + 2];
						pos++;
						leftBuffer[pos] = buffer[ii * 4 + 1];
						rightBuffer[pos] = buffer[ii * 4 + 3];
						pos++;
					}
					leftOut.write(leftBuffer, 0, readLen / 2);
					rightOut.write(rightBuffer, 0, readLen / 2);
					readLen = is.read(buffer);
					if(cancelled) break;
				}
				// Each channel file gets its own header; if space runs out, cancelled prevents the
				// stereo resample.
				addWavHeader(tmp_left);
				addWavHeader(tmp_right);
				if(!cancelled) {
					ret = AudioResample.resampleStereo(tmp_left, tmp_right, 16000, output);
				}

				leftOut.close();
				rightOut.close();
				is.close();

				// The per-channel temporary files are removed whether or not resampling succeeded.
				File ftmp = new File(tmp_left);
				if (ftmp.exists()) {
					ftmp.delete();
				}

				ftmp = new File(tmp_right);
				if (ftmp.exists()) {
					ftmp.delete();
				}

			}

			File f = new File(targetPath);
			File r = new File(output);
			// Only a successful, uncancelled resample replaces the decoded file; otherwise
			// targetPath keeps the unresampled data and ret carries the failure.
			if (ret == 0 && !cancelled) { // if success
				f.delete();
				r.renameTo(f);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = -1;
		} catch (IOException e) {
			e.printStackTrace();
			ret = -1;
		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (leftOut != null) {
					leftOut.close();
				}
				if (rightOut != null) {
					rightOut.close();
				}

				// After a cancel, both the decoded file and any partial resample output are
				// deleted.
				if (cancelled) {
					File ftmp = new File(targetPath);
					if (ftmp.exists()) {
						ftmp.delete();
					}

					ftmp = new File(output);
					if (ftmp.exists()) {
						ftmp.delete();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
}
