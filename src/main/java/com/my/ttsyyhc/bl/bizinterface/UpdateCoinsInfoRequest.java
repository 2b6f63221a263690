/*
 * Sends the client's view of coins, music ids, speaker and ad removal to the server and returns
 * the server's values for the same items. updateCoinsInfo copies its six strings into param and
 * POSTs them from a new thread. On status "0" it passes five reply fields to onSuccess; otherwise
 * descinfo goes to onFailure. Any exception yields the network error string from the inherited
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

import org.json.JSONObject;

public class UpdateCoinsInfoRequest extends BaseApi {

    public interface UpdateCoinsInfoCallback {
        /**
         * The arguments arrive in the order delads, coins, musicids, speaker, coinsupdateindex,
         * which differs from the order of updateCoinsInfo's parameters, so implementations should
         * match them by name.
         */
        void onSuccess(String deladsInfo, String coinsInfo, String musicIdsInfo, String speakerInfo, String coinsUpdateIndexInfo);
        void onFailure(String reason);
    }

    public UpdateCoinsInfoRequest(Context context)
    {
        this.context = context;
    }


    /**
     * All six values are strings and are sent unchanged under lowercase param names; none is
     * parsed, compared or checked here, so any reconciling of client and server values happens on
     * the server or in the callback.
     */
    public void updateCoinsInfo(final UpdateCoinsInfoCallback callback,
                                final String clientMusicIds, final String serverUpdateIndexInClient, final String serverCoinsInClient,
                                final String clientCoins, final String clientSpeaker, final String clientDelAds){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fullUrl = String.format("%sapi.php?c=1007&v=%s&t=%s&a=%s", "http://api.example/tts/", "1.1", IdGenerator.generate(), "ttsyyhc");
                    URL url = new URL(fullUrl);

                    JSONObject jsonReq = new JSONObject();
                    jsonReq.put("cmd", "UpdateCoinsInfo");
                    jsonReq.put("base", buildBaseJson());
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("clientmusicids", clientMusicIds);
                    jsonParam.put("serverupdateindexinclient", serverUpdateIndexInClient);
                    jsonParam.put("servercoinsinclient", serverCoinsInClient);
                    jsonParam.put("clientcoins", clientCoins);
                    jsonParam.put("clientspeaker", clientSpeaker);
                    jsonParam.put("clientdelads", clientDelAds);
                    jsonReq.put("param", jsonParam);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // The 20000 ms limit bounds only connecting; a slow reply is bounded by the
                    // connection's default read timeout.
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
                        result += line;
                    }

                    JSONObject jsonResp = new JSONObject(result);
                    if (jsonResp.getString("status").equals("0")) {
                        // All five fields must be present. If any is missing, getString throws, so
                        // even a status "0" reply then ends in onFailure with the network error
                        // string.
                        callback.onSuccess(jsonResp.getString("delads"), jsonResp.getString("coins"),
                                jsonResp.getString("musicids"), jsonResp.getString("speaker"), jsonResp.getString("coinsupdateindex"));
                    } else {
                        callback.onFailure(jsonResp.getString("descinfo"));
                    }

                } catch (Exception e) {
                    // This is also reached when a callback itself throws, which can follow an
                    // onSuccess call with onFailure.
                    callback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
