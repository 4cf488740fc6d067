/*
 * Builds the real AudioService and AudioCacheService once per host and registers their binders, so
 * that a screen's bindService connects to these instances. run empties the main looper and
 * Robolectric's queue of started services in turns. The two bound services receive onStartCommand
 * directly, any other service is handled as an IntentService on a new instance, and the looper is
 * idled after each intent so broadcasts and callbacks land before the next one. A new AppHost
 * gives a test a fresh application and fresh services.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's services under Robolectric: the screens' bindings reach a
 * running AudioService and AudioCacheService, and every started service gets its intents, the
 * intent services theirs one at a time as on their worker thread.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;

    AppHost() {
        // Each test has a new app: receivers left in the process-wide broadcast manager by an
        // earlier test's screens are dropped with it.
        try {
            // mInstance is the broadcast manager's static singleton field; setting it to null
            // makes the next getInstance build a new manager.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Background tasks run at once; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(AudioService.ACTION_START, audioService);
        bind(AudioCacheService.ACTION_START, cacheService);
    }

    private void bind(String action, Service service) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // Robolectric hands this binder, taken from the service's own onBind, to any bindService
        // with a matching intent, so the screens reach the instances created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * Delivers what is waiting on the main looper and every started service intent, until
     * nothing is left.
     */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Flags 0 means a normal start rather than a redelivery, and the start id is
                // always 1.
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                // Any other component must be an IntentService subclass, or asSubclass throws
                // ClassCastException.
                handle(Class.forName(name).asSubclass(IntentService.class), intent);
            }
            // Idling after each intent lets results posted to the main thread, and any services
            // they start, be delivered before the next round.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Creates the intent service and has it handle the intent, as its worker thread would.
     */
    static <T extends IntentService> T handle(Class<T> type, Intent intent) throws Exception {
        T service = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected, so it is reached by reflection, and it runs on the test
        // thread rather than on a worker.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        return service;
    }
}
