// Stand-in for the support library's RecyclerView: shows every adapter item in a scrolling row or column (no recycling).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.ArrayList;

public class RecyclerView extends FrameLayout {

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        abstract int getOrientation();
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyItemChanged(int position) {
            if (recyclerView != null && position < recyclerView.holders.size()) {
                onBindViewHolder((VH) recyclerView.holders.get(position), position);
            }
        }
    }

    private LinearLayout items;
    private Adapter adapter;
    private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        removeAllViews();
        FrameLayout scroller = layout.getOrientation() == LinearLayout.HORIZONTAL
                ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
        items = new LinearLayout(getContext());
        items.setOrientation(layout.getOrientation());
        scroller.addView(items);
        addView(scroller);
        populate();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        populate();
    }

    private void populate() {
        holders.clear();
        if (items == null || adapter == null) {
            return;
        }
        items.removeAllViews();
        // Each item is created and bound up front, unlike RecyclerView, which creates views only
        // for the visible area.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The view type is always 0 here, whereas RecyclerView passes the adapter's
            // getItemViewType for the position.
            ViewHolder holder = adapter.onCreateViewHolder(items, 0);
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            items.addView(holder.itemView);
        }
    }
}
