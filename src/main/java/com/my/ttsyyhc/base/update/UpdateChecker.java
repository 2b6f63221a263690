/*
 * Compares a configured version code with the installed one and, when the configured one is newer,
 * offers to download and install the update. Accepting the prompt opens a progress dialog and
 * starts DownloadTask, a background thread that streams the APK from the configured URL to
 * download/tmp.apk on external storage. The thread reports through handler: progress messages move
 * the bar, and the finish message calls installApk. installApk opens the package installer only
 * when the file's package name and signatures match this app. The cancel button sets cancelled,
 * which the download loop checks after each chunk.
 */
package com.my.ttsyyhc.base.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.config.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class UpdateChecker {
    /**
     * Set by the cancel button and read by the download loop after each chunk.
     */
    private boolean cancelled = false;
    /**
     * Percentage written by DownloadTask and read by handler on message 1.
     */
    private int progress;
    private ProgressBar progressBar;
    private Dialog progressDialog;
    private Context context;
    private String savePath;

    // 1: download progress changed, 2: download finished
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler was created without an explicit Looper, so this runs on the thread that
            // built the checker, away from the download thread.
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(progress);
                    break;
                case 2:
                    installApk();
                    break;
            }
        }
    };

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public void checkUpdate() {
        if (hasNewVersion()) {
            showUpdateDialog();
        }
    }

    /**
     * The configured code is parsed with Integer.valueOf, so a non-numeric value throws
     * NumberFormatException. An installed version that cannot be read counts as 0, so any positive
     * configured code is newer.
     */
    private boolean hasNewVersion() {
        int currentVersion = getVersionCode(context);
        int newVer = Integer.valueOf(ConfigManager.getInstance(context).getNewVersionCode());

        return newVer > currentVersion;
    }

    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo("com.my.ttsyyhc", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * The positive button moves on to the download. The negative one only closes the prompt.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("检测到新版本");
        builder.setMessage(ConfigManager.getInstance(context).getNewVersionDesc());
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showProgressDialog();
            }
        });
        builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * progressBar is assigned before startDownload runs, so the progress messages find it set.
     */
    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("正在更新");
        View v = LayoutInflater.from(context).inflate(R.layout.softupdate_progress, null);
        progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
        builder.setView(v);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelled = true;
            }
        });
        progressDialog = builder.create();
        progressDialog.show();
        startDownload();
    }

    private void startDownload() {
        new DownloadTask().start();
    }

    /**
     * Runs on message 2. It does nothing when the file is missing or fails the signature check.
     */
    private void installApk() {
        File f = new File(savePath, "tmp.apk");
        if (f.exists() && isSignedLikeThisApp(f)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + f.toString()), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    /**
     * The archive must declare at least one signature and carry this app's package name. Its
     * signature array is then compared element by element, in order, with the installed one using
     * Arrays.equals.
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private class DownloadTask extends Thread {
        @Override
        public void run() {
            try {
                // Runs only when external storage is mounted. Otherwise the thread just closes the
                // progress dialog.
                if (Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED)) {
                    String sdPath = Environment.getExternalStorageDirectory() + "/";
                    savePath = sdPath + "download";
                    URL url = new URL(ConfigManager.getInstance(context).getNewVersionUrl());
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.connect();
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();

                    File file = new File(savePath);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File apkFile = new File(savePath, "tmp.apk");
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte buf[] = new byte[1024];

                    // Reads 1 KiB at a time. progress is count divided by length as a percentage,
                    // so 51200 of 204800 bytes gives 25. A read of zero or fewer bytes marks the
                    // end: the finish message is sent and the loop stops before writing.
                    do {
                        int numread = is.read(buf);
                        count += numread;
                        progress = (int) (((float) count / length) * 100);
                        handler.sendEmptyMessage(1);
                        if (numread <= 0) {
                            handler.sendEmptyMessage(2);
                            break;
                        }
                        fos.write(buf, 0, numread);
                    } while (!cancelled);
                    fos.close();
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached the same way after a finished download, a cancel, unmounted storage or a
            // caught URL or I/O error.
            progressDialog.dismiss();
        }
    }
}
