package com.ixlerel.dev2092.app87824;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app and Robolectric leaves to the test: it creates each service once,
 * binds the screens to the player and cache services, and runs every started service (an
 * IntentService's intents on the calling thread, others through onStartCommand).
 */
final class Host {
    private static boolean serverUp;

    /** The media server that the arrays' localhost URLs name, started once (or already running). */
    static void startMediaServer() throws IOException {
        if (!serverUp) {
            try {
                MediaServer.start(new File("src/main/assets/AudioplayerActivity/playlist_0"), MediaServer.DEFAULT_PORT);
            } catch (BindException e) {
                // the README's start command runs one already
            }
            serverUp = true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // a new process: no cache map registered, no receivers of an earlier test's services
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        bind(AudioService.class, "com.ixlerel.dev2092.app87824.audio.action.START");
        bind(AudioService.class, "com.ixlerel.dev2092.app87824.audio.action.PLAY");
        bind(AudioCacheService.class, "com.ixlerel.dev2092.app87824.AudioCache.action.START");
    }

    private void bind(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service(cls).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    void run() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    private void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = service(cls.asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the app until the condition holds (work on other threads included), at most 10 s. */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
