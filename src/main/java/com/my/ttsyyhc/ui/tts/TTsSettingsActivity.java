/*
 * Lets the user set how a synthesized speech recording is repeated and mixed with background
 * music, preview the result, and save it. Each settings change updates a field, clears
 * previewReady and calls setPlaybackState(DIS_ENABLE), which releases any player, so the next
 * listen or save goes through prepareMix again. prepareMix decodes an mp3 background track to PCM
 * on a worker thread when needed; startMix then writes a mixed PCM file. The mix callbacks return
 * to the UI thread and either start an AudioPlayer preview or run saveAndFinish. Playback and
 * duration math treat PCM as 16 kHz, mono, 16-bit.
 */
package com.my.ttsyyhc.ui.tts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.my.player.AudioPlayer;
import com.my.player.PlayerListener;
import com.my.player.source.PcmDataSource;
import com.my.player.source.PlaySourceConfig;
import com.my.util.DensityUtils;
import com.my.common.audio.MixTask;
import com.my.util.audio.AudioUtils;
import com.my.util.text.StringUtils;
import com.my.ttsyyhc.MyApplication;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.base.ui.DialogUtils;
import com.my.ttsyyhc.base.ui.VolumeDialog;
import com.my.ttsyyhc.bl.coin.CoinPurchaseHelper;
import com.my.ttsyyhc.bl.coin.PurchaseCallback;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.config.EventTracker;
import com.my.ttsyyhc.download.DownloadManager;
import com.my.ttsyyhc.download.DownloadTask;
import com.my.ttsyyhc.bl.lrc.LrcWriter;
import com.my.ttsyyhc.bl.music.UserMusicManager;
import com.my.ttsyyhc.bl.pay.PayInfoManager;
import com.my.ttsyyhc.bl.prefs.AppSettings;
import com.my.ttsyyhc.bl.data.NoteManager;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.bl.user.UserSession;
import com.my.ttsyyhc.controller.CheckSwitchButton;
import com.my.ttsyyhc.controller.ProgressWheel;
import com.my.ttsyyhc.ui.bgmusic.SelectMusicActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TTsSettingsActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlayerListener, AudioConvertTask.ConvertCallback {
	
	/** 开始Activity */
	public static void start(Activity activity, TtsData ttsData) {
		// Launch failures are printed and swallowed, so the caller gets no signal. The caller sees
		// RESULT_OK for request 1000 only after saveAndFinish or the save shortcut in prepareMix.
		try {
			Intent intent = new Intent(activity, TTsSettingsActivity.class);
			intent.putExtra("key_tts_data", ttsData);
			activity.startActivityForResult(intent, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private TextView bgmSwitchTitle;
	
	private CheckSwitchButton bgmSwitch;
	private TextView bgmMusicTitle;
	private TextView loopTimesText;
	private ImageView loopPlusButton;
	private ImageView loopMinusButton;
	private TextView intervalText;
	
	private ImageView intervalPlusButton;
	private ImageView intervalMinusButton;
	
	private TextView offsetText;
	private ImageView offsetPlusButton;
	private ImageView offsetMinusButton;
	
	private TextView volumeHintText;
	
	/**
	 * The loop buttons keep loopCount within 1..10, while interval and offset have a floor of 0
	 * and no cap. applyBgmState resets the offset to 5 with music on and 0 with it off, which
	 * overrides this initial value.
	 */
	private int loopCount = 1;
	private int intervalSeconds = 10;//间隔
	private int offsetSeconds = 5;//延迟
	
	/**
	 * Passed in by start(); its ttsPcmPath, mixPcmPath and lrcPath name the files this screen
	 * reads, writes and may delete.
	 */
	private TtsData ttsData;
	/**
	 * resolveSelectedMusic sets this to a matching task or to the built-in default on every path,
	 * so it is non-null after onCreate.
	 */
	private DownloadTask mBgMusic;
	
	private SeekBar bgmVolumeSeek;
	private SeekBar ttsVolumeSeek;

	private View bottomLayout;
	private TextView playButton;
	AnimationDrawable playAnimation;
	private ImageView playAnimView;
	
	/**
	 * Only a click on the back view sets this to true, and saveAndFinish clears it. onDestroy
	 * deletes the lyric, speech and mix files while it is true.
	 */
	private boolean discardOnExit;

	private View bgmDurLayout;
	private View bgmDurDivider;
	private TextView bgmDurText;
	private ImageView bgmDurPlusButton;
	private ImageView bgmDurMinusButton;
	private CheckSwitchButton bgmPlayEndSwitch;
	
	private CheckSwitchButton bgmDuckingSwitch;
	private View playProgressLayout;
	private ImageView playPauseButton;
	private SeekBar durSeek;
	private TextView playDurText;

	/**
	 * When true, the background track is mixed to its end and bgmDuration is ignored; startMix
	 * passes 0 in its place.
	 */
	private boolean bgmPlayToEnd = false;
	private boolean bgmDuckingOn = true;
	private boolean bgmOn = true;

	private int bgmDuration = 5;
	/**
	 * Set by the next-step button when a mix must be built first, so mixListener then saves
	 * instead of previewing.
	 */
	private boolean saveRequested = false;
	/**
	 * True once audio exists for the current settings; every setting change resets it so a stale
	 * mix is never played or saved.
	 */
	private boolean previewReady = false;
	private ProgressWheel progressWheel;
	/**
	 * Drives the 200 ms progress refresh loop through message 2. onPlayStopped, onPlayCompleted
	 * and onDestroy clear its queue to end the loop.
	 */
	private PlaybackHandler handler = new PlaybackHandler(this);
	private AudioPlayer player;
	/**
	 * Holds the activity only weakly, so queued refresh messages do not keep a finished activity
	 * reachable.
	 */
	private static class PlaybackHandler extends Handler {
		private WeakReference<TTsSettingsActivity> activityRef;
		
		public PlaybackHandler(TTsSettingsActivity activity) {
			activityRef = new WeakReference<TTsSettingsActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			TTsSettingsActivity ac = activityRef.get();
			switch (msg.what) {
			case 2://刷新播放进度
				ac.updatePreviewProgress();
				break;
			}		
		}
		
	}
	
	/**
	 * Picks the background track whose name matches the stored setting. The built-in track and the
	 * unscored finished downloads are searched first; scored downloads, which may still need
	 * unlocking, are searched only if nothing matched.
	 */
	protected void resolveSelectedMusic() {
		ArrayList<DownloadTask> gotList = DownloadManager.getInstance(MyApplication.getInstance()).getUnscoredFinishedTasks();
		ArrayList<DownloadTask> purchaseList = DownloadManager.getInstance(MyApplication.getInstance()).getScoredFinishedTasks();
		
		// The built-in track has score 0, so checkMusicUnlocked lets it through without a coin
		// dialog.
		DownloadTask defaultMusic = new DownloadTask();
		defaultMusic.name = "钻石";
		defaultMusic.score = 0;
		defaultMusic.source = DownloadTask.TaskSource.Raw;
		defaultMusic.rawResId = R.raw.diamond;
		ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
		tasks.add(0, defaultMusic);
		tasks.addAll(gotList);
		// Counts the default plus the unscored tasks; for example, 3 downloaded tasks give 4
		// entries to search.
		int downloadedSize = tasks.size();
		
		
		String name = AppSettings.getInstance(this).getBackgroundMusicName();
		boolean found = false;
		// With no stored music name the built-in default is looked up by its name.
		if (!StringUtils.isNotEmpty(name)) {
			name = defaultMusic.name;
		}
		// Matching ignores case, and the first match wins, so duplicate names resolve to the
		// earliest entry.
		for (int i = 0; i < downloadedSize; ++i) {
			DownloadTask task = tasks.get(i);
			if (task.name.equalsIgnoreCase(name)) {
				mBgMusic = task;
				found = true;
				break;
			}
		}
		if (!found) {
			for (int i = 0; i < purchaseList.size(); ++i) {
				DownloadTask task = purchaseList.get(i);
				if (task.name.equalsIgnoreCase(name)) {
					this.mBgMusic = task;
					found = true;
					break;
				}
			}				
		}
		
		// With no match in either list, the default is used and its name is written back, so the
		// title shown in onCreate and onActivityResult agrees with the track actually mixed.
		if (!found) {
			this.mBgMusic = defaultMusic;
			AppSettings.getInstance(this).setBackgroundMusicName("钻石");//默认钻石音乐
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_tts_settings);
		this.ttsData = (TtsData) getIntent().getSerializableExtra("key_tts_data");
		// Without a TtsData there is nothing to configure, so the screen closes before any view is
		// looked up.
		if (ttsData == null) {
			finish();
			return;
		}
		
		resolveSelectedMusic();
		
		// Read from the persisted settings; the switch listener below writes each change back
		// immediately.
		bgmOn = AppSettings.getInstance(this).isBackgroundMusic();
		findViewById(R.id.ttssettings_musicchoose_layout).setOnClickListener(this);
		bgmSwitchTitle = (TextView)findViewById(R.id.bgmusic_sw_title);
		bgmSwitch = (CheckSwitchButton)findViewById(R.id.bgmusic_sw_btn);
		bgmSwitch.setChecked(bgmOn);
		// Turning music on or off invalidates the preview, then recolors and enables the dependent
		// controls through applyBgmState, which also resets the offset.
		bgmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				AppSettings.getInstance(TTsSettingsActivity.this).setBackgroundMusic(isChecked);
				bgmOn = isChecked;
				previewReady = false;
				setPlaybackState(DIS_ENABLE);
				applyBgmState();
			}
			
		});
		
		bgmMusicTitle = (TextView)findViewById(R.id.ttssettings_bgmusic_title);
		bgmMusicTitle.setText(AppSettings.getInstance(this).getBackgroundMusicName());
		
		loopTimesText = (TextView)this.findViewById(R.id.textLoop_times);
		loopPlusButton = (ImageView)this.findViewById(R.id.text_loop_time_plus);
		loopMinusButton = (ImageView)this.findViewById(R.id.text_loop_time_minus);
		loopPlusButton.setOnClickListener(this);
		loopMinusButton.setOnClickListener(this);
		
		intervalText = (TextView)this.findViewById(R.id.text_intvl_dur);
		
		intervalPlusButton = (ImageView)this.findViewById(R.id.text_intvl_time_plus);
		intervalMinusButton = (ImageView)this.findViewById(R.id.text_intvl_time_minus);
		intervalPlusButton.setOnClickListener(this);
		intervalMinusButton.setOnClickListener(this);
		
		offsetText = (TextView)this.findViewById(R.id.text_offset_dur);
		
		offsetPlusButton = (ImageView)this.findViewById(R.id.text_offset_time_plus);
		offsetMinusButton = (ImageView)this.findViewById(R.id.text_offset_time_minus);
		offsetPlusButton.setOnClickListener(this);
		offsetMinusButton.setOnClickListener(this);
		
		bgmDurLayout = this.findViewById(R.id.bgm_dur);
		bgmDurDivider = this.findViewById(R.id.bgm_dur_divider);
		bgmDurText = (TextView)this.findViewById(R.id.bgm_dur_dur);
		bgmDurPlusButton = (ImageView)this.findViewById(R.id.bgm_dur_time_plus);
		bgmDurMinusButton = (ImageView)this.findViewById(R.id.bgm_dur_time_minus);
		bgmDurPlusButton.setOnClickListener(this);
		bgmDurMinusButton.setOnClickListener(this);
		
		bgmPlayEndSwitch = (CheckSwitchButton)this.findViewById(R.id.bgm_play_end_btn);
		// Playing music to the end hides the duration row, its tip and its divider, because that
		// duration is then sent to the mixer as 0.
		bgmPlayEndSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				
				bgmPlayToEnd = isChecked;
				previewReady = false;
				setPlaybackState(DIS_ENABLE);
				if (!isChecked) {
					bgmDurLayout.setVisibility(View.VISIBLE);
					continueTipText.setVisibility(View.VISIBLE);
					bgmDurDivider.setVisibility(View.VISIBLE);
				} else {
					bgmDurLayout.setVisibility(View.GONE);
					continueTipText.setVisibility(View.GONE);
					bgmDurDivider.setVisibility(View.GONE);
				}
			}
		});
		
		bgmDuckingSwitch = (CheckSwitchButton)this.findViewById(R.id.bgm_vol_check);
		bgmDuckingSwitch.setChecked(bgmDuckingOn);
		bgmDuckingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				bgmDuckingOn = isChecked;
				previewReady = false;
				setPlaybackState(DIS_ENABLE);
			}
		});
		
		findViewById(R.id.back).setOnClickListener(this);

		findViewById(R.id.next_step).setOnClickListener(this);
		
		// Both tip views must be found before refreshLabels, which formats text into each of them.
		offsetTipText = (TextView)this.findViewById(R.id.text_offset_set_tip);
		continueTipText = (TextView)this.findViewById(R.id.bgm_continue_tip_tv);
		
		refreshLabels();
		
		this.bgmVolumeSeek = (SeekBar)this.findViewById(R.id.bgmusicSeekId);
		this.bgmVolumeSeek.setMax(100);
		// Volumes are stored as fractions and shown as percentages: a stored 0.5 becomes progress
		// 50. The listener is attached after setProgress, so these initial values do not reach
		// onProgressChanged.
		int bgmVol = (int)(AppSettings.getInstance(this).getBackgroundMusicVolume()*100);
		this.bgmVolumeSeek.setProgress(bgmVol);
		this.bgmVolumeSeek.setOnSeekBarChangeListener(this);

		this.ttsVolumeSeek = (SeekBar)this.findViewById(R.id.tts_vol_seekabr);
		this.ttsVolumeSeek.setMax(100);
		int ttsVol = (int)(AppSettings.getInstance(this).getTextVolume()*100);
		this.ttsVolumeSeek.setProgress(ttsVol);
		this.ttsVolumeSeek.setOnSeekBarChangeListener(this);
		
		this.volumeHintText = (TextView)this.findViewById(R.id.tts_volume_hint);
		
		
		bottomLayout = findViewById(R.id.bot_layout);
		bottomLayout.setOnClickListener(this);

		playButton = (TextView) findViewById(R.id.play_btn);
		playButton.setText(R.string.click_listen);
		playAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.tts_play_anim);
		playAnimView = (ImageView) findViewById(R.id.play_anim);
		

		progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		progressWheel.setBarWidth(DensityUtils.dpToPx(1.5f));
		playProgressLayout = findViewById(R.id.play_pb_layout);
		playPauseButton = (ImageView) findViewById(R.id.play_pb_btn);
		playPauseButton.setOnClickListener(this);
		durSeek = (SeekBar) findViewById(R.id.dur_bar);
		durSeek.setOnSeekBarChangeListener(this);
		
		playDurText = (TextView)this.findViewById(R.id.play_dur);
		
		// Runs last, so the enabled states and colors reflect the loaded bgmOn value; with music
		// off this also sets the offset to 0.
		applyBgmState();
		findViewById(R.id.tts_vol_music_img).setOnClickListener(this);
		findViewById(R.id.tts_vol_text_img).setOnClickListener(this);
	}
	
	/**
	 * Grays out (#999999) and disables every background-music control when bgmOn is false, and
	 * restores them (#333333) with the choose row enabled otherwise.
	 */
	private void applyBgmState() {
		if (bgmOn) {
			bgmSwitchTitle.setText("背景音乐已开启");
			// Every switch change lands here, so any offset the user chose is replaced by the
			// default for that state.
			offsetSeconds = 5;
			offsetText.setText(""+offsetSeconds+"秒");
			findViewById(R.id.ttssettings_musicchoose_layout).setEnabled(true);
			((TextView)findViewById(R.id.ttssettings_bgmusic_remind)).setTextColor(Color.parseColor("#333333"));
			((TextView)findViewById(R.id.ttssettings_bgmusic_title)).setTextColor(Color.parseColor("#333333"));
			
			((TextView)findViewById(R.id.text_offset_title)).setTextColor(Color.parseColor("#333333"));
			((TextView)findViewById(R.id.text_offset_dur)).setTextColor(Color.parseColor("#333333"));
			findViewById(R.id.text_offset_time_minus).setEnabled(true);
			findViewById(R.id.text_offset_time_plus).setEnabled(true);
			
			
			((TextView)findViewById(R.id.bgm_set_title)).setTextColor(Color.parseColor("#333333"));
			bgmPlayEndSwitch.setEnabled(true);
			
			((TextView)findViewById(R.id.bgm_dur_title)).setTextColor(Color.parseColor("#333333"));
			
			findViewById(R.id.bgm_dur_time_minus).setEnabled(true);
			findViewById(R.id.bgm_dur_time_plus).setEnabled(true);
			((TextView)findViewById(R.id.bgm_dur_dur)).setTextColor(Color.parseColor("#333333"));
			
			((TextView)findViewById(R.id.bgm_vol__set_title)).setTextColor(Color.parseColor("#333333"));
			bgmDuckingSwitch.setEnabled(true);
			
			((TextView)findViewById(R.id.bgmusic_volume_title)).setTextColor(Color.parseColor("#333333"));
			bgmVolumeSeek.setEnabled(true);
		} else {
			bgmSwitchTitle.setText("背景音乐已关闭");
			offsetSeconds = 0;
			offsetText.setText(""+offsetSeconds+"秒");
			findViewById(R.id.ttssettings_musicchoose_layout).setEnabled(false);
			((TextView)findViewById(R.id.ttssettings_bgmusic_remind)).setTextColor(Color.parseColor("#999999"));
			((TextView)findViewById(R.id.ttssettings_bgmusic_title)).setTextColor(Color.parseColor("#999999"));
			
			((TextView)findViewById(R.id.text_offset_title)).setTextColor(Color.parseColor("#999999"));
			((TextView)findViewById(R.id.text_offset_dur)).setTextColor(Color.parseColor("#999999"));
			findViewById(R.id.text_offset_time_minus).setEnabled(false);
			findViewById(R.id.text_offset_time_plus).setEnabled(false);
			
			
			((TextView)findViewById(R.id.bgm_set_title)).setTextColor(Color.parseColor("#999999"));
			bgmPlayEndSwitch.setEnabled(false);
			
			((TextView)findViewById(R.id.bgm_dur_title)).setTextColor(Color.parseColor("#999999"));
			findViewById(R.id.bgm_dur_time_minus).setEnabled(false);
			findViewById(R.id.bgm_dur_time_plus).setEnabled(false);
			((TextView)findViewById(R.id.bgm_dur_dur)).setTextColor(Color.parseColor("#999999"));
			
			((TextView)findViewById(R.id.bgm_vol__set_title)).setTextColor(Color.parseColor("#999999"));
			bgmDuckingSwitch.setEnabled(false);
			
			((TextView)findViewById(R.id.bgmusic_volume_title)).setTextColor(Color.parseColor("#999999"));
			bgmVolumeSeek.setEnabled(false);
			
		}
	}
	
	/** 延迟描述文本 */
	private TextView offsetTipText;
	/** 背景音乐持续时间描述文本 */
	private TextView continueTipText;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing the player and clearing the handler queue stop both playback callbacks and the
		// progress refresh from touching the destroyed views.
		if (player != null) {
			player.release();
		}
		handler.removeCallbacksAndMessages(null);
		
		// Each of the three files is removed only when its path is non-empty and the file exists,
		// so a missing mix path is skipped.
		if (discardOnExit && ttsData != null) {
			if (StringUtils.isNotEmpty(ttsData.lrcPath)) {
				File file = new File(ttsData.lrcPath);
				if (file.exists()) {
					file.delete();
				}
			}
			
			if (StringUtils.isNotEmpty(ttsData.ttsPcmPath)) {
				File file = new File(ttsData.ttsPcmPath);
				if (file.exists()) {
					file.delete();
				}
			}
			
			if (StringUtils.isNotEmpty(ttsData.mixPcmPath)) {
				File file = new File(ttsData.mixPcmPath);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Writes every counter into its label and fills both tip strings. It is called once from
	 * onCreate; after that, each button handler updates only the labels it changes.
	 */
	private void refreshLabels() {
		loopTimesText.setText(""+loopCount+"次");
		intervalText.setText(""+intervalSeconds+"秒");
		offsetText.setText(""+offsetSeconds+"秒");
		bgmDurText.setText(""+bgmDuration+"秒");
		this.offsetTipText.setText(String.format(getString(R.string.bgm_delay_tip), offsetSeconds));
		this.continueTipText.setText(String.format(getString(R.string.bgm_continue_tip), bgmDuration));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches on the result code, not the request code, so a pick counts only if the selection
		// screen returns 1000. The choice is then re-read from settings and the title refreshed.
		switch (resultCode) {
		case 1000:
			resolveSelectedMusic();
			bgmMusicTitle.setText(AppSettings.getInstance(this).getBackgroundMusicName());
			break;
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.back:
			discardOnExit = true;
			finish();
			break;
			
		// The duration buttons do nothing while the track plays to its end. The minus icon
		// switches to its active image when leaving 0 and back to the normal image on reaching 0.
		case R.id.bgm_dur_time_plus:
			if (!bgmPlayToEnd) {
				if (bgmDuration == 0) {
					bgmDurMinusButton.setImageResource(R.drawable.minus_sel);
				}
				++bgmDuration;
				bgmDurText.setText(""+bgmDuration+"秒");
				
				
				previewReady = false;
				setPlaybackState(DIS_ENABLE);
				continueTipText.setText(String.format(getString(R.string.bgm_continue_tip), bgmDuration));
			}
			
			break;
			
		// Stops at 0; pressing minus at 0 keeps the value but still invalidates the preview.
		case R.id.bgm_dur_time_minus:
			if (!bgmPlayToEnd) {
				if (bgmDuration > 0) {
					--bgmDuration;
					if (0 == bgmDuration) {
						bgmDurMinusButton.setImageResource(R.drawable.minus_nor);
					}
				}
				
				bgmDurText.setText(""+bgmDuration+"秒");
				
				
				previewReady = false;
				setPlaybackState(DIS_ENABLE);
				continueTipText.setText(String.format(getString(R.string.bgm_continue_tip), bgmDuration));
			}
			
			break;
			
		// Tapping the icon at full volume (progress 100) opens the volume dialog, type 1 for music
		// here and type 2 for speech below. Taps below 100 are ignored.
		case R.id.tts_vol_music_img:{
			int progress = bgmVolumeSeek.getProgress();
			if (progress > 99) {
				new VolumeDialog(this, 1);
				previewReady = false;
				setPlaybackState(DIS_ENABLE);
			}
			} break;
		case R.id.tts_vol_text_img:{
			int progress = ttsVolumeSeek.getProgress();
			if (progress > 99) {
				new VolumeDialog(this, 2);
				previewReady = false;
				setPlaybackState(DIS_ENABLE);
			}
			} break;
		// The loop count goes from 9 to 10 normally, but at 10 only a toast appears and the
		// preview is kept, because previewReady is not reset.
		case R.id.text_loop_time_plus:
			if (loopCount == 1)

			{
				loopMinusButton.setImageResource(R.drawable.minus_sel);
			}
			
			if (loopCount == 10) {
				Toast.makeText(this, "循环次数已经最大了", Toast.LENGTH_LONG).show();
			} else {
				++loopCount;
				loopTimesText.setText(""+loopCount+"次");
				previewReady = false;
				setPlaybackState(DIS_ENABLE);
			}
			
			break;
			
		// Minus never goes below 1, and the minus icon turns normal when the count reaches 1.
		case R.id.text_loop_time_minus:
			if (loopCount > 1) {
				--loopCount;
				
				if (loopCount == 1) {
					loopMinusButton.setImageResource(R.drawable.minus_nor);
				}
			}	
			
			loopTimesText.setText(""+loopCount+"次");
			previewReady = false;
			setPlaybackState(DIS_ENABLE);
			

			break;
			
		// Interval and offset both stop at 0 on minus and grow without limit on plus, with the
		// same minus-icon switching at 0.
		case R.id.text_intvl_time_minus:
			if (intervalSeconds > 0)
			{
				--intervalSeconds;
				if (intervalSeconds == 0)
				{
					intervalMinusButton.setImageResource(R.drawable.minus_nor);
				}
			}
			
			intervalText.setText(""+intervalSeconds+"秒");

			previewReady = false;
			setPlaybackState(DIS_ENABLE);
			break;
			
		case R.id.text_intvl_time_plus:
			if (intervalSeconds == 0)
			{
				intervalMinusButton.setImageResource(R.drawable.minus_sel);
			}
			++intervalSeconds;
			intervalText.setText(""+intervalSeconds+"秒");
			previewReady = false;
			setPlaybackState(DIS_ENABLE);
			break;
			
		case R.id.text_offset_time_minus:
			if (offsetSeconds > 0)
			{
				--offsetSeconds;
				if (offsetSeconds == 0)
				{
					offsetMinusButton.setImageResource(R.drawable.minus_nor);
				}
			}
			
			offsetText.setText(""+offsetSeconds+"秒");

			previewReady = false;
			setPlaybackState(DIS_ENABLE);
			offsetTipText.setText(String.format(getString(R.string.bgm_delay_tip), offsetSeconds));
			break;
			
		case R.id.text_offset_time_plus:
			if ( offsetSeconds == 0)
			{
				offsetMinusButton.setImageResource(R.drawable.minus_sel);
			}
			++offsetSeconds;
			offsetText.setText(""+offsetSeconds+"秒");
			previewReady = false;
			setPlaybackState(DIS_ENABLE);
			offsetTipText.setText(String.format(getString(R.string.bgm_delay_tip), offsetSeconds));
			
			break;
		// Opening the picker invalidates the preview; the new choice arrives through
		// onActivityResult.
		case R.id.ttssettings_musicchoose_layout://选择背景音乐
			previewReady = false;
			setPlaybackState(DIS_ENABLE);
			Intent selectMusic = new Intent(this, SelectMusicActivity.class);
			startActivityForResult(selectMusic, 1000);
			
			break;	
			
		// Locked music stops here, because checkMusicUnlocked shows its own dialog. A current
		// preview mix still on disk is saved directly; otherwise saveRequested makes the pending
		// mix end in saveAndFinish instead of a preview.
		case R.id.next_step://下一步
			if (checkMusicUnlocked(mBgMusic)) {
				if (previewReady && StringUtils.isNotEmpty(ttsData.mixPcmPath) && new File(ttsData.mixPcmPath).exists()) {
					saveAndFinish();
				} else {
					saveRequested = true;
					prepareMix();
				}
			}
			break;
		
		// The bottom bar builds the mix on first use and plays the existing one afterwards; any
		// setting change sends it back to building.
		case R.id.bot_layout:
			if (!previewReady) {
				prepareMix();
			} else {
				startPreview(ttsData.mixPcmPath);
			}
			break;
			
		// Acts as a toggle, because startPreview stops a playing preview instead of restarting it.
		case R.id.play_pb_btn:
			startPreview(ttsData.mixPcmPath);
			break;
		}
	}
	
	/**
	 * Any task with a nonzero score counts as locked. A three-choice dialog offers to unlock it
	 * for that many coins, pick other music, or cancel. False is returned at once in every locked
	 * case, so even a successful unlock needs another press of next.
	 */
	boolean checkMusicUnlocked(final DownloadTask task) {
		if (task.score != 0) {//未解锁
			String tipText = "当前背景音乐未解锁，无法保存，解锁后可永久使用。";
			DialogUtils.showThreeButtonDialog(this, tipText, String.format("解锁(%d金币)", task.score), "选择其他音乐", "取消", new DialogUtils.OnChoiceListener() {
				
				@Override
				public void onChoice(int choice) {
					if (choice == 0) {//解锁
						// After the spend is confirmed, the score is zeroed and the unlock is
						// recorded by source: store tracks go to the user session and pay info,
						// and local tracks are synced. The download list is saved so the zero
						// score persists.
						CoinPurchaseHelper.getInstance(TTsSettingsActivity.this).spendCoins(task.score, new PurchaseCallback() {

							@Override
							public void onPurchaseConfirmed() {
								task.score = 0;
								if (task.source == DownloadTask.TaskSource.Store) {
									UserSession.getInstance(TTsSettingsActivity.this).addUnlockedMusic(task.taskId);
									PayInfoManager.getInstance(TTsSettingsActivity.this).update();
								} else if (task.source == DownloadTask.TaskSource.Local) {
									UserMusicManager.getInstance(TTsSettingsActivity.this).syncSong(task);
								}
								DownloadManager.getInstance(TTsSettingsActivity.this).save();
								EventTracker.reportEvent(TTsSettingsActivity.this, "Music_Coin_Consume", task.name);
								AppSettings.getInstance(TTsSettingsActivity.this).setBackgroundMusicName(task.name);
							}
							
						});
					} else if (choice == 1) {//重新选择
							previewReady = false;
							setPlaybackState(DIS_ENABLE);
							Intent selectMusic = new Intent(TTsSettingsActivity.this, SelectMusicActivity.class);
							startActivityForResult(selectMusic, 1000);
					}
				}
			});
			return false;
			
			
		}
		return true;
	}
	
	/**
	 * Splits whole seconds into two-digit fields. For example, 3725 gives s=5, m=62, h=1 and then
	 * m=2, so "01", "02", "05" go into du_format. An input of 125 gives "00", "02", "05", and the
	 * hour part is then cut.
	 */
	private String formatTime(int seconds) {
		int s;
		int m;
		int h;
		
		s = seconds % 60;
		m = (seconds / 60);
		h = m / 60;
		m -= h*60;
		
		String ss = s < 10 ? "0"+s : ""+s;
		String sm = m < 10 ? "0"+m : ""+m;
		String sh = h < 10 ? "0"+h : ""+h;
		
		String time = String.format(MyApplication.getInstance().getString(R.string.du_format), sh, sm, ss);
		
		// 不足一小时时去掉小时部分
		if (seconds < 3600) {
			time = time.substring(3);
		}
		return time;
	}
	
	/**
	 * Both arguments are milliseconds, truncated to whole seconds before formatting; for example,
	 * 61500 becomes 61.
	 */
	private String formatDuration(int pos, int duration) {
		return formatTime(pos/1000) +"/" +formatTime(duration/1000);
	}
	
	/**
	 * Shows the current position against ttsData.duration, moves the seek bar and re-posts message
	 * 2 after 200 ms. The loop runs until the handler queue is cleared, and it stops by itself
	 * once player is null.
	 */
	private void updatePreviewProgress() {
		if (player != null) {
		
			playDurText.setText(formatDuration(player.getCurrentPosition(), ttsData.duration));
			player.getCurrentPosition();
			player.getDuration();
			
			int currentPosition = player.getCurrentPosition();
			
			durSeek.setProgress(currentPosition);
			
				
			Message message = handler.obtainMessage(2);
			
			
			handler.sendMessageDelayed(message, 200);
		}
	}
	
	/**
	 * Preview bar states: PLAYING swaps the listen bar for the progress bar and needs a non-null
	 * player; PAUSED changes only the icon. DIS_ENABLE releases the player, so the next listen
	 * creates a new one, and restores the listen bar.
	 */
	private static final int PLAYING = 0;
	private static final int PAUSED = 1;
	private static final int DIS_ENABLE = 2;
	private void setPlaybackState(int state) {
		switch (state) {
		case PLAYING://播放
			bottomLayout.setVisibility(View.GONE);
			playProgressLayout.setVisibility(View.VISIBLE);
			playDurText.setText(formatDuration(0, ttsData.duration));
			durSeek.setProgress(0);
			durSeek.setMax(player.getDuration());
			playPauseButton.setImageResource(R.drawable.btn_pause);
			break;
		case PAUSED:
			playPauseButton.setImageResource(R.drawable.btn_play);
			break;
			
		case DIS_ENABLE:
			if (player != null) {
				player.release();
				player = null;
			}
			bottomLayout.setVisibility(View.VISIBLE);
			playProgressLayout.setVisibility(View.GONE);
			playDurText.setText("00:00/00:00");
			durSeek.setProgress(0);
			playPauseButton.setImageResource(R.drawable.btn_play);
			break;
		}
	}
	
	private void saveAndFinish() {
		// deleteOnExit only schedules removal for when the VM exits; the lyric file is written
		// again a few lines below.
		new File(ttsData.lrcPath).deleteOnExit();
		
		if (mBgMusic != null && bgmOn) {
			ttsData.bgm = mBgMusic.name;
		}
		// Both durations are derived from file sizes as 16-bit samples at 16000 Hz. The speech
		// length goes to LrcWriter together with the loop count, offset and interval.
		int ttsPcmLength = AudioUtils.getPcmDuration((int)new File(ttsData.ttsPcmPath).length(), 16, 16000);
		ttsData.duration = AudioUtils.getPcmDuration((int)new File(ttsData.mixPcmPath).length(), 16, 16000);
		
		// Counts the text once per loop; for example, 20 characters looped 3 times gives 60.
		ttsData.textLength = ttsData.text.length() * loopCount;
		LrcWriter.write(ttsData.lrcPath, loopCount, offsetSeconds, intervalSeconds, ttsData.text, ttsPcmLength);
		
		
		NoteManager.getInstance(this).save(ttsData);
		
		this.setResult(Activity.RESULT_OK);
		// Clearing the flag before finish keeps onDestroy from deleting the files the saved note
		// refers to.
		this.discardOnExit = false;
		finish();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// At 100, a volume dialog opens (1 for music, 2 for speech). The progress seek bar also
		// reports here, but its id matches no branch, so its changes are ignored.
		if (progress > 99) {
			if (R.id.bgmusicSeekId == seekBar.getId()) {
				new VolumeDialog(this, 1);
			} else if (R.id.tts_vol_seekabr == seekBar.getId()) {
				new VolumeDialog(this, 2);
			}
		} else if (R.id.bgmusicSeekId == seekBar.getId()) {
			this.volumeHintText.setText(String.format(getString(R.string.music_volume_size), seekBar.getProgress()));
			this.volumeHintText.setVisibility(View.VISIBLE);
		} else if (R.id.tts_vol_seekabr == seekBar.getId()) {
			this.volumeHintText.setText(String.format(getString(R.string.text_volume_size), seekBar.getProgress()));
			this.volumeHintText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Volumes are persisted only when a drag ends, as progress/100; for example, 80 is stored
		// as 0.8. The preview is then invalidated.
		if (seekBar == bgmVolumeSeek) {
			AppSettings.getInstance(this).setBackgroundMusicVolume(bgmVolumeSeek.getProgress()/100.0f);
			
			previewReady = false;
			setPlaybackState(DIS_ENABLE);
			
			
			this.volumeHintText.setVisibility(View.GONE);
		} else if (seekBar == ttsVolumeSeek) {
			AppSettings.getInstance(this).setTextVolume(ttsVolumeSeek.getProgress()/100.0f);
			
			
			previewReady = false;
			setPlaybackState(DIS_ENABLE);
			
			this.volumeHintText.setVisibility(View.GONE);
		} else if (seekBar == durSeek) {
			if (player != null) {
				player.stop();
				int pos = durSeek.getProgress();
				
				
				String path;
				if (StringUtils.isNotEmpty(ttsData.mixPcmPath)) {
					if (new File(ttsData.mixPcmPath).exists())
						path = ttsData.mixPcmPath;
					else
						path = null;
				} else {
					path = ttsData.ttsPcmPath;
				}
				PcmDataSource pcmSource = new PcmDataSource(path, 16000, 1, 16);
				pcmSource.setStartPosition(pos);
				player.play(pcmSource);
			}
		}
	}

	private Thread convertThread;
	private AudioConvertTask mp3Task;
	private AlertDialog loadingDialog;

	/**
	 * Returns 0 when music is off, which sends startMix down the speech-only path and is one of
	 * the conditions for the shortcut in prepareMix.
	 */
	public float getBgmVolume() {
		if(!bgmOn) 
			return 0f;
		return AppSettings.getInstance(this).getBackgroundMusicVolume();
	}

	public float getTtsVolume() {
		return AppSettings.getInstance(this).getTextVolume();
	}
	
	/**
	 * When no music is selected and nothing needs looping, delaying or extending, the plain speech
	 * file is used. mixPcmPath is cleared, and the note is either saved and the screen closed or
	 * the speech is previewed.
	 */
	private void prepareMix() {
		try {
			if (mBgMusic == null && loopCount == 1 && offsetSeconds <= 0 && bgmDuration <=0 && !bgmPlayToEnd && getBgmVolume() == 0) {
				ttsData.mixPcmPath = null;
				if (saveRequested) {
					NoteManager.getInstance(this).save(ttsData);					
					this.setResult(Activity.RESULT_OK);
					finish();
				} else {
					previewReady = true;
					startPreview(ttsData.ttsPcmPath);
				}
				return;
			}
			
			// Dismissed later by mixListener or by the conversion error handler.
			loadingDialog = DialogUtils.showProgressDialog(this, "音频处理中，请稍候");
			
			// mp3背景音乐需先转换为pcm
			if (bgmOn && ("mp3".equalsIgnoreCase(mBgMusic.extension) || StringUtils.isNotEmpty(mBgMusic.localPath) && mBgMusic.localPath.endsWith("mp3"))) {
				String target = mBgMusic.localPath+".pcm";
				if (new File(target).exists()) {
					startMix();
					
				} else {
					mp3Task = new AudioConvertTask(mBgMusic.localPath, target, this, mBgMusic.md5);
					convertThread = new Thread(mp3Task);
					convertThread.start();
				}
			} else {
				startMix();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both callbacks post to the UI thread before touching the dialog or any view.
	 */
	private MixTask.MixCallback mixListener = new MixTask.MixCallback(){

		@Override
		public void onComplete() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					loadingDialog.dismiss();
					// With saveRequested set, the mix goes straight to saveAndFinish. Otherwise
					// the fresh mix becomes the preview, and its duration is measured from the
					// file size for the progress text.
					if (saveRequested) {
						if (mBgMusic != null && bgmOn) ttsData.bgm = mBgMusic.name;
						
						saveAndFinish();
					} else {
						previewReady = true;
						
						ttsData.duration = AudioUtils.getPcmDuration((new File(ttsData.mixPcmPath)).length(), 16, 16000);
						startPreview(ttsData.mixPcmPath);
					}
				}
			});

		}

		@Override
		public void onError() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					loadingDialog.dismiss();	
					Toast.makeText(MyApplication.getInstance(), "背景音添加失败", Toast.LENGTH_SHORT).show();
					
				}
			});
			
		}
		
	};
	/**
	 * Writes to a per-note file built from the voice data directory, the note id and mix.pcm,
	 * replacing any earlier mixPcmPath.
	 */
	private void startMix() {
		float bgmVol = getBgmVolume();
		float ttsVol = getTtsVolume();
		
		ttsData.mixPcmPath = String.format("%s%smix.pcm", AppPathConfig.getVoiceDataDir(), ttsData.id);
		
		int ttsPcmLength = AudioUtils.getPcmDuration((int)new File(ttsData.ttsPcmPath).length(), 16, 16000);
		
		String backgroundMusicFilePcm = null;
		if (mBgMusic != null) {
			// Uses the decoded .pcm beside an mp3 and the local path for any other track; the raw
			// resource id is passed as well for the built-in track.
			backgroundMusicFilePcm = ("mp3".equalsIgnoreCase(mBgMusic.extension) || StringUtils.isNotEmpty(mBgMusic.localPath) && mBgMusic.localPath.endsWith("mp3")) ? (mBgMusic.localPath+".pcm") : mBgMusic.localPath;
		}
		// Music is mixed only when it is on with a positive volume; otherwise AudioLooper repeats
		// the speech with the interval and offset. Playing to the end passes a music duration of
		// 0.
		if (bgmOn && bgmVol > 0) {
			new BgmMixer(ttsData.ttsPcmPath, backgroundMusicFilePcm, 
					(mBgMusic == null) ? 0 : mBgMusic.rawResId, 
					loopCount, intervalSeconds, offsetSeconds, 
					(bgmPlayToEnd ? 0 : bgmDuration),
					ttsData.mixPcmPath, 
					bgmVol, 
					ttsVol, 
					mixListener,
					ttsPcmLength,
					bgmDuckingOn,
					bgmPlayToEnd).startWithListener(mixListener);
		} else {
			new AudioLooper(
					ttsData.ttsPcmPath, 
					loopCount, 
					intervalSeconds, 
					offsetSeconds, 
					ttsData.mixPcmPath, 
					mixListener,
					ttsPcmLength).startWithListener(mixListener);
		}
	}

	/**
	 * Creates the player lazily and registers this activity as its listener. If a preview is
	 * already playing, the call only stops it and returns, so a second call is needed to play
	 * again.
	 */
	private void startPreview(String sourceFile) {
		if (player == null) {
			player = new AudioPlayer();
			player.setListener(this);
		} else if (player.isPlaying()){
			//停止之前播放
			player.stop();
			return;
		} 
		PlaySourceConfig config = new PlaySourceConfig(0);
		config.setPath(sourceFile);
		config.setSampleRate(16000);
		config.setChannelCount(1);
		config.setBitDepth(16);
		player.play(config);
		setPlaybackState(PLAYING);
	}

	/**
	 * Starts the 200 ms refresh loop and sets the seek bar maximum from the player's duration once
	 * playback actually begins.
	 */
	@Override
	public void onPlayStarted() {
		
		Message message = handler.obtainMessage(2);
		handler.sendMessageDelayed(message, 200);
		durSeek.setMax(player.getDuration());
		playPauseButton.setImageResource(R.drawable.btn_pause);
	}

	@Override
	public void onPlayPaused() {
	}

	/**
	 * Stopping or finishing ends the refresh loop by clearing the handler queue, leaving the
	 * progress bar visible with a play icon.
	 */
	@Override
	public void onPlayStopped() {
		playPauseButton.setImageResource(R.drawable.btn_play);
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPlayCompleted() {
		playPauseButton.setImageResource(R.drawable.btn_play);
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onProgress(int progress, int total,
			int requestId) {
	}

	/**
	 * Moves to the UI thread and starts mixing, which reads the .pcm file beside the mp3 that
	 * prepareMix asked to be produced.
	 */
	@Override
	public void onComplete(String pcmPath, int requestId) {

		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				startMix();
			}
		});
	}

	/**
	 * Error code -2 selects the storage-space message, and any other code reports a damaged music
	 * file. The loading dialog is dismissed if one exists.
	 */
	@Override
	public void onError(final int errorCode, int requestId) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				String desc = "背景音乐文件损坏，请选择其他音乐。";
				
				switch(errorCode) {
				case -2:
					desc = "存储空间不足，请清理后再选择导入";
					break;
					
				}
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				
				
				Toast.makeText(TTsSettingsActivity.this, desc, Toast.LENGTH_LONG).show();	
			}
		});
		
	}

}
