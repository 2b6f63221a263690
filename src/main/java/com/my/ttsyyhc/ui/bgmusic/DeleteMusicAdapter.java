/*
 * Backs a selectable list for deleting background music: finished unscored tasks first, then
 * locked tasks, then download tasks, all read from DownloadManager. refresh reloads the three
 * lists and caches their sizes. getView and getItemAt map a flat position onto one list by
 * subtracting the sizes of the lists before it. Tapping a row toggles its task in selectedItems,
 * compared by reference, and toggleSelectAll fills or empties that list. deleteSelected removes
 * each selected task's files and manager entries on a worker thread, then reloads the lists and
 * redraws through a Handler.
 */
package com.my.ttsyyhc.ui.bgmusic;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import com.my.ttsyyhc.bl.bizinterface.DeleteMusicApi;
import com.my.ttsyyhc.bl.bizinterface.MusicListApi;
import com.my.ttsyyhc.download.DownloadManager;
import com.my.ttsyyhc.download.DownloadTask;
import com.my.ttsyyhc.bl.prefs.AppSettings;

import java.io.File;
import java.util.ArrayList;

public class DeleteMusicAdapter extends BaseAdapter {
    AlertDialog progressDialog;
    DeleteMusicApi remoteDeleter;
    MusicListApi userMusicService;
    private ArrayList<DownloadTask> downloadList;
    private ArrayList<DownloadTask> lockedList;
    private ArrayList<DownloadTask> storeList;

    private Context context;
    /**
     * Cached sizes of the three lists, read by getView's range checks and by getItemAt; both
     * refresh and getCount recompute them.
     */
    private int downloadCount;
    private int lockedCount;
    private int storeCount;
    /**
     * Tasks chosen for deletion. Membership is tested with ==, so this holds the same DownloadTask
     * objects as the three lists, and deleteSelected replaces it with a new empty list when it
     * finishes.
     */
    private ArrayList<DownloadTask> selectedItems;

    public DeleteMusicAdapter(Context context) {
        // refresh can run before context is assigned because loadLists reaches DownloadManager
        // through MyApplication.getInstance(), not through this.context.
        this.refresh();
        this.context = context;
        this.selectedItems = new ArrayList<DownloadTask>();

    }

    public void refresh() {
        this.loadLists();
        this.downloadCount = downloadList != null ? downloadList.size() : 0;
        this.lockedCount = lockedList != null ? lockedList.size() : 0;
        this.storeCount = storeList != null ? storeList.size() : 0;
    }

    private void loadLists() {
        this.lockedList = DownloadManager.getInstance(MyApplication.getInstance()).getLockedTasks();
        // downloadList is a new ArrayList built over the manager's download tasks, while
        // lockedList keeps the list object the manager returns.
        this.downloadList = new ArrayList<DownloadTask>(DownloadManager.getInstance(MyApplication.getInstance()).getDownloadTasks());
        ArrayList<DownloadTask> finishedList = DownloadManager.getInstance(MyApplication.getInstance()).getUnscoredFinishedTasks();

        // storeList is cleared and refilled in place rather than replaced, so the same list object
        // persists across refreshes.
        if (this.storeList == null) {
            this.storeList = new ArrayList<DownloadTask>();
        } else {
            this.storeList.clear();
        }
        this.storeList.addAll(finishedList);
    }

    @Override
    public int getCount() {
        // Counts are recomputed on every call, so the row total always equals the current sizes of
        // the three lists.
        this.downloadCount = this.downloadList != null ? this.downloadList.size() : 0;
        this.lockedCount = this.lockedList != null ? this.lockedList.size() : 0;
        this.storeCount = this.storeList != null ? this.storeList.size() : 0;
        return this.downloadCount + this.lockedCount + this.storeCount;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void bindStoreItem(DeleteMusicViewHolder holder, int position, View convertView) {
        // Store rows come first, so position is used directly as the storeList index.
        DownloadTask task = this.storeList.get(position);
        holder.titleView.setText(task.name);
        String backgroundMusic = AppSettings.getInstance(this.context).getBackgroundMusicName();
        if (task.name.equalsIgnoreCase(backgroundMusic)) {
        }
        // Store rows always show the unlocked label with the size, e.g. fileSize "3.9" gives "已解锁
        // 3.9MB".
        String info = String.format("已解锁  %sMB", task.fileSize);
        holder.subtitleView.setText(info);
        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void bindLockedItem(final DeleteMusicViewHolder holder, final int position, View convertView) {
        // Locked rows follow the store rows, e.g. with 2 store rows, position 3 maps to lockedList
        // index 1.
        final int itemIndex = position - this.storeCount;
        final DownloadTask task = this.lockedList.get(itemIndex);
        holder.titleView.setText(task.name);
        // Shows the coin price and size, e.g. score 30 and fileSize "3.9" give "30金币  3.9MB"; a
        // score of 0 switches to the unlocked label.
        String info = String.format("%d金币  %sMB", task.score, task.fileSize);
        if (task.score == 0) {
            info = String.format("已解锁  %sMB", task.fileSize);
        }
        holder.subtitleView.setText(info);
        String backgroundMusic = AppSettings.getInstance(this.context).getBackgroundMusicName();
        if (task.name.equalsIgnoreCase(backgroundMusic)) {
        }
        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });

    }

