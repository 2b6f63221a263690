/*
 * Lets the user enter or paste text, pick a voice and a speed, hear a synthesized preview, and
 * then hand the synthesized data to TTsSettingsActivity. Tapping play starts a background thread
 * that runs checkContent, a remote text-moderation request. If the text passes, SynthesizerManage
 * gets this activity as its listener and is started. The first buffer callback starts PcmPlayer,
 * and the player callbacks put the play button back to its idle look. The next-step button either
 * saves the audio and moves on at once, or shows a progress dialog and waits for onSynthesizeEnd.
 * The flags isPlaying, nextStepPending and deleteTempOnDestroy, plus whether synthesizingDialog is
 * set, decide which of these paths each callback takes.
 */
package com.my.ttsyyhc.ui.tts;

import static android.content.ClipDescription.MIMETYPE_TEXT_HTML;
import static android.content.ClipDescription.MIMETYPE_TEXT_INTENT;
import static android.content.ClipDescription.MIMETYPE_TEXT_PLAIN;
import static android.content.ClipDescription.MIMETYPE_TEXT_URILIST;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.green.model.v20180509.TextScanRequest;
import com.aliyuncs.http.FormatType;
import com.aliyuncs.http.HttpResponse;
import com.aliyuncs.profile.DefaultProfile;
import com.analytics.agent.SessionTracker;
import com.my.util.DensityUtils;
import com.my.util.IntMath;
import com.my.util.PrefsHelper;
import com.my.util.StorageUtil;
import com.my.util.log.DebugLogger;
import com.my.util.text.StringUtils;
import com.my.util.FileUtils;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.base.audio.PcmPlayer;
import com.my.ttsyyhc.base.audio.PcmPlayer.PcmPlayerListener;
import com.my.ttsyyhc.base.ui.CommonTipsDialog;
import com.my.ttsyyhc.base.ui.DialogUtils;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.bl.prefs.AppSettings;
import com.my.ttsyyhc.bl.tts.BaseSynthesizer.SynthesizerManageListener;
import com.my.ttsyyhc.bl.tts.SynthesizerManage;
import com.my.ttsyyhc.bl.tts.VoicePersion;
import com.my.ttsyyhc.bl.tts.VoicePersionManage;
import com.my.ttsyyhc.controller.ProgressWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * TTS合成界面
 *
 */
public class TTSActivity extends Activity implements OnClickListener, SeekBar.OnSeekBarChangeListener, PcmPlayerListener, SynthesizerManageListener, VoicePersonAdapter.OnPersonSelectedListener {

    private static final String TAG = TTSActivity.class.getSimpleName();

    EditText contentInput;
    RecyclerView anchorList;
    AnimationDrawable playAnimation;
    TextView playButtonText;
    SeekBar speedBar;

    /**
     * Holds the combined voice list, with the getBdList entries first and the getYZSList entries
     * after them. Adapter positions index into this list, and onPersonSelected treats positions
     * below 5 as the first group.
     */
    ArrayList<VoicePersion> voicePersions;
    VoicePersonAdapter adapter;

    private PcmPlayer pcmPlayer;

    private Boolean stateFlag = false;
    //选中的发音人
    private int currentVoiceIndex;
    private RecyclerView.LayoutManager layoutManager;
    private ImageView playAnimView;

