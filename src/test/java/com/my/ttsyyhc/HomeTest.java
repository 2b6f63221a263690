/*
 * Drives the home screen under Robolectric. One test checks the two-tab pager and the add button
 * that opens the TTS editor. The other follows the update path announced by the stub server:
 * accepting the offer shows a progress dialog, the archive is written to download/tmp.apk on
 * external storage, and no activity is started for an archive not signed like the app. newStart
 * clears the config singleton by reflection, so the next getInstance fetches the config again, and
 * it treats a non-empty help URL as the sign that the config has arrived.
 */
package com.my.ttsyyhc;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.ui.main.HomeActivity;
import com.my.ttsyyhc.ui.tts.TTSActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class HomeTest extends TestBase {

	@Test
	public void startShowsBothTabsAndAddOpensANewWork() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		// The pager holds two pages, and tapping the user-center tab selects page index 1.
		assertEquals(2, pager.getAdapter().getCount());
		home.findViewById(R.id.tabbar_usercenter_id).performClick();
		assertEquals(1, pager.getCurrentItem());
		home.findViewById(R.id.btn_add).performClick();
		// The add button starts an activity; the intent Robolectric recorded must name
		// TTSActivity.
		Intent next = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(TTSActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void announcedUpdateDownloadsWithProgressButAnArchiveNotSignedLikeTheAppIsNotInstalled() throws Exception {
		// External storage is marked as mounted so the update has a directory to download into.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] archive = "not signed like the app".getBytes("UTF-8");
		// The stub server offers version 2 with these bytes as the archive. The finally block sets
		// it back to 0 and restarts, so later tests see no update.
		StubServer.announceVersion(2, archive);
		try {
			// The config is fetched again so that the announcement is known before the home screen
			// is built and checks for an update.
			newStart();
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("检测到新版本", Shadows.shadowOf(offer).getTitle().toString());
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The progress dialog replaces the offer as the latest dialog.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
			AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(progress.findViewById(R.id.update_progress));
			waitFor(() -> !progress.isShowing());
			assertArrayEquals(archive, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "download/tmp.apk").toPath()));
			// No activity was started, so no install was attempted for the unsigned archive.
			assertNull(Shadows.shadowOf(home).getNextStartedActivity());
		} finally {
			StubServer.announceVersion(0, null);
			newStart();
		}
	}

	/** A new start of the app's process, which fetches the gray-control config again. */
	private static void newStart() throws Exception {
		// Nulling the static field makes the next getInstance build a new manager, which fetches
		// the config again.
		Field instance = ConfigManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		waitFor(() -> !ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getHelpUrl().isEmpty());
	}
}
