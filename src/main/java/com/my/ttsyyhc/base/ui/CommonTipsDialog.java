/*
 * A full-screen tips dialog with a title, message, one or two text buttons, a line progress bar
 * and a percent label, drawn from the dialog_common_tips layout. The constructor shows the dialog
 * at once and finds all its views. Callers then fill it through setTitle, showMessageWithButtons
 * or the progress methods. Button clicks, and the back key when cancelable, go to a Callback and
 * then close the dialog. Every public method first checks that dialog exists, because construction
 * stops early for a finishing activity.
 */
package com.my.ttsyyhc.base.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.ttsyyhc.R;

public class CommonTipsDialog implements DialogInterface.OnKeyListener, View.OnClickListener {
    /**
     * Receives button and back-key events. It is never null after construction, because a null
     * argument is replaced by the no-op defaultCallback.
     */
    protected Callback callback;
    protected AlertDialog dialog;
    protected TextView titleView;
    protected TextView contentView;
    protected TextView leftButton;
    protected TextView rightButton;
    protected ImageView leftLine;
    protected ImageView leftLineClick;
    protected View titleSpace;
    /**
     * Mirrors the dialog's cancelable flag. onKey reads it, so back acts as a left click only
     * after setCancelable(true).
     */
    protected boolean cancelable = false;
    protected ProgressBar progressLine;
    protected TextView progressText;
    protected ProgressBar progressRound;

    public interface Callback {
        void onLeftClicked();

        void onRightClicked();
    }

    /**
     * Used when the caller passes a null callback, so onClick and onKey can call it without null
     * checks.
     */
    private Callback defaultCallback = new Callback() {
        @Override
        public void onLeftClicked() {
        }

        @Override
        public void onRightClicked() {
        }
    };

    public CommonTipsDialog(Activity activity, Callback callback) {
        this.callback = callback;
        if (this.callback == null) {
            this.callback = this.defaultCallback;
        }
        // A finishing activity leaves dialog null, and every later method then does nothing.
        if (activity.isFinishing()) {
            return;
        }
        dialog = new AlertDialog.Builder(activity).create();
        // The dialog is shown before its window is sized and given the custom layout. The views
        // below are looked up in that layout.
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setContentView(R.layout.dialog_common_tips);
        titleView = window.findViewById(R.id.dialog_common_tv_title);
        titleSpace = window.findViewById(R.id.dialog_common_view_title_space);
        contentView = window.findViewById(R.id.dialog_common_content);
        leftButton = window.findViewById(R.id.dialog_common_tv_left);
        rightButton = window.findViewById(R.id.dialog_common_tv_rigth);
        leftLine = window.findViewById(R.id.dialog_common_iv_left_line);
        leftLineClick = window.findViewById(R.id.dialog_common_iv_left_line_click);
        progressLine = window.findViewById(R.id.dialog_common_progress_line);
        progressText = window.findViewById(R.id.dialog_common_progress_txt);
        progressRound = window.findViewById(R.id.dialog_common_progress_round);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        dialog.setCancelable(cancelable);
        dialog.setOnKeyListener(this);
        leftButton.setOnTouchListener(touchListener);
        rightButton.setOnTouchListener(touchListener);
    }

    /**
     * Same as the two-argument constructor, then applies the animation style only if the dialog
     * was actually created.
     */
    public CommonTipsDialog(Activity activity, Callback callback, int windowAnimations) {
        this(activity, callback);
        if (dialog != null) {
            dialog.getWindow().setWindowAnimations(windowAnimations);
        }
    }

    /**
     * When the constructor stopped early, this ignores the call entirely, field included.
     */
    public void setCancelable(boolean cancelable) {
        if (dialog != null) {
            this.cancelable = cancelable;
            dialog.setCancelable(cancelable);
        }
    }

    /**
     * Resets the bar to 0 of max and shows the bar with a 0% label. updateProgress then moves it
     * forward.
     */
    public void showProgress(int max) {
        if (dialog != null) {
            progressLine.setProgress(0);
            progressLine.setMax(max);
            progressLine.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressText.setText("0%");
        }
    }

    public void updateProgress(int max, int progress) {
        if (dialog != null) {
            progressLine.setMax(max);
            // Redraws only once the gain exceeds 1% of max, e.g. max 5000 needs a step above 50; a
            // max below 100 makes the threshold 0. Reaching max always redraws.
            int prog = progress - progressLine.getProgress();
            if (prog > max / 100 || progress == max) {
                // For example, progress 2500 of max 5000 gives 50, shown as 50%.
                int percent = progress * 100 / max;
                progressLine.setProgress(progress);
                progressText.setText(percent + "%");
            }
        }
    }

    public void setTitle(String title) {
        if (dialog != null) {
            if (title == null) {
                titleView.setVisibility(View.GONE);
                titleSpace.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
                titleSpace.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first argument becomes the content text and the second the label of a single centered
     * right button, because the left label is passed as null.
     */
    public void showMessage(String buttonMsg, String centerMsg) {
        showMessageWithButtons(buttonMsg, null, centerMsg);
    }

    /**
     * The right button is always shown. A null leftMsg hides the left button and its divider and
     * gives the right button a centered background. The dialog is shown again if hidden, and any
     * exception from show is ignored.
     */
    public void showMessageWithButtons(String msg, String leftMsg, String rightMsg) {
        if (dialog != null) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(rightMsg);
            if (leftMsg != null) {
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setText(leftMsg);
                leftLine.setVisibility(View.VISIBLE);
            } else {
                leftButton.setVisibility(View.GONE);
                leftLine.setVisibility(View.GONE);
                rightButton.setBackgroundResource(R.drawable.dialog_btn_center_change);
            }
            contentView.setText(msg);
            try {
                if (!dialog.isShowing())
                    dialog.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dismisses only a dialog that is showing. An exception is printed, not thrown.
     */
    public void dismiss() {
        if (dialog != null) {
            try {
                if (dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * While the left button is visible, pressing either button swaps the divider for its pressed
     * image, and release or cancel swaps it back. Returning false lets the click still reach
     * onClick.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (leftButton.getVisibility() == View.VISIBLE) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    leftLine.setVisibility(View.GONE);
                    leftLineClick.setVisibility(View.VISIBLE);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    leftLine.setVisibility(View.VISIBLE);
                    leftLineClick.setVisibility(View.GONE);
                }
            }
            return false;
        }
    };

    /**
     * The callback runs before the dialog is dismissed, and both buttons close it.
     */
    @Override
    public void onClick(View v) {
        if (v == rightButton) {
            callback.onRightClicked();
            dismiss();
        }
        if (v == leftButton) {
            callback.onLeftClicked();
            dismiss();
        }
    }

    /**
     * Back, on its first event only (repeat count 0) and only when cancelable, acts like the left
     * button and is consumed. Other keys fall through to the dialog.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0 && cancelable) {
            callback.onLeftClicked();
            dismiss();
            return true;
        }
        return false;
    }
}