    private View botLayout;
    private CommonTipsDialog tipDialog;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        SessionTracker.resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SessionTracker.pause(this);
        // Saves the trimmed text and the cursor position so initViews can restore them. They are
        // read back only when clipboard mode is off, and a cursor value that is not below the text
        // length falls back to the end of the text.
        PrefsHelper.getInstance(this).putString("tts_text", contentInput.getText().toString().trim());
        PrefsHelper.getInstance(this).putString("tts_position", String.valueOf(contentInput.getSelectionStart()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Cancels synthesis and stops the player before any temp file is deleted, so nothing is
        // still writing to those files. stopPlayback(false) resets the play button without showing
        // the purchase prompt.
        SynthesizerManage.instance(this).cancel();
        pcmPlayer.stop();
        stopPlayback(false);
        //如果没有点下一步，则删除文件,不需要合并文件
        if (deleteTempOnDestroy) {
            // Deletes each of the three PCM paths on the shared TtsData, but only when the path is
            // non-empty and the file exists.
            TtsData mTtsData = SynthesizerManage.instance(this).mTtsData;
            if (mTtsData != null) {
                if (StringUtils.isNotEmpty(mTtsData.ttsPcmPath)) {
                    File effectFile = new File(mTtsData.ttsPcmPath);
                    if (effectFile.exists()) {
                        effectFile.delete();
                    }
                }
                if (StringUtils.isNotEmpty(mTtsData.pcmFilePath)) {
                    File effectFile = new File(mTtsData.pcmFilePath);
                    if (effectFile.exists()) {
                        effectFile.delete();
                    }
                }
                if (StringUtils.isNotEmpty(mTtsData.mixPcmPath)) {
                    File effectFile = new File(mTtsData.mixPcmPath);
                    if (effectFile.exists()) {
                        effectFile.delete();
                    }
                }
            }
        }
        super.onDestroy();
    }

    private void showTipDialog() {
        // Builds a new dialog on every call. The title click dismisses the previous one first, so
        // two tip dialogs are never stacked.
        tipDialog = new CommonTipsDialog(this, null, R.style.edittip_dlgalpha_anim);
        tipDialog.setCancelable(true);
        tipDialog.setTitle("编辑技巧");
        tipDialog.showMessage(getString(R.string.tts_edit_tps), getString(R.string.dialog_common_i_know));
        AppSettings.getInstance(this).markEditTipShown();
    }

    /**
     * Returns the text of the first clip item, or null when there is no primary clip. It tries the
     * MIME types in a fixed order: plain text, intent, HTML, then URI list. Each later type is
     * consulted only while the text is still empty. Every branch reads the same getText() of item
     * 0, so the order only decides which description check has to pass.
     */
    private String readClipboardText() {
        String text = null;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Checking hasPrimaryClip first keeps the later getPrimaryClip and
        // getPrimaryClipDescription calls from running when there is no clip.
        if (clipboard.hasPrimaryClip()) {
            if (clipboard.getPrimaryClipDescription().hasMimeType(MIMETYPE_TEXT_PLAIN)) {
                CharSequence textPlain = clipboard.getPrimaryClip().getItemAt(0).getText();
                if (textPlain != null) {
                    text = textPlain.toString();
                }
            }

            if (StringUtils.isEmpty(text) && clipboard.getPrimaryClipDescription().hasMimeType(MIMETYPE_TEXT_INTENT)) {
                CharSequence uri = clipboard.getPrimaryClip().getItemAt(0).getText();
                if (uri != null) {
                    text = uri.toString();
                }
            }

            if (StringUtils.isEmpty(text) && clipboard.getPrimaryClipDescription().hasMimeType(MIMETYPE_TEXT_HTML)) {
                CharSequence html = clipboard.getPrimaryClip().getItemAt(0).getText();
                if (html != null) {
                    text = html.toString();
                }
            }

            if (StringUtils.isEmpty(text) && clipboard.getPrimaryClipDescription().hasMimeType(MIMETYPE_TEXT_URILIST)) {
                CharSequence uri = clipboard.getPrimaryClip().getItemAt(0).getText();
                if (uri != null) {
                    text = uri.toString();
                }
            }
        }
        return text;
    }

    /**
     * 初始化视图
     */
    void initViews() {
        // Must run before initData, which uses anchorList, speedBar and the play views that are
        // bound here.
        setContentView(R.layout.activity_tts);

        findViewById(R.id.next_step).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);
        tip = (ImageView) findViewById(R.id.tip);

        playButtonText = (TextView) findViewById(R.id.play_btn);
        playButtonText.setText(R.string.click_play);
        botLayout = findViewById(R.id.bot_layout);
        botLayout.setOnClickListener(this);

        contentInput = (EditText) findViewById(R.id.content);
        contentInput.setOnClickListener(this);
        //是否启用剪贴板
        if (AppSettings.getInstance(this).isClipboardEnable()) {
            //需要判定粘贴板的内容类型
            try {
                // Reads the clipboard only above API 13. Any exception is swallowed so the rest of
                // the view setup still runs.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                    String text = readClipboardText();
                    if (StringUtils.isNotEmpty(text)) {
                        contentInput.append(text);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //词句改变 同步到剪贴板
            contentInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Copies the whole trimmed text to the clipboard on every keystroke, not just
                    // the changed range.
                    cmb.setText(contentInput.getText().toString().trim());
                }
            });
        } else {
            String savedText = PrefsHelper.getInstance(this).getString("tts_text");
            if (StringUtils.isNotEmpty(savedText)) {
                contentInput.setText(savedText);
            }

            String position = PrefsHelper.getInstance(this).getString("tts_position");
            int length = contentInput.getText().toString().length();
            int selection;
            // Uses the saved cursor only when it parses below the current length. Example: a saved
            // value of "5" with 12 characters gives selection 5. A saved "20" or "12" with 12
            // characters gives selection 12, the end of the text.
            if (StringUtils.isNotEmpty(position) && !"".equals(position.trim()) && Integer.parseInt(position) < contentInput.getText().length()) {
                selection = Integer.parseInt(position);
            } else {
                selection = length;
            }
            contentInput.setSelection(selection);
        }

