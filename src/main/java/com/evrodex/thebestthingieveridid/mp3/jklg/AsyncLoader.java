package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, so an activity can keep whichever one runs and cancel it.
 * A cancelled task calls no listener.
 */
abstract class AsyncLoader<P, Q, R> extends AsyncTask<P, Q, R> {
}
