/*
 * Submits a recommender's user id through the business API and reports the server's description
 * text. activateRecommendCode runs on a new thread and POSTs an ActivateRecommendCode command with
 * the shared base block and the recommender id. It then parses the JSON reply. Both outcomes carry
 * the descinfo field: status "0" goes to onSuccess and other statuses to onError. Any exception
 * reports the localised network error string.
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

public class RecommendCodeApi extends BaseApi {
    public RecommendCodeApi(Context context) {
        this.context = context;
    }

    public interface RecommendCodeCallback {
        void onSuccess(String desc);

        void onError(String error);
    }

    /**
     * The callback comes first and the recommender id second; both callbacks run on the worker
     * thread.
     */
    public void activateRecommendCode(final RecommendCodeCallback callback,
            final String recommender) {
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                try {
                    final String url = String.format(
                            "%sapi.php?c=1008&v=%s&t=%s&a=%s", "http://biz.ttsservice.example/tts/",
                            "1.1", IdGenerator.generate(), "ttsyyhc");
                    URL u = new URL(url);
                    JSONObject o = new JSONObject();
                    o.put("cmd", "ActivateRecommendCode");

                    o.put("base", buildBaseJson());

                    JSONObject p = new JSONObject();
                    // The recommender is sent under the key recommenduserid, unchecked.
                    p.put("recommenduserid", recommender);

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
                    out.write(data.getBytes("utf8"));
                    out.flush();
                    out.close();

                    final InputStream input = conn.getInputStream();

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(
                                    input));
                    String line = null;
                    String jsonText = "";
                    while ((line = reader.readLine()) != null) {
                        jsonText += line;
                    }

                    JSONObject jo = new JSONObject(jsonText);

                    // A reply lacking descinfo throws even on status "0", so the caller receives
                    // the network error.
                    if (jo.getString("status").equals("0")) {
                        {
                            callback.onSuccess(jo.getString("descinfo"));
                        }
                    } else {
                        callback.onError(jo.getString("descinfo"));
                    }

                } catch (Exception e) {
                    // Exceptions thrown from onSuccess also reach this handler, so onError can
                    // follow an onSuccess call.
                    callback.onError(context
                            .getString(R.string.network_error));
                }
            }
        }).start();
    }
}
