/*
 * Exercises the works tab: bundled samples in group 0 of the home screen's ExpandableListView and
 * saved works in group 1, through playback, export, sharing, renaming, editing and deletion. Setup
 * gives every media player the same duration and preparation delay, adds each byte written to an
 * AudioTrack into played, and removes every work NoteManager holds, so each test sees only what it
 * saves. Screens are reached by clicking list children or row menu buttons and then building the
 * recorded next activity. Background loading is awaited with waitFor.
 */
package com.my.ttsyyhc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.data.MusicSample;
import com.my.ttsyyhc.bl.data.NoteManager;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.ui.exportshare.ExportActivity;
import com.my.ttsyyhc.ui.exportshare.ExportLrcActivity;
import com.my.ttsyyhc.ui.main.HomeActivity;
import com.my.ttsyyhc.ui.main.SamplesActivity;
import com.my.ttsyyhc.ui.main.fragment.WorkFragment;
import com.my.ttsyyhc.ui.play.PlayActivity;
import com.my.ttsyyhc.ui.tts.TTSActivity;
import com.my.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The works tab of the home screen: samples, a saved work, and each action of a work's row. */
public class WorksTabTest extends TestBase {

	/**
	 * Total PCM bytes written to any AudioTrack in the test; above zero shows a saved work really
	 * played.
	 */
	private final AtomicLong played = new AtomicLong();
	private HomeActivity home;
	private ExpandableListView list;

	@Before
	public void newUser() {
		// MediaInfo takes a duration of 4100 ms and a preparation delay of 0, so players prepare
		// at once; one test overrides the delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4100, 0));
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		// Clearing the stored works keeps group 1 down to the rows a test saves itself.
		NoteManager notes = NoteManager.getInstance(RuntimeEnvironment.getApplication());
		for (TtsData w : notes.loadWorks()) {
			notes.removeWork(w);
		}
	}

	/** A work as the create screen saves it: 1 s of 16 kHz mono 16-bit PCM and its lyrics. */
	private TtsData saveWork() throws Exception {
		TtsData work = new TtsData();
		work.id = "w1";
		work.title = "我的问候";
		work.text = "你好世界";
		work.anchor = "小美";
		work.duration = 1000;
		work.ttsPcmPath = AppPathConfig.getTmpDir() + "w1.pcm";
		work.lrcPath = AppPathConfig.getTmpDir() + "w1.lrc";
		new File(AppPathConfig.getTmpDir()).mkdirs();
		// 16000 samples of 2 bytes each make 1 s at 16 kHz, matching duration 1000.
		byte[] pcm = new byte[32000];
		for (int i = 0; i < pcm.length / 2; i++) {
			// Sample i of a 440 Hz sine at amplitude 8000, taken at 16000 samples per second.
			short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
			// Little-endian 16-bit: low byte first, so 8000 (0x1F40) is stored as 0x40, 0x1F.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		Files.write(new File(work.ttsPcmPath).toPath(), pcm);
		// One lyric line timed at zero, the same bytes the export test later compares against.
		Files.write(new File(work.lrcPath).toPath(), "[00:00.00]你好世界\n".getBytes("UTF-8"));
		// Saving through NoteManager is what puts the work in the home list's group 1.
		NoteManager.getInstance(RuntimeEnvironment.getApplication()).save(work);
		return work;
	}

	private void openHome() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// list is assigned inside the condition; group 0 having children means the samples have
		// loaded.
		waitFor(() -> (list = (ExpandableListView) home.findViewById(R.id.exp_list)) != null
				&& list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(0) > 0);
	}

	private void clickChild(int group, int child) {
		// performItemClick takes a flat index that counts group headers and expanded children, so
		// (group, child) is packed and converted first.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** A button of the first work's row menu. */
	private void clickWorkMenu(int id) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Builds child 0 of group 1, the first saved work, and clicks the button inside it, acting
		// on that work.
		adapter.getChildView(1, 0, false, null, list).findViewById(id).performClick();
	}

