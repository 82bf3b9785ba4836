/*
 * Shows a configurable message dialog with one or two buttons and reports a positive answer to the
 * hosting activity. The caller sets the public fields (labels, texts, showNegative, resultCode or
 * custom click listeners) before the dialog is created, because onCreateDialog reads them only
 * once. The host activity must implement InstructionListener, or the cast at creation fails.
 */
package com.velvanix.android.ltm_app5xx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

public class InstructionFragment extends DialogFragment {
    public interface InstructionListener {
        void onResult(int result);
    }
    public InstructionListener listener;
    public boolean showNegative = false;
    public int resultCode = 0;
    public String positiveLabel = "Okay", negativeLabel = "Cancel", message = "", title = "";
    /**
     * Positive passes resultCode to the listener and then dismisses; negative only dismisses; any
     * other button is ignored.
     */
    public DialogInterface.OnClickListener defaultClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch ( which ) {
                case DialogInterface.BUTTON_POSITIVE:
                    listener.onResult(resultCode);
                    // falls through to dismiss
                case DialogInterface.BUTTON_NEGATIVE:
                    dismiss();
                default:
                    break;
            }
        }
    };
    /**
     * Both start as defaultClickListener and are read only in onCreateDialog, so replacements must
     * be assigned before the dialog is created.
     */
    public DialogInterface.OnClickListener positiveClickListener = defaultClickListener, negativeClickListener = defaultClickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        listener = (InstructionListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message).setTitle(title);
        builder.setPositiveButton(positiveLabel, positiveClickListener);
        if ( showNegative )
            builder.setNegativeButton(negativeLabel, negativeClickListener);
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.show();
        Button ok_button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button no_button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if ( showNegative ) {
            // One params object with weight 50 is shared by both buttons, so each takes half the
            // row; margins are cleared so the two halves meet.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    // half width
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    50
            );
            layoutParams.setMargins(0, 0, 0, 0);
            ok_button.setLayoutParams(layoutParams);
            no_button.setLayoutParams(layoutParams);
            ok_button.invalidate();
            no_button.invalidate();
        } else {
            // With a single button, that button is stretched across the whole row instead.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ok_button.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            ok_button.setLayoutParams(layoutParams);
            ok_button.invalidate();
        }
        return dialog;
    }
}
