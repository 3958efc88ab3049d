/*
 * Helpers shared by the Robolectric tests: they build and resume activities, advertise a local
 * Controller through the rtspndk.systems property, and pump the main looper until a condition
 * holds. Every ActivityController made by build is kept in the static started list, and cleanUp
 * later ends them in reverse order, stops discovery and the connection, waits for the app's worker
 * threads to exit and resets shared static state. launch and next follow the intents an activity
 * fired, so a test can walk from one screen to the next. Tests must call cleanUp after each run,
 * because the list and the system properties are process-wide.
 */
package com.solbetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;


import com.solbetor.graphics.RTSPLIB;
import com.zalmelio.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import controllerstub.Controller;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the controller stand-in, names it in the discovery setting, and runs the app's loopers. */
public final class TestSupport {
    /**
     * Every controller made through build, in the order started; static so cleanUp can reach them,
     * and emptied at its end so one test's activities never reach the next.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private TestSupport() {}

    /**
     * Ends what a test started: its activities, the discovery setting, the searches and logins
     * still running (a failed login searches again), and the connection.
     */
    public static void cleanUp() {
        // Removes the system list that controller and some tests set, so the next test starts with
        // none.
        System.clearProperty("rtspndk.systems");
        System.clearProperty("rtspndk.remote");
        // Reversed so the newest activity ends first, e.g. a viewer before the connect screen that
        // fired it.
        Collections.reverse(started);
        for (ActivityController<?> activity : started) {
            try {
                // Any step can throw when the app already ended that activity itself; the catch
                // lets the rest still be torn down.
                activity.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
        try {
            // The stop calls are repeated on every pass because a failed login starts a new
            // search, and the loop runs for up to 15 s until no thread with one of these names is
            // left; a timeout is ignored and does not fail teardown.
            waitUntil(() -> {
                for (ActivityController<?> activity : started)
                    if (activity.get() instanceof GConnectActivity)
                        ((GConnectActivity) activity.get()).StopLocalDiscovery();
                RTSPLIB.CloseConnection();
                return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches(
                        "SystemLocator|LocalConnectThread|ConnectThread|Reconnect|AsyncCommunicator Thread"));
            }, 15000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the resets below still run.
            Thread.currentThread().interrupt();
        }
        // Cleared only after the wait, because the loop above walks the list to find connect
        // screens.
        started.clear();
        // g_eState is static and outlives the activity, so it is put back to searching.
        GConnectActivity.g_eState = GConnectActivity.GCONNECT_STATE.GCONNECT_STATE_SEARCHING;
        // Runs whatever teardown posted, so it can't fire inside the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and resumes an activity, which cleanUp ends. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return build(type, intent).get();
    }

    /** Builds and resumes an activity, which cleanUp ends, and returns its controller. */
    public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent);
        // Recorded before setup, so an activity whose setup throws is still handed to cleanUp.
        started.add(activity);
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already resumed.
        return activity.setup();
    }

    public static Controller controller(String name, String password) throws Exception {
        Controller controller = new Controller(password);
        System.setProperty("rtspndk.systems", name + "=127.0.0.1:" + controller.getPort());
        return controller;
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Idling first runs what background threads posted to the main thread, so the
            // condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            // The sleep lets the app's own threads work between checks; the deadline is wall-clock
            // time, so idling and sleeping both count toward it.
            Thread.sleep(20);
        }
        // A timeout returns false rather than throwing, so callers may assert either way or ignore
        // it.
        return false;
    }

    /** The launcher, and the activity it starts, resumed. */
    public static <T extends Activity> T launch(Class<T> expected) {
        MainActivity main = start(MainActivity.class, null);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails if the launcher fired nothing or fired a different class; the message shows the
        // intent, or null.
        if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("launcher opened " + next);
        return start(expected, next);
    }

    /** The next activity that was started, resumed; null when none was started. */
    public static Activity next(Activity from) {
        // getNextStartedActivity consumes the intent, so a second call moves on to the one after.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            return null;
        try {
            // The class is taken from the intent's component; a class that is no Activity makes
            // asSubclass throw ClassCastException.
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
