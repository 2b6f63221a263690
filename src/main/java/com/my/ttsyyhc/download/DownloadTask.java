/*
 * A serializable record of one download, shared by the manager and the store: its identity,
 * source, status, sizes, paths and score.
 */
package com.my.ttsyyhc.download;

import java.io.Serializable;

public class DownloadTask implements Serializable{
	private static final long serialVersionUID = 2062254293479346432L;

	public enum TaskStatus {
		Waiting, 
		Downloading, 
		Paused, 
		Finished, 
		Failed
	}

	public enum TaskSource {
		Store,
		Local,
		Raw
	}

	public String taskId;
	public String name;
	public String extension;
	public TaskStatus status = TaskStatus.Waiting;
	public float downloadedLength = 0;
	/**
	 * Stays at 100 until onResolved or a loaded file supplies the real length.
	 */
	public float totalLength = 100;
	public String localPath;
	public String url;
	public String fileSize;
	public String md5;
	public int score;
	public TaskSource source = TaskSource.Store;
	public int retryCount;
	public int rawResId;
}
