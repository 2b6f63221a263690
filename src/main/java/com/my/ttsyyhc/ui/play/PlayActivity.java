/*
 * Plays a list of TTS items one at a time, either by streaming a local PCM file through
 * AudioPlayer or by playing an MP3 through MediaPlayer from a cached file or its URL. It shows
 * lyrics, a seek bar and elapsed and total time while playing. playCurrent picks the playback path
 * for the item at position, and the player callbacks (onPrepared or onPlayStarted) start three
 * self-reposting handler loops that refresh the lyrics, the seek bar and the elapsed text.
 * Completion callbacks move position through playNext according to playMode. Remote MP3 and lyric
 * files are downloaded during playback and cached on disk or in preferences under the item id.
 */
package com.my.ttsyyhc.ui.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.check.ox.sdk.OxTbScreenOx;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.my.player.AudioPlayer;
import com.my.player.PlayerListener;
import com.my.player.source.PcmDataSource;
import com.my.util.FileUtils;
import com.my.util.PrefsHelper;
import com.my.util.log.DebugLogger;
import com.my.util.text.StringUtils;
import com.my.lrcview.LrcView;
import com.my.ttsyyhc.MyApplication;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.bl.prefs.AppSettings;
import com.my.ttsyyhc.controller.PlayDownloadDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlayerListener {
	private static final String TAG = PlayActivity.class.getSimpleName();
	/**
	 * Message codes dispatched by PlayHandler; each refresh method reposts its own code, so a loop
	 * runs until its condition fails or the queue is cleared.
	 */
	private static final int MSG_REFRESH_LRC = 0;
	private static final int MSG_UPDATE_SEEK = 1;
	private static final int MSG_UPDATE_DUR_TEXT = 2;
	private static final int MSG_UPDATE_LRC_PATH = 3;

	// 播放内容列表
	private ArrayList<TtsData> playList;
	// 当前位置
	private int position;
	private PlayHandler handler;
	private TextView titleView;
	private TextView playedDurView;
	private TextView totalDurView;
	private ImageView orderButton;
	private View prevButton;
	private View nextButton;
	private View downloadButton;
	private ImageView playButton;
	private SeekBar durBar;
	private LrcView lrcView;
	private OxTbScreenOx adView;

	// 播放规则：0 单曲循环，1 播放一次，2 顺序播放，3 随机播放
	private int playMode = 2;

	/**
	 * Non-null only while an MP3 item is loaded. It is released and nulled on completion, error,
	 * track change and destroy, and startMediaPlayer relies on that null state to decide between
	 * starting and stopping.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Created lazily on the first PCM play and then reused for every later PCM item.
	 */
	private AudioPlayer audioPlayer;

	private HttpUtils httpUtils;
	/**
	 * The in-flight MP3 cache download; a new download cancels it first.
	 */
	private HttpHandler<File> downloadHandler;

	/**
	 * The list travels as a Serializable extra. pos must be a valid index, because playCurrent
	 * calls playList.get(position) with no bounds check.
	 */
	public static final void start(ArrayList<TtsData> playList, int pos,
								   Context context) {
		Intent it = new Intent(context, PlayActivity.class);
		it.putExtra("data", playList);
		it.putExtra("pos", pos);
		context.startActivity(it);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_play);

		Intent it = getIntent();
		if (it == null) {
			finish();
		}

		playList = (ArrayList<TtsData>) it.getSerializableExtra("data");
		position = it.getIntExtra("pos", 0);

		findViewById(R.id.back).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title);

		orderButton = (ImageView) findViewById(R.id.play_order);
		prevButton = findViewById(R.id.play_pre);
		nextButton = findViewById(R.id.play_next);
		downloadButton = findViewById(R.id.download);
		playButton = (ImageView) findViewById(R.id.play_btn);
		orderButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		playButton.setOnClickListener(this);

		playedDurView = (TextView) findViewById(R.id.played_dur);
		totalDurView = (TextView) findViewById(R.id.total_dur);
		durBar = (SeekBar) findViewById(R.id.dur_bar);
		durBar.setOnSeekBarChangeListener(this);

		lrcView = (LrcView) findViewById(R.id.lrcview);

		handler = new PlayHandler(this);

		// Only values 0 to 3 change the order icon; any other value leaves the icon from the
		// layout.
		playMode = AppSettings.getInstance(this).getPlayType();

		switch (playMode) {
		case 0:
			orderButton.setImageResource(R.drawable.single);
			break;
		case 1:
			orderButton.setImageResource(R.drawable.once);
			break;
		case 2:
			orderButton.setImageResource(R.drawable.order);
			break;
		case 3:
			orderButton.setImageResource(R.drawable.random);
			break;
		}

		setupLrcView();
		initAd();

		playCurrent();
	}

	private void initAd() {
		int adVal = ConfigManager.getInstance(this).getStoreVerifyAdCount();
		// Only bit 2 of the config value matters, so 2 or 3 loads the ad and 0 or 1 skips it.
		if ((adVal & 2) == 2) {
			adView = new OxTbScreenOx(this);
			adView.loadAd(257599);
		} else{
			DebugLogger.debug(TAG, "PlayActivity ad close");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (adView != null) {
			adView.destroy();
		}
		// Clearing every queued message stops the refresh loops from touching views after destroy.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * A PCM path takes priority over audioUrl. An item with neither set does nothing, so the UI
	 * keeps its previous state.
	 */
	private void playCurrent() {
		TtsData info = playList.get(position);
		if (StringUtils.isNotEmpty(info.ttsPcmPath)) {
			// 有PCM数据源时使用PCM流播放
			playAudioStream();
		} else if (StringUtils.isNotEmpty(info.audioUrl)) {
			// 网络下载文件 MP3播放
			startMediaPlayer();
		}
	}

	/**
	 * Works as a toggle. With no player it builds one and prepares the item; otherwise it stops
	 * and releases a player that is playing, and in both of those cases it only resets the play
	 * icon.
	 */
	private void startMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			// 播放内容
			final TtsData info = playList.get(position);
			titleView.setText(info.title);

			File file = new File(AppPathConfig.getSampleFilePath(info.audioUrl));

			try {
				// The item's stored duration is only a first seek bar maximum; onPrepared replaces
				// it with the player's real duration.
				durBar.setMax(info.duration);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				mediaPlayer.reset();
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnPreparedListener(this);

				// 对于Mp3，如果文件本地不存在或者文件小于1则加载网络文件播放
				if (file.exists() && file.length() > 0) {
					mediaPlayer.setDataSource(file.getAbsolutePath());
				} else {
					mediaPlayer.setDataSource(info.audioUrl);
					// 同时把网络文件下载到本地
					if (httpUtils == null) {
						httpUtils = new HttpUtils();
					} else if (downloadHandler != null) {
						downloadHandler.cancel();
					}

					// The download runs alongside the streaming playback into a part file that takes
					// the path checked above only once complete, so the next play reads the whole file.
					final File part = new File(file.getAbsolutePath() + ".part");
					downloadHandler = httpUtils.download(info.audioUrl,
							part.getAbsolutePath(), null, true, true, new RequestCallBack<File>() {
						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							part.renameTo(file);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}
					});
				}

				// 准备一下播放器
				mediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Lyrics are looked up in this order: in-memory content, then the preferences cache
			// under "cache_lrc_key_" plus the id, then a download.
			String lrcInfo = PrefsHelper.getInstance(this).getString(
					"cache_lrc_key_" + info.id);

			// 查找歌词
			if (StringUtils.isNotEmpty(info.lrcContent)) {
				updateLrcPath();
			} else {
				if (StringUtils.isNotEmpty(lrcInfo)) {
					// 本地缓存有歌词内容
					info.lrcContent = lrcInfo;
					info.lrcLength = lrcInfo.length();
					info.lrcPath = defaultLrcPath(info);
					updateLrcPath();
				} else {
					downloadLrc(info);
				}
			}
		} else {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			playButton.setImageResource(R.drawable.btn_play);
		}
	}

	/**
	 * Does nothing without lrcUrl. After the download it strips timestamps through readLrc, stores
	 * the text on the item, caches it in preferences, and posts MSG_UPDATE_LRC_PATH. That post
	 * makes the lyric view reload 300 ms later on the handler's thread.
	 */
	private void downloadLrc(final TtsData info) {
		if (StringUtils.isEmpty(info.lrcUrl)) {
			return;
		}
		final String lrcPath = defaultLrcPath(info);
		HttpUtils utils = new HttpUtils();
		utils.download(info.lrcUrl, lrcPath, new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				try {
					FileInputStream in = new FileInputStream(lrcPath);
					String content = readLrc(in);
					in.close();

					info.lrcContent = content;
					info.lrcLength = content.length();
					info.lrcPath = lrcPath;
					handler.sendEmptyMessageDelayed(MSG_UPDATE_LRC_PATH, 300);

					PrefsHelper.getInstance(PlayActivity.this).putString(
							"cache_lrc_key_" + info.id, content);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});
	}

	/**
	 * Reads line by line in the platform default charset and does not close the stream; the caller
	 * closes it.
	 */
	public String readLrc(InputStream in) throws IOException {
		InputStreamReader reader = new InputStreamReader(in);
		BufferedReader bufReader = new BufferedReader(reader);
		String line = "";
		StringBuilder sb = new StringBuilder();
		while ((line = bufReader.readLine()) != null) {
			appendLrcLine(line, sb);
		}
		return sb.toString();
	}

	/**
	 * Only tags shaped [mm:ss.xx] with exactly two digits per field count. "[00:12.34]Hello"
	 * appends " Hello", while a tag-free line such as "[ti:x]" adds nothing. A line is appended
	 * once per tag it contains, with no separator between lines.
	 */
	public void appendLrcLine(String line, StringBuilder content) {
		Pattern p = Pattern.compile("\\[(\\d{2}:\\d{2}\\.\\d{2})\\]");
		Matcher m = p.matcher(line);

		while (m.find()) {
			content.append(m.replaceAll(" "));
		}
	}

	/**
	 * Starts from the seek bar's progress, so pressing play after a pause resumes where the bar
	 * stands. Callers that switch items set the progress to 0 first. Only a start at 0 reloads the
	 * lyric path.
	 */
	private void playAudioStream() {
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayer();
			audioPlayer.setListener(this);
		}

		TtsData info = playList.get(position);
		// 设置标题
		if (StringUtils.isNotEmpty(info.title)) {
			titleView.setText(info.title);
		}
		String filePath;
		// A mixPcmPath that is set but does not exist yields a null path rather than falling back
		// to ttsPcmPath.
		if (StringUtils.isNotEmpty(info.mixPcmPath) && FileUtils.isFilePath(info.mixPcmPath)) {
			filePath = new File(info.mixPcmPath).exists() ? info.mixPcmPath : null;
		} else {
			filePath = info.ttsPcmPath;
		}

		try {
			// onStopTrackingTouch builds its data source with the same format arguments, so both
			// calls must change together.
			PcmDataSource dataSource = new PcmDataSource(filePath, 16000, 1, 16);
			
			int progress = durBar.getProgress();
			// The seek bar holds positions in the player's own units: onPlayStarted sets its
			// maximum from getDuration, and updateSeekBar fills it from getCurrentPosition.
			dataSource.setStartPosition(progress);
			audioPlayer.play(dataSource);
			
			if (progress == 0) {
				updateLrcPath();
			}
		} catch (Exception e) {
			Toast.makeText(this, "播放出错，请稍候重试", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * mediaPlayer is checked first, so the MP3 player drives the lyrics when both exist. The MP3
	 * loop stops reposting once playback pauses; the PCM loop keeps going while position does not
	 * pass duration.
	 */
	private void refreshLrc() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				lrcView.updateTime(mediaPlayer.getCurrentPosition());
				if (mediaPlayer.getCurrentPosition() <= mediaPlayer
						.getDuration()) {
					handler.sendEmptyMessageDelayed(MSG_REFRESH_LRC, 100);
				}
			}
		} else if (audioPlayer != null) {
			lrcView.updateTime(audioPlayer.getCurrentPosition());
			if (audioPlayer.getCurrentPosition() <= audioPlayer.getDuration()) {
				handler.sendEmptyMessageDelayed(MSG_REFRESH_LRC, 100);
			}
		}
	}

	/**
	 * Reposts every 200 ms. The PCM branch does not check whether audio is playing, so that loop
	 * ends only when the queue is cleared (pause, completion or destroy).
	 */
	private void updateSeekBar() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				durBar.setProgress(mediaPlayer.getCurrentPosition());
				Message msg = handler.obtainMessage(MSG_UPDATE_SEEK);
				handler.sendMessageDelayed(msg, 200);
			}
		} else if (audioPlayer != null) {

			durBar.setProgress(audioPlayer.getCurrentPosition());
			Message msg = handler.obtainMessage(MSG_UPDATE_SEEK);
			handler.sendMessageDelayed(msg, 200);
		}
	}

	/**
	 * Unlike the other two loops, this one checks audioPlayer first. It reposts every 500 ms and
	 * passes whole seconds to formatTime.
	 */
	private void updateDurationText() {
		if (audioPlayer != null) {
			playedDurView.setText(formatTime(audioPlayer.getCurrentPosition() / 1000));

			Message msg = handler.obtainMessage(MSG_UPDATE_DUR_TEXT);
			handler.sendMessageDelayed(msg, 500);
		} else if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				playedDurView.setText(formatTime(mediaPlayer
						.getCurrentPosition() / 1000));

				Message msg = handler.obtainMessage(MSG_UPDATE_DUR_TEXT);
				handler.sendMessageDelayed(msg, 500);
			}
		}
	}

	private void setupLrcView() {
		lrcView.setOnClickListener(this);
	}

	/** The samples directory, then the id, then "lrc.lrc": where downloadLrc writes a sample's lyrics. */
	private static String defaultLrcPath(TtsData info) {
		// No separator is added between the directory and the id, so directory D and id 42 give D
		// followed by "42lrc.lrc".
		return String.format("%s%slrc.lrc", AppPathConfig.getSamplesDir(), info.id);
	}

	/**
	 * Falls back to the default download path when the item has no lrcPath; exceptions from the
	 * lyric view are only printed.
	 */
	private void updateLrcPath() {
		if (lrcView != null) {
			TtsData info = playList.get(position);
			try {
				// 没有歌词路径时使用默认的下载路径
				if (StringUtils.isEmpty(info.lrcPath)) {
					lrcView.setLrcPath(defaultLrcPath(info));
				} else {
					lrcView.setLrcPath(info.lrcPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.download:
			// The download dialog needs a non-empty list and acts on the current item.
			if (playList.size() > 0) {
				PlayDownloadDialog dlg = new PlayDownloadDialog(this,
						playList.get(position));
				dlg.show();
			}
			break;
		case R.id.play_btn:
			// Only the PCM path pauses here. For MP3, playCurrent reaches startMediaPlayer, which
			// stops and releases the player itself.
			if (audioPlayer != null) {
				if (audioPlayer.isPlaying()) {
					audioPlayer.pause();
					// Pausing clears every queued handler message, which ends all three refresh
					// loops; onPlayStarted posts them again when playback resumes.
					handler.removeCallbacksAndMessages(null);
				} else {
					playCurrent();
				}
			} else {
				playCurrent();
			}
			break;
		case R.id.play_next:
			// Position moves first, then both players stop and the bar resets to 0, so
			// playAudioStream starts the new item from the beginning. In modes 0 and 1, playNext
			// leaves position unchanged, so the same item restarts.
			playNext();
			if (audioPlayer != null) {
				audioPlayer.stop();
			}
			durBar.setProgress(0);
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			playCurrent();
			break;
		case R.id.play_order:
			switchPlayMode();
			break;
		case R.id.play_pre:
			// Mirrors play_next, with playPrevious choosing the position.
			playPrevious();
			if (audioPlayer != null) {
				audioPlayer.stop();
			}
			durBar.setProgress(0);
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			playCurrent();
		default:
			break;
		}
	}

	// 切换播放模式
	private void switchPlayMode() {
		// Cycles 0, 1, 2, 3 and back to 0, then saves the new mode for the next launch.
		if (playMode < 3) {
			playMode += 1;
		} else {
			playMode = 0;
		}

		switch (playMode) {
		case 0:
			orderButton.setImageResource(R.drawable.single);
			Toast.makeText(this, "单曲循环", Toast.LENGTH_LONG).show();
			break;
		case 1:
			orderButton.setImageResource(R.drawable.once);
			Toast.makeText(this, "播放一次", Toast.LENGTH_LONG).show();
			break;
		case 2:
			orderButton.setImageResource(R.drawable.order);
			Toast.makeText(this, "顺序播放", Toast.LENGTH_LONG).show();
			break;
		case 3:
			orderButton.setImageResource(R.drawable.random);
			Toast.makeText(this, "随机播放", Toast.LENGTH_LONG).show();
			break;
		}

		AppSettings.getInstance(this).setPlayType(playMode);
	}

	/**
	 * Takes whole seconds. For example, 3725 gives sec 5, then 62 minutes, which splits into min 2
	 * and hrs 1, so "01", "02", "05" fill du_format. Fields below 10 get a leading zero, and hours
	 * above 99 print in full.
	 */
	private String formatTime(int nTime) {
		String formatted = "00";
		int sec = 0;
		int min = 0;
		int hrs = 0;

		sec = nTime % 60;
		nTime /= 60;
		min = nTime % 60;
		nTime /= 60;
		hrs = nTime;

		String secStr = (sec < 10) ? ("0" + sec) : String.valueOf(sec);
		String minStr = (min < 10) ? ("0" + min) : String.valueOf(min);
		String hrsStr = (hrs < 10) ? ("0" + hrs) : String.valueOf(hrs);

		formatted = String.format(MyApplication.getInstance().getString(R.string.du_format), hrsStr,
				minStr, secStr);
		return formatted;
	}

	@Override
	public void onPlayStarted() {
		if (lrcView != null) {
			lrcView.updateTime(audioPlayer.getCurrentPosition());
			handler.sendEmptyMessageDelayed(MSG_REFRESH_LRC, 100);
		}

		Message msg = handler.obtainMessage(MSG_UPDATE_SEEK);
		handler.sendMessageDelayed(msg, 200);

		Message msg2 = handler.obtainMessage(MSG_UPDATE_DUR_TEXT);
		handler.sendMessageDelayed(msg2, 500);

		durBar.setMax(audioPlayer.getDuration());
		totalDurView.setText(formatDuration(audioPlayer.getDuration()));
		playButton.setImageResource(R.drawable.btn_pause);
	}

	@Override
	public void onPlayPaused() {
		playButton.setImageResource(R.drawable.btn_play);
	}

	@Override
	public void onPlayCompleted() {
		playButton.setImageResource(R.drawable.btn_play);
		handler.removeCallbacksAndMessages(null);
		lrcView.updateTime(audioPlayer.getDuration());
		
		if (playMode != 1) {
			playNext();
			if (audioPlayer != null) {
				audioPlayer.stop();
			}
			durBar.setProgress(0);
			playCurrent();
		}
	}

	@Override
	public void onPlayStopped() {
		playButton.setImageResource(R.drawable.btn_play);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * A PCM seek pauses and replays from a new data source that starts at the dropped position,
	 * while MP3 uses seekTo. If the PCM restart throws, the method returns before the lyric
	 * refresh.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (audioPlayer != null) {
			audioPlayer.pause();
			TtsData info = playList.get(position);

			int progress = durBar.getProgress();
			String filePath = null;
			// Unlike playAudioStream, this skips the FileUtils.isFilePath check, so any non-empty
			// mixPcmPath is used as long as the file exists.
			if (StringUtils.isNotEmpty(info.mixPcmPath)) {
				filePath = new File(info.mixPcmPath).exists() ? info.mixPcmPath : null;
			} else {
				filePath = info.ttsPcmPath;
			}

			try {
				PcmDataSource dataSource = new PcmDataSource(filePath, 16000, 1, 16);
				dataSource.setStartPosition(progress);
				audioPlayer.play(dataSource);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} else if (mediaPlayer != null) {
			int progress = durBar.getProgress();
			mediaPlayer.seekTo(progress);
		}
		lrcView.refresh();
	}

	/**
	 * Mode 2 wraps, so with 5 items position 4 goes to 0. Mode 3 picks any index, which may be the
	 * current one. Modes 0 and 1 keep the position.
	 */
	private void playNext() {
		switch (playMode) {
		case 2:
			if (position < playList.size() - 1) {
				position++;
			} else {
				position = 0;
			}
			break;
		case 3:
			position = new Random().nextInt(playList.size());
			break;
		}
	}

	/**
	 * Mode 2 wraps backward, so position 0 goes to the last index. Mode 3 is random as in
	 * playNext.
	 */
	private void playPrevious() {
		switch (playMode) {
		case 2:
			if (position > 0) {
				position--;
			} else {
				position = playList.size() - 1;
			}
			break;
		case 3:
			position = new Random().nextInt(playList.size());
			break;
		}
	}

	// 回调函数，当播放完毕，进行的操作
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			playButton.setImageResource(R.drawable.btn_play);
			if (playMode != 1) {
				playNext();
				if (audioPlayer != null) {
					audioPlayer.stop();
				}
				durBar.setProgress(0);
				playCurrent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (isNetworkConnected()) {
				Toast.makeText(this, "播放出错，请稍候重试", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "网络异常，请稍候重试", Toast.LENGTH_LONG).show();
			}
			playButton.setImageResource(R.drawable.btn_play);
			durBar.setProgress(0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns true if any network reports CONNECTED. onError uses the result only to choose the
	 * toast text.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] infos = cm.getAllNetworkInfo();
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return false;
	}

	// 当文件一准备好，就会执行该方法
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();

		if (lrcView != null) {
			lrcView.updateTime(mediaPlayer.getCurrentPosition());
			handler.sendEmptyMessageDelayed(MSG_REFRESH_LRC, 100);
		}

		Message msg = handler.obtainMessage(MSG_UPDATE_SEEK);
		handler.sendMessageDelayed(msg, 200);

		Message msg2 = handler.obtainMessage(MSG_UPDATE_DUR_TEXT);
		handler.sendMessageDelayed(msg2, 500);

		durBar.setMax(mediaPlayer.getDuration());
		totalDurView.setText(formatDuration(mediaPlayer.getDuration()));
		playButton.setImageResource(R.drawable.btn_pause);
	}

	/**
	 * Takes milliseconds. Anything under 1000 returns the literal "00:00:00" instead of going
	 * through du_format. For example, 125000 gives 125 s, which becomes "00", "02", "05".
	 */
	private String formatDuration(int dur) {
		String formatted = "00";
		String secStr = "00";
		String minStr = "00";
		String hrsStr = "00";

		dur = dur / 1000;

		if (dur <= 0) {
			return "00:00:00";
		}
		int sec = dur % 60;
		dur /= 60;
		int min = dur % 60;
		dur /= 60;
		int hrs = dur;

		secStr = (sec < 10) ? ("0" + sec) : String.valueOf(sec);
		minStr = (min < 10) ? ("0" + min) : String.valueOf(min);
		hrsStr = (hrs < 10) ? ("0" + hrs) : String.valueOf(hrs);

		formatted = String.format(MyApplication.getInstance().getString(R.string.du_format), hrsStr, minStr,
				secStr);
		return formatted;
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive. Messages that arrive after the activity is collected are dropped.
	 */
	private static class PlayHandler extends Handler {
		private WeakReference<PlayActivity> activityRef;

		public PlayHandler(PlayActivity playActivity) {
			activityRef = new WeakReference<PlayActivity>(playActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			PlayActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			case MSG_REFRESH_LRC:
				activity.refreshLrc();
				break;
			case MSG_UPDATE_SEEK:
				activity.updateSeekBar();
				break;
			case MSG_UPDATE_DUR_TEXT:
				activity.updateDurationText();
				break;
			case MSG_UPDATE_LRC_PATH:
				// Reloads the lyric path and redraws at the current position. If the PCM player
				// has already stopped advancing, the refresh loop ends after this one pass.
				activity.updateLrcPath();
				activity.refreshLrc();
				break;
			}
		}
	}
}
