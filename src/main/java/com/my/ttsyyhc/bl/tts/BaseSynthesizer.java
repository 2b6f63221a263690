/*
 * Shared base for text-to-speech engines: subclasses supply parameter setup, synthesis, stop,
 * pause and resume, while this class keeps the run state and handles the audio and lyric files
 * around them. start() resets state, clears cached audio, trims the text and calls
 * startSynthesizer(). Segments land in synthesizer.pcm in the temp directory and are then either
 * renamed to numbered files and joined by combineWithPcmFile(), or copied whole into raw.pcm. The
 * size of raw.pcm gives the duration used to write lrc.lrc, and savePcmFileAndDeleteSrcFile()
 * copies the outputs under the record's file name. Cancellation and completion reach the caller
 * through SynthesizerManageListener.
 */
package com.my.ttsyyhc.bl.tts;

import android.content.Context;

import com.my.util.FileUtils;
import com.my.util.ByteToShortConverter;
import com.my.util.IdGenerator;
import com.my.util.audio.AudioUtils;
import com.my.util.audio.ShortToByteConverter;
import com.my.util.file.FileHelper;
import com.my.util.text.StringUtils;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.bl.lrc.LrcWriter;
import com.my.ttsyyhc.bl.prefs.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class BaseSynthesizer {

    public final static int NetWorkError = 10001;
    public final static int VoicePersionChoiceError = 10000;

    /**
     * Pause markers that may appear inside the text; findSynthesizerLength skips any run of them
     * at the start of a chunk and otherwise ends the chunk at the first one it finds.
     */
    public final static String DELAY_FLAG_HALF_SECOND = "[0.5秒]";
    public final static String DELAY_FLAG_ONE_SECOND = "[1秒]";

    protected Context mContext;
    protected SynthesizerManageListener mSynthesizerManageListener;
    protected String mText;

    /**
     * Record built fresh by initTTSData() on each start; end() and finishWhenBufferSuccess() fill
     * its duration, and savePcmFileAndDeleteSrcFile() fills its file paths.
     */
    public TtsData mTtsData;
    public int mTotalBufferProgress;
    public int mBufferProgress;

    /**
     * start() sets isWorking true and isCanceled false; cancel() reverses both.
     */
    public boolean isWorking;
    public boolean isCanceled;
    //记录分段合成的第几段了
    protected int mSynthesizerCount;

    /**
     * Character offsets into mText for the current segment, reset to 0 by start() and read by
     * getTotalProgress().
     */
    public int mStartIndex;
    public int mEndIndex;
    public int mProgressIndex;

    /**
     * A public mutable static, so a change to it is seen by every instance.
     */
    public static int ONE_COUNT = 300;

    public BaseSynthesizer(Context context) {
        this.mContext = context;
    }

    public BaseSynthesizer() {
    }

    public final void setSynthesizerManageListener(SynthesizerManageListener listener) {
        mSynthesizerManageListener = listener;
    }

    public abstract void initSpeechParams();

    //开始合成
    public abstract void startSynthesizer();

    /**
     * Runs startSynthesizer() on a new thread so the caller returns at once, unlike start(), which
     * runs it on the calling thread.
     */
    public void continueSynthesizer() {
        new Thread() {
            public void run() {
                startSynthesizer();
            }
        }.start();
    }

    //停止合成
    public abstract void stopSpeaking();

    /**
     * synthesizer.pcm in the temp directory holds the segment being written; raw.pcm, mix.pcm and
     * lrc.lrc in the voice data directory are working outputs that savePcmFileAndDeleteSrcFile()
     * copies to per-record names.
     */
    public String getSynthesizerPcmFilePath() {
        return AppPathConfig.getTmpDir() + "synthesizer.pcm";
    }

    public String getRawPcmFilePath() {
        return AppPathConfig.getVoiceDataDir() + "raw.pcm";
    }

    public String getMixPcmFilePath() {
        return AppPathConfig.getVoiceDataDir() + "mix.pcm";
    }

    public String getLrcFilePath() {
        return AppPathConfig.getVoiceDataDir() + "lrc.lrc";
    }

    //清全部缓存的音频文件
    public void clearPcmFile() {
        // The temp directory is deleted and then recreated so numbered segment files from an
        // earlier run cannot be joined into a new raw.pcm, and so later writes have a directory to
        // go to.
        FileHelper.delete(AppPathConfig.getTmpDir());
        File file = new File(AppPathConfig.getTmpDir());
        if (!file.exists()) {
            file.mkdirs();
        }
        FileHelper.delete(getRawPcmFilePath());
        FileHelper.delete(getMixPcmFilePath());
        FileHelper.delete(getLrcFilePath());
    }

    /**
     * Maps the current segment's progress (0 to 100) to overall percent: with a 1000-character
     * text, a segment from 300 to 600 and progress 50, the result is 300/1000*50 + 300/1000*100 =
     * 15 + 30 = 45. With an empty text and zero indices both divisions give NaN, and the int cast
     * returns 0.
     */
    public int getTotalProgress(int progress) {
        int length = mText.length();

        return (int) (((mEndIndex - mStartIndex) * 1.0) / length * progress + mStartIndex * 1.0 / mText.length() * 100.0);
    }

    //暂停合成
    public abstract void pauseSpeaking();

    //重新开始合成
    public abstract void resumeSpeaking();

    /**
     * Searches the basic voices and then the purchased voices for the first name equal to the
     * selected one and returns its language, or "EN" if none matches; the selected name must be
     * non-null because equals is called on it.
     */
    public String getVoicePersionLg() {
        String currentVoicePersionName = AppSettings.getInstance(mContext).getVoicePersionName();
        for (int i = 0; i < VoicePersionManage.instance(mContext).mBasicArray.size(); i++) {
            VoicePersion voicePersion = VoicePersionManage.instance(mContext).mBasicArray.get(i);
            if (currentVoicePersionName.equals(voicePersion.mName)) {
                return voicePersion.mLanguage;
            }
        }

        for (int i = 0; i < VoicePersionManage.instance(mContext).mPurchaseArray.size(); i++) {
            VoicePersion voicePersion = VoicePersionManage.instance(mContext).mPurchaseArray
                    .get(i);
            if (currentVoicePersionName.equals(voicePersion.mName)) {
                return voicePersion.mLanguage;
            }
        }
        return "EN";
    }

    /**
     * Moves synthesizer.pcm to <tmp>/<mSynthesizerCount>.pcm, which frees that name for the next
     * segment and produces the numbered files combineWithPcmFile() expects.
     */
    public void changeFileName() {
        String path = AppPathConfig.getTmpDir();
        String synFileName = getSynthesizerPcmFilePath();
        FileUtils.rename(synFileName, String.format("%s%d.pcm", path, mSynthesizerCount));
    }

    /**
     * Appends segment files to raw.pcm in 5 KB chunks, deleting each file once it is copied. Mode
     * "rw" does not truncate the file, so this relies on clearPcmFile() having already deleted
     * raw.pcm. A missing segment file throws, the exception is caught and printed, and raw.pcm is
     * left partial.
     */
    public void combineWithPcmFile() {
        String path = AppPathConfig.getTmpDir();
        String raw = getRawPcmFilePath();
        byte buffer[] = new byte[5 * 1024];
        try {
            RandomAccessFile outputFile = new RandomAccessFile(raw, "rw");
            // The bound is inclusive: with mSynthesizerCount 2 the files read are 0.pcm, 1.pcm and
            // 2.pcm, in that order.
            for (int i = 0; i <= mSynthesizerCount; i++) {
                String filePath = String.format("%s%d.pcm", path, i);
                RandomAccessFile f = new RandomAccessFile(filePath, "r");
                for (; ; ) {
                    int size = f.read(buffer);
                    if (size == -1)
                        break;
                    outputFile.write(buffer, 0, size);
                }
                f.close();
                FileHelper.delete(filePath);
            }
            outputFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isCanceled is already true while stopSpeaking() runs, and the listener gets
     * onSynthesizePause rather than onSynthesizeEnd.
     */
    public void cancel() {
        isCanceled = true;
        stopSpeaking();
        isWorking = false;
        if (mSynthesizerManageListener != null) {
            mSynthesizerManageListener.onSynthesizePause();
        }
    }

    public void end() {
        // The duration is derived only from the byte size of raw.pcm, with 16 and 16000 passed as
        // the format arguments; the listener must be set, because it is called here without a null
        // check.
        mTtsData.duration = AudioUtils.getPcmDuration(FileHelper.getFileSize(getRawPcmFilePath()), 16, 16000);
        LrcWriter.write(getLrcFilePath(), mText, mTtsData.duration);
        mSynthesizerManageListener.onSynthesizeEnd(0, "");
    }

    /**
     * 把合成的pcm文件转为raw文件
     */
    public void changeFileToRawName() {
        String pcmFilePath = getSynthesizerPcmFilePath();
        String rawFilePath = getRawPcmFilePath();
        File src = new File(pcmFilePath);
        File dest = new File(rawFilePath);
        try {
            // The file is copied rather than renamed, so synthesizer.pcm stays in place; a failed
            // copy is only printed.
            FileUtils.copyFile(src, dest);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-file path that skips the numbered-segment join; unlike end(), it does not notify the
     * listener.
     */
    public void finishWhenBufferSuccess() {
        //两个引擎都把各段写进同一个 synthesizer.pcm
        changeFileToRawName();
        mTtsData.duration = AudioUtils.getPcmDuration(FileHelper.getFileSize(getRawPcmFilePath()), 16, 16000);
        LrcWriter.write(getLrcFilePath(), mText, mTtsData.duration);
    }

    /**
     * Copies raw.pcm, mix.pcm (only when background music is on) and lrc.lrc to the voice data
     * directory with mTtsData.fileName in front of each name, for example <voiceDir>abcraw.pcm for
     * file name "abc", and records each path. Raw and lrc sources are deleted after copying but
     * the mix source is kept. Does nothing if mTtsData is null.
     */
    public void savePcmFileAndDeleteSrcFile() {
        if (mTtsData != null) {
            String filePath = String.format("%s%sraw.pcm", AppPathConfig
                    .getVoiceDataDir(), mTtsData.fileName);
            String pcmFilePath = getRawPcmFilePath();
            if (FileUtils.exists(pcmFilePath)) {
                File src = new File(pcmFilePath);
                File dest = new File(filePath);
                try {
                    FileUtils.copyFile(src, dest);
                    mTtsData.ttsPcmPath = filePath;
                    src.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (AppSettings.getInstance(mContext).isBackgroundMusic()) {
                String mixFilePath = String.format("%s%smix.pcm", AppPathConfig
                        .getVoiceDataDir(), mTtsData.fileName);
                String mixPcmFilePath = getMixPcmFilePath();
                if (FileUtils.exists(mixPcmFilePath)) {
                    File src = new File(mixPcmFilePath);
                    File dest = new File(mixFilePath);
                    try {
                        FileUtils.copyFile(src, dest);
                        mTtsData.mixPcmPath = mixFilePath;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            String lrcdFilePath = String.format("%s%slrc.lrc", AppPathConfig
                    .getVoiceDataDir(), mTtsData.fileName);
            String lrcFilePath = getLrcFilePath();
            if (FileUtils.exists(lrcFilePath)) {
                File src = new File(lrcFilePath);
                File dest = new File(lrcdFilePath);
                try {
                    FileUtils.copyFile(src, dest);
                    mTtsData.lrcPath = lrcdFilePath;
                    src.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the full text and its length, before initText() may shorten mText, so the record
     * keeps the whole input.
     */
    public void initTTSData(String text) {
        mTtsData = new TtsData();
        mTtsData.text = text;
        mTtsData.textLength = text.length();
        mTtsData.anchor = AppSettings.getInstance(mContext).getVoicePersionName();
        mTtsData.id = IdGenerator.generate();
        mTtsData.fileName = IdGenerator.newFileName();
    }

    /**
     * For a voice that is not purchased and a text of more than 10 characters, mText becomes the
     * first 9 characters: a 20-character text is cut to 9.
     */
    public void initText(String text) {
        // 未购买的发音人只合成开头的一小段文字
        if (!VoicePersionManage.instance(mContext).isPurchaseVoicePersion(AppSettings.getInstance(mContext).getVoicePersionName()) && text.length() > 10) {
            if (text.length() > 10) {
                mText = text.substring(0, 9);
            } else {
                mText = text;
            }
        } else {
            mText = text;
        }
    }

    /**
     * Order matters: the record is built first, old audio is cleared before anything is written,
     * and every counter and flag is reset before startSynthesizer() runs on this thread.
     */
    public void start(String text) {
        initTTSData(text);
        clearPcmFile();
        initText(text);
        mStartIndex = 0;
        mEndIndex = 0;
        mProgressIndex = 0;
        mSynthesizerCount = 0;
        mTotalBufferProgress = 0;
        mBufferProgress = 0;
        isWorking = true;
        isCanceled = false;
        startSynthesizer();
    }

    /**
     * Returns the length of the next chunk starting at offset length, capped at maxLength. When
     * more than maxLength characters remain, StringUtils.getSplitLength on that window gives the
     * candidate length; otherwise the rest of the text does. Example with "[1秒]你好[0.5秒]世界", offset
     * 0 and maxLength 300: lengthCount is 14, the leading 4-character marker is skipped (count 4),
     * "[0.5秒]" sits at index 2 + 4 = 6, and 6 is returned.
     */
    public int findSynthesizerLength(String text, int length, int maxLength) {
        String s = null;
        long lengthCount = 0;
        if (text.length() - length > maxLength) {
            s = text.substring(length, length + maxLength);
            lengthCount = StringUtils.getSplitLength(s);
        } else {
            lengthCount = text.length() - length;
        }

        if (lengthCount > maxLength) {
            lengthCount = maxLength;
        }
        String textStr = text.substring(length, (int) lengthCount + length);
        int count = 0;
        // Stripping leading markers keeps a chunk that starts with them from ending at zero
        // length; count keeps the later indices relative to the chunk start.
        while (textStr.startsWith(DELAY_FLAG_HALF_SECOND) || textStr.startsWith(DELAY_FLAG_ONE_SECOND)) {
            if (textStr.startsWith(DELAY_FLAG_HALF_SECOND)) {
                textStr = textStr.substring(DELAY_FLAG_HALF_SECOND.length());
                count += DELAY_FLAG_HALF_SECOND.length();
            }

            if (textStr.startsWith(DELAY_FLAG_ONE_SECOND)) {
                textStr = textStr.substring(DELAY_FLAG_ONE_SECOND.length());
                count += DELAY_FLAG_ONE_SECOND.length();
            }
        }

        int d1Index = -1;
        int d2Index = -1;
        if (textStr.contains(DELAY_FLAG_HALF_SECOND)) {
            d1Index = textStr.indexOf(DELAY_FLAG_HALF_SECOND) + count;
        }

        if (textStr.contains(DELAY_FLAG_ONE_SECOND)) {
            d2Index = textStr.indexOf(DELAY_FLAG_ONE_SECOND) + count;
        }

        // The earliest marker wins; with no marker the whole lengthCount is used.
        int last = -1;
        if (-1 != d1Index && -1 != d2Index) {
            last = d1Index < d2Index ? d1Index : d2Index;
        } else if (-1 == d1Index) {
            last = -1 != d2Index ? d2Index : (int) lengthCount;
        } else {
            last = d1Index;
        }
        return last;
    }

    /**
     * Replaces newlines and a set of full-width and ASCII symbols with ASCII commas, one
     * replaceAll per symbol. Regex metacharacters are bracketed or escaped so they match
     * literally. Full-width commas and ASCII periods are left unchanged. If an exception occurs,
     * the text as far as it was replaced is returned.
     */
    public String getSynText(String text) {
        String strResult = text;
        try {
            text = text.replaceAll("\n", ",");// 去掉换行
            text = text.replaceAll("｀", ",");// 去掉｀
            text = text.replaceAll("～", ",");// 去掉～
            text = text.replaceAll("！", ",");// 去掉！
            text = text.replaceAll("@", ",");// 去掉@
            text = text.replaceAll("＃", ",");// 去掉#
            text = text.replaceAll("¥", ",");// 去掉¥
            text = text.replaceAll("％", ",");// 去掉%
            text = text.replaceAll("……", ",");// 去掉…
            text = text.replaceAll("&", ",");// 去掉&
            text = text.replaceAll("＊", ",");// 去掉*
            text = text.replaceAll("（", ",");// 去掉（
            text = text.replaceAll("）", ",");// 去掉）
            text = text.replaceAll("＋", ",");// 去掉+
            text = text.replaceAll("—", ",");// 去掉—
            text = text.replaceAll("[：]", ",");// 去掉：
            text = text.replaceAll("？", ",");// 去掉？
            text = text.replaceAll("／", ",");// 去掉／
            text = text.replaceAll("｜", ",");// 去掉｜
            text = text.replaceAll("[《]", ",");// 去掉《
            text = text.replaceAll("[》]", ",");// 去掉》
            text = text.replaceAll("[；]", ",");// 去掉；
            text = text.replaceAll("[。]", ",");// 去掉。
            text = text.replaceAll("~", ",");// 去掉~
            text = text.replaceAll("!", ",");// 去掉！
            text = text.replaceAll("@", ",");// 去掉@
            text = text.replaceAll("#", ",");// 去掉#
            text = text.replaceAll("[$]", ",");// 去掉$
            text = text.replaceAll("%", ",");// 去掉%
            text = text.replaceAll("&", ",");// 去掉&
            text = text.replaceAll("\\^", ",");// 去掉^
            text = text.replaceAll("[:]", ",");// 去掉：
            text = text.replaceAll("[?]", ",");// 去掉？
            text = text.replaceAll("[*]", ",");// 去掉*
            text = text.replaceAll("[(]", ",");// 去掉(
            text = text.replaceAll("[)]", ",");// 去掉)
            text = text.replaceAll("[-]", ",");// 去掉-
            text = text.replaceAll("[+]", ",");// 去掉+
            text = text.replaceAll("[|]", ",");// 去掉|
            text = text.replaceAll("[<]", ",");// 去掉<
            text = text.replaceAll("[>]", ",");// 去掉>
            text = text.replaceAll("[;]", ",");// 去掉;

            strResult = text;
        } catch (Exception e) {
            strResult = text;
        }
        return strResult;
    }

    /**
     * 添加静音延迟
     *
     * @param count 写入静音块的次数
     */
    protected void addDelay(FileOutputStream outputStream, int count) {
        // One silence block is the 1600-short array: 1600 16-bit samples, or 100 ms at 16 kHz.
        byte[] buf1 = new byte[100 * 16];
        for (int i = 0; i < buf1.length; i++) {
            buf1[i] = 0;
        }
        short[] buf = ByteToShortConverter.convert(buf1, buf1.length, new short[buf1.length]);
        FileOutputStream os = outputStream;
        // Writes count blocks: count 10 gives 16000 samples, one second at 16 kHz.
        for (int i = 0; i < count; i++) {
            byte[] data = ShortToByteConverter.toBytes(buf);
            try {
                // With no stream given, one is opened on synthesizer.pcm at the first write and
                // reused for the rest of the loop; it is closed after the loop.
                if (os == null) {
                    // FileOutputStream(String) truncates, so this silence replaces whatever
                    // synthesizer.pcm held before.
                    os = new FileOutputStream(getSynthesizerPcmFilePath());
                }
                os.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Only a stream opened here is closed; a stream passed in by the caller stays open for
            // the caller to use.
            if (os != outputStream)
                os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * In this class only onSynthesizePause (from cancel) and onSynthesizeEnd (from end, with code
     * 0 and an empty message) are called.
     */
    public interface SynthesizerManageListener {
        void onSynthesizeRange(int start, int end);

        void onSynthesizePlaying();

        void onSynthesizeBufferProgress(int progress);

        void onSynthesizePlayProgress(int progress);

        void onSynthesizePause();

        void onSynthesizeEnd(int errCode, String errMsg);
    }
}
