package com.my.ttsyyhc.controller;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.my.ttsyyhc.R;

/**
 * A dialog without title or frame that spans the window's width.
 */
public class BottomDialog extends Dialog {

    public BottomDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after super.onStart on every show, so the full width replaces the window's default
        // size each time.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
