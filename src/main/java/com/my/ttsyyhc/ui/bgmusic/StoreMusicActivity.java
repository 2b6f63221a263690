/*
 * Fetches the online background-music catalog, shows it grouped in an expandable list, and
 * previews a track by streaming its URL. loadMusic runs MusicListApi on an AsyncTask and posts the
 * outcome to a main-thread handler, which either fills the list or shows a failure tip. While this
 * screen is open it is DownloadManager's listener, and each download event only asks the adapter
 * to redraw. One MediaPlayer is reused for previews, and the playing group and child indexes are
 * kept so the adapter can highlight that row.
 */
package com.my.ttsyyhc.ui.bgmusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.bizinterface.MusicListApi;
import com.my.ttsyyhc.bl.bizinterface.model.BgMusicItem;
import com.my.ttsyyhc.bl.bizinterface.model.BgMusicItems;
import com.my.ttsyyhc.download.DownloadManager;
import com.my.ttsyyhc.download.DownloadTask;

import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class StoreMusicActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, DownloadManager.DownloadListener, BgMusicExpandableAdapter.OnMusicClickListener
{
	ExpandableListView						listView;
	private TextView						failTip;
	ArrayList<BgMusicItems>					musicGroups;
	MusicListApi							musicService;
	MediaPlayer								player;
	BgMusicExpandableAdapter				adapter;
	/**
	 * Group and child of the track being previewed; onPrepared highlights them once the stream is
	 * ready.
	 */
	int										playingGroup, playingChild;

	final Handler	handler	= new Handler()
							{
								public void handleMessage(Message msg)
								{
									// Download events can arrive before the catalog has loaded,
									// when no adapter exists yet.
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
							};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initViews();
		loadMusic();

		// The listener field is shared, so this replaces SelectMusicActivity's registration until
		// that screen takes it back on return.
		DownloadManager.getInstance(this).listener = this;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The listener is cleared only if it is still this activity, so a screen that registered
		// later keeps its registration.
		if (DownloadManager.getInstance(this).listener == this)
		{
			DownloadManager.getInstance(this).listener = null;
		}

		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	void initViews()
	{
		setContentView(R.layout.activity_storemusic);
		findViewById(R.id.back).setOnClickListener(this);

		failTip = (TextView) findViewById(R.id.fail_tip);
		listView = (ExpandableListView) findViewById(R.id.exp_list);
	}

	void loadMusic()
	{
		findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);

		// Created here on the main thread, so the callback's messages update views on that thread
		// whichever thread MusicListApi calls back on. what 0 carries the list in obj, and what 1
		// signals failure.
		final Handler resultHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 0:
				{
					ArrayList<BgMusicItems> resultData = (ArrayList<BgMusicItems>) msg.obj;

					showMusic(resultData);
					findViewById(R.id.loading_layout).setVisibility(View.GONE);
					failTip.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
					break;

				case 1:
					findViewById(R.id.loading_layout).setVisibility(View.GONE);
					failTip.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					break;

				default:
					break;
				}
			}
		};

		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				// The service object is created once and kept in a field.
				if (musicService == null)
					musicService = new MusicListApi();

				musicService.loadMusicList(false, new MusicListApi.MusicListCallback()
				{
					@Override
					public void onLoaded(ArrayList<BgMusicItems> musicList)
					{
						Message message = new Message();
						message.what = 0;
						message.obj = musicList;
						resultHandler.sendMessage(message);
					}

					@Override
					public void onFailure()
					{
						Message message = new Message();
						message.what = 1;
						resultHandler.sendMessage(message);
					}
				}, StoreMusicActivity.this);

				musicService.refreshUserMusic(StoreMusicActivity.this);

				return null;
			}
		}.execute(new Void[0]);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back:
				Intent intent = new Intent();
				// Result 1000 makes SelectMusicActivity rebuild its list on return.
				setResult(1000, intent);
				finish();
				break;
			default:
				break;
		}
	}

	private void showMusic(ArrayList<BgMusicItems> arrayList)
	{
		failTip.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		musicGroups = arrayList;
		// A new adapter is built for each loaded result, with this activity as its click listener.
		adapter = new BgMusicExpandableAdapter(arrayList, this, this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onMusicClick(BgMusicItem musicItem, boolean isPlaying, int groupIndex, int childIndex)
	{
		// isPlaying comes from the adapter. If it says playing but the player is not playing yet,
		// for example while still preparing, the tap changes nothing.
		if (isPlaying)
		{
			if (player != null && player.isPlaying())
			{
				adapter.setSelectedPosition(-1, -1);
				adapter.notifyDataSetChanged();
				player.stop();
				player.release();
				player = null;
			}
		}
		else
		{
			if (player == null)
			{
				player = new MediaPlayer();
			}
			playingGroup = groupIndex;
			playingChild = childIndex;
			// The row is highlighted right after prepareAsync and again in onPrepared. If any call
			// throws, the exception is only logged and the highlight stays as it was.
			try
			{
				player.reset();
				player.setOnCompletionListener(this);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnErrorListener(this);
				player.setOnPreparedListener(this);
				player.setDataSource(musicItem.url);
				player.prepareAsync();
				adapter.setSelectedPosition(playingGroup, playingChild);
				adapter.notifyDataSetChanged();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (adapter != null)
		{
			adapter.setSelectedPosition(-1, -1);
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
			adapter.setSelectedPosition(-1, -1);
			adapter.notifyDataSetChanged();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Because false is returned, MediaPlayer follows up with onCompletion, which clears the
		// highlight a second time.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer)
	{
		mediaplayer.start();
		adapter.setSelectedPosition(playingGroup, playingChild);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTaskProgress(DownloadTask task, float progress)
	{
		// Event details are ignored; the handler only redraws the list.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onTaskResolved(DownloadTask task, int totalLength, String url, String extension)
	{
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onTaskFinished(DownloadTask task)
	{
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onTaskFailed(DownloadTask task)
	{
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onTaskPaused(DownloadTask task)
	{
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onRejected()
	{
		handler.sendEmptyMessage(0);
	}

}
