/*
 * Wraps an AlertDialog.Builder whose two buttons call the listener. The listener is read when a
 * button is clicked, so setListener may come before or after show. With no listener set, a click
 * only dismisses the dialog.
 */
package com.my.ttsyyhc.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Title, message and two buttons; the listener hears which one was pressed.
 */
public class ConfirmDialog {

    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Built once in the constructor; each show call creates and shows a new dialog from it.
     */
    private final AlertDialog.Builder builder;
    private ConfirmDialogListener listener;

    public ConfirmDialog(Context context, String title, String message, String confirmText, String cancelText) {
        builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check lets the dialog be used without a listener.
                        if (listener != null) listener.onConfirm();
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onCancel();
                    }
                });
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        builder.show();
    }
}
