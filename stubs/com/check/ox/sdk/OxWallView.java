// Stand-in for the ad SDK's OxWallView (ad wall declared in layouts): loadAd shows a plain grey box marked as an ad.
package com.check.ox.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class OxWallView extends TextView {

    public OxWallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(int slotId) {
        setBackgroundColor(0xFFDDDDDD);
        setTextColor(0xFF333333);
        setGravity(Gravity.CENTER);
        setText("广告 " + slotId);
        setVisibility(View.VISIBLE);
    }

    public void destroy() {
        setVisibility(View.GONE);
    }
}
