package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
 */
final class Audio467493$19 implements Runnable {
    final com.evrodex.thebestthingieveridid.mp3.jklg.Audio467493 roundDialog;

    Audio467493$19(com.evrodex.thebestthingieveridid.mp3.jklg.Audio467493 outer) {
        this.roundDialog = outer;
    }

    @Override
    public final void run()
    {
        this.roundDialog.removeDialog(3);
        Toast.makeText(this.roundDialog, R.string.unable_to_get_track_info, 1).show();
    }
}
