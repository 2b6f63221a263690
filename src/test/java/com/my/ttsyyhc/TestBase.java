package com.my.ttsyyhc;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Starts the server stand-in once and lets tests wait for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

	@BeforeClass
	public static void startServer() throws Exception {
		// The port can be set with the stub.port system property; 18765 is used otherwise.
		StubServer.start(Integer.getInteger("stub.port", 18765));
	}

	/**
	 * Runs the main looper until the condition holds (background threads post back to it), then
	 * once more, so that what was posted before it held has run.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds, checking the condition between looper passes and 20 ms
		// sleeps.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