    @SuppressLint("DefaultLocale")
    private void bindDownloadItem(DeleteMusicViewHolder holder, int position, View convertView) {
        // Download rows come last: with 2 store and 3 locked rows, position 6 maps to downloadList
        // index 1. An index past the end of the list leaves the row as it was.
        int itemIndex = position - this.storeCount - this.lockedCount;
        if (itemIndex < this.downloadList.size()) {
            final DownloadTask task = this.downloadList.get(itemIndex);
            holder.titleView.setText(task.name);
            String info = String.format("%d金币  %sMB", task.score, task.fileSize);
            if (task.score == 0) {
                info = String.format("已解锁  %sMB", task.fileSize);
            }
            holder.subtitleView.setText(info);
            convertView.setOnClickListener(null);
        }
    }

    @SuppressLint("HandlerLeak")
    public void deleteSelected() {
        // Kept in a field so the Handler can dismiss it once the worker thread has finished.
        this.progressDialog = DialogUtils.showProgressDialog(this.context, "删除中，请稍候");
        // A Handler built with no arguments uses the looper of the thread that calls
        // deleteSelected. The adapter reload and the dialog dismissal therefore happen there, not
        // on the worker thread.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                DeleteMusicAdapter.this.refresh();
                DeleteMusicAdapter.this.notifyDataSetChanged();
                DeleteMusicAdapter.this.progressDialog.dismiss();
            }
        };
        //删除背景乐
        new Thread(new Runnable() {

            @Override
            public void run() {

                DeleteMusicAdapter.this.remoteDeleter = new DeleteMusicApi(DeleteMusicAdapter.this.context);

                for (int i = 0; i < selectedItems.size(); i++) {
                    DownloadTask item = selectedItems.get(i);

                    // Only Local tasks whose url is longer than 10 characters and whose taskId is
                    // shorter than 10 are also deleted through the remote user API. Every selected
                    // task still has its files and manager entries removed below.
                    if (item.source == DownloadTask.TaskSource.Local && item.url.length() > 10 && item.taskId.length() < 10) {
                        //Use Remote User API
                        DeleteMusicAdapter.this.remoteDeleter.deleteUserMusic(item.taskId, null);
                    }

                    // Deletes both the audio file and a companion file at localPath plus ".pcm",
                    // e.g. /x/song.mp3 and /x/song.mp3.pcm; a file that does not exist is skipped.
                    File localFile = new File(item.localPath);
                    if (localFile.exists()) {
                        localFile.delete();
                    }
                    File pcmFile = new File(String.format("%s.pcm", item.localPath));
                    if (pcmFile.exists()) {
                        pcmFile.delete();
                    }
                    // The task is taken out of both the finished and pending lists before the
                    // single save after the loop.
                    DownloadManager.getInstance(DeleteMusicAdapter.this.context).removeFromFinished(item);
                    DownloadManager.getInstance(DeleteMusicAdapter.this.context).removeFromPending(item);
                }
                // Saved once, after all removals, rather than once per item.
                DownloadManager.getInstance(DeleteMusicAdapter.this.context).save();
                //更新音乐列表
                DeleteMusicAdapter.this.userMusicService = new MusicListApi();
                // Reloads the user's online music list on the worker thread, before the UI is told
                // to refresh.
                DeleteMusicAdapter.this.userMusicService.refreshUserMusic(DeleteMusicAdapter.this.context);

                //清空选中列表
                selectedItems = new ArrayList<DownloadTask>();
                Message msg = new Message();
                msg.what = 0;
                // The handler never reads msg.what; any message triggers the reload, the redraw
                // and the dismissal.
                handler.sendMessage(msg);
            }
        }).start();
    }

    public void toggleSelectAll()
    {
        // If fewer tasks are selected than there are rows, every task in the three lists becomes
        // selected. Otherwise, e.g. 5 of 5 selected, the selection is cleared.
        int count = this.getCount();
        if (this.selectedItems.size() < count) {
            this.selectedItems =  new ArrayList<DownloadTask>();
            this.selectedItems.addAll(this.storeList);
            this.selectedItems.addAll(this.lockedList);
            this.selectedItems.addAll(this.downloadList);
        }
        else {
            this.selectedItems =  new ArrayList<DownloadTask>();
        }
        this.notifyDataSetChanged();
    }

    private DownloadTask getItemAt(int position)
    {
        DownloadTask item = null;
        // Same position-to-list mapping as getView. Any position at or beyond storeCount +
        // lockedCount is read from downloadList.
        if (position < this.storeCount) {
            item = this.storeList.get(position);
        } else if (position >= this.storeCount && position < this.storeCount + this.lockedCount) {
            item = this.lockedList.get(position - this.storeCount);
        } else {
            item = this.downloadList.get(position - this.storeCount - this.lockedCount);
        }
        return item;
    }

    private void updateSelectionIcon(int position,DeleteMusicViewHolder holder) {
        DownloadTask item = this.getItemAt(position);
        boolean isSelected = false;
        // Linear scan that compares references, so a task counts as selected only if that exact
        // object is in selectedItems.
        for(int i=0;i<this.selectedItems.size();i++) {
            DownloadTask selectedItem = this.selectedItems.get(i);
            if (item == selectedItem) {
                isSelected = true;
                break;
            }
        }
        if (isSelected) {
            holder.selectIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.music_selected));
        }else {
            holder.selectIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.music_not_selected));
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DeleteMusicViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.selectdelmusic_item,
                    null);
            holder = new DeleteMusicViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.localmusic_title);
            holder.subtitleView = (TextView)convertView.findViewById(R.id.localmusic_subtitle);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.selectmusic_img);
            convertView.setTag(holder);
        } else {
            holder = (DeleteMusicViewHolder) convertView.getTag();
        }

        if (position < this.storeCount) {
            this.bindStoreItem(holder,position,convertView);
        } else if (position >= this.storeCount && position < this.storeCount + this.lockedCount) {
            this.bindLockedItem(holder,position,convertView);
        } else if (position >= this.storeCount + this.lockedCount && position < this.storeCount + this.lockedCount + this.downloadCount) {
            this.bindDownloadItem(holder,position,convertView);
        }

        //更新选中图标
        this.updateSelectionIcon(position, holder);
        // Installed after the bind methods, so this selection toggle replaces any row listener
        // they set. The position is the one captured when the row was bound.
        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                DownloadTask item = DeleteMusicAdapter.this.getItemAt(position);
                boolean isSelected = false;
                // A tap removes the task if it is already selected and adds it otherwise. The icon
                // is swapped directly, without notifyDataSetChanged.
                for(int i=0;i<DeleteMusicAdapter.this.selectedItems.size();i++){
                    DownloadTask selectedItem = DeleteMusicAdapter.this.selectedItems.get(i);
                    if (item == selectedItem) {
                        isSelected = true;
                        DeleteMusicAdapter.this.selectedItems.remove(i);
                        break;
                    }
                }
                if (isSelected) {
                    holder.selectIcon.setImageDrawable(DeleteMusicAdapter.this.context.getResources().getDrawable(R.drawable.music_not_selected));
                }
                else {
                    holder.selectIcon.setImageDrawable(DeleteMusicAdapter.this.context.getResources().getDrawable(R.drawable.music_selected));
                    DeleteMusicAdapter.this.selectedItems.add(item);
                }
            }
        });

        return convertView;
    }

    /**
     * Cached in the row view's tag so recycled rows skip findViewById.
     */
    private static class DeleteMusicViewHolder {
        ImageView selectIcon;
        TextView titleView;
        TextView subtitleView;
    }
}
