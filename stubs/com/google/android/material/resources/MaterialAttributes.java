// Stand-in for the theme attribute helper of Material Components for Android (its resources don't build
// with Debian's aapt); only the member that ElevationOverlayProvider calls.
package com.google.android.material.resources;

import android.content.Context;
import android.util.TypedValue;

public final class MaterialAttributes {

    // A boolean theme attribute, or defaultValue when the theme does not set it.
    public static boolean resolveBoolean(Context context, int attributeResId, boolean defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attributeResId, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }
}
