/*
 * Tests the app's state holders directly, without going through screens. Coins are spent through
 * the purchase helper. The saved user session feeds the request JSON. Download tasks and saved
 * works make a round trip through storage. The sample list is fetched from the stub server. Most
 * tests write through one object and read back through another object or a fresh instance, so a
 * pass shows the two share stored state rather than one in-memory field.
 */
package com.my.ttsyyhc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.my.ttsyyhc.bl.account.CoinManager;
import com.my.ttsyyhc.bl.bizinterface.GrayControlRequest;
import com.my.ttsyyhc.bl.coin.CoinPurchaseHelper;
import com.my.ttsyyhc.bl.coin.PurchaseCallback;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.data.NoteManager;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.bl.prefs.AppSettings;
import com.my.ttsyyhc.bl.user.UserSession;
import com.my.ttsyyhc.download.DownloadTask;
import com.my.ttsyyhc.download.TaskStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The data model and app state as the first commit's code uses them. */
public class DataModelTest extends TestBase {

    /**
     * Robolectric's application context, used for the managers. The coin test reaches coins
     * through both this context and an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void spendCoinsLowersTheBalanceAndRefusesWhenShort() {
        // The purchase helper is obtained from a real activity, and the refused spend below shows
        // a dialog that the test then finds.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Start at 100 coins. Spending 60 leaves 40. A second spend of 50 is more than 40, so it
        // must be refused and the balance must stay at 40.
        CoinManager.getInstance(app).setCoins(100);
        // A one-element array lets the anonymous callback set a flag that the test reads; a plain
        // local boolean could not be assigned from inside it.
        final boolean[] confirmed = new boolean[1];
        PurchaseCallback callback = new PurchaseCallback() {
            @Override
            public void onPurchaseConfirmed() {
                confirmed[0] = true;
            }
        };

        CoinPurchaseHelper.getInstance(activity).spendCoins(60, callback);
        // Idling the main looper for two seconds of scheduled time lets a posted or delayed
        // confirmation run before the flag is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(confirmed[0]);
        // The balance is read through the helper here and through the coin manager after the
        // refusal, so both views of the coins must agree.
        assertEquals(40, CoinPurchaseHelper.getInstance(activity).getCoinBalance());

        // Reset the flag so that the true left by the first spend cannot pass the refusal check.
        confirmed[0] = false;
        CoinPurchaseHelper.getInstance(activity).spendCoins(50, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(confirmed[0]);
        assertEquals(40, CoinManager.getInstance(app).getCoins());
        // The refused spend does not call back; instead the latest dialog must exist and be
        // showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void requestsCarryTheSavedSession() throws Exception {
        UserSession session = UserSession.getInstance(app);
        session.userId = "10086";
        session.sid = "sid-1";
        // The session is saved before a new request object is built, and the base JSON read back
        // carries these values under the keys userid and sid.
        session.save();

        JSONObject base = new GrayControlRequest(app).buildBaseJson();
        assertEquals("10086", base.getString("userid"));
        assertEquals("sid-1", base.getString("sid"));
    }

    @Test
    public void taskStoreKeepsTasksAcrossSaveAndLoad() {
        DownloadTask task = new DownloadTask();
        task.taskId = "7";
        task.name = "song";
        task.url = "http://biz.ttsservice.example/music/7.mp3";
        task.status = DownloadTask.TaskStatus.Finished;
        // A score of 30 is what the test expects to place this task in the scored list after
        // reload.
        task.score = 30;
        task.fileSize = "1.2";
        TaskStore store = new TaskStore();
        store.finishedTasks.add(task);
        store.save();

        // A second, empty store is filled only by load(), so the fields asserted below must come
        // from what save() wrote.
        TaskStore loaded = new TaskStore();
        loaded.load();
        assertEquals(1, loaded.finishedTasks.size());
        assertEquals("song", loaded.finishedTasks.get(0).name);
        assertEquals(30, loaded.finishedTasks.get(0).score);
        assertEquals(1, loaded.getScoredFinishedTasks().size());
    }

    @Test
    public void aSavedWorkIsLoadedUpdatedAndRemoved() {
        NoteManager notes = NoteManager.getInstance(app);
        // Count the works already stored, so the test checks only the one-work change.
        int before = notes.loadWorks().size();
        TtsData work = new TtsData();
        work.id = "w1";
        work.text = "你好";
        notes.save(work);

        ArrayList<TtsData> works = notes.loadWorks();
        assertEquals(before + 1, works.size());
        // The test expects the newly saved work at index 0 of the loaded list.
        assertEquals("你好", works.get(0).text);
        works.get(0).title = "问候";
        // The title is changed on a loaded copy, and updateNote must persist it, since the next
        // loadWorks reads the works again.
        notes.updateNote(works.get(0));
        assertEquals("问候", notes.loadWorks().get(0).title);

        // Removing by the loaded object brings the count back to its starting value.
        notes.removeWork(works.get(0));
        assertEquals(before, notes.loadWorks().size());
    }

    @Test
    public void anOutdatedSampleListLoadedTwiceIsDownloadedOnce() throws Exception {
        // Wait until the stub server's config reports demo music version 3, so the local version 2
        // set next counts as outdated.
        waitFor(() -> ConfigManager.getInstance(app).getDemoMusicVersion() == 3);
        AppSettings.getInstance(app).setSampleListVersion(2);
        // With the saved list file deleted, both loads must fetch the list instead of reading it
        // from disk.
        new File(AppPathConfig.getSamplePlistPath()).delete();
        // A synchronized list, because the callbacks may arrive on other threads; each delivery
        // records the size of the list it received.
        List<Integer> deliveries = Collections.synchronizedList(new ArrayList<Integer>());
        // the server answers nothing until both loads have asked, so no list is on disk yet
        synchronized (StubServer.class) {
            MyApplication.getInstance().loadSamples(samples -> deliveries.add(samples.size()));
            MyApplication.getInstance().loadSamples(samples -> deliveries.add(samples.size()));
        }
        waitFor(() -> !deliveries.isEmpty());
        // After the first delivery the test keeps waiting, so that a duplicate second delivery
        // would have time to land before the check.
        Thread.sleep(1000);
        waitFor(() -> true);
        Thread.sleep(500);
        // Two loads must give exactly one delivery, of five samples.
        assertEquals(Arrays.asList(5), deliveries);
    }
}
