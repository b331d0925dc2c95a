package com.melnetor.m469cdac01;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Runs the app as Android would: activities and the service from the intents the app sends. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    Context context = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> app;
    ServiceController<PlayerService> service;

    MainActivity launch(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent);
        return app.setup().get();
    }

    /** Hands the next intent the app sent with startService to PlayerService, creating it first. */
    PlayerService deliverToService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null)
            service = Robolectric.buildService(PlayerService.class, intent).create();
        return service.withIntent(intent).startCommand(0, 1).get();
    }

    Notification notification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for work on other threads (HTTP, image loading) that ends on the UI thread, letting
     * the app's clock run 1 s each turn so that timed work, such as the 5 s poll, comes due.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @After
    public void stopApp() {
        ConfigSingleton.resetInstance();
    }
}
