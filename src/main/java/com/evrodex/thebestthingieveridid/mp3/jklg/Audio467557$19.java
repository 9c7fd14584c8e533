package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.widget.Toast;

final class Audio467557$19 implements Runnable
{
    final Audio467557 outer;

    Audio467557$19(Audio467557 audio467557)
    {
        this.outer = audio467557;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed and a toast is shown; no track info dialog opens here.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
