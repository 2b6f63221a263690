// Stand-in for the ad SDK's OxTbScreenOx (interstitial): loadAd shows a dialog holding a plain grey box marked as an ad.
package com.check.ox.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public class OxTbScreenOx {
    private final Activity activity;
    private Dialog dialog;

    public OxTbScreenOx(Activity activity) {
        this.activity = activity;
    }

    public void loadAd(int slotId) {
        TextView box = OxStreamerView.box(new TextView(activity), slotId);
        box.setMinimumHeight(300);
        dialog = new Dialog(activity);
        dialog.setContentView(box);
        dialog.show();
    }

    public void destroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
