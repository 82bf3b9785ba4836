package b.y;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Helpers of the shrunk build: a number read from a file, theme attributes, and colour layering.
 */
public final class z {

    // The file's first line as a number, e.g. "-125000\n" gives -125000.
    public static long J(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            return Long.parseLong(reader.readLine().trim());
        } finally {
            reader.close();
        }
    }

    // A boolean theme attribute, or def when the theme does not set it.
    public static boolean f0(Context context, int attr, boolean def) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return def;
    }

    // A colour theme attribute, or def when the theme does not set it.
    public static int w(Context context, int attr, int def) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return def;
    }

    // overlay laid over background with its alpha scaled by alpha (0..1).
    public static int U(int background, int overlay, float alpha) {
        int overlayAlpha = Math.round(Color.alpha(overlay) * alpha);
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlay, overlayAlpha), background);
    }
}
