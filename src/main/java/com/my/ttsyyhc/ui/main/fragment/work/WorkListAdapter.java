/*
 * Binds a flat ListView of works, one row each with a name, the birthTime text, a duration and a
 * collapsible action menu. selectedPosition, shared by getView and the arrow click handler, marks
 * the single row whose menu is open; each toggle calls notifyDataSetChanged so every visible row
 * rebinds. Edit, share, export and delete taps go to the WorkItemListener defined here, which the
 * expandable adapter in this package also uses.
 */
package com.my.ttsyyhc.ui.main.fragment.work;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.util.text.StringUtils;
import com.my.ttsyyhc.MyApplication;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.data.TtsData;

import java.util.ArrayList;

public class WorkListAdapter extends BaseAdapter {

    /**
     * works and listener are given to the constructor; getCount and getView read works.
     */
    private ArrayList<TtsData> works = null;
    private WorkItemListener listener = null;
    /**
     * Row whose menu is open, or -1 for none; as an int field it starts at 0, so the first row's
     * menu is open until toggled.
     */
    private int selectedPosition;

    public WorkListAdapter(ArrayList<TtsData> works, WorkItemListener listener) {
        this.works = works;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // works must be non-null when the list asks for its count, since its size is read
        // directly.
        return works.size();
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are positions; getView reads works itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        WorkViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.work_item, null);
            holder = new WorkViewHolder();
            holder.workName = (TextView) convertView.findViewById(R.id.work_name);
            holder.birthTime = (TextView) convertView.findViewById(R.id.birth_time);
            holder.duration = (TextView) convertView.findViewById(R.id.dur);
            holder.arrow = convertView.findViewById(R.id.arr);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arr_iv);
            holder.menuLayout = convertView.findViewById(R.id.menu_layout);
            holder.editButton = (TextView) convertView.findViewById(R.id.edit);
            holder.shareButton = (TextView) convertView.findViewById(R.id.share);
            holder.exportButton = (TextView) convertView.findViewById(R.id.export);
            holder.deleteButton = (TextView) convertView.findViewById(R.id.del);
            convertView.setTag(holder);
        } else {
            holder = (WorkViewHolder) convertView.getTag();
        }

        // Both branches set the menu because a recycled view may still show another row's open
        // menu.
        if(position == selectedPosition) {
            holder.menuLayout.setVisibility(View.VISIBLE);
            holder.arrowIcon.setImageResource(R.drawable.arrow_up);
        } else {
            holder.menuLayout.setVisibility(View.GONE);
            holder.arrowIcon.setImageResource(R.drawable.arrow_down);
        }

        final TtsData work = works.get(position);

        // The name prefers displayName, then title, then the raw text.
        if(StringUtils.isEmpty(work.displayName)) {
            if (StringUtils.isEmpty(work.title)) {
                holder.workName.setText(work.text);
            } else {
                holder.workName.setText(work.title);
            }

        } else {
            holder.workName.setText(work.displayName);
        }

        holder.birthTime.setText(work.birthTime);
        holder.duration.setText(work.getDuration());

        holder.arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the open row's arrow closes it; tapping another moves the menu there.
                if(selectedPosition == position) {
                    selectedPosition = -1;
                } else {
                    selectedPosition = position;
                }
                notifyDataSetChanged();
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != listener) {
                    listener.onEditWork(work);
                }
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != listener) {
                    // Share always passes group 0 from here, whereas group 1 rows of the
                    // expandable adapter pass 1.
                    listener.onShareWork(work, 0);
                }
            }
        });

        holder.exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != listener) {
                    listener.onExportWork(work);
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != listener) {
                    // position is the row's index in works when it was bound.
                    listener.onDeleteWork(work, position);
                }
            }
        });
        return convertView;
    }

    private static class WorkViewHolder {
        TextView workName;
        TextView birthTime;
        TextView duration;
        View arrow;
        View menuLayout;
        ImageView arrowIcon;

        TextView editButton;
        TextView shareButton;
        TextView exportButton;
        TextView deleteButton;
    }

    /**
     * Row action callbacks: group is the expandable group the row belongs to (always 0 from
     * WorkListAdapter), and position is the row's index in its list. Both adapters skip the call
     * when no listener is set.
     */
    public interface WorkItemListener {
        void onEditWork(TtsData ttsData);
        void onShareWork(TtsData ttsData, int group);
        void onExportWork(TtsData ttsData);
        void onModifyWork(TtsData ttsData, int position);
        void onDeleteWork(TtsData ttsData, int position);
        void onMoreSamples();
    }
}
