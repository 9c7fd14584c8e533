package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the app: the colour theme a screen runs with and the name it is shared under.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme resource of the screen (its own or the application's); 0 when none is set. */
    public static int getColorTheme(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: the application's theme applies
            }
        }

        return context.getApplicationInfo().theme;
    }

    /** The name the share text falls back to: the app's label, the same under every colour theme. */
    public static String getThemeName(Context context, int colorTheme) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
