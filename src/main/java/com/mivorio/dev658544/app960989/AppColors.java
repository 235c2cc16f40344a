/*
 * Gives the app name for share text. getDefaultTitle ignores its context and returns the app_name
 * id, and getAppName turns any string resource id into text.
 */
package com.mivorio.dev658544.app960989;

import android.content.Context;

/**
 * The app name that the screens' share text falls back to. The screens keep the int from
 * getDefaultTitle and pass it back to getAppName.
 */
public final class AppColors {

    private AppColors() {}

    /**
     * The string resource of the app name.
     */
    public static int getDefaultTitle(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int titleRes) {
        return context.getString(titleRes);
    }
}