        //发音人列表
        anchorList = (RecyclerView) findViewById(R.id.anchor_listview);
        // The voice list scrolls horizontally, one card per entry of voicePersions.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        anchorList.setHasFixedSize(true);
        anchorList.setLayoutManager(layoutManager);

        speedBar = (SeekBar) findViewById(R.id.speed_bar);
        speedBar.setOnSeekBarChangeListener(this);

        // Loaded once here but only set into playAnimView by onPlayStarted. Until then the view
        // shows the static voice2 image.
        playAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.tts_play_anim);
        playAnimView = (ImageView) findViewById(R.id.play_anim);

        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        // Converts the 1.5 dp bar width to pixels before passing it to the wheel.
        progressWheel.setBarWidth(DensityUtils.dpToPx(1.5f));
    }

    /**
     * 找出当前选中的发音人
     */
    private int findSelectedVoiceIndex() {
        // Returns the first index in mBasicArray whose display name or internal name equals the
        // stored voice name, or 0 when nothing matches. Callers use this index as a position in
        // voicePersions.
        String name = AppSettings.getInstance(this).getVoicePersionName();
        VoicePersionManage manage = VoicePersionManage.instance(this);
        for (int i = 0; i < manage.mBasicArray.size(); i++) {
            if (name.equals(manage.mBasicArray.get(i).mShow) || name.equals(manage.mBasicArray.get(i).mName)) {
                return i;
            }
        }
        return 0;
    }

    private void setupVoiceList() {
        voicePersions = new ArrayList<>();
        // The order matters: the first-group entries come before the YZS entries, and index
        // comparisons in setupVoiceList and onPersonSelected depend on that.
        voicePersions.addAll(VoicePersionManage.instance(this).getBdList());
        voicePersions.addAll(VoicePersionManage.instance(this).getYZSList());

        adapter = new VoicePersonAdapter(this, voicePersions, this);
        anchorList.setAdapter(adapter);

        currentVoiceIndex = findSelectedVoiceIndex();
        // Switches the static engine to YZS when the selected index falls past the mBdBasicArray
        // entries. Example: with 5 entries there, index 6 selects YZS. Otherwise voiceEngine keeps
        // whatever value it already had.
        if (currentVoiceIndex >= VoicePersionManage.instance(this).mBdBasicArray.size()) {
            //云之声
            SynthesizerManage.voiceEngine = SynthesizerManage.YZSVoice;
        }
        adapter.setSelectedPosition(currentVoiceIndex);

    }

    void initData() {
        setupVoiceList();

        // Clears any PCM left from an earlier session, so the first play or next-step press
        // synthesizes fresh audio.
        SynthesizerManage.instance(this).clearPcmFile();
        // Falls back to a speed of 50 when the stored value cannot be parsed.
        speedBar.setProgress(IntMath.parseInt(AppSettings.getInstance(this).getVoiceSpeed(), 50));

        // Created last, yet onPause and onDestroy call into it, so initData has to complete in
        // onCreate.
        pcmPlayer = new PcmPlayer(this);
    }

    private void showSynthesizingDialog() {
        // May be called from the synthesis thread started by the next-step path, so the dialog
        // work is posted to the UI thread. An existing dialog is reused, and its progress is reset
        // to 0.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (synthesizingDialog == null) {
                    synthesizingDialog = new CommonTipsDialog(TTSActivity.this, dialogListener);
                }
                synthesizingDialog.showMessage("合成中，请稍候", "取消");
                synthesizingDialog.showProgress(0);
            }
        });
    }

    /**
     * A non-null value means the user pressed next step and is waiting. onSynthesizeEnd reads this
     * to decide whether to go straight to the settings screen.
     */
    private CommonTipsDialog synthesizingDialog;
    CommonTipsDialog.Callback dialogListener = new CommonTipsDialog.Callback() {
        @Override
        public void onRightClicked() {
            // The cancel button stops synthesis and clears the dialog reference. A later
            // onSynthesizeEnd then takes the preview path instead of moving on.
            SynthesizerManage.instance(TTSActivity.this).cancel();
            synthesizingDialog = null;
        }

        @Override
        public void onLeftClicked() {
        }
    };

    //用户是否点了下一步
    private boolean nextStepPending = false;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // Marks the temp files for deletion before finish(), so the onDestroy that follows
                // removes them.
                SynthesizerManage.instance(this).cancel();
                pcmPlayer.stop();
                deleteTempOnDestroy = true; //如果没有点下一步，则删除文件
                finish();
                break;
            case R.id.title:
                //显示编辑技巧
                if (tipDialog != null) {
                    tipDialog.dismiss();
                }
                showTipDialog();
                break;
            case R.id.bot_layout:
                // Empty or whitespace-only input shows a toast and starts nothing.
                if (!StringUtils.isNotEmpty(contentInput.getText().toString().trim())) {
                    Toast.makeText(this, "请输入内容", Toast.LENGTH_LONG).show();
                    return;
                }
                //合成过程中再点中间按钮，就停止合成，并以当前为准
                nextStepPending = false;
                // When audio is playing, this button acts as stop: it pauses the synthesizer,
                // stops the player and shows the idle icon and label again.
                if (isPlaying) {
                    //中间按钮点击停止播放
                    isPlaying = false;
                    SynthesizerManage.instance(TTSActivity.this).pauseSpeaking();
                    pcmPlayer.stop();

                    //就将播放动画停止
                    if (playAnimation != null) {
                        playAnimation.stop();
                    }
                    playAnimView.setImageResource(R.drawable.voice2);
                    playButtonText.setText(R.string.click_play);
                } else {
                    try {
                        // checkContent makes a blocking network request, so it runs on a new
                        // thread. Every UI change from that thread is posted back with
                        // runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A result of 0 means the text passed. The listener is set
                                    // before start() so that the buffer and end callbacks reach
                                    // this activity. The button switches to its working look while
                                    // synthesis runs.
                                    if (checkContent(contentInput.getText().toString()) == 0) {
                                        SynthesizerManage.instance(TTSActivity.this).setSynthesizerManageListener(TTSActivity.this);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                        botLayout.setBackgroundResource(R.drawable.tts_play_btn_working_bg);
                                        progressWheel.setVisibility(View.VISIBLE);
                                        playAnimView.setVisibility(View.GONE);
                                            }
                                        });
                                        SynthesizerManage.instance(TTSActivity.this).start(contentInput.getText().toString());
                                    } else {
                                        // Blocked text gets a reminder dialog whose buttons do
                                        // nothing. Synthesis is not started.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogUtils.showMessageDialog(TTSActivity.this, new CommonTipsDialog.Callback() {
                                                    @Override
                                                    public void onRightClicked() {
                                                    }

                                                    @Override
                                                    public void onLeftClicked() {
                                                    }
                                                }, getString(R.string.sensitivity_remind));
                                            }
                                        });
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.next_step:
                if (!StringUtils.isNotEmpty(contentInput.getText().toString().trim())) {
                    Toast.makeText(this, "请输入内容", Toast.LENGTH_LONG).show();
                    return;
                }

                //未解锁的发音人，只能试听10个字
                //试听模式下，播放限制文字个数,判断是否是试听的
                if (ConfigManager.getInstance(this).getFixedValue() == 0
                        && !VoicePersionManage.instance(this).isPurchaseVoicePersion(AppSettings.getInstance(this).getVoicePersionName())) {
                    int playCount = contentInput.getText().toString().length();
                    if (playCount > 10) {
                        new AlertDialog.Builder(this).setTitle("提示").setMessage("当前发音人未解锁，只能试听，试听时可朗读10个字").setPositiveButton("确定", null).show();
                        return;
                    }
                }

                // Next step needs ready storage with some free space, because the synthesized PCM
                // is saved to disk.
                if (!StorageUtil.isStorageReady()) {
                    Toast.makeText(this, "存储卡加载异常，请检查后重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (StorageUtil.getAvailableSize(StorageUtil.getStorageRoot()) <= 0) {
                    Toast.makeText(this, "存储卡空间不足，请检查后重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                //下一步跳转 合成语音到达100%时，点击下一步
                nextStepPending = true;
                if (isPlaying) {
                    isPlaying = false;
                    pcmPlayer.stop();
                }
                // Buffering is complete but the synthesizer is still marked as working. It is
                // wrapped up, the audio is saved, and the settings screen opens. onDestroy runs
                // only after this handler returns, so openSettingsAndFinish has already set
                // deleteTempOnDestroy to false and the files survive.
                if (SynthesizerManage.instance(TTSActivity.this).mTotalBufferProgress == 100 && SynthesizerManage.instance(TTSActivity.this).isWorking) {
                    SynthesizerManage.instance(TTSActivity.this).pauseSpeaking();
                    SynthesizerManage.instance(TTSActivity.this).finishWhenBufferSuccess();
                    SynthesizerManage.instance(TTSActivity.this).cancel();
                    //文件合并结束
                    SynthesizerManage.instance(TTSActivity.this).savePcmFileAndDeleteSrcFile();
                    finish();
                    openSettingsAndFinish();
                } else if (SynthesizerManage.instance(TTSActivity.this).isWorking) {
                    //合成中 显示进度条
                    showSynthesizingDialog();
                } else if (!SynthesizerManage.instance(TTSActivity.this).isWorking && !isPlaying) {
                    // A missing raw PCM file means nothing has been synthesized yet, or it was
                    // cleared after a voice or text change. In that case the text is checked and
                    // synthesized behind the progress dialog.
                    if (!FileUtils.exists(SynthesizerManage.instance(TTSActivity.this).getRawPcmFilePath())) {
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (checkContent(contentInput.getText().toString()) == 0) {
                                            //弹窗，显示进度条，同时启动合成语音
                                            showSynthesizingDialog();
                                            SynthesizerManage.instance(TTSActivity.this).setSynthesizerManageListener(TTSActivity.this);
                                            SynthesizerManage.instance(TTSActivity.this).start(contentInput.getText().toString());

                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogUtils.showMessageDialog(TTSActivity.this, new CommonTipsDialog.Callback() {
                                                        @Override
                                                        public void onRightClicked() {
                                                        }

                                                        @Override
                                                        public void onLeftClicked() {
                                                        }
                                                    }, getString(R.string.sensitivity_remind));
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        DebugLogger.error(TAG, "Next step: " + e.getMessage());
                                    }
                                }
                            }).start();
                        } catch (Exception e) {
                            DebugLogger.error(TAG, "String check exception: " + e.getMessage());
                        }
                    } else {
                        //已经合成结束，文件合并结束，完成
                        SynthesizerManage.instance(TTSActivity.this).savePcmFileAndDeleteSrcFile();
                        finish();
                        openSettingsAndFinish();
                    }
                }
                break;
            case R.id.content:
                // Passes the text through the static StringUtils holder and the cursor position as
                // an extra. onActivityResult reads the edited text back from the same holder.
                Intent intent = new Intent(this, TextInputActivity.class);
                StringUtils.setContent(contentInput.getText().toString());
                intent.putExtra("position", contentInput.getSelectionStart());
                this.startActivityForResult(intent, 101);
            default:
                break;
        }
    }

    //如果没有点下一步，则删除文件
    private boolean deleteTempOnDestroy;

    /**
     * Clears the delete flag before starting TTsSettingsActivity with the shared TtsData, so the
     * files that screen receives are not removed by onDestroy.
     */
    private void openSettingsAndFinish() {
        deleteTempOnDestroy = false; //点了下一步，则不删除文件,需要保存文件
        TTsSettingsActivity.start(this, SynthesizerManage.instance(TTSActivity.this).mTtsData);
    }

    @Override
    public void onSynthesizeRange(int ret, int totalBufferLength) {

    }

    @Override
    public void onSynthesizeEnd(final int code, final String message) {
        // Synthesis callbacks may arrive off the UI thread, so the whole handling is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (code != 0) {
                        String error = message;
                        // Codes -400, -14 and -15 are shown as the generic network error plus the
                        // code. Example: -14 shows the network_error string followed by " 错误码：
                        // -14". Any other non-zero code shows the synthesizer's message as it is.
                        if (code == -400 || code == -14 || code == -15) {
                            error = getString(R.string.network_error) + " 错误码： " + code;
                        }

                        new AlertDialog.Builder(TTSActivity.this).setTitle(null).setMessage(error).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the error puts the button back to idle and cancels
                                // the synthesizer, ready for another attempt.
                                onSynthesizePause();
                                SynthesizerManage.instance(TTSActivity.this).cancel();
                            }
                        }).show();
                    } else {
                        //合成结束
                        if (code == 0) {
                            // A live progress dialog means the user pressed next step while
                            // synthesis was running, so the finished audio is saved and the screen
                            // moves on.
                            if (synthesizingDialog != null) {
                                SynthesizerManage.instance(TTSActivity.this).savePcmFileAndDeleteSrcFile();
                                openSettingsAndFinish();
                                finish();
                            } else if (AppSettings.getInstance(TTSActivity.this).isShowNextTip()) {
                                // 合成结束，且没有点下一步
                                //未解锁的发音人，只能试听10个字
                                if (!VoicePersionManage.instance(TTSActivity.this).isPurchaseVoicePersion(AppSettings.getInstance(TTSActivity.this).getVoicePersionName())) {
                                    int playCount = contentInput.getText().toString().length();
                                    if (playCount > 10) {
                                        return;
                                    }
                                }
                            }
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onSynthesizeBufferProgress(final int bufferedTime) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is updated with a max of 100 and the buffered value, but only while
                // the user is waiting on next step.
                if (synthesizingDialog != null) {
                    synthesizingDialog.updateProgress(100, bufferedTime);
                }
            }
        });

        //开始播放
        if (!isPlaying && !nextStepPending && !isFinishing()) {
            isPlaying = true;
            pcmPlayer.play(AppPathConfig.getTmpDir() + "synthesizer.pcm");
        }
    }

    @Override
    public void onSynthesizePlayProgress(int curTime) {

    }

    @Override
    public void onSynthesizePlaying() {

    }

    @Override
    public void onSynthesizePause() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugLogger.debug("TTSActivity", "onSynthesizePause");
                // Skipped while next step is pending, so the button does not flash back to idle
                // during the transition.
                if (!nextStepPending) {
                    //就将播放动画停止
                    if (playAnimation != null) {
                        playAnimation.stop();
                    }
                    progressWheel.setVisibility(View.GONE);
                    playAnimView.setVisibility(View.VISIBLE);
                    playAnimView.setImageResource(R.drawable.voice2);
                    playButtonText.setText(R.string.click_play);
                    botLayout.setBackgroundResource(R.drawable.tts_play_btn_bg);

                    playAnimation.invalidateDrawable(playAnimation);
                    playAnimView.invalidate();
                    playButtonText.invalidate();
                }
            }
        });
    }

    @Override
    public void onPersonSelected(final int position) {
        //选中发音人
        if (position != currentVoiceIndex) {
            pcmPlayer.stop();
            stopPlayback(false);

            // Any voice change discards the synthesized PCM, so the next play or next step
            // synthesizes again with the new voice.
            SynthesizerManage.instance(TTSActivity.this).clearPcmFile();
            // A fixed value of 1 means every voice is unlocked. The choice is saved, and the first
            // five positions use speed 60 with the first engine, while the rest use speed 50 with
            // YZS. Example: position 3 gives speed 60, position 7 gives speed 50.
            if (ConfigManager.getInstance(this).getFixedValue() == 1) {
                //正常模式，发音人全部是解锁的
                AppSettings.getInstance(this).setBDVoicePersionId(voicePersions.get(position).mName);
                AppSettings.getInstance(this).setVoicePersionNameValue(voicePersions.get(position).mShow);
                currentVoiceIndex = position;
                SynthesizerManage.instance(TTSActivity.this).cancel();

                //基本的发音人，默认都是60， 其余的是50
                if (position < 5) {
                    speedBar.setProgress(60);
                    AppSettings.getInstance(this).setVoiceSpeed(speedBar.getProgress());
                    SynthesizerManage.voiceEngine = SynthesizerManage.BDVoice;
                } else {
                    speedBar.setProgress(50);
                    AppSettings.getInstance(this).setVoiceSpeed(speedBar.getProgress());
                    SynthesizerManage.voiceEngine = SynthesizerManage.YZSVoice;
                }

            } else {
                //进阶版
                String personName;
                // In trial mode, positions from 5 up must be purchased. Without a purchase, the
                // purchase dialog opens and the method returns before currentVoiceIndex or the
                // settings change. A successful purchase only marks the card free, so the user has
                // to tap it again to select it.
                if (position >= 5) {
                    personName = voicePersions.get(position).mName;

                    //需要判断是否已经购买
                    if (!VoicePersionManage.instance(this).isPurchaseVoicePersion(personName)) {
                        DialogUtils.showPurchaseDialog(this, personName, new DialogUtils.OnPurchaseSuccessListener() {
                            @Override
                            public void onPurchaseSuccess(String voiceName) {
                                voicePersions.get(position).mIsFree = true;
                                adapter.notifyItemChanged(position);
                            }
                        });
                        return;
                    }
                } else {
                    // Positions below 5 take their name from mBasicArray at the same index.
                    personName = VoicePersionManage.instance(this).mBasicArray.get(position).mName;
                }

                AppSettings.getInstance(this).setVoicePersionName(personName);
                AppSettings.getInstance(this).setBDVoicePersionId(personName);
                SynthesizerManage.voiceEngine = position < 5 ? SynthesizerManage.BDVoice : SynthesizerManage.YZSVoice;
                currentVoiceIndex = position;

                SynthesizerManage.instance(TTSActivity.this).cancel();

                //默认语速50
                speedBar.setProgress(50);
                AppSettings.getInstance(this).setVoiceSpeed(speedBar.getProgress());
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The new speed is saved only when the finger lifts. Synthesis is then cancelled so the
        // next start uses the new speed.
        if (seekBar == speedBar) {
            AppSettings.getInstance(this).setVoiceSpeed(speedBar.getProgress());
        }
        SynthesizerManage.instance(TTSActivity.this).cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This branch uses the result code, not the request code. Code 101 returns from editing:
        // the PCM is cleared only if the text changed, and the returned cursor is clamped.
        // Example: position 30 with 20 characters becomes 20.
        if (resultCode == 101) {
            if (!contentInput.getText().toString().equals(StringUtils.getContent())) {
                SynthesizerManage.instance(this).clearPcmFile();
            }
            contentInput.setText(StringUtils.getContent());
            int position = data.getIntExtra("position", 0);
            if (position > contentInput.getText().length()) {
                position = contentInput.getText().length();
            }
            contentInput.setSelection(position);
        } else if (resultCode == 102) {
            contentInput.setText(StringUtils.getContent());

            if (!StringUtils.isNotEmpty(contentInput.getText().toString().trim())) {
                Toast.makeText(this, "请输入内容", Toast.LENGTH_LONG).show();
                return;
            }
            //合成过程中再点中间按钮，就停止合成，并以当前为准
            nextStepPending = false;
            if (isPlaying) {
                //中间按钮点击停止播放
                isPlaying = false;
                SynthesizerManage.instance(TTSActivity.this).pauseSpeaking();
                pcmPlayer.stop();

                //就将播放动画停止
                if (playAnimation != null) {
                    playAnimation.stop();
                }
                playAnimView.setImageResource(R.drawable.voice2);
                playButtonText.setText(R.string.click_play);
            } else {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (checkContent(contentInput.getText().toString()) == 0) {
                                    SynthesizerManage.instance(TTSActivity.this).setSynthesizerManageListener(TTSActivity.this);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                    botLayout.setBackgroundResource(R.drawable.tts_play_btn_working_bg);
                                    progressWheel.setVisibility(View.VISIBLE);
                                    playAnimView.setVisibility(View.GONE);
                                        }
                                    });
                                    SynthesizerManage.instance(TTSActivity.this).start(contentInput.getText().toString());
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogUtils.showMessageDialog(TTSActivity.this, new CommonTipsDialog.Callback() {
                                                @Override
                                                public void onRightClicked() {
                                                }

                                                @Override
                                                public void onLeftClicked() {
                                                }
                                            }, getString(R.string.sensitivity_remind));
                                        }
                                    });
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    ProgressWheel progressWheel;
    private ImageView tip;

    //为false 表示没有播放，true表示正在播放
    private boolean isPlaying = false;

    //同步异步的UI处理
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //就将播放动画停止
            if (playAnimation != null) {
                playAnimation.stop();
            }
            playAnimView.setImageResource(R.drawable.voice2);
            playButtonText.setText(R.string.click_play);
            playAnimation.invalidateDrawable(playAnimation);
            playAnimView.invalidate();
            playButtonText.invalidate();
        }
    };

    @Override
    public void onPlayStarted() {
        // The animation is started only when it is not already running, so repeated start
        // callbacks do not restart it. The button switches to the pause label and the progress
        // wheel is hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (playAnimation != null && !playAnimation.isRunning() && playAnimation != null) {
                    playAnimView.setImageDrawable(playAnimation);
                    playAnimation.start();

                    playAnimView.setVisibility(View.VISIBLE);
                    progressWheel.setVisibility(View.GONE);
                    playButtonText.setText(R.string.click_pause);
                    botLayout.setBackgroundResource(R.drawable.tts_play_btn_bg);
                }
            }
        });
    }

    @Override
    public void onPlayPaused() {
        // Outside next step, a pause clears the PCM file, so the next play synthesizes again
        // instead of resuming. stopPlayback(false) resets the UI without the purchase prompt.
        isPlaying = false;
        //点下一步，会进入这里，导致停止播放。停止播放后这里置isPlaying为false，导致合成完成后还会播放
        if (!nextStepPending) {
            SynthesizerManage.instance(TTSActivity.this).pauseSpeaking();
            SynthesizerManage.instance(TTSActivity.this).clearPcmFile();
            stopPlayback(false);
        }
    }

    @Override
    public void onPlayError(String message) {

    }

    @Override
    public void onPlayFinished() {
        isPlaying = false;
        // A natural end passes true, which shows the next-step dialog unless next step is already
        // pending.
        stopPlayback(true);
    }

    private void stopPlayback(final boolean promptForPurchase) {
        // The synthesizer and the flag are updated on the calling thread right away. The view
        // changes are posted to the UI thread, because player callbacks may come from another
        // thread.
        SynthesizerManage.instance(TTSActivity.this).pauseSpeaking();
        isPlaying = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //就将播放动画停止
                if (playAnimation != null) {
                    playAnimation.stop();
                }

                progressWheel.setVisibility(View.GONE);
                playAnimView.setVisibility(View.VISIBLE);
                playAnimView.setImageResource(R.drawable.voice2);
                playButtonText.setText(R.string.click_play);
                botLayout.setBackgroundResource(R.drawable.tts_play_btn_bg);

                playAnimation.invalidateDrawable(playAnimation);
                playAnimView.invalidate();
                playButtonText.invalidate();


                if (!nextStepPending && promptForPurchase) {
                    //播放结束，提示购买
                    DialogUtils.showCheckNextDialog(TTSActivity.this);
                }
            }
        });


    }

    /**
     * 文本内容检测
     */
    private int checkContent(String content) throws Exception {
        // Returns 0 to pass and 1 to block. Text shorter than the configured check size passes
        // without any request.
        if (content.length() < ConfigManager.getInstance(this).getTextCheckSize()) {
            DebugLogger.info(TAG, "Words to short, pass directly.");
            return 0;
        }

        // Content that contains the last blocked text is rejected locally. Example: after "abc"
        // was blocked, "xxabcxx" returns 1 with no request.
        if (!StringUtils.isEmpty(lastBlockedText) && content.contains(lastBlockedText)) {
            DebugLogger.info(TAG, "The same words, return illegal direct.");
            return 1;
        }

        String checkText = content;
        // Text over 10000 characters is cut to its first 8000. Example: 12000 characters sends
        // 8000, while 9000 characters is sent whole.
        if (checkText.length() > 10000) {
            checkText = checkText.substring(0, 8000);
        }

        final int blocked = 1;
        final int pass = 0;

        // Builds a client for the cn-shanghai region and registers the Green endpoint. An
        // exception here or in getBytes is thrown to the caller's catch, and then neither
        // synthesis nor the reminder dialog happens.
        DefaultProfile profile = DefaultProfile.getProfile("cn-shanghai", "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        DefaultProfile.addEndpoint("cn-shanghai", "cn-shanghai", "Green", "green.cn-shanghai.aliyuncs.com");
        IAcsClient client = new DefaultAcsClient(profile);

        TextScanRequest textScanRequest = new TextScanRequest();
        textScanRequest.setAcceptFormat(FormatType.JSON);
        textScanRequest.setHttpContentType(FormatType.JSON);

        textScanRequest.setMethod(com.aliyuncs.http.MethodType.POST);
        textScanRequest.setEncoding("UTF-8");
        textScanRequest.setRegionId("cn-shanghai");

        List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
        Map<String, Object> task = new LinkedHashMap<String, Object>();
        task.put("dataId", UUID.randomUUID().toString());
        // Sends one task with a random id. Before sending, it removes the pause markers, all
        // square brackets, and line breaks.
        task.put("content", checkText.replaceAll("\\[0.5秒]", "").replaceAll("\\[1秒]", "").replaceAll("\\[", "").replaceAll("]", "").replaceAll("\n", "").replaceAll("\r", "").trim());
        tasks.add(task);
        JSONObject data = new JSONObject();

        data.put("scenes", Arrays.asList("antispam"));
        data.put("tasks", tasks);
        textScanRequest.setHttpContent(data.toJSONString().getBytes("UTF-8"), "UTF-8", FormatType.JSON);
        // 请务必设置超时时间
        textScanRequest.setConnectTimeout(3000);
        textScanRequest.setReadTimeout(6000);
        try {
            HttpResponse httpResponse = client.doAction(textScanRequest);
            if (httpResponse.isSuccess()) {
                String responseText = new String(httpResponse.getHttpContent(), "UTF-8");
                JSONObject scrResponse = JSON.parseObject(responseText);

                // Reads only responses whose top-level code and per-task code are 200. Any other
                // response falls through to pass.
                if (200 == scrResponse.getInteger("code")) {
                    JSONArray taskResults = scrResponse.getJSONArray("data");
                    for (Object taskResult : taskResults) {
                        if (200 == ((JSONObject) taskResult).getInteger("code")) {
                            JSONArray sceneResults = ((JSONObject) taskResult).getJSONArray("results");
                            //获取审查返回结果
                            for (Object sceneResult : sceneResults) {
                                String suggestion = ((JSONObject) sceneResult).getString("suggestion");
                                String label = ((JSONObject) sceneResult).getString("label");
                                String levelStr = ConfigManager.getInstance(TTSActivity.this).getTextCheckWords();
                                // An empty configured word list means no label can block, so the
                                // first scene result passes the text.
                                if (StringUtils.isEmpty(levelStr)) {
                                    return pass;
                                }

                                // The configured words are separated by "|". A block suggestion is
                                // kept only when its label contains one of them. A block with no
                                // matching word passes right away, while non-block results
                                // continue to the next scene.
                                String[] array = levelStr.split("\\|");

                                DebugLogger.debug(TAG, "String check result: " + sceneResults);
                                if ("block".equals(suggestion)) {
                                    for (String str : array) {
                                        if (label.contains(str)) {
                                            DebugLogger.debug(TAG, "Block content.");
                                            // Remembers the blocked text so the local shortcut
                                            // above can reject it again without a request.
                                            lastBlockedText = content;
                                            return blocked;
                                        }
                                    }
                                    return pass;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failed request or a parsing error is printed and then treated as a pass.
            e.printStackTrace();
        }
        return pass;
    }

    /**
     * Set only when the remote check blocks and never cleared, so it persists for the life of this
     * activity.
     */
    private String lastBlockedText;
}
