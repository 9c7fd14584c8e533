package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start and stop.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            Blinker.this.tick.run();
            Blinker.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Does nothing while already running, so repeated calls keep one tick schedule.
     */
    public void start() {
        if (!this.running) {
            this.running = true;
            this.handler.postDelayed(this.loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.loop);
    }
}
