package com.evrodex.thebestthingieveridid.mp3.jklg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    /**
     * Creates the bound services and hands their binders to every bindService call of the app.
     * The broadcast manager is a static that outlives a test, so it is made anew first: the services
     * and screens of earlier tests would still hear its broadcasts and answer them.
     */
    static void start() throws Exception {
        freshBroadcasts();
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

    static void freshBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Delivers the started intents and runs the main looper, for about {@code millis} ms. */
    static void run(long millis) throws Exception {
        runUntil(() -> false, millis);
    }

    /**
     * Delivers the started intents and runs the main looper until done is true (then returns true),
     * or for about {@code millis} ms (then returns false).
     */
    static boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                // Robolectric lists a bindService intent too; a bind of a bound service starts nothing
                if (intent.getAction() != null || (cls != AudioCacheService.class && cls != AudioService.class)) {
                    service(cls).onStartCommand(intent, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
