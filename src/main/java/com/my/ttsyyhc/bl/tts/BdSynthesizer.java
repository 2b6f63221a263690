/*
 * Wraps the SpeechSynthesizer singleton as a BaseSynthesizer that writes synthesized audio for
 * mText to a file, one chunk at a time. The constructor wires context and listener, then copies
 * the text model, license and speech model files from assets into a directory on external storage.
 * startSynthesizer opens the shared stream mOs, reapplies credentials and parameters through
 * initSpeechParams, cuts the next chunk at mEndIndex, turns leading pause markers into silence and
 * submits the chunk. Audio bytes arrive in onSynthesizeDataArrived and are appended to mOs. The
 * finish callbacks then report a language error, stop, finalize the file, or start the next chunk
 * through continueSynthesizer.
 */
package com.my.ttsyyhc.bl.tts;

import android.content.Context;
import android.os.Environment;

import com.baidu.tts.auth.AuthInfo;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.my.util.log.DebugLogger;
import com.my.util.FileUtils;
import com.my.util.IntMath;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.prefs.AppSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BdSynthesizer extends BaseSynthesizer implements SpeechSynthesizerListener {
    /**
     * Comes from SpeechSynthesizer.getInstance, so every BdSynthesizer uses the same engine
     * object.
     */
    private SpeechSynthesizer mSpeechSynthesizer;
    /**
     * 离线发音选择
     */
    public static final String VOICE_MALE = "M";
    public static final String VOICE_FEMALE = "F";
    public static final String VOICE_DUXY = "X";
    public static final String VOICE_DUYY = "Y";

    /**
     * Text model path that is passed together with every speech model file below.
     */
    private static final String TEXT_MODEL_NAME = "bd_etts_text.dat";

    // 离线男声
    private static final String XIAOYU_MALE_MODEL_NAME = "bd_etts_common_speech_m15_mand_eng_high_am-mix_v3.0.0_20170505.dat";
    // 离线女声
    private static final String XIAOMEI_FEMALE_MODEL_NAME = "bd_etts_common_speech_f7_mand_eng_high_am-mix_v3.0.0_20170512.dat";
    private static final String DUXY_MALE_MODEL_NAME = "bd_etts_common_speech_yyjw_mand_eng_high_am-mix_v3.0.0_20170512.dat";
    private static final String DYY_FEMALE_MODEL_NAME = "bd_etts_common_speech_as_mand_eng_high_am_v3.0.0_20170516.dat";

    private static final String SAMPLE_DIR_NAME = "baiduTTS";
    /**
     * Set once by initialEnv, then used to build each model and license path.
     */
    private String mSampleDirPath;
    private static final String LICENSE_FILE_NAME = "temp_license";

    /**
     * Output stream shared by synthesized audio and inserted silence; it is opened lazily and
     * becomes null again after cancel.
     */
    private FileOutputStream mOs;

    public boolean isStartBackupAppid = false;

    public BdSynthesizer(Context context) {
        super(context);
        // Chunk budget passed to findSynthesizerLength; text longer than this is synthesized over
        // several rounds.
        ONE_COUNT = 300;
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        mSpeechSynthesizer.setContext(mContext);
        mSpeechSynthesizer.setSpeechSynthesizerListener(this);
        // The asset copies run at construction, so the files exist before initSpeechParams hands
        // their paths to the engine.
        initialEnv();
    }
    /**
     * 创建目录
     */
    private void makeDir(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
    /**
     * 拷贝assets到sd卡
     */
    private void copyFromAssetsToSdcard(boolean isCover, String sourceFilename, String destinationFilename) {
        File file = new File(destinationFilename);
        // Copies when overwriting is requested or the destination is missing; every call in this
        // class passes false, so files already on storage are kept.
        if (isCover || (!isCover && !file.exists())) {
            FileOutputStream os = null;
            InputStream is = null;
            try {
                is = mContext.getResources().getAssets().open(sourceFilename);
                os = new FileOutputStream(destinationFilename);
                byte[] buffer = new byte[1024];
                int length = 0;
                // read returns -1 at end of stream, which ends the loop; a zero-length read just
                // writes nothing.
                while ((length = is.read(buffer, 0, buffer.length)) >= 0) {
                    os.write(buffer, 0, length);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A copy that failed midway is removed, so the next start copies it again.
                file.delete();
            } finally {
                // Each stream is closed in its own try, so a failure closing one still lets the
                // other close.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        }
    }
    /**
     * 初始化语音合成目录环境
     */
    private void initialEnv() {
        // The path is computed only on the first call and reused afterwards.
        if (mSampleDirPath == null) {
            mSampleDirPath = Environment.getExternalStorageDirectory().toString() + "/" + SAMPLE_DIR_NAME;
        }
        makeDir(mSampleDirPath);
        copyFromAssetsToSdcard(false, TEXT_MODEL_NAME, mSampleDirPath + "/" + TEXT_MODEL_NAME);
        copyFromAssetsToSdcard(false, LICENSE_FILE_NAME, mSampleDirPath + "/" + LICENSE_FILE_NAME);
        copyFromAssetsToSdcard(false, XIAOYU_MALE_MODEL_NAME, mSampleDirPath + "/" + XIAOYU_MALE_MODEL_NAME);
        copyFromAssetsToSdcard(false, XIAOMEI_FEMALE_MODEL_NAME, mSampleDirPath + "/" + XIAOMEI_FEMALE_MODEL_NAME);
        copyFromAssetsToSdcard(false, DUXY_MALE_MODEL_NAME,
                mSampleDirPath + "/" + DUXY_MALE_MODEL_NAME);
        copyFromAssetsToSdcard(false, DYY_FEMALE_MODEL_NAME,
                mSampleDirPath + "/" + DYY_FEMALE_MODEL_NAME);
    }

    /**
     * 初始参数设置
     */
    @Override
    public void initSpeechParams() {
        // 传入appid、key、secret进行授权认证
        mSpeechSynthesizer.setAppId(ConfigManager.getInstance(mContext).getBaiduVoiceAppId());
        mSpeechSynthesizer.setApiKey(ConfigManager.getInstance(mContext).getBaiduVoiceKey(),
                ConfigManager.getInstance(mContext).getBaiduVoiceSecretKey());
        // Authorization in MIX mode must succeed before any parameter is set; on failure nothing
        // is configured and the listener gets end code 10001.
        AuthInfo authInfo = mSpeechSynthesizer.auth(TtsMode.MIX);
        int maxSpeed = 9;
        String voicePersionId = AppSettings.getInstance(mContext).getBDVoicePersionId();
        if (authInfo.isSuccess()) {
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, voicePersionId);
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_ENCODE,
                    SpeechSynthesizer.AUDIO_ENCODE_AMR);
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_AUDIO_RATE,
                    SpeechSynthesizer.AUDIO_BITRATE_AMR_18K25);
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, "5");
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "9");
            String voiceSpeed = AppSettings.getInstance(mContext).getVoiceSpeed();
            // Stored speed defaults to 50 when it does not parse, is divided by 10 and capped at
            // 9: "75" gives 7, "100" gives 10 and is cut to 9, and an unparsable value gives 5.
            int storedSpeed = IntMath.parseInt(voiceSpeed, 50);
            int changeSpeed = storedSpeed / 10;
            if (changeSpeed > maxSpeed) {
                changeSpeed = maxSpeed;
            }
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, String.valueOf(changeSpeed));
            // These default model paths are set as parameters before any initTts call below.
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE,
                    mSampleDirPath + "/" + TEXT_MODEL_NAME);
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE,
                    mSampleDirPath + "/" + XIAOMEI_FEMALE_MODEL_NAME);
            // The voice id picks the TTS mode and the model file. "0" and "1" also load the
            // English model, "2" and "103" start ONLINE mode, and an id outside these six reaches
            // no initTts call here.
            if(voicePersionId.equalsIgnoreCase("0")){
                mSpeechSynthesizer.initTts(TtsMode.MIX);
                mSpeechSynthesizer.loadEnglishModel(mSampleDirPath+ "/" + XIAOMEI_FEMALE_MODEL_NAME,mSampleDirPath
                        + "/" + TEXT_MODEL_NAME);
                mSpeechSynthesizer.loadModel(mSampleDirPath + "/" + XIAOMEI_FEMALE_MODEL_NAME,
                        mSampleDirPath + "/" + TEXT_MODEL_NAME);
            }else if(voicePersionId.equalsIgnoreCase("1")){
                mSpeechSynthesizer.initTts(TtsMode.MIX);
                mSpeechSynthesizer.loadEnglishModel(mSampleDirPath+ "/" + XIAOYU_MALE_MODEL_NAME,mSampleDirPath
                        + "/" + TEXT_MODEL_NAME);
                mSpeechSynthesizer.loadModel(mSampleDirPath + "/" + XIAOYU_MALE_MODEL_NAME,
                        mSampleDirPath + "/" + TEXT_MODEL_NAME);
            }else if(voicePersionId.equalsIgnoreCase("2")){
                mSpeechSynthesizer.initTts(TtsMode.ONLINE);
                mSpeechSynthesizer.loadModel(mSampleDirPath + "/" + XIAOYU_MALE_MODEL_NAME,
                        mSampleDirPath + "/" + TEXT_MODEL_NAME);
            }else if(voicePersionId.equalsIgnoreCase("3")){
                mSpeechSynthesizer.initTts(TtsMode.MIX);
                mSpeechSynthesizer.loadModel(mSampleDirPath + "/" + DUXY_MALE_MODEL_NAME,
                        mSampleDirPath + "/" + TEXT_MODEL_NAME);
            } else if(voicePersionId.equalsIgnoreCase("4")){
                mSpeechSynthesizer.initTts(TtsMode.MIX);
                mSpeechSynthesizer.loadModel(mSampleDirPath + "/" + DYY_FEMALE_MODEL_NAME,
                        mSampleDirPath + "/" + TEXT_MODEL_NAME);
            }else if(voicePersionId.equalsIgnoreCase("103")){
                mSpeechSynthesizer.initTts(TtsMode.ONLINE);
                mSpeechSynthesizer.loadModel(mSampleDirPath + "/" + XIAOMEI_FEMALE_MODEL_NAME,
                        mSampleDirPath + "/" + TEXT_MODEL_NAME);
            }
        }else {
            DebugLogger.debug("BdSynthesizer",authInfo.getTtsError().getDetailMessage());
            mSynthesizerManageListener.onSynthesizeEnd(10001, mContext.getString(R.string.network_change_error));
        }
    }
    @Override
    public void startSynthesizer() {
        // An already open stream is reused across chunks; if opening fails, mOs stays null and
        // onSynthesizeDataArrived tries again.
        if (mOs == null) {
            try {
                mOs = new FileOutputStream(getSynthesizerPcmFilePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Runs for every chunk, so authorization and model loading are repeated before each
        // synthesize call.
        initSpeechParams();
        int length = findSynthesizerLength(mText, mEndIndex, ONE_COUNT);
        String sub = mText.substring(mEndIndex, mEndIndex + length);
        // The range callback fires only when the text needs more than one chunk.
        if(mText.length() > ONE_COUNT)mSynthesizerManageListener.onSynthesizeRange(mEndIndex, length);
        mStartIndex = mEndIndex;
        // mEndIndex now marks where the next chunk starts; the finish callbacks compare it with
        // the text length to decide whether work is done.
        mEndIndex += length;
        // 开头的停顿标记转换为静音
        while (sub.startsWith("[0.5\u79d2]") || sub.startsWith("[1\u79d2]")) {
            // The longer marker is 6 characters and adds 5 delay units, the shorter is 4 and adds
            // 10; a chunk starting with the short marker and then the long one gets 10 and then 5
            // units written before any text.
            if (sub.startsWith("[0.5\u79d2]")) {
                addDelay(mOs, 5);
                sub = sub.substring(6);
            } else if (sub.startsWith("[1\u79d2]")) {
                addDelay(mOs, 10);
                sub = sub.substring(4);
            }
        }
        // Set before synthesize so that an error raised during this chunk reaches the listener
        // through onError.
        isWorking = true;
        mSpeechSynthesizer.synthesize(getSynText(sub));
    }
    @Override
    public void stopSpeaking() {
        try {
            if (mSpeechSynthesizer != null) {
                mSpeechSynthesizer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void pauseSpeaking() {
        // Pausing also cancels, which closes the output stream; resumeSpeaking restarts through
        // start with the whole text.
        mSpeechSynthesizer.pause();
        cancel();
    }
    @Override
    public void cancel() {
        super.cancel();
        // Closing and clearing mOs makes the next startSynthesizer or data callback open a new
        // stream.
        if (mOs != null) {
            try {
                mOs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOs = null;
        }
    }
    @Override
    public void resumeSpeaking() {
        start(mText);
    }
    @Override
    public void onError(String utteranceId, SpeechError speechError) {
        // Only the first error while working is reported, because isWorking is cleared at once.
        if (isWorking) {
            isWorking = false;
            mSynthesizerManageListener.onSynthesizeEnd(speechError.code, speechError.description);
        }
    }
    @Override
    public void onSpeechFinish(String utteranceId) {
        // Full progress with no output file on disk is treated as a voice that cannot speak the
        // text; the message follows getVoicePersionLg, and a language outside the three listed
        // sends no end callback.
        if (mTotalBufferProgress == 100 && !FileUtils.exists(getSynthesizerPcmFilePath())) {
            String voicePersionLg = getVoicePersionLg();
            if (voicePersionLg.equals("ZH")) {
                mSynthesizerManageListener.onSynthesizeEnd(VoicePersionChoiceError, mContext.getString(R.string.OnlyPlayChinese));
            }else if (voicePersionLg.equals("ZH_EN")){
                mSynthesizerManageListener.onSynthesizeEnd(VoicePersionChoiceError, mContext.getString(R.string.OnlyPlayChineseAndEnglish));
            }else if(voicePersionLg.equals("EN")){
                mSynthesizerManageListener.onSynthesizeEnd(VoicePersionChoiceError, mContext.getString(R.string.OnlyPlayEnglish));
            }
            isWorking = false;
        } else if (isCanceled) {
            isWorking = false;
        }else if(mEndIndex + 1 > mText.length()){
            isWorking = false;
            mSpeechSynthesizer.release();
            changeFileToRawName();
            end();
        } else {
            // More text remains, so the next chunk is started and the round counter goes up.
            continueSynthesizer();
            mSynthesizerCount++;
        }
    }
    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
        // Repeated progress values are ignored; only a change is converted to a total by
        // getTotalProgress and passed on.
        if (mBufferProgress != progress) {
            mTotalBufferProgress = getTotalProgress(progress);
            mSynthesizerManageListener.onSynthesizeBufferProgress(mTotalBufferProgress);
            mBufferProgress = progress;
        }
    }
    @Override
    public void onSpeechStart(String utteranceId) {
        mSynthesizerManageListener.onSynthesizePlaying();
    }
    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] bytes, int progress) {
        try {
            if (mOs == null) {
                mOs = new FileOutputStream(getSynthesizerPcmFilePath());
            }
            // Write failures are swallowed, and the progress below still advances.
            mOs.write(bytes);

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        // Every 64 received bytes add one to mProgressIndex, which is divided by the text length
        // and capped at 100; for example, 3200 bytes for a 25-character text give 50 / 25 = 2.
        mProgressIndex += bytes.length / 64;
        float totalProgress = (mProgressIndex * 1f / mText.length()) * 1f;
        mTotalBufferProgress = (int)totalProgress;
        if(mTotalBufferProgress > 100)mTotalBufferProgress = 100;
        mSynthesizerManageListener.onSynthesizeBufferProgress(mTotalBufferProgress);
    }
    @Override
    public void onSynthesizeFinish(String utteranceId) {
        // Same decision as onSpeechFinish, except that the engine is not released before the file
        // is renamed.
        if (mTotalBufferProgress == 100 && !FileUtils.exists(getSynthesizerPcmFilePath())) {
            String voicePersionLg = getVoicePersionLg();
            if (voicePersionLg.equals("ZH")) {
                mSynthesizerManageListener.onSynthesizeEnd(VoicePersionChoiceError, mContext.getString(R.string.OnlyPlayChinese));
            }else if (voicePersionLg.equals("ZH_EN")){
                mSynthesizerManageListener.onSynthesizeEnd(VoicePersionChoiceError, mContext.getString(R.string.OnlyPlayChineseAndEnglish));
            }else if(voicePersionLg.equals("EN")){
                mSynthesizerManageListener.onSynthesizeEnd(VoicePersionChoiceError, mContext.getString(R.string.OnlyPlayEnglish));
            }
            isWorking = false;
        } else if (isCanceled) {
            isWorking = false;
        }else if(mEndIndex + 1 > mText.length()){
            isWorking = false;
            changeFileToRawName();
            end();
        }else {
            continueSynthesizer();
            mSynthesizerCount++;
        }
    }

    @Override
    public void onSynthesizeStart(String utteranceId) {
        // Notifies playing the same way onSpeechStart does, so the listener may hear it twice for
        // one chunk.
        mSynthesizerManageListener.onSynthesizePlaying();
    }
}
