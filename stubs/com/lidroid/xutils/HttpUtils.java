// Stand-in for xUtils' HttpUtils: downloads a URL to a file over HttpURLConnection on a worker thread, callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
        return download(url, target, null, false, false, callBack);
    }

    // autoResume and autoRename are accepted and not used: the app downloads only to a missing or empty file,
    // which keeps the path the caller gave.
    public HttpHandler<File> download(final String url, final String target, RequestParams params,
            boolean autoResume, boolean autoRename, final RequestCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<File>();
        final Handler main = new Handler(Looper.getMainLooper());
        // Each download gets its own new thread with no limit on how many run at once, unlike
        // xUtils, which runs them on a bounded thread pool.
        new Thread(new Runnable() {
            public void run() {
                final File file = new File(target);
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    int code = conn.getResponseCode();
                    if (code >= 300) {
                        throw new HttpException("HTTP " + code + " " + conn.getResponseMessage());
                    }
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buf = new byte[8192];
                    int n;
                    while (!handler.isCancelled() && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                    out.close();
                    in.close();
                    conn.disconnect();
                    if (callBack != null && !handler.isCancelled()) {
                        main.post(new Runnable() {
                            public void run() {
                                // The ResponseInfo carries no result here, whereas xUtils puts the
                                // downloaded File in its result field.
                                callBack.onSuccess(new ResponseInfo<File>());
                            }
                        });
                    }
                } catch (final Exception e) {
                    if (callBack != null && !handler.isCancelled()) {
                        final HttpException error = e instanceof HttpException ? (HttpException) e
                                : new HttpException(e.toString());
                        main.post(new Runnable() {
                            public void run() {
                                callBack.onFailure(error, error.getMessage());
                            }
                        });
                    }
                }
            }
        }).start();
        return handler;
    }
}
