package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import b.y.z;

import app.res2.b_2;

/**
 * Adds an elevation-based overlay tint to surface-colored backgrounds. Colors, enable flag and
 * density are read once when the provider is built.
 */
public class ElevationOverlayProvider {
    public final int elevationColor;
    public final float displayDensity;
    public final boolean overlayEnabled;
    public final int surfaceColor;

    public ElevationOverlayProvider(Context context) {
        this.overlayEnabled = z.f0(context, b_2.elevationOverlayEnabled, false);
        this.elevationColor = z.w(context, b_2.elevationOverlayColor, 0);
        this.surfaceColor = z.w(context, b_2.colorSurface, 0);
        this.displayDensity = context.getResources().getDisplayMetrics().density;
    }

    public int compositeOverlay(int i, float f) {
        float minF;
        // Alpha is ignored when matching, so a translucent surface color still gets the overlay.
        // Any other color is returned unchanged.
        if (this.overlayEnabled && ColorUtils.setAlphaComponent(i, 255) == this.surfaceColor) {
            float f2 = this.displayDensity;
            if (f2 <= 0.0f || f <= 0.0f) {
                minF = 0.0f;
            } else {
                // f / density turns elevation into dp, and the result is capped at 1. For example,
                // log1p(x) = 1 gives (4.5 + 2) / 100 = 0.065.
                minF = Math.min(((((float) Math.log1p(f / f2)) * 4.5f) + 2.0f) / 100.0f, 1.0f);
            }
            int i2 = Color.alpha(i);
            // The color handed to z.U is forced opaque, so the saved alpha is put back on the
            // result.
            return ColorUtils.setAlphaComponent(z.U(ColorUtils.setAlphaComponent(i, 255), this.elevationColor, minF), i2);
        }
        return i;
    }
}
