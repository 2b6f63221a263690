/*
 * Logs a user in with credentials and loads the returned profile into UserSession. userLogin POSTs
 * authtype, authname and authpassword from a new thread. On status "0" it copies userid, sid and
 * every profile field, photo included, from the reply into the session, calls save(), then reports
 * descinfo through onSuccess. A non-zero status reports descinfo through onFailure without
 * touching the session, and any exception reports the network error string.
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

public class UserLoginRequest extends BaseApi {


    /**
     * Both methods are called on the worker thread, so a caller that updates views must switch
     * back to the main thread itself.
     */
    public interface UserLoginCallback {
        void onSuccess(String descInfo);
        void onFailure(String reason);
    }

    public UserLoginRequest(Context context)
    {
        this.context = context;
    }


    /**
     * The credentials are sent as given and are not written into the session here.
     */
    public void userLogin(final UserLoginCallback callback, final String authType, final String authName, final String authPassword) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fullUrl = String.format("%sapi.php?c=1004&v=%s&t=%s&a=%s", "http://api.example/tts/", "1.1", IdGenerator.generate(), "ttsyyhc");
                    URL url = new URL (fullUrl);

                    JSONObject jsonReq = new JSONObject();
                    jsonReq.put("cmd", "UserLogin");
                    jsonReq.put("base", buildBaseJson());
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("authtype", authType);
                    jsonParam.put("authname", authName);
                    jsonParam.put("authpassword", authPassword);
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
                        // The reply must hold all nine fields used below, because each getString
                        // throws on a missing key. Since fields are assigned in order, a failure
                        // partway leaves the earlier session fields changed in memory while save()
                        // and onSuccess are skipped.
                        UserSession.getInstance(context).userId = jsonResp.getString("userid");
                        UserSession.getInstance(context).sid = jsonResp.getString("sid");
                        UserSession.getInstance(context).name = jsonResp.getString("name");
                        // sex is parsed from a string, so "0" becomes 0. A non-numeric value
                        // throws NumberFormatException and ends in the catch block.
                        UserSession.getInstance(context).sex = Integer.parseInt(jsonResp.getString("sex"));
                        UserSession.getInstance(context).qq = jsonResp.getString("qq");
                        UserSession.getInstance(context).weixin = jsonResp.getString("weixin");
                        UserSession.getInstance(context).telephone = jsonResp.getString("telephone");
                        UserSession.getInstance(context).email = jsonResp.getString("email");
                        // Unlike the third-party login, photo here comes from the reply.
                        UserSession.getInstance(context).photo = jsonResp.getString("photo");
                        UserSession.getInstance(context).save();
                        callback.onSuccess(jsonResp.getString("descinfo"));
                    }
                    else
                    {
                        callback.onFailure(jsonResp.getString("descinfo"));
                    }

                } catch (Exception e)
                {
                    // An exception thrown by onSuccess also lands here, so onFailure can follow
                    // onSuccess.
                    callback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }

}
