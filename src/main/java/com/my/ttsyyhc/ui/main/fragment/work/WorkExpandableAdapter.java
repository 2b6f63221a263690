/*
 * Feeds an ExpandableListView two fixed groups: group 0 holds up to four sample works plus a "more
 * samples" link row when there are more, and group 1 holds the myWorks entries followed by one tip
 * row. updateData swaps both lists and, when myWorks first appears or changes size, marks group 1
 * for expansion, which the overridden notifyDataSetChanged performs after the base refresh.
 * selectedChild is shared by updateData, the arrow click handler and getChildView, and picks the
 * one group 1 row whose action menu is shown; each change to it is followed by a refresh so
 * visible rows rebind.
 */
package com.my.ttsyyhc.ui.main.fragment.work;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.util.DisplayUtils;
import com.my.util.text.StringUtils;
import com.my.ttsyyhc.MyApplication;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.bl.tts.VoicePersionManage;
import com.my.ttsyyhc.ui.main.fragment.work.WorkListAdapter.WorkItemListener;

import java.util.ArrayList;

public class WorkExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Either list may be null; getChildrenCount and the title counts treat null as zero items. The
     * references passed in are stored as they are, not copied.
     */
    private ArrayList<TtsData> myWorks = null;
    private ArrayList<TtsData> sampleWorks = null;
    private WorkItemListener listener = null;
    /**
     * Index within group 1 of the row whose menu is open, or -1 for none; selectedGroup is
     * assigned alongside it by the arrow click handler.
     */
    private int selectedChild = -1, selectedGroup;
    /**
     * Kept so notifyDataSetChanged can expand group 1 itself.
     */
    private ExpandableListView listView = null;

    /**
     * Set by updateData and cleared once notifyDataSetChanged has expanded group 1, so a group the
     * user collapsed stays collapsed until the works change again.
     */
    private boolean needExpand = false;

    /**
     * Pixel height given to every child's separator line, fixed once in the constructor.
     */
    private int separatorHeight;

    public WorkExpandableAdapter(ArrayList<TtsData> myWorks, ArrayList<TtsData> sampleWorks, WorkItemListener listener, ExpandableListView listView) {
        this.myWorks = myWorks;
        this.listener = listener;
        this.sampleWorks = sampleWorks;

        // A reported width above 960 gives a 2 px line, e.g. 1080 gives 2, while 720 or exactly
        // 960 gives 1.
        if (DisplayUtils.getScreenWidth(MyApplication.getInstance()) > 960) {
            separatorHeight = 2;
        } else {
            separatorHeight = 1;
        }

        this.listView = listView;
    }

    /**
     * needExpand is raised when works replaces a null list or differs in size, e.g. 3 entries
     * replaced by 4; the same size, or a null works argument, leaves it as it was.
     */
    public void updateData(ArrayList<TtsData> works, ArrayList<TtsData> sampleWorks) {
        if (this.myWorks == null && works != null) {
            needExpand = true;
        } else if (this.myWorks != null && works != null){
            if (this.myWorks.size() != works.size()) {
                needExpand = true;
            }
        }

        // On an expand, a closed menu (-1) or row 0 becomes selectedChild 0, so the first work
        // shows its menu; another open row keeps its index.
        if(needExpand && selectedChild <= 0) {
            selectedChild = 0;
        }
        this.myWorks = works;
        this.sampleWorks = sampleWorks;
        notifyDataSetChanged();
    }

    public void setSelectedChild(int position) {
        this.selectedChild = position;
    }

    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int result = 0;
        if (groupPosition == 0) {
            if(null != sampleWorks && sampleWorks.size() > 4) {
                result = 5;
            } else if(null != sampleWorks){
                result = sampleWorks.size();
            }
        } else if (groupPosition == 1) {
            result = myWorks == null? 1: myWorks.size() + 1 ;
        }
        return result;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if(needExpand) {
            listView.expandGroup(1);
            needExpand = false;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.home_work_group_item, null);
            holder = new GroupViewHolder();
            holder.groupName = (TextView) convertView.findViewById(R.id.bgm_col_name);
            holder.groupIcon = (ImageView) convertView.findViewById(R.id.group_icon);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        if (groupPosition == 0) {
            holder.groupName.setText(buildSampleTitle());
        } else if(groupPosition == 1) {
            holder.groupName.setText(buildMyWorksTitle());
        }

        if (!isExpanded) {
            holder.groupIcon.setImageResource(R.drawable.expand_arr_nor);
        } else {
            holder.groupIcon.setImageResource(R.drawable.expand_arr_sel);
        }
        return convertView;
    }

    /**
     * Counts every sample, e.g. "(7)" for seven samples although group 0 shows at most four; null
     * gives "(0)".
     */
    private String sampleCountText() {
        String text = (sampleWorks==null)?"0":String.valueOf(sampleWorks.size());
        return String.format("(%s)", text);
    }

    /**
     * Only the title part is coloured #333333; the count suffix keeps the TextView's own colour,
     * so with 7 samples the span stops before "(7)".
     */
    private SpannableString buildSampleTitle() {
        String title = MyApplication.getInstance().getString(R.string.main_second_title);
        String countText = sampleCountText();
        String result = title + countText;
        SpannableString spanner = new SpannableString(result);
        spanner.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanner;
    }

    /**
     * Counts myWorks entries only, not the tip row, and null gives "(0)".
     */
    private String myWorksCountText() {
        String text = (myWorks==null)?"0":String.valueOf(myWorks.size());
        return String.format("(%s)", text);
    }

    private SpannableString buildMyWorksTitle() {
        String title = MyApplication.getInstance().getString(R.string.main_first_title);
        String result = title + myWorksCountText();
        SpannableString spanner = new SpannableString(result);
        spanner.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanner;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.work_expand_child, null);
            holder = new ChildViewHolder();
            holder.workName = (TextView) convertView.findViewById(R.id.work_name);
            holder.ttsInfo = (TextView) convertView.findViewById(R.id.tts_info);
            holder.arrow = convertView.findViewById(R.id.arr);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arr_iv);
            holder.arrowWord = (TextView) convertView.findViewWithTag("arr_word");
            holder.menuLayout = convertView.findViewById(R.id.menu_layout);
            holder.editButton = (TextView) convertView.findViewById(R.id.edit);
            holder.shareButton = (TextView) convertView.findViewById(R.id.share);
            holder.exportButton = (TextView) convertView.findViewById(R.id.export);
            holder.modifyButton = (TextView) convertView.findViewById(R.id.modify);
            holder.deleteButton = (TextView) convertView.findViewById(R.id.del);
            holder.moreSamples = (TextView) convertView.findViewById(R.id.more_samples);
            holder.workInfo = convertView.findViewById(R.id.work_info);
            holder.separatorLine= convertView.findViewById(R.id.sep_line);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Reset first because the group 1 tip row hides the separator and this view may have been
        // that row.
        holder.separatorLine.setVisibility(View.VISIBLE);
        holder.separatorLine.getLayoutParams().height = separatorHeight;

        if(groupPosition == 1) {
            // The last row of group 1 is the tip: with works present (count above 1) it shows the
            // sharing tip, otherwise the add-work tip, e.g. null or empty myWorks gives count 1
            // and the add tip.
            if (childPosition == getChildrenCount(groupPosition) - 1) {
                holder.moreSamples.setVisibility(View.VISIBLE);
                if(getChildrenCount(groupPosition) > 1) {
                    holder.moreSamples.setText(R.string.share_work_tips);
                } else {
                    holder.moreSamples.setText(R.string.add_work_tip);
                }
                holder.moreSamples.setTextColor(Color.parseColor("#999999"));
                holder.moreSamples.setTextSize(12);
                holder.menuLayout.setVisibility(View.GONE);
                holder.workInfo.setVisibility(View.GONE);
                holder.separatorLine.setVisibility(View.GONE);
            } else {

                holder.moreSamples.setVisibility(View.GONE);
                holder.workInfo.setVisibility(View.VISIBLE);
                // Set on every bind because sample rows put a different label in the same view.
                holder.arrowWord.setText("更多");

                // Only the row equal to selectedChild shows its menu and an up arrow; the rest
                // show a down arrow.
                if (childPosition == selectedChild) {
                    holder.menuLayout.setVisibility(View.VISIBLE);
                    holder.arrowIcon.setImageResource(R.drawable.arrow_up);
                }else {
                    holder.menuLayout.setVisibility(View.GONE);
                    holder.arrowIcon.setImageResource(R.drawable.arrow_down);
                }

                // childPosition is below count - 1, which equals myWorks.size(), so the index
                // falls inside the list.
                final TtsData work = myWorks.get(childPosition);
                // Rows in this group prefer title, then displayName, then the raw text; sample
                // rows try displayName before title.
                if (StringUtils.isEmpty(work.title)) {
                    if (StringUtils.isEmpty(work.displayName)) {
                        holder.workName.setText(work.text);
                    } else {
                        holder.workName.setText(work.displayName);
                    }

                } else {
                    holder.workName.setText(work.title);
                }
                holder.ttsInfo.setText(buildCaptionWithAnchor(work.bgm, work.anchor));

                // Tapping the open row's arrow closes it (-1); tapping another row moves the menu
                // there, so at most one menu is open. The refresh then rebinds the visible rows.
                holder.arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedChild == childPosition) {
                            selectedChild = -1;
                            selectedGroup = -1;
                        } else {
                            selectedChild = childPosition;
                            selectedGroup = groupPosition;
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
                            // Rows in this group pass group 1; sample rows pass 0.
                            listener.onShareWork(work, groupPosition);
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

                holder.modifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(null != listener) {
                            // Modify and delete get childPosition, which in group 1 is the index
                            // into myWorks.
                            listener.onModifyWork(work, childPosition);
                        }
                    }
                });

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(null != listener) {
                            listener.onDeleteWork(work, childPosition);
                        }
                    }
                });
            }
        }else {
            // Indices 0 to 3 are samples; index 4 exists only with more than four samples and
            // becomes the link row.
            if(childPosition < 4) {
                holder.workInfo.setVisibility(View.VISIBLE);
                holder.menuLayout.setVisibility(View.GONE);
                holder.moreSamples.setVisibility(View.GONE);
                holder.arrowIcon.setImageResource(R.drawable.example_share);
                holder.arrowWord.setText("分享");

                // sampleWorks is non-null here, since group 0 has rows only when it is.
                final TtsData work = sampleWorks.get(childPosition);
                if(StringUtils.isEmpty(work.displayName)) {
                    if (StringUtils.isEmpty(work.title)) {
                        holder.workName.setText(work.text);
                    } else {
                        holder.workName.setText(work.title);
                    }

                } else {
                    holder.workName.setText(work.displayName);
                }
                // Samples show the anchor value as stored, while group 1 rows resolve a voice name
                // through buildCaptionWithAnchor.
                holder.ttsInfo.setText(buildCaptionText(work.bgm, work.anchor));

                holder.arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(null != listener) {
                            listener.onShareWork(work, groupPosition);
                        }
                    }
                });
            } else {
                // Unlike the group 1 tip row, this link row keeps its separator visible.
                holder.moreSamples.setVisibility(View.VISIBLE);
                holder.moreSamples.setText("更多示例");
                holder.moreSamples.setTextColor(MyApplication.getInstance().getResources().getColor(R.color.base_red));
                holder.moreSamples.setTextSize(14);
                holder.moreSamples.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(null != listener) {
                            listener.onMoreSamples();
                        }
                    }
                });
                holder.menuLayout.setVisibility(View.GONE);
                holder.workInfo.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Shows the speaker alone when StringUtils reports bgm empty, otherwise speaker and background
     * music separated by three spaces.
     */
    private String buildCaptionText(String bgm, String anchor) {
        String anchorTitle = "";
        if(StringUtils.isEmpty(bgm)) {
            anchorTitle = String.format("发音人:%s", anchor);
        } else {
            anchorTitle = String.format("发音人:%1$s   背景音乐:%2$s", anchor, bgm);
        }
        return anchorTitle;
    }

    // Resolves the anchor's display name, falling back to the first line of the anchor id
    private String buildCaptionWithAnchor(String bgm, String anchor) {
        // If the voice lookup or formatting throws, the stack trace is printed and the empty
        // caption is returned, so the row shows no speaker text.
        String caption = "";
        try {
            String anchorName = VoicePersionManage.instance(MyApplication.getInstance()).getVoiceNameByKey(anchor);

            if (StringUtils.isEmpty(bgm)) {
                caption = String.format("发音人:%s", anchorName);
            } else {
                caption = String.format("发音人:%1$s   背景音乐:%2$s", anchorName, bgm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return caption;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Views looked up once at inflation and kept in the row's tag, so recycled rows skip
     * findViewById.
     */
    private static class ChildViewHolder {
        TextView workName;
        TextView ttsInfo;
        View arrow;
        View menuLayout;
        ImageView arrowIcon;
        TextView arrowWord;
        TextView editButton;
        TextView shareButton;
        TextView exportButton;
        TextView modifyButton;
        TextView deleteButton;
        TextView moreSamples;
        View workInfo;
        View separatorLine;
    }

    private static class GroupViewHolder {
        public TextView groupName;
        public ImageView groupIcon;
    }
}
