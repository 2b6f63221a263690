/*
 * Lists local audio files found by LocalMusicScanner, showing each title, its size in megabytes
 * and a play or pause icon. The scan runs once, in the constructor. selectedPosition marks the
 * single row that shows the pause icon. Taps on the icon or on the row are forwarded to a
 * MusicItemListener along with the position and item.
 */
package com.my.ttsyyhc.ui.bgmusic;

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
import com.my.ttsyyhc.bl.music.LocalMusicItem;
import com.my.ttsyyhc.bl.music.LocalMusicScanner;

import java.util.List;

public class LocalMusicAdapter extends BaseAdapter {
    List<LocalMusicItem> items;
    MusicItemListener listener;

    private Drawable playIcon;
    private Drawable pauseIcon;
    /**
     * -1 matches no row, so every row shows the play icon.
     */
    private int selectedPosition = -1;


    /**
     * Only stores the value; rows show it the next time getView runs for them, e.g. after
     * notifyDataSetChanged.
     */
    public void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }

    public LocalMusicAdapter(Context context,MusicItemListener listener)
    {
        // Scanned once here; this adapter never rescans.
        this.items = LocalMusicScanner.scanLocalMusic(context);
        this.listener = listener;
        // Both icons are loaded once and shared by every row.
        this.playIcon =context. getResources().getDrawable(R.drawable.download_music_play);
        this.pauseIcon = context.getResources().getDrawable(R.drawable.download_music_pause);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LocalMusicViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.localmusic_item,
                    null);
            holder = new LocalMusicViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.localmusic_title);
            holder.imageView = (ImageView) convertView.findViewById(R.id.localmusic_img);
            holder.subtitleView = (TextView)convertView.findViewById(R.id.localmusic_subtitle);
            convertView.setTag(holder);
        } else {
            holder = (LocalMusicViewHolder) convertView.getTag();
        }
        final LocalMusicItem item = this.items.get(position);
        holder.titleView.setText(item.title);
        // Converts bytes to megabytes with one decimal place, e.g. 5,242,880 bytes shows "5.0MB".
        double fileMegaSize = item.size / 1024.0 / 1024.0;
        String infoText = String.format("%.1fMB", fileMegaSize);
        holder.subtitleView.setText(infoText);

        if (position == selectedPosition) {
            holder.imageView.setImageDrawable(this.pauseIcon);
        }
        else {
            holder.imageView.setImageDrawable(this.playIcon);
        }
        // The icon and the row get separate listeners, so tapping the icon reports onPlayClick and
        // tapping elsewhere on the row reports onItemClick. When the listener is null, both taps
        // are ignored.
        holder.imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPlayClick(position,item);
                }
            }
        });
        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position,item);
                }
            }
        });
        return convertView;
    }

    private static class LocalMusicViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView imageView;
    }

    /**
     * Receives row taps together with the row position and the bound item.
     */
    public interface MusicItemListener {
        void onItemClick(int position, LocalMusicItem item);

        void onPlayClick(int position, LocalMusicItem item);
    }
}
