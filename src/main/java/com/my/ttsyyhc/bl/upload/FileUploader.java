/*
 * Uploads one file per call on a new background thread. It POSTs the raw bytes to UPLOAD_URL +
 * dir/name.ext, reports progress after each chunk, then reads the JSON reply: a status of "0"
 * yields the file's url, and anything else yields descinfo as the error. Any exception on the way,
 * from file, network or JSON, ends as onComplete(false, message, null). The listener is called on
 * that background thread.
 */
package com.my.ttsyyhc.bl.upload;

import android.content.Context;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads files to the app's file store, where each is kept as &lt;dir&gt;/&lt;name&gt;.&lt;ext&gt;
 * and served back at the URL the store answers.
 */
public class FileUploader {
    private static final String UPLOAD_URL = "http://api.example/tts/upload/";
    private static FileUploader instance;

    /**
     * The Context is not used or kept; only the single instance is created.
     */
    public static synchronized FileUploader getInstance(Context context) {
        if (instance == null) {
            instance = new FileUploader();
        }
        return instance;
    }

    public void upload(final String filePath, final String dir, final String name, final String ext,
                       final String mimeType, final UploadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(filePath);
                    // For example, dir "share", name "abc" and ext "mp3" give UPLOAD_URL +
                    // "share/abc.mp3".
                    HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL + dir + "/" + name + "." + ext).openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", mimeType);
                    // Sets Content-Length from the file size and streams without buffering the
                    // whole body, so exactly file.length() bytes must be written.
                    conn.setFixedLengthStreamingMode(file.length());

                    InputStream in = new FileInputStream(file);
                    OutputStream out = conn.getOutputStream();
                    byte[] buffer = new byte[8192];
                    long sent = 0;
                    int read;
                    // Progress is the fraction sent so far; after 16384 of 65536 bytes it is 0.25.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        sent += read;
                        listener.onProgress((float) sent / file.length());
                    }
                    in.close();
                    out.close();

                    // For HTTP status 400 and above, getInputStream throws, and the catch below
                    // reports that as a failure.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line;
                    String result = "";
                    // Lines are joined without separators, which still leaves valid JSON text.
                    while ((line = reader.readLine()) != null) {
                        result += line;
                    }
                    reader.close();
                    JSONObject resp = new JSONObject(result);
                    // Android's getString coerces values, so a numeric status 0 also matches "0".
                    if ("0".equals(resp.getString("status"))) {
                        listener.onComplete(true, null, resp.getString("url"));
                    } else {
                        listener.onComplete(false, resp.getString("descinfo"), null);
                    }
                } catch (Exception e) {
                    // Covers missing JSON keys too, since getString throws when a key is absent.
                    listener.onComplete(false, e.getMessage(), null);
                }
            }
        }).start();
    }
}
