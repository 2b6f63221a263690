/*
 * A full-screen dialog with a seek bar for one volume setting, chosen by volumeType: background
 * music when 1, text volume otherwise. The constructor reads the stored value into the bar and its
 * label. onProgressChanged keeps the label in step while dragging. onStopTrackingTouch writes the
 * result to AppSettings when the finger lifts, and the confirm button only closes the dialog.
 */
package com.my.ttsyyhc.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.prefs.AppSettings;

public class VolumeDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private AlertDialog dialog;
    private SeekBar seekBar;
    private Button confirmButton;
    // 1 = background music volume, otherwise text volume
    private int volumeType;
    private String sizeText;
    private Context context;
    private TextView progressTitle;

    /**
     * The stored volume is multiplied by 100. A stored 2 reads as 200 and sets the bar to 200,
     * while any value up to 1 (cfgValue below 101) puts the bar at 0 and labels it 100.
     */
    public VolumeDialog(@NonNull Context context, int volumeType) {
        this.context = context;
        this.volumeType = volumeType;
        dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        window.setContentView(R.layout.dialog_volume_setup);
        seekBar = dialog.findViewById(R.id.tts_vol_seekabr);
        progressTitle = dialog.findViewById(R.id.dialog_progress_title);
        seekBar.setOnSeekBarChangeListener(this);
        if (1 == volumeType) {
            int cfgValue = (int) (AppSettings.getInstance(context).getBackgroundMusicVolume() * 100);
            if (cfgValue < 101) {
                seekBar.setProgress(0);
                sizeText = String.format(context.getString(R.string.music_volume_size), 100);
            } else {
                seekBar.setProgress(cfgValue);
                sizeText = String.format(context.getString(R.string.music_volume_size), cfgValue);
            }
        } else {
            int cfgValue = (int) (AppSettings.getInstance(context).getTextVolume() * 100);
            if (cfgValue < 101) {
                seekBar.setProgress(0);
                sizeText = String.format(context.getString(R.string.text_volume_size), 100);
            } else {
                seekBar.setProgress(cfgValue);
                sizeText = String.format(context.getString(R.string.text_volume_size), cfgValue);
            }
        }
        progressTitle.setText(sizeText);
        confirmButton = dialog.findViewById(R.id.dialog_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label rounds down to a multiple of 100 with a floor of 100, so 250 shows 200 and 40
        // shows 100. The bar itself keeps the raw value.
        int curProgress = progress / 100;
        curProgress = curProgress * 100;
        curProgress = curProgress < 100 ? 100 : curProgress;
        if (1 == volumeType) {
            sizeText = String.format(context.getString(R.string.music_volume_size), curProgress);
            progressTitle.setText(sizeText);
        } else {
            sizeText = String.format(context.getString(R.string.text_volume_size), curProgress);
            progressTitle.setText(sizeText);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Saves progress divided by 100 with integer division, so 250 stores 2, and progress of 100 or
     * less stores 1. In this class the setting changes only here, on release, not while dragging.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (1 == volumeType) {
            if (seekBar.getProgress() > 100) {
                AppSettings.getInstance(context).setBackgroundMusicVolume(seekBar.getProgress() / 100);
            } else {
                AppSettings.getInstance(context).setBackgroundMusicVolume(1);
            }
        } else {
            if (seekBar.getProgress() > 100) {
                AppSettings.getInstance(context).setTextVolume(seekBar.getProgress() / 100);
            } else {
                AppSettings.getInstance(context).setTextVolume(1);
            }
        }
    }

    /**
     * Confirm only closes the dialog, since the value was already saved when the finger lifted.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }
}
