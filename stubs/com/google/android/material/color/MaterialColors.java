// Stand-in for the colour helper of Material Components for Android (its resources don't build with
// Debian's aapt); only the members that ElevationOverlayProvider calls.
package com.google.android.material.color;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

public final class MaterialColors {

    // A colour theme attribute, or defaultValue when the theme does not set it.
    public static int getColor(Context context, int colorAttributeResId, int defaultValue) {
        TypedValue value = new TypedValue();
        // An attribute naming a colour state list gives defaultValue here; Material Components
        // returns that list's default colour instead.
        if (context.getTheme().resolveAttribute(colorAttributeResId, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return defaultValue;
    }

    // overlayColor laid over backgroundColor with its alpha scaled by overlayAlpha (0..1).
    public static int layer(int backgroundColor, int overlayColor, float overlayAlpha) {
        int alpha = Math.round(Color.alpha(overlayColor) * overlayAlpha);
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlayColor, alpha), backgroundColor);
    }
}
