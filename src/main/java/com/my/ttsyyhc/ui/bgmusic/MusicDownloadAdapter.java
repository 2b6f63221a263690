/*
 * Backs the background music picker. It lists a built-in track and finished unscored tasks, then
 * coin-locked tasks, then download tasks, followed by one footer row. loadLists builds these three
 * lists from DownloadManager and also registers the user's online music with the manager as paused
 * tasks. refresh caches the list sizes that getView uses to map a flat position onto one list.
 * Tapping a store row sets it as background music, a locked row opens an unlock, trial or cancel
 * dialog, and download rows get a status button that starts or pauses the task. Changes of the
 * chosen music are reported through DownloadActionListener.
 */
package com.my.ttsyyhc.ui.bgmusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.ttsyyhc.MyApplication;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.base.ui.DialogUtils;
import com.my.ttsyyhc.bl.bizinterface.MusicListApi;
import com.my.ttsyyhc.bl.bizinterface.model.BgMusicItem;
import com.my.ttsyyhc.bl.bizinterface.model.UserMusicItems;
import com.my.ttsyyhc.bl.coin.CoinPurchaseHelper;
import com.my.ttsyyhc.bl.coin.PurchaseCallback;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.bl.config.EventTracker;
import com.my.ttsyyhc.download.DownloadManager;
import com.my.ttsyyhc.download.DownloadTask;
import com.my.ttsyyhc.bl.music.UserMusicManager;
import com.my.ttsyyhc.bl.pay.PayInfoManager;
import com.my.ttsyyhc.bl.prefs.AppSettings;
import com.my.ttsyyhc.bl.user.UserSession;

import java.io.File;
import java.util.ArrayList;

public class MusicDownloadAdapter extends BaseAdapter {
    private ArrayList<DownloadTask> downloadList;
    private ArrayList<DownloadTask> lockedList;
    private ArrayList<DownloadTask> storeList;

    private Drawable playIcon;
    private Drawable pauseIcon;
    /**
     * Cached list sizes read by getView's range checks; both refresh and getCount recompute them.
     */
    private int downloadCount;
    private int lockedCount;
    private int storeCount;
    private DownloadActionListener listener;
    private Context context;
    /**
     * The row that shows the pause icon instead of the play icon; -1 matches no row.
     */
    private int selectedPosition = -1;

    private void loadLists() {
        // lockedList keeps the list object the manager returns, while downloadList is copied into
        // a new ArrayList.
        this.lockedList = DownloadManager.getInstance(MyApplication.getInstance()).getLockedTasks();
        this.downloadList = new ArrayList<DownloadTask>(DownloadManager.getInstance(MyApplication.getInstance()).getDownloadTasks());
        ArrayList<DownloadTask> finishedList = DownloadManager.getInstance(MyApplication.getInstance()).getUnscoredFinishedTasks();

        //内置的默认背景音乐
        DownloadTask task = new DownloadTask();
        // A score of 0 and source Raw mark the built-in track as free and backed by the raw
        // resource R.raw.diamond rather than by a url.
        task.name="钻石";
        task.score=0;
        task.source = DownloadTask.TaskSource.Raw;
        task.rawResId=R.raw.diamond;
        task.fileSize = "3.9";

        if (this.storeList == null) {
            this.storeList = new ArrayList<DownloadTask>();
        }
        else {
            this.storeList.clear();
        }
        // storeList is cleared before the built-in track is inserted at index 0, so that track is
        // always the first row, ahead of the finished tasks.
        this.storeList.add(0,task);
        this.storeList.addAll(finishedList);

        //从用户在线列表导入
        MusicListApi userMusicService = new MusicListApi();
        // Uses this.context, so context has to be set before refresh; the constructor assigns it
        // first.
        UserMusicItems onlineMusic = userMusicService.loadUserMusic(this.context);
        if (onlineMusic!=null) {
            for(int i=0;i<onlineMusic.items.size();i++) {
                BgMusicItem item = onlineMusic.items.get(i);

                DownloadTask musicTask = new DownloadTask();
                musicTask.taskId = item.id;
                musicTask.score = 0;
                // The local path is the music directory followed by the last path segment of the
                // name plus ".mp3", e.g. name "albums/rain" gives the music directory followed by
                // "rain.mp3".
                musicTask.localPath = String.format("%s%s.mp3", AppPathConfig.getMusicDir(), new File(item.name).getName());
                musicTask.url = item.url;
                musicTask.name = item.name;
                musicTask.fileSize = item.size;
                musicTask.md5 = item.md5;
                // Imported items are free (score 0) and marked Local, which the unlock and delete
                // code test for.
                musicTask.source = DownloadTask.TaskSource.Local;
                musicTask.extension = "mp3";
                // Handed to DownloadManager as paused tasks after the three lists above were
                // already read from it, rather than added to those lists here.
                DownloadManager.getInstance(this.context).addPausedTask(musicTask);
            }
        };

    }
    /**
     * Reloads all three lists, which also re-imports the online music, and caches their sizes for
     * getView.
     */
    public void refresh() {
        this.loadLists();
        this.downloadCount = downloadList != null ? downloadList.size() : 0;
        this.lockedCount = lockedList != null ? lockedList.size() : 0;
        this.storeCount = storeList != null ? storeList.size() : 0;
    }

