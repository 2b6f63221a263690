/*
 * Keeps one app-wide queue of download tasks on top of a TaskStore and runs at most one download
 * at a time. Tasks enter the store's pending or finished list after a duplicate check on taskId
 * plus source. startTask creates or resumes a DownloadWorker. That worker's callbacks find the
 * task again by URL, update its status and fields, and pass events to the single listener. When a
 * task finishes, pauses or fails, postUpdate messages the handler, which starts the first Waiting
 * task if nothing is Downloading. Changes reach disk only where save is called, such as after
 * adding or finishing a task.
 */
package com.my.ttsyyhc.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.my.ttsyyhc.base.net.DownloadWorker;
import com.my.ttsyyhc.download.DownloadTask.TaskStatus;
import com.my.ttsyyhc.bl.user.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {
	/**
	 * Created on the first getInstance call; the Context given then is kept for the manager's
	 * lifetime, and the contexts passed on later calls are ignored.
	 */
	private static DownloadManager instance = null;
	/**
	 * A single listener slot: every notification is skipped while it is null, and assigning it
	 * replaces any earlier listener.
	 */
	public DownloadListener listener;
	private TaskStore store;
	private Context context;

	/**
	 * Keyed by taskId so startTask can resume an existing worker instead of building a new one;
	 * finished tasks drop their entry through removeWorker.
	 */
	private Map<String, DownloadWorker> activeWorkers = new HashMap<String, DownloadWorker>();
	/**
	 * Keyed by the URL a task was started with, because worker callbacks report only a URL and
	 * look their task up here.
	 */
	private Map<String, DownloadTask> tasksByUrl = new HashMap<String, DownloadTask>();
	// 没有正在下载的任务时，启动第一个等待中的任务
	final Handler handler = new Handler() {
		// Handles every postUpdate message. With zero Downloading tasks it scans the pending list
		// in order and starts only the first Waiting one, so Paused and Failed tasks are passed
		// over.
		public void handleMessage(Message msg) {
			int downloadingCount = getDownloadingCount();
			if (downloadingCount < 1) {
				ArrayList<DownloadTask> pendingList = getPendingTasks();
				for (int i = 0; i < pendingList.size(); i++) {
					DownloadTask task = pendingList.get(i);
					if (task.status == TaskStatus.Waiting) {
						startTask(task);
						break;
					}
				}
			}
		}
	};

	/**
	 * DownloadSuccess is also returned when startTask merely resumes an existing worker.
	 */
	public enum DownloadResult {
		DownloadSuccess, TaskAlreadyExist, TaskAlreadyDownloaded, TaskNotExists, Failure
	}

	/**
	 * Loads the saved task lists synchronously, so the first getInstance call reads the task file.
	 */
	private DownloadManager(Context context) {
		this.context = context;
		store = new TaskStore();
		store.load();
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}

	public void save() {
		store.save();
	}

	/**
	 * Duplicates must match both taskId and source, so the same id from another source is
	 * accepted. A new task is appended with its current status and saved. The posted queue check
	 * starts it later if it is Waiting and nothing else is downloading.
	 */
	public DownloadResult addTask(DownloadTask task) {
		// 检测是否已在任务列表里
		for (int i = 0; i < getPendingCount(); i++) {
			DownloadTask pendingTask = getPendingTasks().get(i);
			if (pendingTask.taskId.equals(task.taskId) && pendingTask.source == task.source) {
				return DownloadResult.TaskAlreadyExist;
			}
		}
		// 检测是否已在完成列表里
		for (int i = 0; i < getFinishedCount(); i++) {
			DownloadTask finishedTask = getFinishedTasks().get(i);
			if (finishedTask.taskId.equals(task.taskId) && finishedTask.source == task.source) {
				return DownloadResult.TaskAlreadyDownloaded;
			}
		}
		store.pendingTasks.add(task);
		store.save();
		// sendEmptyMessage only queues the check, so the progress callback below runs before any
		// start attempt.
		postUpdate();
		if (listener != null) {
			listener.onTaskProgress(task, 0);
		}
		return DownloadResult.DownloadSuccess;
	}

	/**
	 * Uses the same duplicate rules as addTask, but forces Paused and posts no queue check or
	 * listener call, so the task waits until it is started directly.
	 */
	public DownloadResult addPausedTask(DownloadTask task) {
		// 检测是否已在任务列表里
		for (int i = 0; i < getPendingCount(); i++) {
			DownloadTask pendingTask = getPendingTasks().get(i);
			if (pendingTask.taskId.equals(task.taskId) && pendingTask.source == task.source) {
				return DownloadResult.TaskAlreadyExist;
			}
		}
		// 检测是否已在完成列表里
		for (int i = 0; i < getFinishedCount(); i++) {
			DownloadTask finishedTask = getFinishedTasks().get(i);
			if (finishedTask.taskId.equals(task.taskId) && finishedTask.source == task.source) {
				return DownloadResult.TaskAlreadyDownloaded;
			}
		}
		task.status = TaskStatus.Paused;
		store.pendingTasks.add(task);
		store.save();
		return DownloadResult.DownloadSuccess;
	}

	/**
	 * Records an already-present file: the task is forced to Finished and stored in the finished
	 * list without any worker.
	 */
	public DownloadResult addFinishedTask(DownloadTask task) {
		// 检测是否已在任务列表里
		for (int i = 0; i < getPendingCount(); i++) {
			DownloadTask pendingTask = getPendingTasks().get(i);
			if (pendingTask.taskId.equals(task.taskId) && pendingTask.source == task.source) {
				return DownloadResult.TaskAlreadyExist;
			}
		}
		// 检测是否已在完成列表里
		for (int i = 0; i < getFinishedCount(); i++) {
			DownloadTask finishedTask = getFinishedTasks().get(i);
			if (finishedTask.taskId.equals(task.taskId) && finishedTask.source == task.source) {
				return DownloadResult.TaskAlreadyDownloaded;
			}
		}
		task.status = TaskStatus.Finished;
		store.finishedTasks.add(task);
		store.save();
		return DownloadResult.DownloadSuccess;
	}

	/**
	 * Sets Paused at once and asks the task's worker, if any, to pause; the worker's onPaused
	 * callback later repeats the change and posts a queue check. Nothing is saved here.
	 */
	public DownloadResult pauseTask(DownloadTask task) {
		task.status = TaskStatus.Paused;
		if (listener != null) {
			listener.onTaskProgress(task, 0);
		}
		// 查找下载Worker
		DownloadWorker worker = activeWorkers.get(task.taskId);
		if (worker != null) {
			worker.pause();
		}
		return DownloadResult.DownloadSuccess;
	}

	public void postUpdate() {
		handler.sendEmptyMessage(0);
	}

	/**
	 * Proceeds only while no pending task is Downloading; otherwise it sends onRejected and
	 * returns Failure. For example, with one task Downloading, a second call leaves the second
	 * task's status unchanged.
	 */
	public DownloadResult startTask(final DownloadTask task) {
		int downloadingCount = getDownloadingCount();
		if (downloadingCount < 1) {
			task.status = TaskStatus.Downloading;
			if (listener != null) {
				listener.onTaskProgress(task, 0);
			}
			// 查找下载Worker
			DownloadWorker worker = activeWorkers.get(task.taskId);
			// An existing worker for this taskId is resumed, keeping its original callback and URL
			// mapping.
			if (worker != null) {
				worker.start();
			} else {
				worker = new DownloadWorker(task.url, task.localPath, context, new DownloadWorker.DownloadCallback() {
					@Override
					public void onProgress(String url, float progress) {
						// XXX 一直是通过url来寻找任务的，真正的taskId还没用
						DownloadTask downloadTask = tasksByUrl.get(url);
						if (downloadTask != null) {
							// The worker's progress value is stored as downloadedLength as given,
							// in whatever unit the worker reports.
							downloadTask.downloadedLength = progress;
							if (listener != null) {
								listener.onTaskProgress(downloadTask, progress);
							}
						}
					}

					@Override
					public void onFailed(String url) {
						DownloadTask downloadTask = tasksByUrl.get(url);
						if (downloadTask != null) {
							downloadTask.status = TaskStatus.Failed;
							// Failed does not count as downloading, so the queued check may start
							// the next Waiting task; the failed task stays in the pending list.
							postUpdate();
							if (listener != null) {
								listener.onTaskProgress(downloadTask, 0);
								listener.onTaskFailed(downloadTask);
							}
						}
					}

					@Override
					public void onPaused(String url) {
						DownloadTask targetTask = tasksByUrl.get(url);
						if (targetTask != null) {
							targetTask.status = TaskStatus.Paused;
							postUpdate();
							if (listener != null) {
								listener.onTaskProgress(targetTask, 0);
								listener.onTaskPaused(targetTask);
							}
						}
					}

					@Override
					public void onFinished(String url) {
						DownloadTask doneTask = tasksByUrl.get(url);
						if (doneTask != null) {
							// The URL suffix overrides the extension only for mp3; other tasks
							// keep the extension set earlier, for example by onResolved.
							if (url.endsWith("mp3")) {
								doneTask.extension = "mp3";
							}
							doneTask.status = TaskStatus.Finished;
							removeFromPending(doneTask);
							// A task whose id is in the user's unlocked list gets score 0, which
							// puts it among the unscored finished tasks.
							for (int j = 0; j < UserSession.getInstance(context).unlockedMusicIds.size(); j++) {
								if (UserSession.getInstance(context).unlockedMusicIds.get(j).equals(doneTask.taskId)) {
									doneTask.score = 0;
								}
							}
							// 添加到已完成列表里
							addToFinished(doneTask);
							// 移出正在下载map
							removeWorker(doneTask.taskId);
							// Saved after the move, so the file records the task as Finished; the
							// posted check then starts the next Waiting task.
							store.save();
							postUpdate();
							if (listener != null) {
								listener.onTaskFinished(doneTask);
							}
						}
					}

					@Override
					public void onResolved(String url, int totalLength, String extension) {
						DownloadTask targetTask = tasksByUrl.get(url);
						if (targetTask != null) {
							targetTask.totalLength = totalLength;
							targetTask.url = url;
							targetTask.extension = extension;
							if (listener != null) {
								listener.onTaskProgress(targetTask, 0);
								listener.onTaskResolved(targetTask, totalLength, url, extension);
							}
						}
					}
				});
				// Registered before start so callbacks arriving from the worker can find the task.
				tasksByUrl.put(task.url, task);
				activeWorkers.put(task.taskId, worker);
				worker.start();
				return DownloadResult.DownloadSuccess;
			}
			return DownloadResult.DownloadSuccess;
		} else {
			if (listener != null) {
				listener.onRejected();
			}
			return DownloadResult.Failure;
		}
	}

	/**
	 * 从正在下载map里移除
	 * 
	 * @param taskId
	 */
	public void removeWorker(String taskId) {
		if (activeWorkers == null) {
			return;
		}
		activeWorkers.remove(taskId);
	}

	/**
	 * 从待下载列表里移除
	 * 
	 * @param task
	 */
	public void removeFromPending(DownloadTask task) {
		store.removePending(task);
	}

	/**
	 * 从已完成列表里移除
	 * 
	 * @param task
	 */
	public void removeFromFinished(DownloadTask task) {
		store.removeFinished(task);
	}

	/**
	 * 添加到已完成列表
	 * 
	 * @param task
	 */
	public void addToFinished(DownloadTask task) {
		store.addFinished(task);
	}

	public ArrayList<DownloadTask> getPendingTasks() {
		return store.getPendingList();
	}

	public ArrayList<DownloadTask> getDownloadTasks() {
		return getPendingTasks();
	}

	/**
	 * Locked tasks are the finished tasks with a non-zero score.
	 */
	public ArrayList<DownloadTask> getLockedTasks() {
		return getScoredFinishedTasks();
	}

	public ArrayList<DownloadTask> getFinishedTasks() {
		return store.getFinishedList();
	}

	public ArrayList<DownloadTask> getUnscoredFinishedTasks() {
		return store.getUnscoredFinishedTasks();
	}

	public ArrayList<DownloadTask> getScoredFinishedTasks() {
		return store.getScoredFinishedTasks();
	}

	public int getDownloadingCount() {
		return store.countDownloading();
	}

	public int getPendingCount() {
		return store.getPendingCount();
	}

	public int getFinishedCount() {
		return store.getFinishedCount();
	}

	/**
	 * Pending tasks are searched before finished ones, and the first URL match is returned.
	 */
	public DownloadTask findTaskByUrl(String url) {
		for (int i = 0; i < getPendingCount(); i++) {
			DownloadTask task = getPendingTasks().get(i);
			if (task.url.equals(url)) {
				return task;
			}
		}
		for (int i = 0; i < getFinishedCount(); i++) {
			DownloadTask task = getFinishedTasks().get(i);
			if (task.url.equals(url)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Tasks with no md5 are skipped; pending tasks are searched first.
	 */
	public DownloadTask findTaskByMd5(String md5) {
		for (int i = 0; i < getPendingCount(); i++) {
			DownloadTask task = getPendingTasks().get(i);
			if (task.md5 != null && task.md5.equals(md5)) {
				return task;
			}
		}
		for (int i = 0; i < getFinishedCount(); i++) {
			DownloadTask task = getFinishedTasks().get(i);
			if (task.md5 != null && md5.equals(task.md5)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * onTaskProgress with 0 also serves as a general refresh whenever a status changes.
	 */
	public interface DownloadListener {
		void onTaskProgress(DownloadTask task, float downloadedLength);

		void onTaskResolved(DownloadTask task, int totalLength, String url, String extension);

		void onTaskFinished(DownloadTask task);

		void onTaskPaused(DownloadTask task);

		void onTaskFailed(DownloadTask task);

		void onRejected();
	}
}
