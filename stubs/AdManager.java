// Stand-in for the ad library, which is not rebuilt: it shows no ads and keeps the ad container empty.
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Leaves the container (which may be null) empty and hidden. */
    public static void load(Activity activity, LinearLayout adContainer) {
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    /** Nothing to resume: no ad is shown. */
    public static void resume() {
    }
}