    public MusicDownloadAdapter(DownloadActionListener listener, Context context) {
        this.listener = listener;
        this.context = context;

        //加载三个列表
        this.refresh();
        // Loaded once and shared by every row for the selection state.
        this.playIcon = context. getResources().getDrawable(R.drawable.download_music_play);
        this.pauseIcon = context.getResources().getDrawable(R.drawable.download_music_pause);
    }

    public void setSelectedPosition(int selectedPosition)
    {
       this.selectedPosition = selectedPosition;
    }
    @Override
    public int getCount() {
        this.downloadCount = this.downloadList != null ? this.downloadList.size() : 0;
        this.lockedCount = this.lockedList != null ? this.lockedList.size() : 0;
        this.storeCount = this.storeList != null ? this.storeList.size() : 0;
        // The extra row is the footer, always at the last position. E.g. 1 store, 2 locked and 3
        // download tasks give 7 rows, with the footer at position 6.
        return this.downloadCount + this.lockedCount + this.storeCount + 1;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void bindFooter(MusicItemViewHolder holder, int position) {
        // The footer shows only the title layout, with the footer click. Every other row hides
        // that layout and shows the info layout, since a recycled view may carry either state.
        if (position == this.getCount() - 1) {
            holder.titleLayout.setVisibility(View.VISIBLE);
            holder.titleLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFooterClick();
                    }
                }
            });
            holder.infoLayout.setVisibility(View.GONE);
        } else {
            holder.titleLayout.setVisibility(View.GONE);
            holder.infoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindStoreItem(MusicItemViewHolder holder, final int position, View convertView) {
        // Store rows come first, so position indexes storeList directly; position 0 is the
        // built-in track.
        final DownloadTask task = this.storeList.get(position);
        holder.titleText.setText(task.name);
        holder.selectIcon.setImageResource(R.drawable.download_music_play);
        String backgroundMusic = AppSettings.getInstance(this.context).getBackgroundMusicName();
        // The check mark appears when the name matches the saved background music name, ignoring
        // case; getView hides it before each bind.
        if (task.name.equalsIgnoreCase(backgroundMusic)) {
            holder.selectedCheck.setVisibility(View.VISIBLE);
        }

        String info = String.format("已解锁  %sMB", task.fileSize);
        holder.subtitleText.setText(info);
        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                //点击条目即设为背景音乐
                AppSettings.getInstance(MusicDownloadAdapter.this.context).setBackgroundMusicName(task.name);
                // notifyDataSetChanged moves the check mark to this row, and onDataChanged tells
                // the listener the choice changed.
                MusicDownloadAdapter.this.notifyDataSetChanged();
                MusicDownloadAdapter.this.listener.onDataChanged();
            }
        });
        holder.selectIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Store and locked rows pass localPath to onPlayClick; download rows pass the
                    // url instead.
                    listener.onPlayClick(position, task.localPath);
                }
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void bindLockedItem(final MusicItemViewHolder holder, final int position, View convertView) {
        //分配标题和副标题的空间
        holder.infoLayout.setVisibility(View.VISIBLE);
        holder.infoLayout.setVisibility(View.VISIBLE);

        // Locked rows follow the store rows: with 3 store rows, position 4 maps to lockedList
        // index 1.
        final int itemIndex = position - this.storeCount;
        final DownloadTask task = this.lockedList.get(itemIndex);
        holder.titleText.setText(task.name);
        // E.g. score 30 and fileSize "3.9" show "30金币  3.9MB"; a score of 0 shows the unlocked
        // label instead.
        String info = String.format("%d金币  %sMB", task.score, task.fileSize);
        if (task.score == 0) {
            info = String.format("已解锁  %sMB", task.fileSize);
        }
        holder.subtitleText.setText(info);
        holder.selectIcon.setImageResource(R.drawable.download_music_play);
        String backgroundMusic = AppSettings.getInstance(this.context).getBackgroundMusicName();
        if (task.name.equalsIgnoreCase(backgroundMusic)) {
            holder.selectedCheck.setVisibility(View.VISIBLE);
        }
        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                String messageInfo = "背景音乐解锁后，可永久使用";
                String okText = String.format("解锁(%d金币)", task.score);
                String noText = "试用";
                String cancelText = "取消";
                // Choice 0 unlocks the track with coins, choice 1 applies it as background music
                // without paying, and any other choice does nothing.
                DialogUtils.showThreeButtonDialog(context, messageInfo, okText, noText, cancelText, new DialogUtils.OnChoiceListener() {
                    @Override
                    public void onChoice(int which) {
                        if (which == 0) {
                            CoinPurchaseHelper purchaseHelper = CoinPurchaseHelper.getInstance(MusicDownloadAdapter.this.context);
                            purchaseHelper.spendCoins(task.score, new PurchaseCallback() {
                                @Override
                                public void onPurchaseConfirmed() {
                                    // Runs only after CoinPurchaseHelper confirms the spend.
                                    // Clearing score makes the row show as unlocked the next time
                                    // it is bound.
                                    task.score = 0;
                                    // The unlock is recorded by source: Store tasks are added to
                                    // the user's unlocked ids and pay info is updated, while Local
                                    // tasks are synced through UserMusicManager. Any other source
                                    // gets only the score change.
                                    if (task.source == DownloadTask.TaskSource.Store) {
                                        UserSession.getInstance(MusicDownloadAdapter.this.context).addUnlockedMusic(task.taskId);
                                        PayInfoManager.getInstance(MusicDownloadAdapter.this.context).update();
                                    } else if (task.source == DownloadTask.TaskSource.Local) {
                                        UserMusicManager userMusicManager = UserMusicManager.getInstance(MusicDownloadAdapter.this.context);
                                        userMusicManager.syncSong(task);
                                    }
                                    // DownloadManager is saved after the score change; then the
                                    // spend is reported and the track becomes the background
                                    // music.
                                    DownloadManager.getInstance(MusicDownloadAdapter.this.context).save();
                                    EventTracker.reportEvent(MusicDownloadAdapter.this.context, "Music_Coin_Consume", task.name);
                                    AppSettings.getInstance(MusicDownloadAdapter.this.context).setBackgroundMusicName(task.name);
                                    MusicDownloadAdapter.this.listener.onDataChanged();
                                }
                            });
                        }
                        else if (which == 1) {
                            // Trial sets the track as background music without spending coins and
                            // leaves its score unchanged.
                            AppSettings.getInstance(MusicDownloadAdapter.this.context).setBackgroundMusicName(task.name);
                            MusicDownloadAdapter.this.notifyDataSetChanged();
                            MusicDownloadAdapter.this.listener.onDataChanged();
                        }
                    }
                });
            }
        });
        holder.selectIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPlayClick(position, task.localPath);
                }
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void bindDownloadItem(MusicItemViewHolder holder, final int position, View convertView) {
        holder.infoLayout.setVisibility(View.VISIBLE);

        // Download rows come last: with 1 store and 2 locked rows, position 5 maps to downloadList
        // index 2. An index past the end of the list leaves the row unbound.
        int itemIndex = position - this.storeCount - this.lockedCount;
        if (itemIndex < this.downloadList.size()) {
            final DownloadTask task = this.downloadList.get(itemIndex);

            holder.titleText.setText(task.name);
            String info = String.format("%d金币  %sMB", task.score, task.fileSize);
            if (task.score == 0) {
                info = String.format("已解锁  %sMB", task.fileSize);
            }
            holder.subtitleText.setText(info);
            this.bindDownloadStatus(holder, task);
            // Download rows have no row click; only the status button and the play icon respond.
            convertView.setOnClickListener(null);
            holder.selectIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onPlayClick(position, task.url);
                    }
                }
            });
        }
    }

    private void bindDownloadStatus(final MusicItemViewHolder holder, final DownloadTask task) {
        // The button is shown for every download row. getView hides it first, so store and locked
        // rows keep it hidden.
        holder.actionButton.setVisibility(View.VISIBLE);

        if (task == null) {
            holder.actionButton.setText("下载");
            holder.actionButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    DownloadManager.getInstance(MusicDownloadAdapter.this.context).startTask(task);
                }
            });
        } else {
            // Label and action follow the status. A running download shows its percent and pauses
            // on tap; Paused, Waiting and Failed all start the task on tap; Finished does nothing
            // on tap.
            switch (task.status) {
                case Finished: {
                    holder.actionButton.setText("已下载");
                    holder.actionButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                        }
                    });

                }
                break;
                case Downloading: {
                    // Percent downloaded, e.g. 512 of 2048 bytes shows "25%"; 0% until the length is known.
                    float percentage = task.totalLength > 0 ? 100.0f * task.downloadedLength / task.totalLength : 0;
                    holder.actionButton.setText(String.format("%.0f%%", percentage));
                    holder.actionButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            DownloadManager.getInstance(context).pauseTask(task);
                        }
                    });
                }
                break;
                case Paused: {
                    holder.actionButton.setText("下载");
                    holder.actionButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            DownloadManager.getInstance(context).startTask(task);
                        }
                    });
                }
                break;
                case Waiting: {
                    holder.actionButton.setText("等待下载");
                    holder.actionButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            DownloadManager.getInstance(context).startTask(task);
                        }
                    });
                }
                break;
                case Failed: {
                    holder.actionButton.setText("下载失败");
                    holder.actionButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            DownloadManager.getInstance(context).startTask(task);
                        }
                    });
                }
                break;
            }
        }
    }

    void bindSelection(MusicItemViewHolder holder, int position) {
        // Runs after the bind methods, so it overrides the play image they set, using the pause
        // icon on the selected row.
        if (position == this.selectedPosition) {
            holder.selectIcon.setImageDrawable(this.pauseIcon);
        } else {
            holder.selectIcon.setImageDrawable(this.playIcon);
        }
    }


    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MusicItemViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.selectmusic_item,
                    null);
            holder = new MusicItemViewHolder();
            holder.titleLayout = convertView.findViewById(R.id.part_title_layout);

            holder.selectIcon = (ImageView) convertView.findViewById(R.id.selectmusic_img);
            holder.titleText = (TextView) convertView.findViewById(R.id.localmusic_title);
            holder.infoLayout = convertView.findViewById(R.id.bgm_info_layout);
            holder.subtitleText = (TextView)convertView.findViewById(R.id.localmusic_subtitle);
            holder.selectedCheck = (ImageView) convertView.findViewById(R.id.selectmusic_rightselect);
            holder.actionButton = (TextView) convertView.findViewById(R.id.selectmusic_rightbtn_title);
            convertView.setTag(holder);
        } else {
            holder = (MusicItemViewHolder) convertView.getTag();
        }

        // A recycled row may still show the check mark or status button from another position, so
        // both are hidden before binding; the bind methods show them again where needed.
        holder.selectedCheck.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.GONE);
        // The footer position lies past all three ranges below, so neither a bind method nor
        // bindSelection runs for it.
        this.bindFooter(holder,position);

        if (position < this.storeCount) {
            this.bindStoreItem(holder,position,convertView);
            this.bindSelection(holder,position);
        } else if (position >= this.storeCount && position < this.storeCount + this.lockedCount) {
            this.bindLockedItem(holder,position,convertView);
            this.bindSelection(holder,position);
        } else if (position >= this.storeCount + this.lockedCount && position < this.storeCount + this.lockedCount + this.downloadCount) {
            this.bindDownloadItem(holder,position,convertView);
            this.bindSelection(holder,position);
        }

        // The icon is made visible on every row, including the footer.
        holder.selectIcon.setVisibility(View.VISIBLE);
        return convertView;
    }

    /**
     * Cached in the row view's tag so recycled rows skip findViewById.
     */
    private static class MusicItemViewHolder {
        ImageView selectIcon;
        TextView titleText;
        TextView subtitleText;
        View infoLayout;
        TextView actionButton;
        ImageView selectedCheck;
        View titleLayout;
    }

    /**
     * onPlayClick receives either a local path or a url, depending on the row type; onDataChanged
     * follows a change of background music.
     */
    public interface DownloadActionListener {
        void onFooterClick();
        void onPlayClick(int position, String path);
        void onDataChanged();
    }
}
