/*
 * Shares a work as a link chosen through the system share sheet. Works that already carry an
 * audioUrl go straight to the link request. Any other work is first encoded from PCM to MP3; the
 * MP3 is uploaded, then the LRC if that file exists, and both URLs go to the link request. Upload
 * callbacks arrive on the uploader's thread, so every UI step, whether the chooser or an error
 * toast, is posted through the main-looper handler.
 */
package com.my.ttsyyhc.bl.share;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.audio.Mp3Converter;
import com.my.ttsyyhc.bl.bizinterface.ShareDataUploadRequest;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.bl.upload.FileUploader;
import com.my.ttsyyhc.bl.upload.UploadListener;
import com.my.ttsyyhc.bl.user.UserSession;
import com.my.util.FileUtils;

import java.util.UUID;

/**
 * 分享作品：声音（MP3）和歌词上传后，服务器给出分享链接，由系统的分享面板发出。
 * 示例的声音和歌词已在服务器上，直接取链接。
 */
public class ShareHelper {
    private static ShareHelper instance;
    /**
     * Bound to the main looper so callbacks arriving on worker threads can post UI work here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ShareHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ShareHelper();
        }
        return instance;
    }

    /**
     * Call this on a thread with a Looper, normally the main thread, because it shows a toast
     * directly before any background work starts.
     */
    public void share(final TtsData work, final Context context) {
        Toast.makeText(context, R.string.UploadDataToCloud, Toast.LENGTH_SHORT).show();
        if (work.audioUrl != null) {
            // Passes the work's stored lrcUrl through as it is, and it may be null.
            requestLink(work, work.audioUrl, work.lrcUrl, context);
            return;
        }
        // The temp MP3 is named by work id, so sharing the same work again writes to the same
        // file.
        final String mp3Path = AppPathConfig.getTmpDir() + work.id + ".mp3";
        // Uses the mixed PCM when that file exists and falls back to the plain TTS PCM otherwise.
        String pcmPath = FileUtils.exists(work.mixPcmPath) ? work.mixPcmPath : work.ttsPcmPath;
        new Mp3Converter().convert(pcmPath, mp3Path, new Mp3Converter.ConvertListener() {
            @Override
            public void onSuccess() {
                // The listeners below run on FileUploader's thread, not the UI thread.
                upload(mp3Path, "mp3", "audio/mpeg", context, new UploadListener() {
                    @Override
                    public void onProgress(float progress) {
                    }

                    @Override
                    public void onComplete(boolean success, String errmsg, final String audioUrl) {
                        if (!success) {
                            fail(errmsg, context);
                        } else if (!FileUtils.exists(work.lrcPath)) {
                            // When there is no lyrics file, the link is requested with a null
                            // lrcUrl.
                            requestLink(work, audioUrl, null, context);
                        } else {
                            upload(work.lrcPath, "lrc", "text/plain", context, new UploadListener() {
                                @Override
                                public void onProgress(float progress) {
                                }

                                @Override
                                public void onComplete(boolean success, String errmsg, String lrcUrl) {
                                    if (success) {
                                        requestLink(work, audioUrl, lrcUrl, context);
                                    } else {
                                        fail(errmsg, context);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onError() {
                fail(context.getString(R.string.Mp3EncodeError), context);
            }
        });
    }

    private void upload(String path, String ext, String mimeType, Context context, UploadListener listener) {
        // Every upload goes under "share" with a random UUID name, e.g. share/<uuid>.mp3, so two
        // uploads never share a name.
        FileUploader.getInstance(context).upload(path, "share", UUID.randomUUID().toString(), ext, mimeType, listener);
    }

    private void requestLink(TtsData work, String audioUrl, String lrcUrl, final Context context) {
        // The uploader name comes from the session's name field, which is null when none is
        // stored.
        new ShareDataUploadRequest(context).uploadShareData(audioUrl, lrcUrl, work.title, work.desc, work.textLength,
                work.anchor, work.bgm, UserSession.getInstance(context).name, work.duration,
                new ShareDataUploadRequest.ShareDataUploadCallback() {
                    @Override
                    public void onSuccess(final String shareUrl) {
                        // Builds the chooser on the main thread because the callback thread is not
                        // known. The shared text is just the URL.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent send = new Intent(Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_TEXT, shareUrl);
                                context.startActivity(Intent.createChooser(send, context.getString(R.string.share)));
                            }
                        });
                    }

                    @Override
                    public void onFailure(String reason) {
                        fail(reason, context);
                    }
                });
    }

    /**
     * Shows a long toast on the main thread, so any callback thread can report a failure through
     * here.
     */
    private void fail(final String reason, final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
            }
        });
    }
}
