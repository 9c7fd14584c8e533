package com.evrodex.thebestthingieveridid.mp3.jklg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the part of the Android host for the app under Robolectric: bound services get their real
 * binders, and intents that the app starts reach one running instance of their service.
 */
final class AppHost {
    private static final String ACTION = "com.evrodex.thebestthingieveridid.mp3.jklg.audio.action.";
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static int startId;

    private AppHost() {}

    /** Creates the bound services and hands their binders to every bindService call of the app. */
    static void start() {
        running.clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        AudioCacheService cache = service(AudioCacheService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        AudioService player = service(AudioService.class);
        for (String action : new String[] {"START", "PLAY", "PAUSE", "STOP", "PREV", "NEXT"}) {
            Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, AudioService.class), player.onBind(intent));
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Service s = running.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls).create().get();
            running.put(cls, s);
        }
        return (T) s;
    }

    /** Delivers the started intents and runs the main looper, for about {@code millis} ms. */
    static void run(long millis) throws Exception {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null) {
                if (intent.getAction() == null) {
                    continue; // Robolectric lists a bindService intent too; a bind starts nothing
                }
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(cls).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