	private <T extends Activity> T next(Activity from, Class<T> type) {
		Intent it = shadowOf(from).getNextStartedActivity();
		// Checking the class name first gives a clear failure when a different screen was started.
		assertEquals(type.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(type, it).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void samplesAreListedAndPlayWithTheirLyrics() throws Exception {
		openHome();
		// 5 bundled samples: 4 rows and the "more samples" row
		assertEquals(5, list.getExpandableListAdapter().getChildrenCount(0));
		clickChild(0, 0);
		PlayActivity play = next(home, PlayActivity.class);
		assertEquals("早安问候", text(play, R.id.title));
		PrefsHelper prefs = PrefsHelper.getInstance(play);
		// Lyrics are fetched in the background and cached under a pref key numbered by sample.
		waitFor(() -> prefs.getString("cache_lrc_key_1") != null);
		assertTrue(prefs.getString("cache_lrc_key_1").contains("今天也要元气满满"));
		// The pause image on the play button means playback has started.
		assertEquals(R.drawable.btn_pause, shadowOf(((ImageView) play.findViewById(R.id.play_btn)).getDrawable()).getCreatedFromResId());

		// Play-next moves to the second sample, which caches its lyrics and writes its lrc file
		// into the samples dir.
		play.findViewById(R.id.play_next).performClick();
		assertEquals("生日祝福", text(play, R.id.title));
		waitFor(() -> prefs.getString("cache_lrc_key_2") != null);
		assertTrue(new File(AppPathConfig.getSamplesDir() + "2lrc.lrc").exists());
	}

	@Test
	public void nextWhileASampleIsStillPreparingPlaysTheNextOne() throws Exception {
		// A 1000 ms preparation delay keeps the first sample preparing while next is clicked;
		// idling 2 s lets the second finish preparing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4100, 1000));
		openHome();
		clickChild(0, 0);
		PlayActivity play = next(home, PlayActivity.class);
		play.findViewById(R.id.play_next).performClick();
		assertEquals("生日祝福", text(play, R.id.title));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(R.drawable.btn_pause, shadowOf(((ImageView) play.findViewById(R.id.play_btn)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void samplesArrivingAfterTheHomeScreenClosedAreIgnored() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		// The tag is the one a FragmentPagerAdapter gives page 0 of the ViewPager. The test passes
		// if delivering samples after destroy throws nothing.
		WorkFragment works = (WorkFragment) controller.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
		controller.pause().stop().destroy();
		ArrayList<MusicSample> samples = new ArrayList<MusicSample>();
		samples.add(new MusicSample());
		works.onSamplesLoaded(samples);
	}

	@Test
	public void sampleOffersItsExportRowsWhenPlayedAgain() throws Exception {
		openHome();
		clickChild(0, 0);
		PlayActivity first = next(home, PlayActivity.class);
		waitFor(() -> PrefsHelper.getInstance(first).getString("cache_lrc_key_1") != null);
		// On the second open the lyrics come from the cache, and the download dialog's
		// export-lyrics row must be visible.
		first.finish();
		clickChild(0, 0);
		PlayActivity again = next(home, PlayActivity.class); // the lyrics now come from the cache
		again.findViewById(R.id.download).performClick();
		View exportLrc = ShadowDialog.getLatestDialog().findViewById(R.id.exportlrc);
		assertEquals(View.VISIBLE, exportLrc.getVisibility());
		exportLrc.performClick();
		ExportLrcActivity lrc = next(again, ExportLrcActivity.class);
		// The screen shows a prefix followed by the exported file's path.
		File lrcFile = new File(text(lrc, R.id.content).substring("歌词已导出到：".length()));
		assertTrue(new String(Files.readAllBytes(lrcFile.toPath()), "UTF-8").contains("今天也要元气满满"));
	}

	@Test
	public void moreSamplesListsAllAndPlaysTheTappedOne() throws Exception {
		openHome();
		// Child 4 is the more-samples row after the four sample rows.
		clickChild(0, 4);
		SamplesActivity samples = next(home, SamplesActivity.class);
		ListView listView = (ListView) samples.findViewById(R.id.work_list);
		assertEquals(5, listView.getAdapter().getCount());
		// Tapping position 4 must pass that position as the pos extra.
		listView.performItemClick(null, 4, 4);
		Intent it = shadowOf(samples).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(4, it.getIntExtra("pos", -1));
	}

	@Test
	public void savedWorkIsListedAndPlays() throws Exception {
		saveWork();
		openHome();
		// One work plus the tip row gives 2 children; after a delete only the tip remains.
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
		clickChild(1, 0);
		PlayActivity play = next(home, PlayActivity.class);
		// Waits for audio bytes and for total duration 1000 ms shown as 00:00:01.
		waitFor(() -> played.get() > 0 && "00:00:01".equals(text(play, R.id.total_dur)));
		assertEquals("我的问候", text(play, R.id.title));
		ImageView playButton = (ImageView) play.findViewById(R.id.play_btn);
		// Clicking while playing switches the button to the play image.
		playButton.performClick();
		waitFor(() -> shadowOf(playButton.getDrawable()).getCreatedFromResId() == R.drawable.btn_play);
	}

	@Test
	public void editRenamesTheWork() throws Exception {
		saveWork();
		openHome();
		clickWorkMenu(R.id.edit);
		// The edit alert holds a custom view with a title field and an ok button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.getWindow().findViewById(R.id.titleId)).setText("新标题");
		dialog.getWindow().findViewById(R.id.okBtn).performClick();
		// get(0) is the only stored work.
		assertEquals("新标题", NoteManager.getInstance(home).loadWorks().get(0).title);
	}

	@Test
	public void shareOffersTheServersLink() throws Exception {
		saveWork();
		openHome();
		clickWorkMenu(R.id.share);
		// The link is requested in the background; peek leaves the intent for
		// getNextStartedActivity to take.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared link must end in a numeric id.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("http://api\\.example/tts/share\\.php\\?id=\\d+"));
	}

	@Test
	public void exportWritesAnMp3AndTheLyrics() throws Exception {
		TtsData work = saveWork();
		openHome();
		clickWorkMenu(R.id.export);
		ExportActivity export = next(home, ExportActivity.class);
		// The PCM is converted to MP3 in the background, and the screen shows the path only when
		// that is done.
		waitFor(() -> text(export, R.id.content).startsWith("音频已导出到："));
		File mp3 = new File(text(export, R.id.content).substring("音频已导出到：".length()));
		// Reading and decoding the first frame with JLayer fails if the file is not valid MP3.
		Bitstream bits = new Bitstream(new FileInputStream(mp3));
		Header frame = bits.readFrame();
		assertNotNull(frame);
		new Decoder().decodeFrame(frame, bits);

		// the play screen's menu exports the lyrics
		clickChild(1, 0);
		PlayActivity play = next(home, PlayActivity.class);
		play.findViewById(R.id.download).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.exportlrc).performClick();
		ExportLrcActivity lrc = next(play, ExportLrcActivity.class);
		File lrcFile = new File(text(lrc, R.id.content).substring("歌词已导出到：".length()));
		// The exported lyrics must match the saved lrc byte for byte.
		assertEquals(new String(Files.readAllBytes(new File(work.lrcPath).toPath()), "UTF-8"),
				new String(Files.readAllBytes(lrcFile.toPath()), "UTF-8"));
	}

	@Test
	public void modifyOpensTheTextScreenWithTheWorksText() throws Exception {
		saveWork();
		openHome();
		clickWorkMenu(R.id.modify);
		// Modify opens TTSActivity and puts the work's text on the clipboard, which a new text
		// screen can read when the clipboard setting is on.
		assertEquals(TTSActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("你好世界", clipboard.getText().toString());
	}

	@Test
	public void deleteRemovesTheWork() throws Exception {
		saveWork();
		openHome();
		clickWorkMenu(R.id.del);
		assertTrue(NoteManager.getInstance(home).loadWorks().isEmpty());
		// only the tip row is left
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
	}
}
