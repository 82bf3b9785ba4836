/*
 * Builds MainActivity through Robolectric's full setup, advances the main looper by 1.5 seconds,
 * prints the toolbar title, four text views by id and every visible button, and prints a dialog's
 * texts if the latest one still shows. print reads one TextView by id. collect walks a view tree
 * depth first, either gathering only buttons or all non-empty texts. The activity is torn down at
 * the end so its pause, stop and destroy callbacks run.
 */
package com.velvanix.android.ltm_app5xx;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The app's start in its host, Robolectric: opens MainActivity as a user opening the app would, lets the
 * first poll tick run and prints what the main screen shows. Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs the main-looper tasks that fall due within 1.5 seconds of fake time; without it,
        // delayed posts would not have run before the views are read.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Toolbar bar = activity.findViewById(R.id.app_bar);
        System.out.println("Title : " + bar.getTitle());
        print(activity, "Status", R.id.titleStatus1);
        print(activity, "", R.id.textStatus1);
        print(activity, "Log", R.id.logview_id);
        print(activity, "Footer", R.id.textViewFooter);
        StringBuilder buttons = new StringBuilder();
        // Starting at the decor view covers the toolbar and the content alike; true keeps buttons
        // only.
        collect(activity.getWindow().getDecorView(), buttons, true);
        System.out.println("Buttons:" + buttons);
        // The latest dialog may be null or already dismissed, hence both checks.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder texts = new StringBuilder();
            collect(dialog.getWindow().getDecorView(), texts, false);
            System.out.println("Dialog:" + texts);
        }
        controller.pause().stop().destroy();
    }

    private static void print(MainActivity activity, String label, int id) {
        TextView view = activity.findViewById(id);
        System.out.println(label + " : " + view.getText());
    }

    // The visible texts under view, buttons as [label]; only the buttons when buttonsOnly.
    private static void collect(View view, StringBuilder out, boolean buttonsOnly) {
        // The return comes before the recursion, so an INVISIBLE or GONE view hides its whole
        // subtree too.
        if (view.getVisibility() != View.VISIBLE) return;
        // Button extends TextView, so it is tested first; otherwise buttons would come out as
        // plain text without brackets.
        if (view instanceof Button) out.append(" [").append(((Button) view).getText()).append(']');
        else if (!buttonsOnly && view instanceof TextView && ((TextView) view).length() > 0)
            out.append(' ').append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, buttonsOnly);
    }
}
