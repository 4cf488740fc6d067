/*
 * Static helpers that resolve attributes of a context's theme to resource ids or colors, following
 * references to their final value. colorOf turns a resolved value into one color, whether the
 * theme holds a color literal or a reference to a color resource or color state list.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and references from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource the attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, yet resourceId can still be 0
        // when the final value is a literal rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getAttributeColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text color, or the fallback when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return fallback;
        }
        return colorOf(context, value);
    }

    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return colorOf(context, value);
    }

    private static int colorOf(Context context, TypedValue value) {
        boolean colorValue = value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        // A color literal is used straight from data. Otherwise a referenced resource, such as a
        // color state list, gives its default color.
        if (!colorValue && value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
