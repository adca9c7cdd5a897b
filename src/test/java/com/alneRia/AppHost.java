package com.alneRia;

import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services as Android would: bound services get their binders, started services
 * their intents (an IntentService's work runs at once, on the calling thread), and background tasks
 * run before their results are posted to the main thread.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    AppHost() {
        resetProcessState();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheIntent));
    }

    /**
     * Each test is a new process: what the app keeps in static fields starts afresh.
     */
    private static void resetProcessState() {
        try {
            for (Class<?> type : new Class<?>[]{LocalBroadcastManager.class, AudioCacheService.class}) {
                Field field = type.getDeclaredField(type == LocalBroadcastManager.class ? "mInstance" : "cacheMaps");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio599618_PlaylistManager.setCurrentPlaylist(null);
        Audio600957_PlaylistManager.setPlaylist(null);
        Audio600961_PlaylistManager.setCurrentPlaylist(null);
        Audio600967_PlaylistManager.setCurrentPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Delivers started intents and posted work until nothing is left.
     */
    void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) return;
                continue;
            }
            start(intent);
        }
        throw new AssertionError("services keep starting each other");
    }

    void start(Intent intent) {
        // Robolectric lists bind requests with the started services: the app binds these two
        // services with these intents and never starts them with them.
        if (intent.getAction() == null ? intent.getComponent().getClassName().endsWith(".AudioCacheService")
                : intent.getAction().equals("com.alneRia.audio.action.START")) {
            return;
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type.asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
