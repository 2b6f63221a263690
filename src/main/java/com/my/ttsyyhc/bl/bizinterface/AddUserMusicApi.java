/*
 * Registers a user music entry (name, URL, md5 and size) with the remote business API and returns
 * the id the server assigns. addUserMusic runs on a new thread. It builds a JSON body from the
 * command name, the shared base block from BaseApi and a param object, then POSTs it and parses
 * the reply. Status "0" yields onSuccess with the ID field. Other statuses pass descinfo to
 * onError, and any exception, including network or JSON errors, reports a localised network error
 * string.
 */
package com.my.ttsyyhc.bl.bizinterface;

import android.content.Context;

import com.my.util.IdGenerator;
import com.my.ttsyyhc.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AddUserMusicApi extends BaseApi {
    public interface AddMusicCallback {
        void onSuccess(String id);

        void onError(String error);
    }

    /**
     * The context is kept in the inherited field because buildBaseJson and the error message both
     * read it.
     */
    public AddUserMusicApi(Context context) {
        this.context = context;
    }

    public void addUserMusic(final String name, final String url,
            final String md5, final String size,
            final AddMusicCallback callback) {
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                try {
                    // The t parameter is regenerated for every request, and c selects the server
                    // command.
                    final String requestUrl = String.format(
                            "%sapi.php?c=1020&v=%s&t=%s&a=%s", "http://biz.ttsservice.example/tts/",
                            "1.1", IdGenerator.generate(), "ttsyyhc");
                    URL u = new URL(requestUrl);
                    JSONObject o = new JSONObject();
                    o.put("cmd", "AddUserMusic");

                    o.put("base", buildBaseJson());

                    JSONObject p = new JSONObject();
                    p.put("name", name);
                    p.put("url", url);
                    p.put("md5", md5);
                    p.put("size", size);

                    o.put("param", p);

                    HttpURLConnection conn = (HttpURLConnection) u
                            .openConnection();
                    conn.setConnectTimeout(20 * 1000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");
                    String data = o.toString();
                    DataOutputStream out = new DataOutputStream(
                            conn.getOutputStream());
                    // The body is sent as UTF-8 bytes, matching the Charset request property.
                    out.write(data.getBytes("utf8"));
                    out.flush();
                    out.close();

                    final InputStream input = conn.getInputStream();

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(
                                    input));
                    String line = null;
                    String jsonText = "";
                    // Lines are joined without separators, so the JSON is parsed with its line
                    // breaks removed.
                    while ((line = reader.readLine()) != null) {
                        jsonText += line;
                    }

                    JSONObject jo = new JSONObject(jsonText);

                    if (jo.getString("status").equals("0")) {
                        {
                            // This runs on the worker thread; a caller that updates UI must post
                            // back to the main thread itself.
                            callback.onSuccess(jo.getString("ID"));
                        }
                    } else {
                        callback.onError(jo.getString("descinfo"));
                    }

                } catch (Exception e) {
                    // Exceptions thrown from onSuccess also land here, so onError can follow an
                    // onSuccess call.
                    callback.onError(context
                            .getString(R.string.network_error));
                }

            }
        }).start();
    }
}
