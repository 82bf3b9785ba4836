/*
 * Pairs an Attachable, which must be a View or the cast throws, with a dirty flag and a tap
 * counter.
 */
package app.view;

import android.view.View;

public final class ViewState {
    public boolean dirty = false;
    public final View view;
    public int tapCount = 0;

    public ViewState(Attachable attachable) {
        this.view = (View) attachable;
    }
}
