/*
 * Checks that ViewState keeps the Attachable it is given as its view, that window attachment can
 * be read through that view, and that an Attachable that is not a View is refused with a
 * ClassCastException.
 */
package app.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewStateTest {

    /**
     * Adds no methods, so View's own isAttachedToWindow answers for Attachable.
     */
    static class AttachableView extends View implements Attachable {
        AttachableView(Context context) {
            super(context);
        }
    }

    @Test
    public void wrapsTheAttachableViewAndFollowsItsWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttachableView view = new AttachableView(activity);
        ViewState state = new ViewState(view);
        assertSame(view, state.view);
        // The view has not been added to any window yet.
        assertFalse(state.view.isAttachedToWindow());
        activity.setContentView(view);
        // Setting it as the activity's content attaches it, and the state's view, read as an
        // Attachable, reports this.
        assertTrue(((Attachable) state.view).isAttachedToWindow());
    }

    @Test(expected = ClassCastException.class)
    public void anAttachableThatIsNoViewIsRefused() {
        // A lambda satisfies Attachable but is not a View, so the constructor's cast throws.
        new ViewState(() -> true);
    }
}
