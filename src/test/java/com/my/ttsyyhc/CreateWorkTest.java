/*
 * Robolectric tests that drive the create-a-work flow through the real activities. Text reaches
 * TTSActivity from the clipboard through the home screen's add button; then a voice is chosen and
 * the text is listened to or synthesized. TTsSettingsActivity then previews the mix and saves it,
 * and the home screen lists and plays the work. Each test starts from the settings set in newUser
 * and waits on background work with waitFor. Audio checks rest on sizes: here the synthesized
 * voice comes to 6400 bytes per character, which is 200 ms of 16 kHz 16-bit mono, and 32000 bytes
 * is one second.
 */
package com.my.ttsyyhc;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.ttsyyhc.base.ui.DialogUtils;
import com.my.ttsyyhc.bl.account.CoinManager;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.data.NoteManager;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.bl.prefs.AppSettings;
import com.my.ttsyyhc.bl.tts.BaseSynthesizer;
import com.my.ttsyyhc.bl.tts.SynthesizerManage;
import com.my.ttsyyhc.bl.tts.VoicePersionManage;
import com.my.ttsyyhc.bl.tts.YZSSynthesizer;
import com.my.ttsyyhc.ui.main.HomeActivity;
import com.my.ttsyyhc.ui.play.PlayActivity;
import com.my.ttsyyhc.ui.tts.TTSActivity;
import com.my.ttsyyhc.ui.tts.TTsSettingsActivity;
import com.my.ttsyyhc.ui.tts.TextInputActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a work from the home screen's add button: text, voice, listen, content check, settings, save. */
public class CreateWorkTest extends TestBase {

