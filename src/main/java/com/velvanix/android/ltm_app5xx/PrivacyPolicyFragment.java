/*
 * Shows the privacy policy in an alert dialog whose title and text are HTML string resources
 * rendered as styled text, with a single Okay button stretched across the row after the dialog is
 * shown.
 */
package com.velvanix.android.ltm_app5xx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

public class PrivacyPolicyFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Html.fromHtml(getString(R.string.privacy_policy_text), Html.FROM_HTML_MODE_LEGACY))
                .setTitle(Html.fromHtml(getString(R.string.privacy_policy_title), Html.FROM_HTML_MODE_LEGACY));

        // The empty listener is enough, because an AlertDialog button closes the dialog after its
        // listener runs.
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // The button exists only once the dialog is shown, so this call must come before
        // getButton.
        dialog.show();
        Button ok_button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ok_button.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        ok_button.setLayoutParams(layoutParams);
        return dialog;
    }
}
