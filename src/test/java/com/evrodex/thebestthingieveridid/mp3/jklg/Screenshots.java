/*
 * Captures an activity's window into a bitmap and writes bitmaps to PNG files. pixelCopy sizes an
 * ARGB_8888 bitmap to the decor view, asks PixelCopy to fill it with its callback posted to the
 * main looper, then idles that looper so the callback has run before the result is checked.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowLooper;

/** Screenshot helpers for tests running with @GraphicsMode(NATIVE). */
public final class Screenshots {
    private Screenshots() {}

    /** Uses the Android PixelCopy API on the window (Robolectric's ShadowPixelCopy renders it). */
    public static Bitmap pixelCopy(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // -1 means the callback has not run yet; it and every code other than SUCCESS throw below.
        AtomicInteger result = new AtomicInteger(-1);
        PixelCopy.request(activity.getWindow(), bmp, result::set, new Handler(Looper.getMainLooper()));
        ShadowLooper.idleMainLooper();
        if (result.get() != PixelCopy.SUCCESS) {
            throw new IllegalStateException("PixelCopy result " + result.get());
        }
        return bmp;
    }

    public static File savePng(Bitmap bmp, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored by the lossless PNG format; a false return becomes an
            // IOException.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Bitmap.compress returned false");
            }
        }
        return file;
    }
}
