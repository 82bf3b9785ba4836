/*
 * Shows a help dialog whose title and body come from a pair of string resources picked by the
 * "source" argument. The caller must supply arguments holding that key, since both getArguments()
 * and source are used without null checks. After it is built, the dialog is shown at once so its
 * positive button exists and can be stretched across the full button row before the dialog is
 * returned.
 */
package com.velvanix.android.ltm_app5xx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

public class HelpFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        String source = args.getString("source");
        Integer message_value = 0;
        Integer title_value = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Each known source maps to one body and one title resource; for example "usb" selects
        // help_usb_body and help_usb_title. Matching is exact and case-sensitive.
        if (source.equals("about")) {
            message_value = R.string.help_about_body;
            title_value = R.string.help_about_title;
        } else if (source.equals("general")) {
            message_value = R.string.help_general_body;
            title_value = R.string.help_general_title;
        } else if (source.equals("battery_mod")) {
            message_value = R.string.help_battery_mod_body;
            title_value = R.string.help_battery_mod_title;
        } else if (source.equals("ethernet")) {
            message_value = R.string.help_ethernet_body;
            title_value = R.string.help_ethernet_title;
        } else if (source.equals("brightness")) {
            message_value = R.string.help_brightness_body;
            title_value = R.string.help_brightness_title;
        } else if (source.equals("hardware_reset")) {
            message_value = R.string.help_hardware_reset_body;
            title_value = R.string.help_hardware_reset_title;
        } else if (source.equals("usb")) {
            message_value = R.string.help_usb_body;
            title_value = R.string.help_usb_title;
        } else if (source.equals("usb_timeouts")) {
            message_value = R.string.help_usb_timeouts_body;
            title_value = R.string.help_usb_timeouts_title;
        } else if (source.equals("debug")) {
            message_value = R.string.help_debug_body;
            title_value = R.string.help_debug_title;
        } else if (source.equals("defaults")) {
            message_value = R.string.help_defaults_body;
            title_value = R.string.help_defaults_title;
        }
        // an unknown source leaves the dialog without message and title
        if ( message_value != 0 ) {
            builder.setMessage(message_value).setTitle(title_value);
        }
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User clicked OK button
                dismiss();
            }
        });
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // Buttons are created when the dialog is first shown, so getButton would return null
        // before this call.
        dialog.show();
        Button ok_button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The cast assumes the button sits in a LinearLayout; MATCH_PARENT then makes it fill that
        // row.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ok_button.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        ok_button.setLayoutParams(layoutParams);
        return dialog;
    }
}
