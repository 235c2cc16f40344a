/*
 * Used in two steps. getThemeAttrResource turns a theme attribute into a style resource, and
 * createThemedContext wraps a context in that style. The color getters then read attributes from
 * the wrapped context.
 */
package com.mivorio.dev658544.app960989;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors from the activity theme and from the toolbar theme that R.attr.toolbar_theme names.
 */
public final class ThemeUtils {

    private ThemeUtils() {}

    /**
     * The style resource a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getThemeAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId holds the final resource; a false return,
        // meaning the theme lacks the attribute, gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text color of a themed context, the color of icons and text on its toolbar.
     */
    public static int getControlColor(Context themed) {
        // For a color state list, getColor returns its default color, which is the color used for
        // controls at rest.
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text color of a themed context, or fallback when its theme has none.
     */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // The fallback is used only when the theme lacks the attribute; the color must be read
        // before recycle, which returns the array to a shared pool.
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // The default of 0 means an unset attribute comes back as fully transparent black, which
        // the caller cannot tell apart from a theme that sets that value.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
