/*
 * Runs the background-music screens against the stub server: choosing a built-in song, previewing
 * and downloading store songs with pause and resume, unlocking paid songs with coins, importing a
 * local MP3 and syncing it to the cloud list, deleting, scanning, retrying failures, releasing
 * preview players, and reloading under a comma-decimal locale. Screens are chained by hand: the
 * caller's shadow gives the next started intent, the child is built from it, and returned passes
 * the child's result back. Rows are found by building adapter views and matching title text. Media
 * answers MediaStore queries with rows each test sets, and overhear proxies the download listener
 * so tests see each callback.
 */
package com.my.ttsyyhc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.ttsyyhc.bl.account.CoinManager;
import com.my.ttsyyhc.bl.bizinterface.MusicListApi;
import com.my.ttsyyhc.bl.bizinterface.UserRegisterRequest;
import com.my.ttsyyhc.bl.bizinterface.model.BgMusicItem;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.bl.music.LocalMusicItem;
import com.my.ttsyyhc.bl.music.LocalMusicScanner;
import com.my.ttsyyhc.bl.pay.PayInfoManager;
import com.my.ttsyyhc.bl.prefs.AppSettings;
import com.my.ttsyyhc.bl.user.UserSession;
import com.my.ttsyyhc.download.DownloadManager;
import com.my.ttsyyhc.download.DownloadTask;
import com.my.ttsyyhc.download.TaskStore;
import com.my.ttsyyhc.ui.bgmusic.LocalMusicActivity;
import com.my.ttsyyhc.ui.bgmusic.SelectMusicActivity;
import com.my.ttsyyhc.ui.bgmusic.StoreMusicActivity;
import com.my.ttsyyhc.ui.tts.TTsSettingsActivity;
import com.my.util.FileUtils2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MusicTest extends TestBase {

	@Before
	public void players() {
		// Every MediaPlayer source is reported as 1000 ms long with no preparation delay, so a
		// preview can play to its end within the two-second idles used below.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void builtInSongPreviewsAndIsChosen() throws Exception {
		TTsSettingsActivity settings = settings();
		SelectMusicActivity sel = chooseMusic(settings);
		View row = row(sel, "钻石");
		// Tapping the image starts a preview, and idling the main looper lets the player prepare
		// and start.
		row.findViewById(R.id.selectmusic_img).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh row is built from the adapter so the icon shows the adapter's current state; the
		// pause icon means the song is playing.
		assertEquals(R.drawable.download_music_pause, icon(row(sel, "钻石"), R.id.selectmusic_img));
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(sel, "player")).isPlaying());
		// Tapping the row itself chooses the song: it is saved as the background music and the
		// select screen finishes.
		row.performClick();
		assertEquals("钻石", AppSettings.getInstance(sel).getBackgroundMusicName());
		assertTrue(sel.isFinishing());
		// Feeding the select screen's result back lets the settings screen show the chosen title.
		returned(settings, sel);
		assertEquals("钻石", ((TextView) settings.findViewById(R.id.ttssettings_bgmusic_title)).getText().toString());
	}

	@Test
	public void storeListsTheCatalogueAndPreviewsByStreaming() throws Exception {
		// The store is opened from a plain select screen; browsing needs no settings screen.
		StoreMusicActivity store = store(Robolectric.buildActivity(SelectMusicActivity.class).setup().get());
		ExpandableListAdapter a = ((ExpandableListView) store.findViewById(R.id.exp_list)).getExpandableListAdapter();
		// The stub catalogue has two groups; the header of group 1 is checked by its title.
		assertEquals(2, a.getGroupCount());
		assertEquals("欢快", text(a.getGroupView(1, false, null, null), R.id.music_title));
		View song = song(store, "吉他");
		// The subtitle shows the price and the size, here 20 coins and 0.02 MB.
		assertEquals("20金币  0.02MB", text(song, R.id.music_subtitle));
		// Tapping a store song previews it by streaming, without downloading it first.
		song.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.download_music_pause, icon(song(store, "吉他"), R.id.storemusic_img));
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(store, "player")).isPlaying());
	}

	@Test
	public void downloadPausesResumesAndFinishesLocked() throws Exception {
		SelectMusicActivity sel = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
		StoreMusicActivity store = store(sel);
		song(store, "吉他").findViewById(R.id.storemusic_rightbtn_title).performClick();
		// Going back to the select list leaves the download running, so the pause and resume taps
		// below go through that list's row.
		back(sel, store);
		// hold the download after its first bytes, as a slow network would, until the user taps pause
		final DownloadManager dm = DownloadManager.getInstance(sel);
		final CountDownLatch started = new CountDownLatch(1), tapped = new CountDownLatch(1), paused = new CountDownLatch(1);
		final float[] firstAfterResume = {0};
		overhear(dm, (p, m, args) -> {
			// The first progress callback with bytes above zero blocks the reporting thread until
			// the test has tapped pause, so the pause lands partway through the file.
			if (m.getName().equals("onTaskProgress") && (Float) args[1] > 0 && started.getCount() > 0) {
				started.countDown();
				tapped.await();
			}
			if (m.getName().equals("onTaskPaused")) paused.countDown();
			else if (paused.getCount() == 0 && firstAfterResume[0] == 0 && m.getName().equals("onTaskProgress")) firstAfterResume[0] = (Float) args[1];
			return null;
		});
		waitFor(() -> started.getCount() == 0);
		DownloadTask task = dm.findTaskByUrl("http://biz.ttsservice.example/tts/music/guitar.mp3");
		// Tapping the row's right button while the song downloads pauses it; counting down tapped
		// then releases the held callback.
		row(sel, "吉他").findViewById(R.id.selectmusic_rightbtn_title).performClick();
		tapped.countDown();
		waitFor(() -> paused.getCount() == 0);
		assertEquals(DownloadTask.TaskStatus.Paused, task.status);
		// When paused, part of the file has been downloaded but not all of it.
		assertTrue(task.downloadedLength > 0 && task.downloadedLength < task.totalLength);
		assertEquals("下载", text(row(sel, "吉他"), R.id.selectmusic_rightbtn_title));
		float pausedAt = task.downloadedLength;
		// The same button resumes the download, and the test waits until the row becomes one that
		// a tap chooses.
		row(sel, "吉他").findViewById(R.id.selectmusic_rightbtn_title).performClick();
		waitFor(() -> downloaded(sel, "吉他"));
		assertEquals(DownloadTask.TaskStatus.Finished, task.status);
		assertTrue(firstAfterResume[0] > pausedAt);
		// The finished file must match the expected hash exactly, so pausing and resuming neither
		// skipped nor repeated bytes.
		assertEquals("6221ad95cbea3f293df31180dba9c488", FileUtils2.getFileHash(task.localPath));
		// Although downloaded, the priced song is among the locked tasks.
		assertTrue(dm.getLockedTasks().contains(task));
		assertEquals("20金币  0.02MB", text(row(sel, "吉他"), R.id.localmusic_subtitle));
	}

	@Test
	public void lockedSongUnlocksOnlyWithCoins() throws Exception {
		// A new account starts with zero coins, so the first attempt to use the paid song must be
		// refused.
		String user = newUser();
		TTsSettingsActivity settings = settings();
		SelectMusicActivity sel = chooseMusic(settings);
		DownloadTask task = download(sel, "口琴");
		row(sel, "口琴").performClick();
		// Tapping a downloaded locked row opens a three-button dialog; choose(0) presses its first
		// button.
		choose(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// With no coins, the score stays at 30 and the screen stays open, and the dialog's
		// positive button now offers to buy.
		assertEquals(30, task.score);
		assertFalse(sel.isFinishing());
		assertEquals("去购买", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// The server account gets 100 coins, and the pay-info sync copies them into the local coin
		// manager.
		StubServer.setCoins(user, 100);
		PayInfoManager.getInstance(sel).update();
		waitFor(() -> CoinManager.getInstance(sel).getCoins() == 100);
		row(sel, "口琴").performClick();
		choose(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// With enough coins the unlock sets the score to 0, selects the song and records music id
		// 202 as unlocked.
		assertEquals(0, task.score);
		assertEquals("口琴", AppSettings.getInstance(sel).getBackgroundMusicName());
		assertTrue(UserSession.getInstance(sel).unlockedMusicIds.contains("202"));
		// The server balance drops by the song's 30 coins, from 100 to 70, once the spend is
		// synced.
		waitFor(() -> StubServer.getCoins(user) == 70);
		// the sync recorded the unlock: a fresh session gets it back
		UserSession.getInstance(sel).unlockedMusicIds.clear();
		PayInfoManager.getInstance(sel).update();
		waitFor(() -> UserSession.getInstance(sel).unlockedMusicIds.contains("202"));
		// the settings screen uses it: the preview mixes the song under the (silent) voice
		returned(settings, sel);
		CompoundButton on = (CompoundButton) settings.findViewById(R.id.bgmusic_sw_btn);
		if (!on.isChecked()) on.performClick();
		// Tapping the bottom bar builds the preview, and the test waits for the play progress
		// layout to appear before reading the files.
		settings.findViewById(R.id.bot_layout).performClick();
		waitFor(() -> settings.findViewById(R.id.play_pb_layout).getVisibility() == View.VISIBLE);
		// A PCM decode of the song is written beside its file.
		assertTrue(new File(task.localPath + ".pcm").length() > 0);
		byte[] mix = Files.readAllBytes(new File(work(settings).mixPcmPath).toPath());
		int loud = 0;
		for (byte b : mix) if (b != 0) loud++;
		// The voice is all zero bytes, so nonzero bytes in the mix come from the music; more than
		// a quarter of them nonzero shows the song was mixed in.
		assertTrue(loud > mix.length / 4);
	}

	@Test
	public void localMp3ImportsForFiftyCoinsReachesTheCloudListAndLeavesItWhenDeleted() throws Exception {
		String user = newUser();
		File mp3 = File.createTempFile("import", ".mp3");
		byte[] data = new byte[500000];
		// The 500000 bytes are all one value taken from the user id, so the file's content, and so
		// its hash, depends on the new user.
		Arrays.fill(data, (byte) user.hashCode());
		try (FileOutputStream out = new FileOutputStream(mp3)) {
			out.write(data);
		}
		String title = "本地-" + user;
		// The columns are display name, artist, path, duration and size. The name is expected to
		// become the task name title, without the part before the first dash and without the
		// extension.
		Media.rows = new Object[][]{{"歌手-" + title + ".mp3", "歌手", mp3.getPath(), 30000, mp3.length()}};
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

		SelectMusicActivity sel = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
		importFirst(sel);
		// The imported task is found through the file's hash.
		DownloadTask task = DownloadManager.getInstance(sel).findTaskByMd5(FileUtils2.getFileHash(mp3.getPath()));
		assertEquals(title, task.name);
		assertEquals(50, task.score);
		// Importing costs 50 coins, and the 500000-byte file shows as 0.5MB.
		assertEquals("50金币  0.5MB", text(row(sel, title), R.id.localmusic_subtitle));
		importFirst(sel);
		// A second import of the same file is refused with a toast.
		assertEquals("该文件已经导入", ShadowToast.getTextOfLatestToast());

		// The account gets exactly 50 coins, enough to cover the unlock.
		StubServer.setCoins(user, 50);
		PayInfoManager.getInstance(sel).update();
		waitFor(() -> CoinManager.getInstance(sel).getCoins() == 50);
		row(sel, title).performClick();
		choose(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, task.score);
		// After the unlock the task's url becomes an http address, which the test waits for before
		// reading the cloud list.
		waitFor(() -> task.url.startsWith("http"));
		MusicListApi api = new MusicListApi();
		// The cloud list is refreshed from the server, and its first item must be this song,
		// matched by name and hash.
		api.refreshUserMusic(sel);
		BgMusicItem item = api.loadUserMusic(sel).items.get(0);
		assertEquals(title, item.name);
		assertEquals(task.md5, item.md5);

		// deleting the synced song also takes it off the cloud list
		SelectMusicActivity edit = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
		// In edit mode a row tap marks the song, and the delete button runs behind a progress
		// dialog that closes when it is done.
		edit.findViewById(R.id.edit).performClick();
		row(edit, title).performClick();
		edit.findViewById(R.id.del_btn).performClick();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> !progress.isShowing());
		// Once the dialog has closed, the server's list for this user is empty.
		assertTrue(api.loadUserMusic(edit).items.isEmpty());
	}

	@Test
	public void editModeDeletesTwoSongs() throws Exception {
		SelectMusicActivity sel = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
		DownloadTask piano = download(sel, "钢琴");
		DownloadTask drum = download(sel, "鼓点");
		// In edit mode each row tap selects that song, so one delete removes both the tasks and
		// their files.
		sel.findViewById(R.id.edit).performClick();
		row(sel, "钢琴").performClick();
		row(sel, "鼓点").performClick();
		sel.findViewById(R.id.del_btn).performClick();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> !progress.isShowing());
		DownloadManager dm = DownloadManager.getInstance(sel);
		assertFalse(dm.getFinishedTasks().contains(piano) || dm.getFinishedTasks().contains(drum));
		assertFalse(new File(piano.localPath).exists() || new File(drum.localPath).exists());
		// The row lookup returns null once the song is gone from the list.
		assertNull(row(sel, "钢琴"));
	}

	@Test
	public void scanKeepsOtherAppsMp3sOverTheSizeLimit() {
		// Only the first row is expected to be kept. The second is 4000 bytes, below the size
		// limit. The third lies under the app's own ttsyyhc folder. The fourth is a WAV file. The
		// fifth has no .mp3 ending. The kept title drops the part before the first dash, the
		// bracketed tag and the extension.
		Media.rows = new Object[][]{{"歌手-名-字 [mqms2].mp3", "", "/sdcard/Music/a.mp3", 1, 500000},
				{"小.mp3", "", "/sdcard/Music/b.mp3", 1, 4000}, {"自己.mp3", "", "/sdcard/ttsyyhc/music/c.mp3", 1, 500000},
				{"声音.wav", "", "/sdcard/Music/d.wav", 1, 500000}, {"结尾-", "", "/sdcard/Music/e", 1, 500000}};
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		List<LocalMusicItem> found = LocalMusicScanner.scanLocalMusic(MyApplication.getInstance());
		assertEquals(1, found.size());
		assertEquals("名-字", found.get(0).title);
	}

	@Test
	public void missingSongFailsAndCanBeRetried() throws Exception {
		SelectMusicActivity sel = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
		// count the failures the download manager reports, as the list hears them
		final DownloadManager dm = DownloadManager.getInstance(sel);
		final AtomicInteger failures = new AtomicInteger();
		overhear(dm, (p, m, args) -> {
			if (m.getName().equals("onTaskFailed")) failures.incrementAndGet();
			return null;
		});
		// A task whose file the stub server does not have, so the download fails.
		DownloadTask task = new DownloadTask();
		task.taskId = "999";
		task.name = "不存在";
		task.url = "http://biz.ttsservice.example/tts/music/missing.mp3";
		task.localPath = AppPathConfig.getMusicDir() + "999.mp3";
		task.fileSize = "0.02";
		dm.addTask(task);
		waitFor(() -> failures.get() == 1);
		View row = row(sel, "不存在");
		// The failed row offers a retry through the same right button.
		assertEquals("下载失败", text(row, R.id.selectmusic_rightbtn_title));
		row.findViewById(R.id.selectmusic_rightbtn_title).performClick();
		waitFor(() -> failures.get() == 2); // the tap started it again
		// Taking the task out of the pending queue keeps the retried download from lingering in
		// the shared manager.
		dm.removeFromPending(task);
	}

	@Test
	public void previewPlayersAreReleasedWhenFinishedOrPreparing() throws Exception {
		// the built-in song played to its end and tapped again: the finished player is let go
		ActivityController<SelectMusicActivity> sc = Robolectric.buildActivity(SelectMusicActivity.class).setup();
		row(sc.get(), "钻石").findViewById(R.id.selectmusic_img).performClick();
		// With a 1000 ms clip, two seconds of idle lets the preview play to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		MediaPlayer first = ReflectionHelpers.getField(sc.get(), "player");
		assertFalse(first.isPlaying());
		row(sc.get(), "钻石").findViewById(R.id.selectmusic_img).performClick();
		// END is the state that release() leaves a player in, so the second tap has released the
		// ended player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// and the second, finished too when the screen closes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		MediaPlayer second = ReflectionHelpers.getField(sc.get(), "player");
		assertFalse(second.isPlaying());
		// Pausing, stopping and destroying the screen must also release the player that is current
		// then.
		sc.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		// a local preview still preparing when the back key leaves the import screen
		Media.rows = new Object[][]{{"试听.mp3", "", "/sdcard/Music/p.mp3", 1, 500000}};
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ActivityController<LocalMusicActivity> lc = Robolectric.buildActivity(LocalMusicActivity.class).setup();
		ListView list = (ListView) lc.get().findViewById(R.id.localbgmusic_listview);
		// There is no idle between this tap and the back key, so the player has not finished
		// preparing.
		list.getAdapter().getView(0, null, list).findViewById(R.id.localmusic_img).performClick();
		MediaPlayer preview = ReflectionHelpers.getField(lc.get(), "player");
		lc.get().onBackPressed();
		lc.pause().stop().destroy();
		// Idling after destroy runs any pending preparation, and the player must still end up
		// released and not playing.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(preview.isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
	}

	@Test
	public void tasksSavedUnderADecimalCommaLocaleLoadAgain() throws Exception {
		DownloadManager dm = DownloadManager.getInstance(MyApplication.getInstance());
		DownloadTask task = new DownloadTask();
		// A unique id, so this entry can be picked out among any tasks already stored.
		task.taskId = "h7" + System.nanoTime();
		task.name = "逗号";
		task.url = "";
		task.localPath = AppPathConfig.getMusicDir() + task.taskId + ".mp3";
		task.fileSize = "0.5";
		// A fractional length; under Locale.GERMANY, locale-aware formatting uses a comma as the
		// decimal mark, and the test expects 524288.5 back after reload.
		task.totalLength = 524288.5f;
		Locale device = Locale.getDefault();
		// The German locale is set only around the save and load, and the finally block restores
		// the device locale for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			// The test relies on addFinishedTask writing the store, because a separate TaskStore
			// then loads it.
			dm.addFinishedTask(task);
			TaskStore saved = new TaskStore();
			saved.load();
			DownloadTask loaded = null;
			for (DownloadTask t : saved.getFinishedList()) if (t.taskId.equals(task.taskId)) loaded = t;
			assertEquals(524288.5f, loaded.totalLength, 0);
		} finally {
			Locale.setDefault(device);
			// The task is removed and the store saved again under the restored locale, so the
			// store is left without it.
			dm.removeFromFinished(task);
			dm.save();
		}
	}

	/** The device's audio files (MediaStore) with the rows a test sets. */
	public static class Media extends ContentProvider {
		/**
		 * Rows are in the column order display name, artist, path, duration, size. The array is
		 * static because Robolectric creates the provider itself, so each test sets it before
		 * calling setupContentProvider.
		 */
		static Object[][] rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Projection, selection and sort order are ignored: every row is returned under the
			// five audio columns.
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE});
			for (Object[] row : rows) c.addRow(row);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Lets the test hear each of the download manager's callbacks after the list has; what it returns is not used. */
	private static void overhear(DownloadManager dm, InvocationHandler heard) {
		// The listener the list installed is kept so the proxy can forward each call to it.
		final DownloadManager.DownloadListener ui = dm.listener;
		// Replacing the field means later callbacks pass through the proxy; callbacks made before
		// this point are not heard.
		dm.listener = (DownloadManager.DownloadListener) Proxy.newProxyInstance(MusicTest.class.getClassLoader(),
				new Class[]{DownloadManager.DownloadListener.class}, (p, m, args) -> {
					// The UI listener runs first, so its changes are already visible when the
					// test's handler checks them.
					Object result = m.invoke(ui, args);
					heard.invoke(p, m, args);
					return result;
				});
	}

	/** The settings screen of a new work (one second of silent voice), as TTSActivity opens it. */
	private static TTsSettingsActivity settings() throws Exception {
		TtsData work = new TtsData();
		// A nanoTime-based id gives each call its own voice PCM file.
		work.id = "h7" + System.nanoTime();
		work.ttsPcmPath = AppPathConfig.getVoiceDataDir() + work.id + ".pcm";
		try (FileOutputStream out = new FileOutputStream(work.ttsPcmPath)) {
			// The voice is all zero bytes, so any sound in a later mix comes from the music.
			out.write(new byte[32000]);
		}
		// The work travels as a Serializable extra under key_tts_data, which work() reads back.
		Intent i = new Intent(MyApplication.getInstance(), TTsSettingsActivity.class).putExtra("key_tts_data", work);
		return Robolectric.buildActivity(TTsSettingsActivity.class, i).setup().get();
	}

	private static TtsData work(TTsSettingsActivity settings) {
		return (TtsData) settings.getIntent().getSerializableExtra("key_tts_data");
	}

	private static SelectMusicActivity chooseMusic(TTsSettingsActivity settings) {
		settings.findViewById(R.id.ttssettings_musicchoose_layout).performClick();
		// The click only records an intent, so the select screen is built from that intent, and
		// its result can later be returned to settings.
		return Robolectric.buildActivity(SelectMusicActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	private static void returned(Activity caller, Activity child) {
		// Delivers the child's result code and intent to the caller, matched to the intent that
		// started the child.
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static String newUser() throws Exception {
		final String[] done = {null};
		// Registers an email account with a unique address. Either callback fills done, so the
		// wait ends on success and failure alike.
		new UserRegisterRequest(MyApplication.getInstance()).userRegister(new UserRegisterRequest.UserRegisterCallback() {
			public void onSuccess(String info) {
				done[0] = info;
			}

			public void onFailure(String reason) {
				done[0] = reason;
			}
		}, "email", "h7" + System.nanoTime() + "@example.com", "secret1");
		waitFor(() -> done[0] != null);
		// the app's sync after login: local coins become the new account's (none yet)
		UserSession session = UserSession.getInstance(MyApplication.getInstance());
		PayInfoManager.getInstance(MyApplication.getInstance()).update();
		// The wait ends only when the update index reads "0" and both the session's and the local
		// coin balances are zero.
		waitFor(() -> "0".equals(session.coinsUpdateIndex) && session.coinBalance == 0 && CoinManager.getInstance(MyApplication.getInstance()).getCoins() == 0);
		// The user id is what the stub server's coin setters and getters are keyed by.
		return session.userId;
	}

	/** Opens the store from the list's footer row and waits for the catalogue. */
	private static StoreMusicActivity store(SelectMusicActivity sel) throws Exception {
		ListView list = (ListView) sel.findViewById(R.id.selectbgmusic_listview);
		// The last adapter position is the footer; a fresh view of it is built and its title
		// layout clicked to open the store.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.part_title_layout).performClick();
		StoreMusicActivity store = Robolectric.buildActivity(StoreMusicActivity.class, shadowOf(sel).getNextStartedActivity()).setup().get();
		// The catalogue arrives asynchronously; until it does, the adapter is null.
		waitFor(() -> ((ExpandableListView) store.findViewById(R.id.exp_list)).getExpandableListAdapter() != null);
		return store;
	}

	private static void back(Activity caller, Activity child) {
		// The back button finishes the child, whose result is then handed to the caller.
		child.findViewById(R.id.back).performClick();
		returned(caller, child);
	}

	/** Downloads a store song through the store's download button and waits until it is done. */
	private static DownloadTask download(SelectMusicActivity sel, String name) throws Exception {
		StoreMusicActivity store = store(sel);
		song(store, name).findViewById(R.id.storemusic_rightbtn_title).performClick();
		back(sel, store);
		waitFor(() -> downloaded(sel, name));
		// Finds the finished task by name, or returns null if no finished task has that name.
		for (DownloadTask t : DownloadManager.getInstance(sel).getFinishedTasks()) if (t.name.equals(name)) return t;
		return null;
	}

	private static void importFirst(SelectMusicActivity sel) {
		sel.findViewById(R.id.selectbgmusic_fromlocal_layout).performClick();
		LocalMusicActivity local = Robolectric.buildActivity(LocalMusicActivity.class, shadowOf(sel).getNextStartedActivity()).setup().get();
		ListView list = (ListView) local.findViewById(R.id.localbgmusic_listview);
		// Taps the first scanned file, and the OK button of the dialog that follows starts the
		// import.
		list.getAdapter().getView(0, null, list).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.okBtn).performClick();
		// The result is returned only if the screen is finishing; after a refused import it may
		// stay open.
		if (local.isFinishing()) returned(sel, local);
	}

	private static void choose(int button) {
		// Maps 0, 1 and 2 to the three buttons of the latest three-button dialog.
		int[] ids = {R.id.dialog_three_firstBtn, R.id.dialog_three_secondBtn, R.id.dialog_three_thirdBtn};
		ShadowAlertDialog.getLatestAlertDialog().findViewById(ids[button]).performClick();
	}

	/** The row of the list (normal or edit mode) showing this song, or null. */
	private static View row(Activity sel, String name) {
		ListView list = (ListView) sel.findViewById(R.id.selectbgmusic_listview);
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// A new view is built for each position with no recycled view, so its text reflects
			// the adapter's current data in both normal and edit mode.
			View v = a.getView(i, null, list);
			if (name.equals(text(v, R.id.localmusic_title))) return v;
		}
		return null;
	}

	/** The list shows the song as downloaded: its row is one that a tap chooses. */
	private static boolean downloaded(SelectMusicActivity sel, String name) {
		View row = row(sel, name);
		// A row counts as downloaded once the row itself has a click listener.
		return row != null && row.hasOnClickListeners();
	}

	private static View song(StoreMusicActivity store, String name) {
		ExpandableListView list = (ExpandableListView) store.findViewById(R.id.exp_list);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				// Walks every group and child, builds each child view fresh, and returns the first
				// one whose title matches.
				View v = a.getChildView(g, c, false, null, list);
				if (name.equals(text(v, R.id.music_title))) return v;
			}
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int icon(View v, int id) {
		// Robolectric records the resource id a drawable was created from, which the tests compare
		// with R.drawable ids.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
