package com.my.ttsyyhc.bl.upload;

/**
 * Hears how an upload goes; called on the uploading thread.
 */
public interface UploadListener {
    /** @param progress the part sent so far, 0 to 1 */
    void onProgress(float progress);

    /** @param url the public URL of the uploaded file, when success */
    void onComplete(boolean success, String errmsg, String url);
}
