/*
 * Static helpers that build and show one-off dialogs. The two message helpers wrap
 * CommonTipsDialog with a single acknowledge button and cast the context to Activity. The others
 * create an AlertDialog, show it, then size its window and set a layout on it. They look up views
 * through the window and wire buttons that dismiss it. Edits, purchases and choices are passed to
 * settings, managers or caller listeners. Only showProgressDialog returns its dialog.
 */
package com.my.ttsyyhc.base.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.my.util.DisplayUtils;
import com.my.util.text.StringUtils;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.coin.CoinPurchaseHelper;
import com.my.ttsyyhc.bl.coin.PurchaseCallback;
import com.my.ttsyyhc.bl.data.NoteManager;
import com.my.ttsyyhc.bl.data.TtsData;
import com.my.ttsyyhc.bl.music.LocalMusicItem;
import com.my.ttsyyhc.bl.prefs.AppSettings;
import com.my.ttsyyhc.bl.tts.VoicePersionManage;

public class DialogUtils {
    /**
     * Context must be an Activity because of the cast. The dialog is cancelable, so back triggers
     * the callback's onLeftClicked. The single button uses the dialog_common_i_know text.
     */
    public static void showMessageDialog(final Context context, CommonTipsDialog.Callback callback, String message) {
        CommonTipsDialog commonTipsDialog = new CommonTipsDialog((Activity) context, callback);
        commonTipsDialog.setCancelable(true);
        commonTipsDialog.showMessage(message, context.getString(R.string.dialog_common_i_know));
    }

    /**
     * Same as showMessageDialog plus a title. A null title hides the title row and shows the
     * spacer instead.
     */
    public static void showMessageWithTitleDialog(final Context context, CommonTipsDialog.Callback callback, String title, String message) {
        CommonTipsDialog commonTipsDialog = new CommonTipsDialog((Activity) context, callback);
        commonTipsDialog.setCancelable(true);
        commonTipsDialog.setTitle(title);
        commonTipsDialog.showMessage(message, context.getString(R.string.dialog_common_i_know));
    }

    /**
     * Full-screen dialog using the dialog_progressbar layout. A null or empty message keeps the
     * layout's own tips text.
     */
    public static AlertDialog showProgressDialog(Context context, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle("").setMessage("").show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setContentView(R.layout.dialog_progressbar);
        ProgressBar progress = dialog.findViewById(R.id.dialog_progress_round);
        TextView tips = dialog.findViewById(R.id.dialog_progress_tips);
        if (!TextUtils.isEmpty(message)) {
            tips.setText(message);
        }
        // Consumes every key, back included, so the returned dialog closes only when the caller
        // dismisses it.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        return dialog;
    }

