package com.alneRia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ad and hides the ad
 * area.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * No ad is shown, so there is nothing to refresh.
     */
    static void refresh() {
    }
}
