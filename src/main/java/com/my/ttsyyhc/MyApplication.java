/*
 * Application class that serves as a process-wide singleton, initializes shared managers at
 * start-up and loads the list of demo music samples. loadSamples compares the stored sample-list
 * version with the configured one and picks a source: the cached samples, a downloaded file or the
 * bundled demo.xml, or a fresh download. Parsing runs on a background thread and writes the shared
 * samples field, which later calls return directly. downloadSamples delivers to the last listener
 * passed to loadSamples and records the new version on success.
 */
package com.my.ttsyyhc;

import android.app.Application;
import android.os.StrictMode;

import com.check.ox.sdk.OxSDK;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.my.base.BaseManager;
import com.my.util.log.DebugLogger;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.data.DataStore;
import com.my.ttsyyhc.bl.data.MusicSample;
import com.my.ttsyyhc.bl.prefs.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MyApplication extends Application {
	
	private static final String TAG = MyApplication.class.getSimpleName();
	private static MyApplication instance;
	private ArrayList<MusicSample> samples;
	
	/**
	 * The framework constructs the Application, so instance is set before onCreate and before any
	 * getInstance call made from it.
	 */
	public MyApplication() {
 		instance = this;
	}

	public static MyApplication getInstance() {
		if (null == instance) {
			instance = new MyApplication();
		}
		return instance;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		BaseManager.getInstance().init();

		DataStore.init(this);

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
		
		DeviceInfo.getInstance().collect();

		OxSDK.init(this);
	}

	public static interface SampleListener {
		void onSamplesLoaded(final ArrayList<MusicSample> samples);
	}
	
	/**
	 * Holds the most recent listener; a download callback delivers to it, not to the listener that
	 * was set when the download started.
	 */
	private SampleListener listener = null;
	private boolean downloading = false;

	public void loadSamples(SampleListener l) {
		listener = l;
		// Cached samples are delivered synchronously on the calling thread; otherwise delivery
		// happens later on a worker thread. With a null listener the list is reloaded even when it
		// is cached.
		if (listener != null && samples != null && samples.size() > 0) {
			listener.onSamplesLoaded(samples);
		} else {
			final String path = AppPathConfig.getSamplePlistPath();
			File f = new File(path);
			int currentSampleListVersion = AppSettings.getInstance(MyApplication.this).getSampleListVersion();
			int latestSampleListVersion = ConfigManager.getInstance(MyApplication.this).getDemoMusicVersion();
			// The bundled list, or the one downloaded once its version was recorded, is used while the stored
			// version is at least the configured one.
			if (currentSampleListVersion >= latestSampleListVersion) {
				try {
					// A file from an earlier download takes priority over the bundled demo.xml
					// asset.
					parseSamples(listener, f.exists() ? new FileInputStream(f) : getAssets().open("demo.xml"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				if (currentSampleListVersion < latestSampleListVersion && !downloading) {
					// Marks the old file for deletion at VM exit only; the download below may
					// already write to the same path. A download still running is not started again.
					downloading = true;
					f.deleteOnExit();
					downloadSamples(path);
				}
				// While a download is pending, a file already on disk is parsed so the listener
				// gets samples now; a successful download triggers a second parse and a second
				// callback.
				if (f.exists()) {
					samples = new ArrayList<MusicSample>();
					try {
						parseSamples(listener,new FileInputStream(f));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Runs on a new thread; the listener is called off the main thread. Each parse fills its own
	 * list and only then replaces samples.
	 */
	private void parseSamples(final SampleListener listener, final InputStream inputStream) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder;
				try {
					docBuilder = docBuilderFactory.newDocumentBuilder();
					// External entities are resolved to empty content
					docBuilder.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
					Document doc = docBuilder.parse(inputStream);
					Element el = doc.getDocumentElement();
					NodeList dicts = el.getElementsByTagName("dict");
					ArrayList<MusicSample> parsed = new ArrayList<MusicSample>();
					// Each dict element becomes one MusicSample, and its child elements are
					// matched by tag name, so their order does not matter.
					for (int i = 0; i < dicts.getLength(); i++) {
						NodeList entries = ((Element) dicts.item(i)).getChildNodes();
						MusicSample ms = new MusicSample();
						for (int j = 0; j < entries.getLength(); j++) {
							Node node = entries.item(j);
							String k = node.getNodeName().trim();
							String v = node.getTextContent().trim();
							// Whitespace text nodes between elements trim to empty and are skipped
							// here; an entry with an empty value leaves its field at the default.
							if (k == null || "\n".equals(k) || "".equals(k) || "".equals(v))
								continue;

							if ("id".equals(k)) {
								// A non-numeric id or totaltime throws, which ends the whole parse
								// in the catch below and leaves samples unchanged.
								ms.id = Integer.parseInt(v);
							} else if ("title".equals(k)) {
								ms.title = v;
							} else if ("musicname".equals(k)) {
								ms.musicName = v;
							} else if ("mp3url".equals(k)) {
								ms.mp3Url = v;
							} else if ("totaltime".equals(k)) {
								ms.totalTime = Double.parseDouble(v);
							} else if ("lrcurl".equals(k)) {
								ms.lrcUrl = v;
							} else if ("voicename".equals(k)) {
								ms.voiceName = v;
							}
						}
						if (parsed == null) {
							parsed = new ArrayList<MusicSample>();
						}
						if (ms != null) {
							parsed.add(ms);
						}
					}
					samples = parsed;
					// An empty list still replaces samples but does not notify the listener.
					if (listener != null && samples != null && samples.size() > 0) {
						listener.onSamplesLoaded(samples);
					}
				} catch (Exception e) {
					DebugLogger.debug(TAG, "Get sample error: " + e.getMessage());
					e.printStackTrace();
				} finally {
					// The stream is closed here whether parsing succeeds or fails, so callers hand
					// ownership of it to this method.
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}).start();
	}

	private void downloadSamples(final String path) {
		HttpUtils http = new HttpUtils();
		http.download(ConfigManager.getInstance(MyApplication.this).getDemoListUrl(), path, new RequestCallBack<File>() {
			
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				downloading = false;
				// The version is recorded before parsing, so a later loadSamples with equal
				// versions reads this file instead of downloading again.
				AppSettings.getInstance(MyApplication.this).setSampleListVersion(ConfigManager.getInstance(MyApplication.this).getDemoMusicVersion());
				try {
					parseSamples(listener,new FileInputStream(path));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// The version is not updated here, so the next loadSamples call starts the
				// download again.
				downloading = false;
			}
		});
	}

}
