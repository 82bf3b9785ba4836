package app.res2;

import com.velvanix.android.ltm_app5xx.R;

/**
 * Theme attribute ids read by ElevationOverlayProvider.
 */
public final class b_2 {
    public static final int elevationOverlayEnabled = R.attr.elevationOverlayEnabled;
    public static final int elevationOverlayColor = R.attr.elevationOverlayColor;
    public static final int colorSurface = R.attr.colorSurface;
}
