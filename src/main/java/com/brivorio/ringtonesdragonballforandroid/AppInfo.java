/*
 * Static look-ups on the package manager: the app's display label and the theme resource a screen
 * runs with; the private constructor keeps it from being instantiated.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the app and its screens.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The app's label, which stands for the app whatever the screen's theme.
     */
    public static String getTitle(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme resource the activity is declared with, or the app's when it declares none.
     */
    public static int getThemeIndex(Activity activity) {
        try {
            // getThemeResource falls back to the application theme when the activity entry sets
            // none, so the catch covers only a component the manifest lacks.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }
}
