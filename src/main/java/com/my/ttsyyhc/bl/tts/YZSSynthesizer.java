/*
 * Turns a text into speech with the Unisound SpeechSynthesizer, feeding it one chunk of at most
 * ONE_COUNT characters at a time and capturing the audio it emits into a PCM file.
 * startSynthesizer cuts the next chunk at mEndIndex, passes leading delay tags to addDelay, and
 * hands the rest to the engine. The engine pushes audio through AudioSourceImpl.writeData, which
 * appends it to the shared stream mOs and reports buffer progress. When a chunk finishes, the
 * finish handlers either start the next chunk or close the stream, rename or combine the output,
 * and call end(). mOs is opened lazily by whichever side needs it first and is reset to null on
 * close.
 */
package com.my.ttsyyhc.bl.tts;

import android.content.Context;

import com.my.util.IntMath;
import com.my.util.FileUtils;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.prefs.AppSettings;
import com.unisound.client.IAudioSource;
import com.unisound.client.SpeechSynthesizer;
import com.unisound.client.SpeechSynthesizerListener;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class YZSSynthesizer extends BaseSynthesizer implements SpeechSynthesizerListener {

	private SpeechSynthesizer mSpeechSynthesizer;

	private String mSyncText;//同步字符串

	private AudioSourceImpl mAudioSource;

	private FileOutputStream mOs;

	public YZSSynthesizer(Context context) {
		super(context);
		// Set after super(context) so it replaces the base chunk size before any synthesis starts.
		ONE_COUNT = 200;
		initSynthesizer();
	}

	private void initSynthesizer() {
		mSpeechSynthesizer = new SpeechSynthesizer(mContext, ConfigManager.getInstance(mContext).getYzsAppKey(), ConfigManager.getInstance(mContext).getYzsAppSecret());
		mSpeechSynthesizer.setOption(2020, 2);
		// 设置 合成状态同步监听器
		mSpeechSynthesizer.setTTSListener(this);
		// initial synthesizer，不设置InitListener
		mSpeechSynthesizer.init(null);
		// Routing output through this source sends the engine's audio bytes to writeData, which
		// stores them in the PCM file.
		mAudioSource = new AudioSourceImpl();
		mSpeechSynthesizer.setAudioSource(mAudioSource);
	}

	@Override
	public void initSpeechParams() {
		// Re-read for every chunk, so a changed speed or voice setting takes effect from the next
		// chunk; 50 is the fallback value given to IntMath.parseInt.
		int speed = IntMath.parseInt(AppSettings.getInstance(mContext).getVoiceSpeed(),50);
		mSpeechSynthesizer.setOption(2001, speed);
		mSpeechSynthesizer.setOption(2003, 100);
		mSpeechSynthesizer.setOption(2005, AppSettings.getInstance(mContext).getBDVoicePersionId());
	}

	@Override
	public void startSynthesizer() {
		initSpeechParams();
		// Each chunk starts where the previous one ended; the range is only reported when the
		// whole text needs more than one chunk.
		int length = findSynthesizerLength(mText, mEndIndex , ONE_COUNT);
		String text = mText.substring(mEndIndex, mEndIndex+length);
		if(mText.length()>ONE_COUNT) {
			mSynthesizerManageListener.onSynthesizeRange(mEndIndex, length);//通知播放器合成的文本范围
		}

		// Indices advance before playback, so the finish handlers compare mEndIndex with the text
		// length to tell whether this was the last chunk.
		mStartIndex = mEndIndex;
		mEndIndex += length;

		if (mOs == null) {
			try {
				mOs = new FileOutputStream(getSynthesizerPcmFilePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Saved before the delay tags are stripped, so it holds the chunk exactly as cut from
		// mText.
		mSyncText = text;

		//合成文本中的延时
		while(text.startsWith("[0.5秒]") || text.startsWith("[1秒]")) {
			if(text.startsWith("[0.5秒]")) {
				addDelay(mOs ,5);//添加延时
				text = text.substring("[0.5秒]".length());
			}else if(text.startsWith("[1秒]")) {
				addDelay(mOs, 10);//添加延时
				text = text.substring("[1秒]".length());
			}
		}

		isWorking = true;

		mSpeechSynthesizer.playText(getSynText(text));

	}

	@Override
	public void stopSpeaking() {
		mSpeechSynthesizer.stop();
	}

	@Override
	public void pauseSpeaking() {
		mSpeechSynthesizer.pause();
		// cancel closes mOs and clears it, so the next start or writeData opens a new file.
		cancel();
	}

	@Override
	public void cancel() {
		// Base cancellation runs first; the stream is then flushed, closed and set to null.
		super.cancel();

		if(mOs!=null) {
			try {
				mOs.flush();
				mOs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mOs = null;
		}
	}

	@Override
	public void resumeSpeaking() {
		mSpeechSynthesizer.resume();
		// Pausing cancelled the job and closed the file, so synthesis starts again from mText.
		start(mText);
	}

	/**
	 * 一段文本合成结束后的处理
	 */
	public void onFinishSynImp() {

		// Full progress with no output file is treated as a voice that cannot read this text; the
		// message depends on the voice's language tag, and any other tag ends the job with no
		// message.
		if(mTotalBufferProgress == 100 && !FileUtils.exists(getSynthesizerPcmFilePath())) {
			String lg = getVoicePersionLg();
			if(lg.equals("ZH")) {
				mSynthesizerManageListener.onSynthesizeEnd(VoicePersionChoiceError, mContext.getString(R.string.OnlyPlayChinese));
			}else if(lg.equals("ZH_EN")) {
				mSynthesizerManageListener.onSynthesizeEnd(VoicePersionChoiceError, mContext.getString(R.string.OnlyPlayChineseAndEnglish));
			}else if(lg.equals("EN")) {
				mSynthesizerManageListener.onSynthesizeEnd(VoicePersionChoiceError, mContext.getString(R.string.OnlyPlayEnglish));
			}
			isWorking = false;
		}else {
			if(isCanceled) {
				isWorking = false;
			}else {
				// True once mEndIndex reaches the text length; e.g. a 450-character text cut as
				// 200, 200 and 50 ends at 450.
				if(mEndIndex+1 > mText.length()) {
					//完成了
					isWorking = false;
					if (mOs != null) {
						try {
							mOs.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						mOs = null;
					}
					// A nonzero count means several chunks were made, so their files are combined;
					// a single chunk just gets the raw name.
					if(mSynthesizerCount > 0) {
						changeFileName();
						combineWithPcmFile();
						end();
					}else {
						changeFileToRawName();
						end();
					}
				} else {
					changeFileName();
					continueSynthesizer();
					// The count rises once for each chunk after the first.
					mSynthesizerCount++;
				}
			}
		}	
	}

	public void onFinishPlayImp() {
		if(mTotalBufferProgress == 100 && !FileUtils.exists(getSynthesizerPcmFilePath())) {
			String lg = getVoicePersionLg();
			if(lg.equals("ZH")) {
				mSynthesizerManageListener.onSynthesizeEnd(VoicePersionChoiceError, mContext.getString(R.string.OnlyPlayChinese));
			}else if(lg.equals("ZH_EN")) {
				mSynthesizerManageListener.onSynthesizeEnd(VoicePersionChoiceError, mContext.getString(R.string.OnlyPlayChineseAndEnglish));
			}else if(lg.equals("EN")) {
				mSynthesizerManageListener.onSynthesizeEnd(VoicePersionChoiceError, mContext.getString(R.string.OnlyPlayEnglish));
			}
			isWorking = false;
		}else {
			if(isCanceled) {
				isWorking = false;
			}else {
				// At the end this path stops the engine and closes the stream through the audio
				// source, then renames without combining; between chunks it continues without
				// renaming.
				if(mEndIndex+1 > mText.length()) {
					//完成了
					isWorking = false;
					mSpeechSynthesizer.stop();
					mAudioSource.close();
					changeFileToRawName();
					end();
				} else {
					continueSynthesizer();
					mSynthesizerCount++;
				}
			}
		}	
	}

	@Override
	public void onError(int code, String message) {
		// Forwards the engine's code and message unchanged and marks the job as no longer working.
		mSynthesizerManageListener.onSynthesizeEnd(code, message);
		isWorking = false;
	}

	@Override
	public void onEvent(int event) {
		switch (event) {
		// Events 2102 and 2106 both report playing; any code other than these and 2107 is ignored.
		case 2102:
			mSynthesizerManageListener.onSynthesizePlaying();
			break;
		case 2106:
			mSynthesizerManageListener.onSynthesizePlaying();
			break;
		case 2107:
			// 播放结束
			onFinishPlayImp();
			break;
		default:
			break;
		}
	};

	public class AudioSourceImpl implements IAudioSource {

		@Override
		public int openAudioIn() {
			return 0;
		}

		@Override
		public void closeAudioIn() {

		}

		@Override
		public int openAudioOut() {
			// Returns -1 to the engine when the file cannot be opened, and 0 once a stream is
			// ready.
			if (mOs == null) {
				try {
					mOs = new FileOutputStream(getSynthesizerPcmFilePath());
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}
			return 0;
		}

		@Override
		public void closeAudioOut() {
		}

		@Override
		public int readData(byte[] buffer, int size) {
			// No audio input is supplied, so every read reports zero bytes.
			return 0;
		}

		@Override
		public int writeData(byte[] buffer, int size) {
			try {
				if (mOs == null) {
					mOs = new FileOutputStream(getSynthesizerPcmFilePath());
				}
				mOs.write(buffer);
				mOs.flush();
			} catch (FileNotFoundException e) {

			} catch (IOException e) {
				return 0;
			}

			// Progress adds size/64 per write and divides by the text length, truncated and capped
			// at 100; e.g. writes totalling 32000 bytes (500 units) for a 10-character text give
			// 50.
			mProgressIndex += (size/64);

			float p = mProgressIndex*1.0f/mText.length()*1.0f;
			mTotalBufferProgress = (int) p;
			if(mTotalBufferProgress > 100) {
				mTotalBufferProgress = 100;
			}

			mSynthesizerManageListener.onSynthesizeBufferProgress(mTotalBufferProgress);

			// Returning size tells the engine the whole block was taken.
			return size;
		}

		/**
		 * Called by onFinishPlayImp after the last chunk has played; it leaves mOs null so a later
		 * write reopens the file.
		 */
		public void close() {
			if (mOs != null) {
				try {
					mOs.flush();
					mOs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mOs = null;
			}
		}
	}


}
