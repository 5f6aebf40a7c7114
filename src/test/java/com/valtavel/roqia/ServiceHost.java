/*
 * Test helper that plays the host's part for the app's services. The constructor registers the
 * real binders of the audio and cache services, so bindService connects at once. run then delivers
 * queued start intents to created services through onStartCommand, repeating until the looper and
 * the queue are both empty. await repeats run until a condition holds, which covers work finishing
 * on background threads, and shutdown destroys every created service. A ServiceHost must be built
 * before the screen, since it resets the broadcast manager the screen registers with.
 */
package com.valtavel.roqia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out, for tests only: it creates each service that the
 * app starts or binds, hands it every started intent through onStartCommand, and answers
 * bindService with the service's real binder.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so a class is created once and every start or bind
     * reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * A running start id, so each onStartCommand sees a new, increasing value starting at 1.
     */
    private int startId;

    ServiceHost() {
        // A new LocalBroadcastManager for each test, as each start of the app would have, so no
        // receiver of an earlier test's screen hears this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        bindable(AudioService.class, "com.valtavel.roqia.audio.action.START");
        bindable(AudioService.class, "com.valtavel.roqia.audio.action.PLAY");
        bindable(AudioCacheService.class, null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Created lazily on first use, either by a bind registration or by a started intent.
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    private void bindable(Class<? extends Service> serviceClass, String action) {
        // The registered intent must match what the app binds with: the same action, or none for
        // the cache service.
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /** Delivers the intents started so far and runs the main looper until nothing is left. */
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        // Delivering a start can post looper work that starts more services, so the loop goes on
        // until nothing is queued.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            Intent last = null;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // Robolectric lists each bindService intent among the started ones: the app binds
                // the audio service with START and the cache service with no action, and playTrack
                // binds with the intent it just started.
                String action = intent.getAction();
                if ((action == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                        || (action != null && action.endsWith(".audio.action.START")) || intent == last) {
                    continue;
                }
                last = intent;
                try {
                    Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                    service.onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } while (shadowApp.peekNextStartedService() != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the host until the condition holds, for at most ten seconds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        run();
        // Background threads finish outside the main looper, so the host sleeps 10 ms and runs
        // again until the condition holds or 10 000 ms pass.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    /** Destroys the services, so that no running instance leaks into the next test. */
    void shutdown() {
        // Destroying each controller runs the service's onDestroy; clearing the map lets a later
        // call create new instances.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }
}
