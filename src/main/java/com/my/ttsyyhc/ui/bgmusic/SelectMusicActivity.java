/*
 * Lets the user preview the tracks listed by MusicDownloadAdapter, with row 0 being a bundled raw
 * track, delete tracks, or add more from local files or the online store. One ListView switches
 * between MusicDownloadAdapter in normal mode and DeleteMusicAdapter in edit mode, and the title
 * bars and the local-import row are toggled to match. The activity registers itself as
 * DownloadManager's listener and turns every download event into a handler message that refreshes
 * the list. Child screens are started with request code 1000, and result code 1000 from them
 * rebuilds the list.
 */
package com.my.ttsyyhc.ui.bgmusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.download.DownloadManager;
import com.my.ttsyyhc.download.DownloadTask;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class SelectMusicActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, DownloadManager.DownloadListener, MusicDownloadAdapter.DownloadActionListener
{
    private View    titleLayout;
    private View    delTitleLayout;
    private View    delButton;
    private ListView listView;
    private TextView editButton;

    private MusicDownloadAdapter adapter;
    private DeleteMusicAdapter   editAdapter;
    private View                 fromLocalLayout;

    MediaPlayer                 player;
    /**
     * Row of the current or last player. It starts at 0, which onPlayClick also reads as the raw
     * track's row when deciding whether to discard the player.
     */
    private int                 playingPosition;
    private ArrayList<DownloadTask> musicItems = new ArrayList<>();

    /**
     * The handler is created while the activity is constructed on the main thread, so download
     * callbacks routed through it refresh the adapter on that thread, whichever thread they were
     * called from.
     */
    final Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initViews();
    }

    void initViews()
    {
        setContentView(R.layout.activity_selectbgmusic);
        findViewById(R.id.back).setOnClickListener(this);
        fromLocalLayout = findViewById(R.id.selectbgmusic_fromlocal_layout);
        fromLocalLayout.setOnClickListener(this);
        titleLayout     = findViewById(R.id.title_layout);
        delTitleLayout  = findViewById(R.id.del_title_layout);

        findViewById(R.id.sel_all).setOnClickListener(this);
        findViewById(R.id.complete).setOnClickListener(this);
        delButton   = findViewById(R.id.del_btn);
        delButton.setOnClickListener(this);

        listView    = (ListView) findViewById(R.id.selectbgmusic_listview);
        editButton  = (TextView) findViewById(R.id.edit);
        editButton.setOnClickListener(this);
        
        setupAdapter();
        // DownloadManager holds its listener in a single field, so registering here replaces the
        // screen that held it before.
        DownloadManager.getInstance(this).listener = this;
    }
    
    private void setupAdapter()
    {
        // The first call creates and attaches the adapter. Later calls, after a child screen
        // reports a change, reload its data in place.
        if (adapter == null)
        {
            adapter = new MusicDownloadAdapter(this, this);
            listView.setAdapter(adapter);
        }
        else
        {
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                stopPlayer();
                finish();
                break;

            case R.id.selectbgmusic_fromlocal_layout:
            {
                stopPlayer();
                // The player is released first so no preview keeps playing while the local file
                // list is open.
                startActivityForResult(new Intent(this, LocalMusicActivity.class), 1000);
            }
            break;

            case R.id.edit:
            {
                titleLayout.setVisibility(View.GONE);
                fromLocalLayout.setVisibility(View.GONE);

                delTitleLayout.setVisibility(View.VISIBLE);
                delButton.setVisibility(View.VISIBLE);

                if (editAdapter == null)
                {
                    editAdapter = new DeleteMusicAdapter(this);
                }
                // The edit adapter is reused across visits but refreshed each time, so it shows
                // deletions and imports made since the last visit.
                editAdapter.refresh();

                listView.setAdapter(editAdapter);
            }
            break;

            case R.id.del_btn:
            {
                editAdapter.deleteSelected();
            }
            break;

            case R.id.sel_all:
            {
                editAdapter.toggleSelectAll();
            }
            break;

            case R.id.complete:
            {
                titleLayout.setVisibility(View.VISIBLE);
                fromLocalLayout.setVisibility(View.VISIBLE);

                delTitleLayout.setVisibility(View.GONE);
                delButton.setVisibility(View.GONE);

                // Leaving edit mode reloads the normal adapter's data, so tracks deleted in edit
                // mode are gone before it is reattached.
                adapter.refresh();
                editAdapter.notifyDataSetChanged();

                listView.setAdapter(adapter);
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onDataChanged()
    {
        stopPlayer();
        Intent intent = new Intent();
        setResult(1000, intent);
        finish();
    }

    @Override
    public void onFooterClick()
    {
        stopPlayer();
        startActivityForResult(new Intent(this, StoreMusicActivity.class), 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // StoreMusicActivity takes over the listener while it runs and clears it when destroyed,
        // so it is taken back here on every return, even when the result is not 1000.
        DownloadManager.getInstance(this).listener = this;
        
        // Only result 1000 refreshes the list. LocalMusicActivity sets it after a successful
        // import and StoreMusicActivity on its back button. Leaving a child any other way returns
        // RESULT_CANCELED.
        switch (resultCode)
        {
        case 1000:
            setupAdapter();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        stopPlayer();
    }
    
    private void stopPlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Position 0 is the bundled raw track, and every other position plays from a file path.
     */
    @Override
    public void onPlayClick(int position, String path)
    {
        // For example, while row 2 plays, tapping row 2 stops it, tapping row 3 reuses the same
        // player after reset, and tapping row 0 discards it and creates a new one from the raw
        // resource.
        if (position == playingPosition && player != null && player.isPlaying())
        {
            adapter.setSelectedPosition(-1);
            adapter.notifyDataSetChanged();
            player.stop();
            player.release();
            player = null;
        }
        else
        {
            // A player from MediaPlayer.create cannot be reused for a file source, nor the
            // reverse, so it is released when switching to or from position 0, whatever its state.
            if ((playingPosition == 0 || position == 0) && player != null)
            {
                adapter.setSelectedPosition(-1);
                player.release();
                player = null;
            }

            if (position == 0)
            {
                player = MediaPlayer.create(this, R.raw.diamond);
            }
            else
            {
                try
                {
                    if (player == null)
                    {
                        player = new MediaPlayer();
                    }
                    // reset is needed when the player is reused from a previous file, so that
                    // setDataSource is accepted.
                    player.reset();
                    player.setDataSource(path);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // If setting the data source fails, playingPosition and the highlight stay
                    // unchanged.
                    return;
                }
            }
            playingPosition = position;
            try
            {
                player.setOnCompletionListener(this);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setOnErrorListener(this);
                player.setOnPreparedListener(this);
                // The raw-track player came from create and is already prepared, so calling
                // prepareAsync on it would throw IllegalStateException; it is started directly.
                if (position == 0) onPrepared(player); else player.prepareAsync();
                // Unlike onPrepared, this highlights the row at once, while the file is still
                // preparing.
                adapter.setSelectedPosition(playingPosition);
                adapter.notifyDataSetChanged();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Completion clears the highlight but leaves the player in place for the next tap.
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
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // false tells MediaPlayer the error was not handled, so it follows with onCompletion,
        // which clears the highlight once more.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer)
    {
        mediaplayer.start();
        adapter.setSelectedPosition(playingPosition);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTaskProgress(DownloadTask task, float progress)
    {
        // Whatever its arguments, each download event only triggers a full list reload through the
        // handler.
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
