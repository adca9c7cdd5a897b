package com.alneRia;

import android.content.Context;

/**
 * The app's name, for texts that mention it.
 */
final class AppColors {
    private AppColors() {
    }

    static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int id) {
        return context.getString(id);
    }
}
