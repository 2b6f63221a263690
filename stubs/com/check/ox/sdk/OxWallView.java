// Stand-in for the ad SDK's OxWallView (ad wall declared in layouts): loadAd shows a plain grey box marked as an ad, as the banner does.
package com.check.ox.sdk;

import android.content.Context;
import android.util.AttributeSet;

public class OxWallView extends OxStreamerView {

    public OxWallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