    /**
     * Requires an Activity context and returns at once if it is finishing. Nothing is shown while
     * the show-next-tip setting is off.
     */
    public static void showCheckNextDialog(final Context context) {
        if (((Activity) context).isFinishing()) {
            return;
        }

        if (AppSettings.getInstance(context).isShowNextTip()) {
            final AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("").setMessage("").show();
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            alertDialog.getWindow().setContentView(R.layout.dialog_check_next);

            CheckBox checkBox = alertDialog.getWindow().findViewById(R.id.checkBoxId);
            // Each toggle writes the setting immediately: checked stops the tip on later calls,
            // unchecked turns it back on. This holds even if the dialog is then closed some other
            // way.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        AppSettings.getInstance(context).setShowNextTip(false);
                    } else {
                        AppSettings.getInstance(context).setShowNextTip(true);
                    }
                }
            });

            LinearLayout btn = alertDialog.getWindow().findViewById(R.id.checknextbtn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Lets the user edit a note's title and description. Cancel discards the edits.
     */
    public static void showNoteDialog(final Context context, final TtsData note) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("").setMessage("").create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_note, null);
        alertDialog.setView(view);
        alertDialog.show();
        // Width is 90% of screen width, truncated, so 1080 px gives 972, and the height fills the
        // screen.
        alertDialog.getWindow().setLayout((int) (DisplayUtils.getScreenWidth(context) * 0.9), ViewGroup.LayoutParams.MATCH_PARENT);
        // The content is replaced with a fresh dialog_note after show, so the fields below come
        // from the window, not from the view passed to setView.
        alertDialog.getWindow().setContentView(R.layout.dialog_note);

        final EditText title = alertDialog.getWindow().findViewById(R.id.titleId);
        final EditText desc = alertDialog.getWindow().findViewById(R.id.descId);
        title.setText(note.title);
        desc.setText(note.desc);

        LinearLayout cancelBtn = alertDialog.getWindow().findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        LinearLayout okBtn = alertDialog.getWindow().findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the edits into the caller's own TtsData object before passing it to
                // NoteManager.updateNote, so the caller's reference sees the new values.
                note.title = title.getText().toString();
                note.desc = desc.getText().toString();
                NoteManager.getInstance(context).updateNote(note);
                alertDialog.dismiss();
            }
        });
    }

    public interface OnNameConfirmListener {
        void onNameConfirmed(String name);
    }

    /**
     * Asks for a name for an imported track. The field is prefilled by appending the item's title
     * to whatever text the layout gives it.
     */
    public static void showImportDialog(final Context context, final LocalMusicItem musicItem, final OnNameConfirmListener listener) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("").setMessage("").create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_import_load_auido, null);
        alertDialog.setView(view);
        alertDialog.show();
        alertDialog.getWindow().setLayout((int) (DisplayUtils.getScreenWidth(context) * 0.9), ViewGroup.LayoutParams.MATCH_PARENT);
        alertDialog.getWindow().setContentView(R.layout.dialog_import_load_auido);

        final EditText title = alertDialog.getWindow().findViewById(R.id.titleId);
        title.append(musicItem.title);
        LinearLayout cancelBtn = alertDialog.getWindow().findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        LinearLayout okBtn = alertDialog.getWindow().findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String audioName = title.getText().toString();
                // A name rejected by StringUtils.hasText keeps the dialog open and shows a long
                // toast. With a null listener the click does nothing and the dialog stays open.
                if (StringUtils.hasText(audioName)) {
                    if (listener == null) return;
                    listener.onNameConfirmed(audioName);
                    alertDialog.dismiss();
                } else {
                    Toast.makeText(context, "请输入音乐名称", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public interface OnPurchaseSuccessListener {
        void onPurchaseSuccess(String name);
    }

    /**
     * Offers to buy or try the named voice. listener is called without a null check, so it must
     * not be null when a purchase succeeds.
     */
    public static void showPurchaseDialog(final Context context, final String voicePersionName, final OnPurchaseSuccessListener listener) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("").setMessage("").create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_purchase_voicepersion, null);
        alertDialog.setView(view);
        alertDialog.show();
        alertDialog.getWindow().setLayout((int) (DisplayUtils.getScreenWidth(context) * 0.9), ViewGroup.LayoutParams.MATCH_PARENT);
        alertDialog.getWindow().setContentView(R.layout.dialog_purchase_voicepersion);

        Button button = alertDialog.getWindow().findViewById(R.id.purchaseBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks CoinPurchaseHelper to spend 60 coins. Only after it confirms is the voice
                // bought through VoicePersionManage, whose success callback passes the name on to
                // listener.
                CoinPurchaseHelper.getInstance(context).spendCoins(60, new PurchaseCallback() {
                    @Override
                    public void onPurchaseConfirmed() {
                        VoicePersionManage.instance(context).purchaseVoicePersion(voicePersionName, new VoicePersionManage.VoicePersionManageListener() {
                            @Override
                            public void onPurcaseSuccess(String persionName) {
                                listener.onPurchaseSuccess(persionName);
                            }
                        });
                    }
                });
                // Runs right after the spend request, so the dialog closes without waiting for
                // confirmation or success.
                alertDialog.dismiss();
            }
        });

        Button button1 = alertDialog.getWindow().findViewById(R.id.tryBtn);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trying only stores the voice name in settings and spends no coins.
                AppSettings.getInstance(context).setVoicePersionName(voicePersionName);
                alertDialog.dismiss();
            }
        });
    }

    public interface OnChoiceListener {
        void onChoice(int index);
    }

    /**
     * Each button shows its given label, closes the dialog, then reports its position: 0 for the
     * first, 1 for the second, 2 for the third. listener must not be null.
     */
    public static void showThreeButtonDialog(final Context context, final String title, final String firstButton,
                                             final String secondButton, final String thirdButton, final OnChoiceListener listener) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("").setMessage("").create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_three_btn_dialog, null);
        alertDialog.setView(view);
        alertDialog.show();
        alertDialog.getWindow().setLayout((int) (DisplayUtils.getScreenWidth(context) * 0.9), ViewGroup.LayoutParams.MATCH_PARENT);
        alertDialog.getWindow().setContentView(R.layout.dialog_three_btn_dialog);

        TextView titleView = alertDialog.getWindow().findViewById(R.id.dialog_three_title);
        titleView.setText(title);

        Button buttonFirst = alertDialog.getWindow().findViewById(R.id.dialog_three_firstBtn);
        buttonFirst.setText(firstButton);
        buttonFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                listener.onChoice(0);
            }
        });

        Button buttonSecond = alertDialog.getWindow().findViewById(R.id.dialog_three_secondBtn);
        buttonSecond.setText(secondButton);
        buttonSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                listener.onChoice(1);
            }
        });

        Button buttonThird = alertDialog.getWindow().findViewById(R.id.dialog_three_thirdBtn);
        buttonThird.setText(thirdButton);
        buttonThird.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                listener.onChoice(2);
            }
        });
    }
}
