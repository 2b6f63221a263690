// Stand-in for the support library's LinearLayoutManager: tells RecyclerView to lay its items out in a row or a column.
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;

    private final int orientation;

    // reverseLayout is accepted; the app always passes false.
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // Unlike the support class, reverseLayout is ignored here.
        this.orientation = orientation;
    }

    int getOrientation() {
        return orientation;
    }
}
