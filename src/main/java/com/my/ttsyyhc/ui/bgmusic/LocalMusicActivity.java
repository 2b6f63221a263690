/*
 * Lists music files on the device through LocalMusicAdapter, previews them, and imports one into
 * the app's music directory as a finished local download. One MediaPlayer serves all rows.
 * onPlayClick resets it and prepares it asynchronously, onPrepared starts it and highlights the
 * row, and the completion and error callbacks clear the highlight. A successful import copies the
 * file, records and saves a DownloadTask in DownloadManager, and finishes with result code 1000,
 * which SelectMusicActivity takes as its signal to rebuild its list.
 */
package com.my.ttsyyhc.ui.bgmusic;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.my.util.FileUtils2;
import com.my.util.FileUtils;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.base.ui.DialogUtils;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.music.LocalMusicItem;
import com.my.ttsyyhc.download.DownloadManager;
import com.my.ttsyyhc.download.DownloadTask;

import java.io.File;
import java.io.IOException;

public class LocalMusicActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, LocalMusicAdapter.MusicItemListener
{
	private ListView listView;
	private LocalMusicAdapter adapter;
	MediaPlayer player;
	/**
	 * Row whose track was last requested. It starts at 0, but a first tap on row 0 still goes to
	 * the preparing branch because the player is null then.
	 */
	private int playingIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initViews();
	}

	void initViews()
	{
		setContentView(R.layout.activity_localmusic);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.tip).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.localbgmusic_listview);
		adapter = new LocalMusicAdapter(this, this);
		listView.setAdapter(adapter);

		// With no local files, the list is swapped for a reminder view.
		if (adapter.getCount() == 0)
		{
			findViewById(R.id.noItemRemind).setVisibility(View.VISIBLE);
			findViewById(R.id.localbgmusic_listview).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back:
				// The player is released here only while it is playing. A preparing, prepared or
				// finished player is released in onDestroy.
				if (player != null && player.isPlaying())
				{
					player.stop();
					player.release();
					player = null;
				}
				finish();
				break;

			case R.id.tip:
				DialogUtils.showMessageDialog(this, null, "您可以通过“QQ音乐”下载音乐到本地。");
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(int position, final LocalMusicItem musicItem)
	{
		DialogUtils.showImportDialog(LocalMusicActivity.this, musicItem,
				new DialogUtils.OnNameConfirmListener()
				{
					@Override
					public void onNameConfirmed(String name)
					{
						if(!new File(musicItem.path).exists())
						{
							Toast.makeText(LocalMusicActivity.this, "文件不存在，请重新选择", Toast.LENGTH_LONG).show();
						}
						else {
							// The target is the music dir plus the user-entered name, e.g. name
							// "a" gives "<musicDir>a.mp3". A name whose file exists is refused below.
							String newMusicFileName = String.format("%s%s.mp3", AppPathConfig.getMusicDir(), name);
							// Duplicates are found by content hash, so the same file under a new
							// name is still refused. The hash also becomes the task id.
							String musicFileMd5 = FileUtils2.getFileHash(musicItem.path);
							if (DownloadManager.getInstance(LocalMusicActivity.this).findTaskByMd5(musicFileMd5) != null) {
								Toast.makeText(LocalMusicActivity.this, "该文件已经导入", Toast.LENGTH_LONG).show();
							} else if (new File(newMusicFileName).exists()) {
								Toast.makeText(LocalMusicActivity.this, "该名称已被使用，请换一个名称", Toast.LENGTH_LONG).show();
							} else {
								if (FileUtils.copyFile(musicItem.path, newMusicFileName)) {
									DownloadTask task = new DownloadTask();
									task.md5 = musicFileMd5;
									task.taskId = musicFileMd5;
									task.score = 50;
									task.localPath = newMusicFileName;
									task.source = DownloadTask.TaskSource.Local;
									task.url = "";
									task.name = name;
									task.extension = "mp3";
									// Size is shown in megabytes with one decimal. For example,
									// 3670016 bytes / 1024 / 1024 = 3.5 gives "3.5".
									task.fileSize = String.format("%.1f", musicItem.size / 1024.0 / 1024.0);
									DownloadManager.getInstance(LocalMusicActivity.this).addFinishedTask(task);
									// The task is recorded and saved before the result is set, so
									// it is already in DownloadManager when the caller refreshes.
									DownloadManager.getInstance(LocalMusicActivity.this).save();

									Intent intent = new Intent();
									LocalMusicActivity.this.setResult(1000, intent);

									LocalMusicActivity.this.finish();
								} else {
									Toast.makeText(LocalMusicActivity.this, "无法导入，请检查是否内存不足", Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				});
	}

	@Override
	public void onPlayClick(int position, LocalMusicItem musicItem)
	{
		// Tapping the row that is currently playing stops and releases the player. Any other tap
		// restarts playback for the tapped row, including a tap on the same row while it is still
		// preparing.
		if (position == playingIndex && player != null && player.isPlaying())
		{
			adapter.setSelectedPosition(-1);
			adapter.notifyDataSetChanged();
			player.stop();
			player.release();
			player = null;
		}
		else
		{
			if (player == null)
			{
				player = new MediaPlayer();
			}
			playingIndex = position;
			try
			{
				// reset puts a reused player back in the idle state so setDataSource is allowed
				// again. If any call here throws, the exception is only logged and no row is
				// highlighted, since highlighting waits for onPrepared.
				player.reset();
				player.setOnCompletionListener(this);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnErrorListener(this);
				player.setOnPreparedListener(this);
				player.setDataSource(musicItem.path);
				player.prepareAsync();
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			} catch (SecurityException e)
			{
				e.printStackTrace();
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// After completion the player is kept, not released, so the next tap can reuse it.
		if (adapter != null)
		{
			adapter.setSelectedPosition(-1);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		try
		{
			if (player != null)
			{
				player.release();
				player = null;
			}
			Toast.makeText(this, "播放出错，请稍候重试", Toast.LENGTH_LONG).show();
			adapter.setSelectedPosition(-1);
			adapter.notifyDataSetChanged();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Returning false makes MediaPlayer call onCompletion as well, which clears the highlight
		// again.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer)
	{
		mediaplayer.start();
		adapter.setSelectedPosition(playingIndex);
		adapter.notifyDataSetChanged();
	}

}
