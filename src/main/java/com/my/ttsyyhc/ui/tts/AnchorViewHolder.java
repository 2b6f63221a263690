/*
 * Holds the views of one voice-person row, looked up once when the row is created, so the adapter
 * can fill them on every bind without searching again.
 */
package com.my.ttsyyhc.ui.tts;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.ttsyyhc.R;

/**
 * The constructor expects a row layout with base_view, anchor_img_cover, anchor_name and
 * selected_status_icon.
 */
public class AnchorViewHolder extends RecyclerView.ViewHolder {
	public View baseView;
	public ImageView coverImage;
	public TextView nameText;
	public ImageView selectedIcon;
	public AnchorViewHolder(View itemView) {
		super(itemView);
		baseView = itemView.findViewById(R.id.base_view);
		coverImage = (ImageView) itemView.findViewById(R.id.anchor_img_cover);
		nameText = (TextView) itemView.findViewById(R.id.anchor_name);
		selectedIcon = (ImageView) itemView.findViewById(R.id.selected_status_icon);
	}
}
