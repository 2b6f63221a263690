/*
 * Shows a bottom dialog that lets the user share a TtsData work or export it as audio or lyrics,
 * and runs the chosen action after dismissing the dialog. Each call to show builds a fresh
 * BottomDialog from the play_download_dialog layout. The layout is wrapped in a LinearLayout so
 * the panel can be pinned to the bottom, and this object is set as both the click and the dismiss
 * listener. The two export buttons are hidden unless the work's mixed PCM file or its lyrics file
 * exists.
 */
package com.my.ttsyyhc.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.my.util.FileUtils;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.bl.share.ShareHelper;
import com.my.ttsyyhc.ui.exportshare.ExportActivity;
import com.my.ttsyyhc.ui.exportshare.ExportLrcActivity;

@SuppressLint("InflateParams") public class PlayDownloadDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    private Context context;
    private BottomDialog dialog;
    private TtsData work;

    /**
     * The context must be an Activity if either export button is used, because onClick casts it to
     * launch the export screens.
     */
    public PlayDownloadDialog(Context context, TtsData work) {
        this.context = context;
        this.work = work;
    }

    public void buildDialog() {
        this.dialog = new BottomDialog(this.context);
        View view = LayoutInflater.from(this.context).inflate(R.layout.play_download_dialog, null);
        view.findViewById(R.id.share).setOnClickListener(this);
        view.findViewById(R.id.exportmp3).setOnClickListener(this);
        view.findViewById(R.id.exportlrc).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        // Either file existing shows both export buttons; both are hidden only when neither file
        // exists.
        if (FileUtils.exists(work.mixPcmPath) || FileUtils.exists(work.lrcPath)) {
            view.findViewById(R.id.exportmp3).setVisibility(View.VISIBLE);
            view.findViewById(R.id.exportlrc).setVisibility(View.VISIBLE);
        }
        else {
            view.findViewById(R.id.exportmp3).setVisibility(View.GONE);
            view.findViewById(R.id.exportlrc).setVisibility(View.GONE);
        }

        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOnClickListener(this);
        linearLayout.addView(view);
        // The cast works only because addView ran first: a view inflated with a null root has no
        // layout params, and addView gives it the LinearLayout's default params.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        // Pins the panel to the bottom of the wrapper and of the window.
        layoutParams.gravity = Gravity.BOTTOM;
        view.setLayoutParams(layoutParams);
        this.dialog.getWindow().setWindowAnimations(R.style.dialog_trans_alpha_anim);
        this.dialog.getWindow().setGravity(Gravity.BOTTOM);
        this.dialog.setContentView(linearLayout);
        this.dialog.setCancelable(true);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setOnDismissListener(this);
    }

    public void onDismiss(DialogInterface dialogInterface) {
    }

    public void show() {
        buildDialog();
        this.dialog.show();
    }

    public void onClick(View view) {
        // A LinearLayout created in code has no id, so taps on the wrapper reach the default
        // branch and do nothing. Cancel falls through to the same place after dismissing.
        switch (view.getId()) {
            case R.id.share:
                this.dialog.dismiss();
                ShareHelper.getInstance(this.context).share(this.work, this.context);
                break;
            case R.id.exportmp3:
                this.dialog.dismiss();
                ExportActivity.launch((Activity) this.context, this.work);
                break;
            case R.id.exportlrc:
                this.dialog.dismiss();
                ExportLrcActivity.launch((Activity) this.context, this.work);
                break;

            case R.id.cancel:
                this.dialog.dismiss();
            default:
                break;
        }
    }
}
