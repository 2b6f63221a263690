/*
 * Publishes share details to the server and turns the returned ID into a share link.
 * uploadShareData copies its arguments into the param object and POSTs the request from a new
 * thread. On status "0" it builds the link from ConfigManager's share URL prefix plus the ID;
 * otherwise descinfo goes to onFailure. Any exception, including a missing ID or a failing prefix
 * lookup, reports the network error string through the inherited context.
 */
package com.my.ttsyyhc.bl.bizinterface;

import android.content.Context;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.util.IdGenerator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ShareDataUploadRequest extends BaseApi {

    public interface ShareDataUploadCallback {
        void onSuccess(String shareUrl);
        void onFailure(String reason);
    }

    public ShareDataUploadRequest(Context context)
    {
        this.context = context;
    }


    /**
     * The nine content arguments are captured as finals for the worker thread, and none of them is
     * checked here before it is put into param.
     */
    public void uploadShareData(
            final String audioUrl, final String lrcUrl, final String title,
            final String description, final int textLength, final String voiceName,
            final String bgMusicUrl, final String creator, final int totalTimeMs,
            final ShareDataUploadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fullUrl = String.format("%sapi.php?c=1015&v=%s&t=%s&a=%s", "http://api.example/tts/", "1.1", IdGenerator.generate(), "ttsyyhc");
                    URL url = new URL (fullUrl);

                    JSONObject jsonReq = new JSONObject();
                    jsonReq.put("cmd", "ShareDataUpload");
                    jsonReq.put("base", buildBaseJson());
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("audiourl", audioUrl);
                    jsonParam.put("lrcurl", lrcUrl);
                    jsonParam.put("title", title);
                    jsonParam.put("creator", creator);
                    // Both int values are sent as decimal strings, not JSON numbers: a totalTimeMs
                    // of 65000 becomes "65000", and a textLength of 0 becomes "0".
                    jsonParam.put("totaltime", String.format("%d",totalTimeMs));
                    jsonParam.put("description", description);
                    jsonParam.put("voicename", voiceName);
                    jsonParam.put("bgmusic", bgMusicUrl);
                    jsonParam.put("textlength", String.format("%d",textLength));
                    jsonReq.put("param", jsonParam);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    conn.setRequestProperty("Charset", "UTF-8");

                    String jsonReqStr = jsonReq.toString();
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.write(jsonReqStr.getBytes("utf8"));
                    dos.flush();
                    dos.close();

                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line = "";
                    String result = "";
                    while ((line = reader.readLine()) != null) {
                        result+=line;
                    }


                    JSONObject jsonResp = new JSONObject(result);
                    if (jsonResp.getString("status").equals("0")) {
                        // The prefix is joined before formatting, then "?id=" and the reply's ID
                        // are added: prefix P and ID 42 give P?id=42. The reply field is read as
                        // uppercase ID, unlike the lowercase status and descinfo.
                        callback.onSuccess(String.format(ConfigManager.getInstance(context).getPrefixShareUrl()+"?id=%s", jsonResp.getString("ID")));
                    }
                    else
                    {
                        // On a non-zero status, no link is built and ConfigManager is not
                        // consulted.
                        callback.onFailure(jsonResp.getString("descinfo"));
                    }

                } catch (Exception e)
                {
                    // The same text is reported whether the upload, the parsing or the link
                    // building failed.
                    callback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
