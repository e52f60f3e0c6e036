/*
 * Resolves theme attributes to colours and resource ids for the screens. getThemeColor follows an
 * attribute either to a raw colour or to a colour resource. getStyle runs it against another theme
 * through a wrapper. getInactiveColor dims two such colours into one.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the colours of the app's theme and of the toolbar theme it names. */
public class ThemeUtils {

    /** The resource id the theme attribute points to, or 0 when the theme does not set it. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points through other attributes is followed to
        // its end before resourceId is read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The theme with the given id, as the screens keep it: the colour of its primary text. */
    public static int getStyle(Context context, int themeId) {
        // The wrapper makes the attribute resolve in the given theme, not in the context's own.
        return getThemeColor(new ContextThemeWrapper(context, themeId), android.R.attr.textColorPrimary);
    }

    /**
     * The int that getStyle returns is already a colour, so it comes back unchanged.
     */
    public static int getPrimaryTextColor(int style) {
        return style;
    }

    /** The colour of an icon that is off: the theme's text colour and the active colour mixed, at half strength. */
    public static int getInactiveColor(int style, int activeColor) {
        // Example: white and black mix to 0xFF7F7F7F, and an alpha of 0x80 makes that 0x807F7F7F.
        return ColorUtils.setAlphaComponent(ColorUtils.blendARGB(style, activeColor, 0.5f), 0x80);
    }

    /** The colour the theme attribute gives, also through a colour list or a colour resource. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A non-zero id means the attribute names a colour or colour-list resource. Otherwise data
        // holds the colour itself, and it stays 0 when nothing resolved.
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
