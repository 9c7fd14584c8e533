/*
 * Builds the activity class named by a system property inside the test's own package and starts it
 * under Robolectric with native graphics, after applying any requested resource qualifiers. It
 * then runs AppHost, captures the decor view through Screenshots, and prints the text of the
 * visible views. The steps have to run in order: qualifiers before the activity is built,
 * AppHost.start before buildActivity, and the AppHost run before the pixel copy.
 */
package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the host under Robolectric, prints its visible text and saves a screenshot.
 * Not matched by Surefire's default includes, so plain `mvn test` skips it. Run:
 *
 *   mvn -q test -Dtest=Launch [-Dlaunch.activity=Audio467538] [-Dlaunch.out=shot.png]
 *       [-Dlaunch.qualifiers=w411dp-h891dp-xxhdpi]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        String qualifiers = System.getProperty("launch.qualifiers", "");
        // An empty property, which is the default, leaves Robolectric's default device
        // configuration in place.
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        String name = System.getProperty("launch.activity", "MainActivity");
        // Only a simple class name is expected, because the package is prefixed here. An unknown
        // name throws ClassNotFoundException, and a class that is not an Activity throws
        // ClassCastException from asSubclass.
        Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        AppHost.start();
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        // AppHost.run is also what the playlist tests poll with, in steps of 10, to let work and
        // broadcasts arrive, so this gives the freshly set-up screen time before it is captured.
        AppHost.run(2000);

        // With no launch.out, Audio467538 is written to target/screenshots/Audio467538.png. The
        // path is made absolute so that the printed location can be used as it stands.
        File out = new File(System.getProperty("launch.out", "target/screenshots/" + name + ".png")).getAbsoluteFile();
        Bitmap bmp = Screenshots.pixelCopy(activity);
        Screenshots.savePng(bmp, out);

        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Launched " + activity.getClass().getName()
                + " (" + bmp.getWidth() + "x" + bmp.getHeight() + "), visible text:" + texts);
        System.out.println("Screenshot: " + out);
    }

    private static void collectTexts(View v, StringBuilder sb) {
        // Returning here skips the whole subtree of a hidden or gone view, so text inside an
        // invisible container is never printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Each text is appended as " [text]", which gives output such as "visible text: [Play]
            // [Tone A (440 Hz)]".
            sb.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), sb);
        }
    }
}
