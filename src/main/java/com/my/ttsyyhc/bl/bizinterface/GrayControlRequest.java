/*
 * Fetches a set of string flags from the server. fetchGrayControl POSTs a request with an empty
 * param object from a new thread. On status "0" it turns every top-level reply field except status
 * and descinfo into a map entry and passes the map to onSuccess. Any other status sends descinfo
 * to onFailure, and any exception sends the network error string loaded through the inherited
 * context.
 */
package com.my.ttsyyhc.bl.bizinterface;

import android.content.Context;

import com.my.ttsyyhc.R;
import com.my.util.IdGenerator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class GrayControlRequest extends BaseApi {

    /**
     * onSuccess gets a new HashMap on every successful fetch, so the receiver can keep or change
     * it without affecting later fetches.
     */
    public interface GrayControlCallback {
        void onSuccess(HashMap<String, String> grayControls);
        void onFailure(String reason);
    }

    public GrayControlRequest(Context context)
    {
        this.context = context;
    }


    public void fetchGrayControl(final GrayControlCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fullUrl = String.format("%sapi.php?c=1017&v=%s&t=%s&a=%s", "http://api.example/tts/", "1.1", IdGenerator.generate(), "ttsyyhc");
                    URL url = new URL (fullUrl);

                    JSONObject jsonReq = new JSONObject();
                    jsonReq.put("cmd", "GrayControl");
                    jsonReq.put("base", buildBaseJson());
                    JSONObject jsonParam = new JSONObject();
                    // The param object stays empty because the command needs only the base fields.
                    jsonReq.put("param", jsonParam);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // The 20000 ms (20 s) limit covers opening the connection; reading the reply
                    // uses the connection's default read timeout.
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
                    // readLine drops line breaks as the reply is joined, which keeps valid JSON
                    // valid because breaks between tokens are only whitespace. Bytes are decoded
                    // with the platform default charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line = "";
                    String result = "";
                    while ((line = reader.readLine()) != null) {
                        result+=line;
                    }

                    JSONObject jsonResp = new JSONObject(result);
                    if (jsonResp.getString("status").equals("0")) {
                        HashMap<String, String> grayCtrlMap = new HashMap<String, String>();
                        // Example: the reply {"status":"0","descinfo":"ok","a":"1","b":"x"} gives
                        // the map {a=1, b=x}. A reply holding only status and descinfo gives an
                        // empty map, which still goes to onSuccess.
                        Iterator<String> it = jsonResp.keys();
                        while (it.hasNext())
                        {
                            String key = it.next();
                            String value = jsonResp.getString(key);
                            if (key.equals("status")) continue;
                            if (key.equals("descinfo")) continue;
                            grayCtrlMap.put(key, value);
                        }
                        callback.onSuccess(grayCtrlMap);
                    }
                    else
                    {
                        callback.onFailure(jsonResp.getString("descinfo"));
                    }

                } catch (Exception e)
                {
                    // Network, HTTP status and JSON errors all give the same resource text, so
                    // callers cannot tell them apart.
                    callback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
