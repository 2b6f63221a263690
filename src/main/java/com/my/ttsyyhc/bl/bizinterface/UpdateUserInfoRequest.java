/*
 * Pushes the profile held in UserSession to the server. updateUserInfo takes no profile arguments.
 * It reads name, sex, qq, telephone, weixin, email and photo from UserSession.getInstance(context)
 * on the worker thread while building the request, so the session should hold the new values
 * before the call. The reply's descinfo goes to onSuccess or onFailure, and the reply never
 * changes the session.
 */
package com.my.ttsyyhc.bl.bizinterface;

import android.content.Context;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.user.UserSession;
import com.my.util.IdGenerator;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateUserInfoRequest extends BaseApi {


    /**
     * Both methods run on the worker thread, not on the caller's thread.
     */
    public interface UpdateUserInfoCallback {
        void onSuccess(String descInfo);
        void onFailure(String reason);
    }

    public UpdateUserInfoRequest(Context context)
    {
        this.context = context;
    }


    public void updateUserInfo(final UpdateUserInfoCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fullUrl = String.format("%sapi.php?c=1005&v=%s&t=%s&a=%s", "http://api.example/tts/", "1.1", IdGenerator.generate(), "ttsyyhc");
                    URL url = new URL(fullUrl);

                    JSONObject jsonReq = new JSONObject();
                    jsonReq.put("cmd", "UpdateUserInfo");
                    jsonReq.put("base", buildBaseJson());
                    JSONObject jsonParam = new JSONObject();
                    // The values are read when the thread runs, not when updateUserInfo is called,
                    // so session changes made between the call and the thread start are sent.
                    jsonParam.put("name", UserSession.getInstance(context).name);
                    // sex is the session's numeric value and is sent as a JSON number, unlike the
                    // string fields around it.
                    jsonParam.put("sex", UserSession.getInstance(context).sex);
                    jsonParam.put("qq", UserSession.getInstance(context).qq);
                    jsonParam.put("telephone", UserSession.getInstance(context).telephone);
                    jsonParam.put("weixin", UserSession.getInstance(context).weixin);
                    jsonParam.put("email", UserSession.getInstance(context).email);
                    jsonParam.put("photo", UserSession.getInstance(context).photo);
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
                        result += line;
                    }

                    JSONObject jsonResp = new JSONObject(result);
                    // On success only descinfo is read, so the server's stored profile is not
                    // copied back into the session.
                    if (jsonResp.getString("status").equals("0")) {
                        callback.onSuccess(jsonResp.getString("descinfo"));
                    } else {
                        callback.onFailure(jsonResp.getString("descinfo"));
                    }

                } catch (Exception e) {
                    // Network, HTTP status and JSON errors all give this one resource text.
                    callback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
