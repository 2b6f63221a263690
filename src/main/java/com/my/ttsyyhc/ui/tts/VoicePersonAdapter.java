/*
 * Shows voice persons in a RecyclerView, one AnchorViewHolder per row. Each row has a name, a man
 * or woman icon, and a mark on the single selected row. The selected index starts at 0. It moves
 * through setSelectedPosition or a row tap; a tap first notifies OnPersonSelectedListener and then
 * redraws the old and new rows.
 */
package com.my.ttsyyhc.ui.tts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.tts.VoicePersion;

import java.util.ArrayList;

/**
 * 配音员列表的适配器
 */
public class VoicePersonAdapter extends RecyclerView.Adapter {
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((AnchorViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createAnchorViewHolder(parent, viewType);
	}
	public interface OnPersonSelectedListener {
		void onPersonSelected(int position);
	}
	private Context context;
	private OnPersonSelectedListener listener;
	private ArrayList<VoicePersion> persons;
	/**
	 * Starts at 0, so the first row shows as selected before any tap.
	 */
	private int selectedPosition = 0; // 存储当前选中的位置

	public VoicePersonAdapter(Context context, ArrayList<VoicePersion> persons, OnPersonSelectedListener listener) {
		this.context = context;
		this.listener = listener;
		this.persons = persons;
	}


	/**
	 * Out-of-range or unchanged indices are ignored; for example, moving from 0 to 2 rebinds only
	 * rows 0 and 2.
	 */
	public void setSelectedPosition(int index) {
		if (index >= 0 && index < getItemCount() && index != selectedPosition) {
			int previousPosition = selectedPosition;
			selectedPosition = index;
			notifyItemChanged(previousPosition);
			notifyItemChanged(selectedPosition);
		}
	}


	public AnchorViewHolder createAnchorViewHolder(ViewGroup parent, int viewType) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.creat_new_text_anchor_item, null);
		return new AnchorViewHolder(contentView);
	}

	public void bindViewHolder(AnchorViewHolder viewHolder, int position) {
		VoicePersion person = persons.get(position);
		viewHolder.nameText.setText(person.mShow);
		if(person.mIsMan){
			viewHolder.coverImage.setImageResource(R.drawable.icon_man);		}
		else{
			viewHolder.coverImage.setImageResource(R.drawable.icon_women);
		}
		if (position == selectedPosition) {
			viewHolder.selectedIcon.setImageResource(R.drawable.icon_select);
		} else {
			viewHolder.selectedIcon.setImageResource(R.drawable.transparent);
		}
		attachClickListener(viewHolder, position);
	}

	/**
	 * One ItemClickListener is kept in each row's tag and reused across rebinds; only its position
	 * is updated, so a recycled row reports the item it currently shows.
	 */
	private void attachClickListener(AnchorViewHolder viewHolder, int position) {
		if(viewHolder != null) {
			ItemClickListener listener = (ItemClickListener) viewHolder.baseView.getTag();
			if (listener == null) {
				listener = new ItemClickListener();
				viewHolder.baseView.setTag(listener);
			}
			listener.setPosition(position);
			viewHolder.baseView.setOnClickListener(listener);
		}
	}

	@Override
	public int getItemCount() {
		// A null list and an empty list both give 0 rows.
		return persons == null || persons.isEmpty() ? 0 : persons.size();
	}
	public class ItemClickListener implements android.view.View.OnClickListener {
		private int position;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Without a listener, a tap neither notifies anyone nor changes the selection.
			if (listener != null) {
				listener.onPersonSelected(position);
				setSelectedPosition(position);
			}
		}
	}
}
