/*
 * Loads background music lists from the business API and caches them as JSON files in the music
 * directory. loadMusicList compares the online count from config with the stored local version. It
 * then either serves onlinemusic.data or fetches the list again, saving the reply and the version
 * on success. refreshUserMusic fetches the user's own list and writes usermusic.data only when
 * status is "0", and loadUserMusic parses that cached file. All network work runs synchronously on
 * the caller's thread.
 */
package com.my.ttsyyhc.bl.bizinterface;

import android.content.Context;

import com.my.util.IdGenerator;
import com.my.util.JsonUtil;
import com.my.util.log.DebugLogger;
import com.my.ttsyyhc.bl.bizinterface.model.BgMusicItems;
import com.my.ttsyyhc.bl.bizinterface.model.BgmMusicResult;
import com.my.ttsyyhc.bl.bizinterface.model.UserMusicItems;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.prefs.AppSettings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class MusicListApi extends BaseApi {

	/**
	 * Returns null when the cache file is missing, unreadable or unparseable; it never contacts
	 * the server.
	 */
	public UserMusicItems loadUserMusic(Context context) {
		String jsonStr = readFile(context, "usermusic.data");
		if (null != jsonStr) {
			UserMusicItems m = JsonUtil.fromJson(jsonStr, UserMusicItems.class);
			if (null != m) {
				return m;
			}
		}
		return null;
	}

	public interface MusicListCallback {
		void onLoaded(ArrayList<BgMusicItems> musics);

		void onFailure();
	}

	/**
	 * Stores the context for buildBaseJson; no result or error is reported, so callers read the
	 * cache afterwards through loadUserMusic.
	 */
	public void refreshUserMusic(Context context) {
		this.context = context;
		fetchUserMusic(context);
	}

	@SuppressWarnings("deprecation")
	private void fetchUserMusic(final Context context) {
		try {
			final String url = String.format(
					"%sapi.php?c=1019&v=%s&t=%s&a=%s", "http://biz.ttsservice.example/tts/",
					"1.1", IdGenerator.generate(), "ttsyyhc");
			URL u = new URL(url);
			JSONObject o = new JSONObject();
			o.put("cmd", "QueryUserMusicList");

			o.put("base", buildBaseJson());

			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(20 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Charset", "UTF-8");
			String data = o.toString();
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(data.getBytes("utf8"));
			out.flush();
			out.close();

			final InputStream input = conn.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					input));
			String line = null;
			String jsonText = "";
			while ((line = reader.readLine()) != null) {
				jsonText += line;
			}

			// A reply without a status field leaves ums.status null, and the resulting exception
			// is swallowed below.
			UserMusicItems ums = com.alibaba.fastjson.JSONObject.parseObject(jsonText,
					UserMusicItems.class);

			// The cache is replaced only on status "0", so an error reply keeps the previous
			// usermusic.data.
			if (ums.status.equalsIgnoreCase("0"))
				saveFile(jsonText, "usermusic.data");

		} catch (Exception e) {
		}
	}

	@SuppressWarnings("deprecation")
	public void loadMusicList(boolean forceReload, MusicListCallback callback,
			Context context) {
		this.context = context;
		int localMusicVersion = AppSettings.getInstance(context)
				.getBackgroundMusicVersion();
		int onlineMusicVersion = ConfigManager.getInstance(context).getOnlineMusicCount();

		boolean needReload = false;

		// Example: local version 5 and online count 7 cause a reload, while an online count of 0
		// or 5 serves the cache.
		if (forceReload) {
			needReload = true;
		} else if (onlineMusicVersion <= 0 || onlineMusicVersion <= localMusicVersion) {
			// local version is new or no reload needed
		} else {
			// new version, reload
			needReload = true;
		}

		// Even when no reload is needed, a missing or unparseable cache falls through to a network
		// fetch.
		if (!needReload) {
			String jsonText = readFile(context, "onlinemusic.data");
			if (null != jsonText) {
				BgmMusicResult musicResult = JsonUtil.fromJson(jsonText,
						BgmMusicResult.class);
				if (null != musicResult && null != musicResult.items) {
					callback.onLoaded(musicResult.items);
					return;
				}
			}
		}

		fetchOnlineMusic(callback, context, onlineMusicVersion);
	}

	@SuppressWarnings("deprecation")
	private void fetchOnlineMusic(MusicListCallback callback, Context context,
			int onlineMusicVersion) {
		try {
			final String url = String.format(
					"%sapi.php?c=1018&v=1.0&t=%s&a=%s", "http://biz.ttsservice.example/tts/",
					IdGenerator.generate(), "ttsyyhc");
			URL u = new URL(url);
			JSONObject o = new JSONObject();
			o.put("cmd", "QueryOnlineMusicList");

			o.put("base", buildBaseJson());

			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			// This request allows 50 s to connect, longer than the 20 s used by the other calls.
			conn.setConnectTimeout(50 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Charset", "UTF-8");
			String data = o.toString();
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(data.getBytes("utf8"));
			out.flush();
			out.close();

			final InputStream input = conn.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					input));
			String line = null;
			String jsonText = "";
			while ((line = reader.readLine()) != null) {
				jsonText += line;
			}

			DebugLogger.info("queryOnlineBgm", "start fastjson");
			BgmMusicResult bmr = com.alibaba.fastjson.JSONObject.parseObject(jsonText,
					BgmMusicResult.class);
			DebugLogger.info("queryOnlineBgm", "end fastjson");

			// A reply without status throws here and is reported as onFailure.
			if (bmr.status.equalsIgnoreCase("0")) {
				// result ok
				DebugLogger.info("queryOnlineBgm", "result ok");
				saveFile(jsonText, "onlinemusic.data");
				// The online count is saved as the local version, so a later call with the same
				// count, e.g. 7 against 7, reads the cache.
				AppSettings.getInstance(context).setBackgroundMusicVersion(onlineMusicVersion);
				{
					// Called on the caller's thread, since the fetch is synchronous.
					callback.onLoaded(bmr.items);
				}
			} else {
				DebugLogger.info("queryOnlineBgm", "no result");
				callback.onFailure();
			}

		} catch (Exception e) {
			DebugLogger.info("queryOnlineBgm", "no result Exception");
			callback.onFailure();
		}
	}

	private void saveFile(String jsonText, String fileName) {
		try {
			// The name is appended directly, so getMusicDir must end with a path separator.
			File f = new File(AppPathConfig.getMusicDir() + fileName);
			// Any old file is deleted first, so a failed write leaves no cache and the next load
			// refetches.
			if (f.exists())
				f.delete();
			FileOutputStream fos = new FileOutputStream(AppPathConfig.getMusicDir() + fileName);
			fos.write(jsonText.getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String readFile(Context context, String fileName) {
		File f = new File(AppPathConfig.getMusicDir()  + fileName);
		if (f.exists()) {
			String res = null;
			try {
				FileInputStream in = new FileInputStream(f);
				// 读取整个文件
				int size = 1024 * 1024;
				// 1 MiB chunk buffer; larger files are read across several loop passes.
				byte[] buffer = new byte[size];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int read = -1;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
				res = new String(out.toByteArray(), "utf-8");

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Null on read errors, which callers treat the same as a missing file.
			return res;
		} else {
			return null;
		}
	}
}
