package com.alneRia;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the screen's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points at, or 0.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getStyle(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The title colour of a styled context.
     */
    static int getColor(Context styled) {
        return getAttrColor(styled, android.R.attr.textColorPrimary);
    }

    /**
     * A colour halfway to the styled context's secondary text colour, for controls that are off.
     */
    static int blend(Context styled, int color) {
        return ColorUtils.blendARGB(color, getAttrColor(styled, android.R.attr.textColorSecondary), 0.5f);
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : value.data;
    }
}
