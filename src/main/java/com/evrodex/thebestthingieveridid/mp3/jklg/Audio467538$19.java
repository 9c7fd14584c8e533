/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.widget.Toast;

final class Audio467538$19 implements Runnable {
    final Audio467538 activity;

    Audio467538$19(final Audio467538 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
