/*
 * Holds the pending and finished task lists in memory and persists both in one JSON file. load
 * fills the lists from that file: Finished tasks go to the finished list and all others to
 * pending. Downloading is reset to Waiting, so the queue can start an interrupted download again.
 * save rewrites the whole file with numbers stored as strings. The list getters return the live
 * lists, while the scored and unscored getters build new filtered lists.
 */
package com.my.ttsyyhc.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.download.DownloadTask.TaskSource;
import com.my.ttsyyhc.download.DownloadTask.TaskStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class TaskStore {
	/**
	 * Public and handed out by reference; DownloadManager appends to it directly.
	 */
	public ArrayList<DownloadTask> pendingTasks = new ArrayList<DownloadTask>();
	public ArrayList<DownloadTask> finishedTasks = new ArrayList<DownloadTask>();

	/**
	 * A missing file gives empty lists. A read error or malformed JSON leaves arr null, so both
	 * lists stay empty. Every numeric field must be a string in the file; a missing one throws on
	 * parse.
	 */
	public void load() {
		JSONArray arr = null;
		if (new File(getFilePath()).exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(getFilePath());
				byte[] buffer = new byte[in.available()];
				in.read(buffer);
				String jsonStr = new String(buffer);
				arr = JSONArray.parseArray(jsonStr);
				in.close();
			} catch (IOException | JSONException e) {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				e.printStackTrace();
			}
		} else {
			arr = new JSONArray();
		}

		if (arr != null) {
			for (int i = 0; i < arr.size(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				DownloadTask task = new DownloadTask();
				// Keys follow save(); "id", "size" and "taskFrom" differ from the field names.
				task.taskId = (String) obj.get("id");
				task.name = (String) obj.get("name");
				// valueOf throws on an unknown or missing status name.
				task.status = TaskStatus.valueOf((String) obj.get("status"));
				task.extension = (String) obj.get("extension");
				task.downloadedLength = Float.parseFloat((String) obj.get("downloadedLength"));
				task.totalLength = Float.parseFloat((String) obj.get("totalLength"));
				task.localPath = (String) obj.get("localPath");
				task.url = (String) obj.get("url");
				task.score = Integer.parseInt((String) obj.get("score"));
				task.fileSize = (String) obj.get("size");
				task.md5 = (String) obj.get("md5");
				// Entries without "taskFrom" default to Store.
				String from = (String) obj.get("taskFrom");
				if (from != null) {
					task.source = TaskSource.valueOf(from);
				} else {
					task.source = TaskSource.Store;
				}

				if (task.status == TaskStatus.Downloading) {
					task.status = TaskStatus.Waiting;
				}

				if (TaskStatus.Finished == task.status) {
					finishedTasks.add(task);
				} else {
					pendingTasks.add(task);
				}
			}
		}
	}

	/**
	 * The file name is appended directly to the music directory string, with no separator added
	 * here.
	 */
	private String getFilePath() {
		return AppPathConfig.getMusicDir() + "BackMusic_DownloadTask.data";
	}

	public void save() {
		JSONArray arr = new JSONArray();
		// Finished tasks are written first, then pending ones. Because load splits tasks by
		// status, this order only affects the order within each list after a reload.
		for (int i = 0; i < finishedTasks.size(); i++) {
			DownloadTask task = finishedTasks.get(i);
			JSONObject obj = new JSONObject();
			obj.put("id", task.taskId);
			obj.put("name", task.name);
			obj.put("status", task.status.toString());
			obj.put("extension", task.extension);
			// Locale.US keeps the decimal point that Float.parseFloat in load() reads, also where
			// the device locale writes "100,000000".
			obj.put("downloadedLength", String.format(Locale.US, "%f", task.downloadedLength));
			obj.put("totalLength", String.format(Locale.US, "%f", task.totalLength));
			obj.put("localPath", task.localPath);
			obj.put("url", task.url);
			obj.put("score", String.format("%d", task.score));
			// Formatting a null fileSize with "%s" writes the text "null", which load reads back
			// as that string.
			obj.put("size", String.format("%s", task.fileSize));
			obj.put("md5", task.md5);
			obj.put("taskFrom", task.source.toString());
			arr.add(obj);
		}

		for (int i = 0; i < pendingTasks.size(); i++) {
			DownloadTask task = pendingTasks.get(i);
			JSONObject obj = new JSONObject();
			obj.put("id", task.taskId);
			obj.put("name", task.name);
			obj.put("status", task.status.toString());
			obj.put("extension", task.extension);
			obj.put("downloadedLength", String.format(Locale.US, "%f", task.downloadedLength));
			obj.put("totalLength", String.format(Locale.US, "%f", task.totalLength));
			obj.put("localPath", task.localPath);
			obj.put("url", task.url);
			obj.put("score", String.format("%d", task.score));
			obj.put("size", String.format("%s", task.fileSize));
			obj.put("md5", task.md5);
			obj.put("taskFrom", task.source.toString());
			arr.add(obj);
		}

		FileOutputStream out;
		try {
			String jsonStr = arr.toString();
			File file = new File(getFilePath());
			// The whole file is replaced each time; if writing fails after the delete, the next
			// load finds no file and starts with empty lists.
			if (file.exists()) {
				file.delete();
			}
			out = new FileOutputStream(getFilePath());
			out.write(jsonStr.getBytes());
			out.close();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts only pending tasks in Downloading status; DownloadManager treats a count below 1 as
	 * free to start a download.
	 */
	public int countDownloading() {
		int count = 0;
		for (int i = 0; i < pendingTasks.size(); i++) {
			DownloadTask task = pendingTasks.get(i);
			if (TaskStatus.Downloading == task.status) {
				count++;
			}
		}
		return count;
	}

	public boolean removePending(DownloadTask task) {
		return removeFromList(pendingTasks, task);
	}

	public boolean addFinished(DownloadTask task) {
		finishedTasks.add(task);
		return true;
	}

	public boolean removeFinished(DownloadTask task) {
		return removeFromList(finishedTasks, task);
	}

	/**
	 * Matches by taskId rather than by object, removing only the first match and returning false
	 * when there is none. For example, in [a, b, a2] where a and a2 share an id, only index 0 is
	 * removed.
	 */
	public boolean removeFromList(ArrayList<DownloadTask> list, DownloadTask task) {
		boolean success = false;
		int index = -1;
		for (int i = 0; i < list.size(); i++) {
			DownloadTask t = list.get(i);
			if (task.taskId.equals(t.taskId)) {
				index = i;
				break;
			}
		}
		if (index >= 0 && index < list.size()) {
			list.remove(index);
			success = true;
		}
		return success;
	}

	public ArrayList<DownloadTask> getPendingList() {
		return pendingTasks;
	}

	public ArrayList<DownloadTask> getFinishedList() {
		return finishedTasks;
	}
	
	/**
	 * Score 0 means unscored; the result is a new list, so removing from it leaves the store
	 * unchanged.
	 */
	public ArrayList<DownloadTask> getUnscoredFinishedTasks() {
		ArrayList<DownloadTask> scoreList = new ArrayList<DownloadTask>();
		for (int i = 0; i < finishedTasks.size(); i++) {
			DownloadTask task = finishedTasks.get(i);
			if (task.score == 0) {
				scoreList.add(task);
			}
		}
		return scoreList;
	}
	
	/**
	 * Returns a new list of finished tasks whose score is not 0; removing from it leaves the store
	 * unchanged.
	 */
	public ArrayList<DownloadTask> getScoredFinishedTasks() {
		ArrayList<DownloadTask> scoreList = new ArrayList<DownloadTask>();
		for (int i = 0; i < finishedTasks.size(); i++) {
			DownloadTask task = finishedTasks.get(i);
			if (task.score != 0) {
				scoreList.add(task);
			}
		}
		return scoreList;
	}

	public int getFinishedCount() {
		return finishedTasks.size();
	}

	public int getPendingCount() {
		return pendingTasks.size();
	}
}
