/*
 * Adapts a list of music types, each holding its songs, to an expandable list. Each song row shows
 * name, price and size, a play or pause icon, and a download button. The row under preview is
 * tracked by selectedGroup and selectedChild; its icon shows pause, and its click reports
 * isPlaying true. The button's label and action come from the DownloadManager task found by the
 * song's URL. The adapter does not watch downloads or selection, so labels such as the percentage
 * change only when the list is redrawn.
 */
package com.my.ttsyyhc.ui.bgmusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.bizinterface.model.BgMusicItem;
import com.my.ttsyyhc.bl.bizinterface.model.BgMusicItems;
import com.my.ttsyyhc.bl.config.AppPathConfig;
import com.my.ttsyyhc.download.DownloadManager;
import com.my.ttsyyhc.download.DownloadTask;

import java.util.ArrayList;

/**
 * The store catalogue: one group per music type, one row per song with a preview icon and a
 * download button.
 */
public class BgMusicExpandableAdapter extends BaseExpandableListAdapter {
    private ArrayList<BgMusicItems> groups;
    private Context context;
    private OnMusicClickListener listener;
    /**
     * -1 for both means no row is selected.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;

    public BgMusicExpandableAdapter(ArrayList<BgMusicItems> groups, Context context, OnMusicClickListener listener) {
        this.groups = groups;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Does not redraw; call notifyDataSetChanged afterwards so the icons change.
     */
    public void setSelectedPosition(int group, int child) {
        this.selectedGroup = group;
        this.selectedChild = child;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).item.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).item.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses a recycled view when one is given and inflates only when there is none.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.onlinegroup_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.music_title)).setText(groups.get(groupPosition).typename);
        ((ImageView) convertView.findViewById(R.id.group_icon)).setImageResource(isExpanded ? R.drawable.expand_arr_sel : R.drawable.expand_arr_nor);
        return convertView;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.onlinechild_item, parent, false);
        }
        final BgMusicItem item = groups.get(groupPosition).item.get(childPosition);
        // Fixed at bind time and captured by the click listener, so it stays current only as long
        // as the list is redrawn after each selection change.
        final boolean selected = groupPosition == selectedGroup && childPosition == selectedChild;
        ((TextView) convertView.findViewById(R.id.music_title)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.music_subtitle)).setText(String.format("%s金币  %sMB", item.score, item.size));
        ((ImageView) convertView.findViewById(R.id.storemusic_img)).setImageResource(selected ? R.drawable.download_music_pause : R.drawable.download_music_play);
        // Set on every bind so a recycled row never keeps a previous song's item.
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMusicClick(item, selected, groupPosition, childPosition);
            }
        });

        TextView button = (TextView) convertView.findViewById(R.id.storemusic_rightbtn_title);
        final DownloadManager manager = DownloadManager.getInstance(context);
        final DownloadTask task = manager.findTaskByUrl(item.url);
        // Clears any listener a recycled view carried, so the Finished, Downloading and Waiting
        // states stay unclickable.
        button.setOnClickListener(null);
        if (task == null) {
            button.setText("下载");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the catalogue fields into a new task; score is a string in the item
                    // and is parsed to int here.
                    DownloadTask newTask = new DownloadTask();
                    newTask.source = DownloadTask.TaskSource.Store;
                    newTask.taskId = item.id;
                    newTask.name = item.name;
                    newTask.url = item.url;
                    newTask.md5 = item.md5;
                    newTask.fileSize = item.size;
                    newTask.score = Integer.parseInt(item.score);
                    newTask.extension = "mp3";
                    // The local file is the music dir plus the song id, e.g. <musicDir>12.mp3.
                    newTask.localPath = String.format("%s%s.mp3", AppPathConfig.getMusicDir(), item.id);
                    manager.addTask(newTask);
                    // Redraws so the button shows the new task's state at once.
                    notifyDataSetChanged();
                }
            });
        } else if (task.status == DownloadTask.TaskStatus.Finished) {
            button.setText("已下载");
        } else if (task.status == DownloadTask.TaskStatus.Downloading) {
            // Rounds to a whole percent; 512000 of 2048000 bytes shows "25%".
            button.setText(String.format("%.0f%%", 100.0f * task.downloadedLength / task.totalLength));
        } else if (task.status == DownloadTask.TaskStatus.Waiting) {
            button.setText("等待下载");
        } else {
            // Failed shows a failure label and any other status shows the plain download label;
            // both restart the same task on click.
            button.setText(task.status == DownloadTask.TaskStatus.Failed ? "下载失败" : "下载");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    manager.startTask(task);
                }
            });
        }
        return convertView;
    }

    public interface OnMusicClickListener {
        void onMusicClick(BgMusicItem item, boolean isPlaying, int groupIndex, int childIndex);
    }
}
