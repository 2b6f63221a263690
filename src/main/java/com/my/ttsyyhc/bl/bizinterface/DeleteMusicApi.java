/*
 * Asks the business API to delete a user music entry by id, sending a DelUserMusic command with
 * the shared base block. deleteUserMusic runs synchronously on the calling thread, so it has to be
 * called off the Android main thread, where network access throws. That exception would be
 * swallowed here. The callback interface has no methods and is never called.
 */
package com.my.ttsyyhc.bl.bizinterface;

import android.content.Context;

import com.my.util.IdGenerator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DeleteMusicApi extends BaseApi {

	public interface DeleteMusicCallback {
	}

	public DeleteMusicApi(Context context) {
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	public void deleteUserMusic(String id, final DeleteMusicCallback callback) {
		try {
			final String url = String.format(
					"%sapi.php?c=1021&v=%s&t=%s&a=%s", "http://biz.ttsservice.example/tts/",
					"1.1", IdGenerator.generate(), "ttsyyhc");
			URL u = new URL(url);
			JSONObject o = new JSONObject();
			o.put("cmd", "DelUserMusic");

			o.put("base", buildBaseJson());

			JSONObject p = new JSONObject();
			p.put("ID", id);

			o.put("param", p);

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

			JSONObject jo = new JSONObject(jsonText);

			// The comparison result is discarded, so a missing status field only throws into the
			// silent catch.
			jo.getString("status").equals("0");

		} catch (Exception e) {
		}
	}

}