	/**
	 * Total bytes written to any AudioTrack, counted by listener; playing tests check only that it
	 * grows, and the saved-work test resets it first.
	 */
	private final AtomicLong played = new AtomicLong();
	/**
	 * Adds each written buffer's length to played; newUser registers it and stopListening removes
	 * it, so it doesn't outlive its test.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);

	@After
	public void stopListening() {
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	@Before
	public void newUser() {
		// Storage must read as mounted so that StorageUtil.isStorageReady() reports true.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppSettings s = AppSettings.getInstance(RuntimeEnvironment.getApplication());
		// Starting voice and engine for every test: BDVoice with 小美, so a test that doesn't call
		// chooseVoice runs into that engine's licence refusal.
		s.setVoicePersionName("小美");
		s.setBDVoicePersionId("0");
		// Background music on, with 钻石, the name that saved works are expected to carry.
		s.setBackgroundMusic(true);
		s.setBackgroundMusicName("钻石");
		// The play-end tip is shown; several tests wait for it as the sign that playback has
		// finished.
		s.setShowNextTip(true);
		// No voice counts as bought at the start; the purchase test depends on this.
		CoinManager.getInstance(RuntimeEnvironment.getApplication()).setPurchasedVoiceFlags(0);
		// voiceEngine is static, so it is reset here; otherwise a voice chosen in one test would
		// carry into the next.
		SynthesizerManage.voiceEngine = SynthesizerManage.BDVoice;
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	/** The home screen's add button, with the text on the clipboard (the clipboard setting is on). */
	private TTSActivity openFromHome(String clipboardText) {
		((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).setText(clipboardText);
		// setup() takes the home screen through create, start and resume, so its button responds.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_add).performClick();
		// Robolectric doesn't launch activities itself, so the intent the home screen started is
		// used to build a real TTSActivity.
		return Robolectric.buildActivity(TTSActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void chooseVoice(TTSActivity tts, String name) {
		// Walks a fixed layout: the list's first child, then that child's first child, holds one
		// view per voice.
		ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) tts.findViewById(R.id.anchor_listview)).getChildAt(0)).getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++) {
			if (name.equals(((TextView) row.getChildAt(i).findViewById(R.id.anchor_name)).getText().toString())) {
				row.getChildAt(i).performClick();
				return;
			}
		}
		// No voice in the row has that name, so the test fails with the name as its message.
		throw new AssertionError(name);
	}

	private static String commonDialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// null when there is no dialog, when it is hidden, or when it isn't the common dialog, so
		// waitFor conditions can compare the text with equals directly.
		return d == null || !d.isShowing() || d.findViewById(R.id.dialog_common_content) == null ? null
				: ((TextView) d.findViewById(R.id.dialog_common_content)).getText().toString();
	}

	/** Next step until the settings screen opens; returns it. */
	private TTsSettingsActivity nextStep(TTSActivity tts) throws Exception {
		tts.findViewById(R.id.next_step).performClick();
		// The TTS screen finishing is taken as the sign that synthesis is done and the settings
		// screen was started for a result.
		waitFor(() -> tts.isFinishing());
		ShadowActivity.IntentForResult next = shadowOf(tts).getNextStartedActivityForResult();
		return Robolectric.buildActivity(TTsSettingsActivity.class, next.intent).setup().get();
	}

	private static short sample(byte[] pcm, int i) {
		// The same little-endian decoding as ByteToShortConverter: bytes 0x00,0x80 give -32768.
		return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
	}

	private static byte[] read(String path) throws Exception {
		RandomAccessFile f = new RandomAccessFile(path, "r");
		byte[] b = new byte[(int) f.length()];
		f.readFully(b);
		f.close();
		return b;
	}

	private byte[] preview(TTsSettingsActivity settings) throws Exception {
		// bot_layout starts the preview; when the progress layout turns visible, the mix file is
		// taken to be ready.
		settings.findViewById(R.id.bot_layout).performClick();
		waitFor(() -> settings.findViewById(R.id.play_pb_layout).getVisibility() == View.VISIBLE);
		// The mix lies in the voice data directory, named after the work's id followed by mix.pcm.
		return read(AppPathConfig.getVoiceDataDir() + work(settings).id + "mix.pcm");
	}

	private static TtsData work(TTsSettingsActivity settings) {
		// The work reaches the settings screen as the key_tts_data extra.
		return (TtsData) settings.getIntent().getSerializableExtra("key_tts_data");
	}

	@Test
	public void textWithAPauseIsTypedAndReturned() {
		// An empty clipboard leaves the text to be typed in TextInputActivity.
		TTSActivity tts = openFromHome("");
		tts.findViewById(R.id.content).performClick();
		ShadowActivity.IntentForResult req = shadowOf(tts).getNextStartedActivityForResult();
		TextInputActivity input = Robolectric.buildActivity(TextInputActivity.class, req.intent).setup().get();
		EditText edit = (EditText) input.findViewById(R.id.content);
		edit.setText("今天天气很好");
		// The cursor sits after 今天天气, where the delay button inserts its tag.
		edit.setSelection(4);
		input.findViewById(R.id.input_delay).performClick();
		assertEquals(View.VISIBLE, input.findViewById(R.id.delay_layout).getVisibility());
		input.findViewById(R.id.delay_0_5).performClick();
		input.findViewById(R.id.ok).performClick();
		// 101 is the code that ok returns; receiveResult hands it and the result intent back to
		// the TTS screen, as if the input screen had closed.
		assertEquals(101, shadowOf(input).getResultCode());
		shadowOf(tts).receiveResult(req.intent, 101, shadowOf(input).getResultIntent());
		assertEquals("今天天气[0.5秒]很好", text(tts, R.id.content));
	}

	@Test
	public void unisoundVoiceIsListenedToWhileItIsSynthesized() throws Exception {
		TTSActivity tts = openFromHome("你好世界");
		// 小丽 belongs to the other engine, and choosing it stores the id xiaoli.
		chooseVoice(tts, "小丽");
		assertEquals("xiaoli", AppSettings.getInstance(tts).getBDVoicePersionId());
		tts.findViewById(R.id.bot_layout).performClick();
		waitFor(() -> played.get() > 0);
		// the play-end tip shows once the whole text (4 characters, 200 ms each) has been played
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.checknextbtn) != null);
		// 4 characters at 6400 bytes (200 ms) each: all the synthesized audio was played before
		// the tip appeared.
		assertTrue(played.get() >= 4 * 6400);
		// The play button is back to its idle label.
		assertEquals(tts.getString(R.string.click_play), text(tts, R.id.play_btn));
	}

	@Test
	public void baiduVoiceEndsInTheLicenceRefusal() throws Exception {
		TTSActivity tts = openFromHome("你好世界");
		// No voice is chosen, so the BDVoice default from newUser is used.
		tts.findViewById(R.id.bot_layout).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(tts.getString(R.string.network_change_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Zero length whether or not the file was created, so no audio was synthesized.
		assertEquals(0, new File(AppPathConfig.getTmpDir() + "synthesizer.pcm").length());
	}

	@Test
	public void listedWordIsRefusedByTheContentCheck() throws Exception {
		// 今天有炸弹 contains a word that the content check refuses.
		TTSActivity tts = openFromHome("今天有炸弹");
		chooseVoice(tts, "小丽");
		tts.findViewById(R.id.bot_layout).performClick();
		waitFor(() -> tts.getString(R.string.sensitivity_remind).equals(commonDialogText()));
		// The refusal comes before synthesis starts, so the temp PCM file is never created.
		assertFalse(new File(AppPathConfig.getTmpDir() + "synthesizer.pcm").exists());
	}

	@Test
	public void nextStepSynthesizesAndOpensTheSettings() throws Exception {
		TTSActivity tts = openFromHome("你好世界");
		chooseVoice(tts, "小丽");
		TTsSettingsActivity settings = nextStep(tts);
		TtsData data = (TtsData) settings.getIntent().getSerializableExtra("key_tts_data");
		assertEquals("你好世界", data.text);
		// 4 characters × 6400 bytes; the lyric file must be written as well.
		assertEquals(4 * 6400, new File(data.ttsPcmPath).length());
		assertTrue(new File(data.lrcPath).exists());
	}

	@Test
	public void pauseTagGivesThatMuchSilence() throws Exception {
		// The [1秒] tag adds silence but no character, so the expected length is 4 × 6400 + 32000.
		TTSActivity tts = openFromHome("你好[1秒]世界");
		chooseVoice(tts, "小丽");
		TtsData data = work(nextStep(tts));
		assertEquals(4 * 6400 + 32000, new File(data.ttsPcmPath).length()); // 1 s of 16 kHz 16-bit silence
	}

	@Test
	public void textChangedAfterListeningIsSynthesizedAnew() throws Exception {
		TTSActivity tts = openFromHome("你好世界");
		chooseVoice(tts, "小丽");
		tts.findViewById(R.id.bot_layout).performClick();
		// Waits for the play-end tip so the first listening has finished before the text is
		// changed.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.checknextbtn) != null);
		tts.findViewById(R.id.content).performClick();
		ShadowActivity.IntentForResult req = shadowOf(tts).getNextStartedActivityForResult();
		TextInputActivity input = Robolectric.buildActivity(TextInputActivity.class, req.intent).setup().get();
		((EditText) input.findViewById(R.id.content)).setText("再见");
		input.findViewById(R.id.ok).performClick();
		shadowOf(tts).receiveResult(req.intent, 101, shadowOf(input).getResultIntent());
		TtsData data = work(nextStep(tts));
		assertEquals("再见", data.text);
		// Two characters: the new text was synthesized, and the earlier four-character audio was
		// not reused.
		assertEquals(2 * 6400, new File(data.ttsPcmPath).length());
	}

	@Test
	public void voiceChosenBeforeANewStartIsHighlightedAndUsed() throws Exception {
		// Choosing 圆圆 stores it in AppSettings; resetting the static engine then mimics a fresh
		// start with only the stored settings left.
		chooseVoice(openFromHome("你好"), "圆圆");
		SynthesizerManage.voiceEngine = SynthesizerManage.BDVoice; // a new start
		TTSActivity tts = openFromHome("你好");
		ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) tts.findViewById(R.id.anchor_listview)).getChildAt(0)).getChildAt(0);
		// The entry at index 9, expected to be 圆圆, shows the selected icon.
		assertEquals(R.drawable.icon_select, shadowOf(((ImageView) row.getChildAt(9).findViewById(R.id.selected_status_icon)).getDrawable()).getCreatedFromResId());
		tts.findViewById(R.id.bot_layout).performClick();
		// Playback starting shows that the chosen voice's engine is used, not the default's
		// licence refusal.
		waitFor(() -> played.get() > 0);
	}

	@Test
	public void previewMixesTheVoiceOverTheMusicOrAlone() throws Exception {
		TTSActivity tts = openFromHome("你好世界");
		chooseVoice(tts, "小丽");
		TTsSettingsActivity settings = nextStep(tts);
		byte[] voice = read(work(settings).ttsPcmPath);
		// The first preview runs with music on; the switch then turns music off, and the second
		// preview must equal the voice bytes exactly.
		byte[] withMusic = preview(settings);
		settings.findViewById(R.id.bgmusic_sw_btn).performClick();
		assertFalse(AppSettings.getInstance(settings).isBackgroundMusic());
		assertArrayEquals(voice, preview(settings)); // without music: the voice alone

		// lead is 5 s in samples at 16 kHz; n is the voice length in samples.
		int lead = 5 * 16000, n = voice.length / 2, gaps = 0, music = 0, along = 0;
		assertNotEquals(0, sample(withMusic, 100)); // the music alone during the 5 s lead
		for (int i = 0; i < n; i++) {
			// Voice sample i is compared with mix sample lead + i, where it lands after the lead.
			short v = sample(voice, i), m = sample(withMusic, lead + i);
			// Zero voice samples are the gaps between words; the mix should stay non-zero in more
			// than half of them.
			if (v == 0) {
				gaps++;
				if (m != 0) music++;
			} else if (Integer.signum(v) == Integer.signum(m)) {
				along++;
			}
		}
		assertTrue(music > gaps / 2); // the music goes on between the words
		assertTrue(along > (n - gaps) * 3 / 4); // and the voice is heard over it
		assertTrue(withMusic.length / 2 >= lead + n + 5 * 16000); // then the 5 s tail
		settings.findViewById(R.id.play_pb_btn).performClick(); // stops the preview
	}

	@Test
	public void savedWorkIsListedInTheWorksTabAndPlays() throws Exception {
		TTSActivity tts = openFromHome("保存作品");
		chooseVoice(tts, "小丽");
		TTsSettingsActivity settings = nextStep(tts);
		// save() returns the first loaded work, which must have its mixed file.
		assertTrue(new File(save(settings).mixPcmPath).exists());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.exp_list);
		// Group 1 of the home list holds the works; waits until the list has loaded at least one.
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(1) > 0);
		View row = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
		assertEquals("保存作品", ((TextView) row.findViewById(R.id.work_name)).getText().toString());
		// The same format as the rows in the samples list, with the voice and the music from this
		// test.
		assertEquals("发音人:小丽   背景音乐:钻石", ((TextView) row.findViewById(R.id.tts_info)).getText().toString());
		// Reset so that only the playback started below counts.
		played.set(0);
		// A click at the child's flat position makes the home screen start PlayActivity, which is
		// then built from that intent.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		Robolectric.buildActivity(PlayActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		waitFor(() -> played.get() > 0);
	}

	@Test
	public void voiceNotBoughtIsLimitedToItsTrialAndCosts60Coins() throws Exception {
		TTSActivity tts = openFromHome("这段文字一共有十二个字啊");
		// vixm isn't bought because newUser cleared the flags, and its trial button selects it
		// without paying.
		DialogUtils.showPurchaseDialog(tts, "vixm", name -> { });
		ShadowDialog.getLatestDialog().findViewById(R.id.tryBtn).performClick();
		assertEquals("vixm", AppSettings.getInstance(tts).getVoicePersionName());
		tts.findViewById(R.id.next_step).performClick();
		// Twelve characters exceed the trial's 10-character limit, so next step shows a warning
		// and the TTS screen stays open.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("10个字"));
		assertFalse(tts.isFinishing());

		CoinManager.getInstance(tts).setCoins(59);
		DialogUtils.showPurchaseDialog(tts, "vixm", name -> { });
		ShadowDialog.getLatestDialog().findViewById(R.id.purchaseBtn).performClick();
		// Two seconds of main-looper time let the purchase attempt finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(VoicePersionManage.instance(tts).isPurchaseVoicePersion("vixm"));
		// 59 coins is one short: nothing is bought and no coins are taken.
		assertEquals(59, CoinManager.getInstance(tts).getCoins());

		CoinManager.getInstance(tts).setCoins(60);
		DialogUtils.showPurchaseDialog(tts, "vixm", name -> { });
		ShadowDialog.getLatestDialog().findViewById(R.id.purchaseBtn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(VoicePersionManage.instance(tts).isPurchaseVoicePersion("vixm"));
		// Exactly 60 coins buys it and leaves 0.
		assertEquals(0, CoinManager.getInstance(tts).getCoins());
	}

	@Test
	public void unisoundEngineSynthesizesAgainAfterAPauseOrAnEnd() throws Exception {
		// Drives YZSSynthesizer directly, without any screen.
		YZSSynthesizer synth = new YZSSynthesizer(RuntimeEnvironment.getApplication());
		AtomicBoolean paused = new AtomicBoolean();
		AtomicInteger ends = new AtomicInteger();
		synth.setSynthesizerManageListener(new BaseSynthesizer.SynthesizerManageListener() {
			public void onSynthesizeRange(int start, int end) { }
			public void onSynthesizePlaying() { }
			public void onSynthesizeBufferProgress(int progress) {
				// The paused flag makes the pause happen only on the first buffer-progress
				// callback.
				if (!paused.get()) {
					synth.pauseSpeaking(); // paused after the first character
					paused.set(true);
				}
			}
			public void onSynthesizePlayProgress(int progress) { }
			public void onSynthesizePause() { }
			public void onSynthesizeEnd(int errCode, String errMsg) {
				ends.incrementAndGet();
			}
		});
		synth.start("你好世界");
		waitFor(paused::get);
		// After resuming, synthesis must reach its end: one end callback, and all 4 characters in
		// the raw file.
		synth.resumeSpeaking();
		waitFor(() -> ends.get() == 1);
		assertEquals(4 * 6400, new File(synth.getRawPcmFilePath()).length());
		// A start() after an end must run a fresh synthesis that replaces the file with 2 × 6400
		// bytes.
		synth.start("再见"); // a new synthesis after one has ended
		waitFor(() -> ends.get() == 2);
		assertEquals(2 * 6400, new File(synth.getRawPcmFilePath()).length());
		synth.onFinishSynImp(); // the synthesis-finished handler on the last piece
		// Calling the finished handler again reports one more end, so the count rises to 3.
		assertEquals(3, ends.get());
	}

	/** The play area shows its working state while the text is synthesized, tapped or sent from the input screen. */
	@Test
	public void listeningShowsTheWorkingStateFromThePlayAreaAndTheInputScreen() throws Exception {
		TTSActivity tts = openFromHome("你好世界");
		tts.findViewById(R.id.bot_layout).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // Baidu's licence refusal keeps the working state
		// While the refusal dialog is up, the wheel is visible and the play animation is hidden.
		assertEquals(View.VISIBLE, tts.findViewById(R.id.progress_wheel).getVisibility());
		assertEquals(View.GONE, tts.findViewById(R.id.play_anim).getVisibility());
		// Confirming the dialog ends the working state, and the wheel goes away.
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> tts.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);
		// Clears the old dialog so that the next waitFor only sees a new one.
		ShadowAlertDialog.reset();

		tts.findViewById(R.id.content).performClick();
		ShadowActivity.IntentForResult req = shadowOf(tts).getNextStartedActivityForResult();
		TextInputActivity input = Robolectric.buildActivity(TextInputActivity.class, req.intent).setup().get();
		input.findViewById(R.id.play).performClick();
		// 102 is the result that the input screen's play button returns; the TTS screen then
		// starts listening.
		shadowOf(tts).receiveResult(req.intent, 102, shadowOf(input).getResultIntent());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(View.VISIBLE, tts.findViewById(R.id.progress_wheel).getVisibility());
		assertEquals(View.GONE, tts.findViewById(R.id.play_anim).getVisibility());
	}

	/** The settings screen for the text, read by 小丽. */
	private TTsSettingsActivity settingsFor(String text) throws Exception {
		TTSActivity tts = openFromHome(text);
		chooseVoice(tts, "小丽");
		return nextStep(tts);
	}

	/** Next step on the settings screen until it closes; returns the saved work. */
	private static TtsData save(TTsSettingsActivity settings) throws Exception {
		settings.findViewById(R.id.next_step).performClick();
		waitFor(() -> settings.isFinishing());
		// The first entry from loadWorks is taken as the work just saved.
		return NoteManager.getInstance(settings).loadWorks().get(0);
	}

	/** A stored empty music name falls back to the built-in music: the preview mixes and next step saves. */
	@Test
	public void emptyMusicNameFallsBackToTheBuiltInMusic() throws Exception {
		// An empty name rather than null, so the fallback path is taken.
		AppSettings.getInstance(RuntimeEnvironment.getApplication()).setBackgroundMusicName("");
		TTsSettingsActivity settings = settingsFor("你好世界");
		// A preview longer than the voice means music was mixed in, with its lead and tail.
		assertTrue(preview(settings).length > read(work(settings).ttsPcmPath).length);
		// The saved work names the built-in music.
		assertEquals("钻石", save(settings).bgm);
	}

	/** Saved with the music switched off, the work names no music. */
	@Test
	public void workSavedWithoutMusicNamesNone() throws Exception {
		TTsSettingsActivity settings = settingsFor("你好世界");
		// Music is switched off before saving.
		settings.findViewById(R.id.bgmusic_sw_btn).performClick();
		assertEquals(null, save(settings).bgm);
	}

	/** Two loops: the music goes on through the gap between them, its fades included. */
	@Test
	public void loopedPreviewKeepsTheWholeGap() throws Exception {
		TTsSettingsActivity settings = settingsFor("你好世界");
		byte[] voice = read(work(settings).ttsPcmPath);
		// One tap raises the loop count to two. The 20 s of lead, gap and tail at 32000 bytes per
		// second come to 640000 bytes on top of the two voices.
		settings.findViewById(R.id.text_loop_time_plus).performClick();
		// 5 s lead, the voice twice with a 10 s gap, 5 s tail
		assertEquals(2 * voice.length + 20 * 32000, preview(settings).length);
	}
}
