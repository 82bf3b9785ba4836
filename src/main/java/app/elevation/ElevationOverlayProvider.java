/*
 * Tints a background color to show elevation, but only when the theme enables the overlay and the
 * color, ignoring its alpha, is the theme surface color. Any other color is returned unchanged.
 * The overlay alpha grows logarithmically with elevation in dp.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;
import com.velvanix.android.ltm_app5xx.R;

public class ElevationOverlayProvider {
    public final int elevationColor;
    public final float displayDensity;
    public final boolean overlayEnabled;
    public final int surfaceColor;

    public ElevationOverlayProvider(Context context) {
        this.overlayEnabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.elevationColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        this.displayDensity = context.getResources().getDisplayMetrics().density;
    }

    public int compositeOverlay(int backgroundColor, float elevation) {
        float overlayAlpha;
        // The alpha is set to 255 before comparing, so a translucent surface color still matches
        // the opaque surface color.
        if (this.overlayEnabled && ColorUtils.setAlphaComponent(backgroundColor, 255) == this.surfaceColor) {
            if (this.displayDensity <= 0.0f || elevation <= 0.0f) {
                // A non-positive density or elevation gives zero overlay strength.
                overlayAlpha = 0.0f;
            } else {
                // elevation / density turns elevation into dp, and the result is capped at 1. For example,
                // log1p(x) = 1 gives (4.5 + 2) / 100 = 0.065.
                overlayAlpha = Math.min(((((float) Math.log1p(elevation / this.displayDensity)) * 4.5f) + 2.0f) / 100.0f, 1.0f);
            }
            int backgroundAlpha = Color.alpha(backgroundColor);
            // The color handed to MaterialColors.layer is forced opaque, so the saved alpha is put back on the
            // result.
            return ColorUtils.setAlphaComponent(MaterialColors.layer(ColorUtils.setAlphaComponent(backgroundColor, 255), this.elevationColor, overlayAlpha), backgroundAlpha);
        }
        return backgroundColor;
    }
}
