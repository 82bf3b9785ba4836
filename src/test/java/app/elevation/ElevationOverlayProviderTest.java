/*
 * Checks ElevationOverlayProvider.compositeOverlay, which blends the theme's overlay color into
 * the surface color by an amount that depends on elevation. The first test installs a shadow of
 * Resources.Theme that reports the overlay as enabled, a black overlay color and a white surface,
 * and it checks the blended result, alpha handling, zero elevation and a color that is not the
 * surface. The second test keeps the stock theme, where a white surface comes back unchanged.
 */
package app.elevation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.velvanix.android.ltm_app5xx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class ElevationOverlayProviderTest {

    /** A theme that sets the overlay attributes: enabled, black overlay, white surface. */
    @Implements(Resources.Theme.class)
    public static class OverlayTheme {
        /**
         * Robolectric fills this field with the Theme being shadowed, and the fallback path hands
         * it to the reflector.
         */
        @RealObject
        Resources.Theme realTheme;

        /**
         * Returns fixed values for the three overlay attributes and passes every other attribute
         * to the real Theme, so the rest of theme resolution still works.
         */
        @Implementation
        protected boolean resolveAttribute(int resid, TypedValue outValue, boolean resolveRefs) {
            if (resid == R.attr.elevationOverlayEnabled) {
                outValue.type = TypedValue.TYPE_INT_BOOLEAN;
                outValue.data = 1;
                return true;
            }
            if (resid == R.attr.elevationOverlayColor || resid == R.attr.colorSurface) {
                outValue.type = TypedValue.TYPE_INT_COLOR_ARGB8;
                // colorSurface is opaque white and elevationOverlayColor is opaque black.
                outValue.data = resid == R.attr.colorSurface ? 0xFFFFFFFF : 0xFF000000;
                return true;
            }
            // The @Direct reflector calls the framework method itself; calling
            // realTheme.resolveAttribute would go back through this shadow and recurse.
            return reflector(ThemeReflector.class, realTheme).resolveAttribute(resid, outValue, resolveRefs);
        }

        /**
         * Reflector over Resources.Theme that exists only for the fallback call above.
         */
        @ForType(Resources.Theme.class)
        interface ThemeReflector {
            @Direct
            boolean resolveAttribute(int resid, TypedValue outValue, boolean resolveRefs);
        }
    }

    @Test
    @Config(shadows = OverlayTheme.class)
    public void surfaceColorGetsTheOverlayForItsElevation() {
        Context context = RuntimeEnvironment.getApplication();
        ElevationOverlayProvider provider = new ElevationOverlayProvider(context);
        // The elevation passed is the density, so elevation divided by density is 1, which gives
        // the log1p(1) in the next comment.
        float density = context.getResources().getDisplayMetrics().density;
        // log1p(1) * 4.5 + 2 = 5.12 % of black over white: 13/255 of black, 242 per channel.
        assertEquals(0xFFF2F2F2, provider.compositeOverlay(0xFFFFFFFF, density));
        // The input alpha is kept: 0x80 in gives 0x80 out, with the same blended channels as the
        // opaque case.
        assertEquals(0x80F2F2F2, provider.compositeOverlay(0x80FFFFFF, density));
        // Zero elevation adds no overlay, so white stays white.
        assertEquals(0xFFFFFFFF, provider.compositeOverlay(0xFFFFFFFF, 0f));
        // A color other than the theme's surface color is returned unchanged, even at the same
        // elevation.
        assertEquals(0xFF123456, provider.compositeOverlay(0xFF123456, density));
    }

    @Test
    public void themeWithoutTheAttributesLeavesColorsAlone() {
        ElevationOverlayProvider provider = new ElevationOverlayProvider(RuntimeEnvironment.getApplication());
        // Without the shadow the theme lacks the overlay attributes, and white stays white even at
        // elevation 8.
        assertEquals(0xFFFFFFFF, provider.compositeOverlay(0xFFFFFFFF, 8f));
    }
}
