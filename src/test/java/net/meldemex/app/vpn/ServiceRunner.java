/*
 * Starts and stops the services the app asks for during a test. pump() idles the main looper, then
 * drains the recorded startService intents: it builds and creates each service once per component
 * and sends it a start command with a rising id. It then destroys services that stopped themselves
 * and idles again. runUntil repeats pump in wall-clock time until a condition holds. Controllers
 * and the id counter belong to the instance, so a new runner knows nothing of services another
 * runner created.
 */
package net.meldemex.app.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Android's part that Robolectric leaves out: Robolectric only records startService, so each
 * service the app asks for is started here, and destroyed once it stops itself. The main looper
 * is idled on each pump.
 */
public class ServiceRunner {
    /**
     * Keyed by component, so a second intent for a running service reuses its controller and gets
     * only another start command.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services of this runner; the first start command gets id 1.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    public void pump() {
        // The first idle runs posted work, which may be what calls startService.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so every intent is delivered
        // once; the loop keeps draining because a start command may start more services.
        while ((intent = app.getNextStartedService()) != null) {
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                try {
                    Class<? extends Service> type =
                            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    service = Robolectric.buildService(type, intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
        }
        // The second idle runs work posted by the start commands or by onDestroy.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pumps until done says so or the time is up; returns whether done.
     */
    public boolean runUntil(long millis, BooleanSupplier done) throws InterruptedException {
        // Uses the wall clock, not Robolectric's; with millis of zero or less the loop never runs
        // and false is returned without a pump.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (done.getAsBoolean()) {
                return true;
            }
            // The sleep leaves time for the app's background threads between pumps.
            Thread.sleep(20);
        }
        return false;
    }
}
