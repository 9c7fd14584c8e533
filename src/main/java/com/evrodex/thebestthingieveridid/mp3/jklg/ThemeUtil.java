package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtil {
    private ThemeUtil() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when it is not set. */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();

        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style laid over it. */
    public static Resources.Theme getTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);

        return theme;
    }

    /** The theme's primary text colour, i.e. what is drawn on its background. */
    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    /** The primary colour faded by the theme's disabled alpha, for inactive controls. */
    public static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();

        return Color.argb(Math.round(Color.alpha(primaryColor) * alpha), Color.red(primaryColor),
                Color.green(primaryColor), Color.blue(primaryColor));
    }

    /** A colour attribute of the context's theme, or 0 when it is not set. */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr);
    }

    private static int getColor(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();

        return color;
    }
}
