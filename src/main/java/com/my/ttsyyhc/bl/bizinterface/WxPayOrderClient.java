/*
 * Requests a WeChat Pay order from the server on a background thread and hands the signed order
 * fields or an error text to a WxPayCallback. requestPayOrder posts a JSON body with the command
 * name, the base block from buildBaseJson and the fee, then reads the whole reply as one JSON
 * object and branches on its status. Both callback methods run on that worker thread, not on the
 * caller's thread.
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
import java.util.Locale;

import org.json.JSONObject;

/**
 * 微信支付
 */
public class WxPayOrderClient extends BaseApi
{
    /**
     * Sets the context field inherited from BaseApi; the catch block reads it for the error text.
     */
    public WxPayOrderClient(Context context)
    {
        this.context = context;
    }
    
    public void requestPayOrder(WxPayCallback callback, final double fee)
    {
        // Each call starts its own thread, so overlapping requests may report back in any order.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String api =
                        String.format(
                                "%sapi.php?c=1010&v=%s&t=%s&a=%s",
                                "http://api.example/tts/",
                                "1.1",
                                IdGenerator.generate(),
                                "ttsyyhc");
                    URL url = new URL(api);
                    JSONObject json = new JSONObject();
                    json.put("cmd", "WXPayOrder");
                    json.put("base", buildBaseJson());
                    
                    // param
                    JSONObject param = new JSONObject();
                    // Locale.US keeps a dot as the decimal mark and %f gives six decimals, so a
                    // fee of 1.5 is sent as "1.500000".
                    param.put("fee", String.format(Locale.US, "%f", fee));
                    param.put("neednotifyadd", "1");
                    
                    json.put("param", param);
                    
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    
                    conn.setConnectTimeout(20000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");
                    
                    String content = json.toString();
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.write(content.getBytes("utf8"));
                    dos.flush();
                    dos.close();
                    InputStream is = conn.getInputStream();
                    
                    // 处理返回结果
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    String result = "";
                    while ((line = rd.readLine()) != null)
                    {
                        result += line;
                    }
                    JSONObject resData = new JSONObject(result);
                    String status = resData.getString("status");
                    // Only status "0" counts as success; any other value forwards the server's
                    // descinfo text.
                    if (status.equals("0"))
                    {
                        callback.onSuccess(resData.getString("partnerid"),
                                resData.getString("prepayid"),
                                resData.getString("noncestr"),
                                resData.getString("timestamp"),
                                resData.getString("packagevalue"),
                                resData.getString("sign"));
                    }
                    else
                    {
                        callback.onError(resData.getString("descinfo"));
                    }
                }
                catch (Exception e)
                {
                    // Any exception, such as a connect timeout, a malformed reply or a missing key
                    // like prepayid, is reported as the generic network error string.
                    callback.onError(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
    
    /**
     * Gets either the six signed order fields from a successful reply or one error message.
     */
    public interface WxPayCallback
    {
        void onSuccess(String partnerid, String prepayid, String nonceStr,
                String timeStamp, String packageValue, String sign);
        
        void onError(String string);
    }
}
