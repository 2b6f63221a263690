/*
 * Copies a downloaded song to the user's music list on the server in two chained steps. syncSong
 * uploads the local file through FileUploader and registers the returned URL with AddUserMusicApi.
 * It then writes the new task id and URL onto the DownloadTask and saves DownloadManager. A
 * failure at either step stops the chain silently and leaves the task unchanged.
 */
package com.my.ttsyyhc.bl.music;

import android.content.Context;

import com.my.ttsyyhc.bl.bizinterface.AddUserMusicApi;
import com.my.ttsyyhc.bl.upload.FileUploader;
import com.my.ttsyyhc.bl.upload.UploadListener;
import com.my.ttsyyhc.download.DownloadManager;
import com.my.ttsyyhc.download.DownloadTask;

import java.util.UUID;

public class UserMusicManager
{
    private static UserMusicManager instance;
    
    /**
     * Keeps one shared instance but swaps in each caller's context, which later uploads and saves
     * use.
     */
    public synchronized static UserMusicManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new UserMusicManager(context);
        }
        else
        {
            instance.context = context;
        }
        return instance;
    }
    
    Context context;
    
    public UserMusicManager(Context context)
    {
        this.context = context;
    }
    
    public void syncSong(final DownloadTask task)
    {
        final String name = task.name;
        // SongUrlCallback serves both steps: the first call passes the uploaded file URL, the
        // second the server task id.
        uploadFile(task.localPath, new SongUrlCallback()
        {
            @Override
            public void onUploaded(final String url)
            {
                uploadMusic(url, name, task.fileSize, task.md5, new SongUrlCallback()
                {
                    @Override
                    public void onUploaded(String taskId)
                    {
                        task.taskId = taskId;
                        task.url = url;
                        DownloadManager.getInstance(context).save();
                    }
                });
            }
        });
    }
    
    void uploadFile(String filePath, final SongUrlCallback callback)
    {
        UUID uuid = UUID.randomUUID();
        // A fresh random UUID is passed on every call, so repeated syncs of the same file never
        // reuse that value.
        FileUploader.getInstance(context).upload(filePath, "usermusic", uuid.toString(), "mp3", "video/mpeg", new UploadListener()
        {
            @Override
            public void onProgress(float progress)
            {
                
            }
            
            @Override
            public void onComplete(boolean success, String errmsg, String url)
            {
                if (success)
                {
                    callback.onUploaded(url);
                }
            }
        });
    }
    
    private void uploadMusic(String url, String name, String fileSize,
            String musicMd5, final SongUrlCallback callback)
    {
        // The AddUserMusicApi is created on first use and reused for later calls.
        if (uploader == null)
        {
            uploader = new AddUserMusicApi(context);
        }
        // Arguments are passed on in a different order here: name, url, md5, then fileSize.
        uploader.addUserMusic(name, url, musicMd5, fileSize, new AddUserMusicApi.AddMusicCallback()
        {
            @Override
            public void onSuccess(String taskId)
            {
                callback.onUploaded(taskId);
            }
            
            @Override
            public void onError(String error)
            {
            }
        });
    }
    
    private AddUserMusicApi uploader;
    
    public interface SongUrlCallback
    {
        void onUploaded(String taskId);
    }
}
