// Stand-in for the ad SDK's OxStreamerView (banner declared in layouts): loadAd shows a plain grey box marked as an ad.
package com.check.ox.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class OxStreamerView extends TextView {

    public OxStreamerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(int slotId) {
        box(this, slotId);
        setVisibility(View.VISIBLE);
    }

    public void destroy() {
        setVisibility(View.GONE);
    }

    static TextView box(TextView box, int slotId) {
        box.setBackgroundColor(0xFFDDDDDD);
        box.setTextColor(0xFF333333);
        box.setGravity(Gravity.CENTER);
        box.setText("广告 " + slotId);
        return box;
    }
}
