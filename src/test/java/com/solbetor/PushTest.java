/*
 * Sends pushes, wake-up requests and a boot broadcast through the real receivers and services
 * under Robolectric, then checks their effects: messages at a Controller, the activity started,
 * the notification posted and the wake lock released. Services that Robolectric only records as
 * started are built and run by hand with the recorded intent.
 */
package com.solbetor;

import static com.solbetor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solbetor.communication.BackgroundConnectionService;
import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.communication.HLMessage;
import com.solbetor.system.HLMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import controllerstub.Controller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Put back before cleanUp so no test inherits another's settings.
        GViewerActivity.g_bTerminateOnDisconnect = false;
        BackgroundConnectionService.g_bServiceStartup = false;
        System.clearProperty("rtspndk.wakeup");
        cleanUp();
    }

    /** Delivers a push through the receiver and runs the service it starts until the condition holds. */
    private boolean push(BooleanSupplier done, String... extras) throws Exception {
        // Action and category of the push the receiver should pick up.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zalmelio");
        // Extras come as key, value pairs, so an odd count runs past the end of the array.
        for (int i = 0; i < extras.length; i += 2)
            push.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(push);
        // The broadcast is only delivered when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The receiver must have started GcmIntentService explicitly.
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is built from that intent and given
        // one command with start ID 1.
        ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        try {
            return waitUntil(done, 15000);
        } finally {
            // Destroyed even when the wait times out.
            service.destroy();
        }
    }

    @Test
    public void registrationIdIsPostedAfterLogin() throws Exception {
        try (Controller controller = new Controller("s3cret")) {
            System.setProperty("rtspndk.remote", "Cabin=127.0.0.1:" + controller.getPort());
            List<Runnable> tasks = new ArrayList<>();
            // AsyncTasks are queued here and run on the test thread after launch, so the
            // registration ID is stored before it is read.
            ShadowPausedAsyncTask.overrideExecutor(tasks::add);
            launch(GConnectActivity.class);
            tasks.forEach(Runnable::run);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            assertFalse(prefs.getString(Prefs.PREF_GCM_ID, "").isEmpty());
            assertTrue(HLCommunicationServer.instance().ExecuteRemoteLogin(app, "Cabin", "s3cret", null, null));
            HLMessage msg = controller.waitFor(20222, 1000);
            // Skips the leading int to reach the string.
            msg.getInt();
            // The ID the Controller got matches the one saved.
            assertEquals(prefs.getString(Prefs.PREF_GCM_ID, ""), msg.getString());
        }
    }

    @Test
    public void answerReconnectsAndOpensViewer() throws Exception {
        try (Controller controller = new Controller("s3cret")) {
            System.setProperty("rtspndk.remote", "Home=127.0.0.1:" + controller.getPort());
            // An answer with the right password should reconnect and start the viewer.
            assertTrue(push(() -> shadowOf(app).peekNextStartedActivity() != null,
                    "act", "Answer", "msg", "Door", "cid", "Home", "pw", "s3cret"));
            assertNotNull(controller.waitFor(27, 1000));
            Intent viewer = shadowOf(app).getNextStartedActivity();
            assertEquals(GViewerActivity.class.getName(), viewer.getComponent().getClassName());
            // The push's msg and cid extras are passed on to the viewer.
            assertEquals("Door", viewer.getStringExtra("msg"));
            assertEquals("Home", viewer.getStringExtra("cid"));
        }
    }

    @Test
    public void refusedAnswerOpensNothingAndReleasesTheWakeLock() throws Exception {
        try (Controller controller = new Controller("s3cret")) {
            System.setProperty("rtspndk.remote", "Home=127.0.0.1:" + controller.getPort());
            // With a wrong password the test waits for the wake lock to be released, showing the
            // service finished its wakeful work.
            assertTrue(push(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(),
                    "act", "Answer", "msg", "Door", "cid", "Home", "pw", "pine24"));
            // The Controller must have received message 14.
            assertNotNull(controller.waitFor(14, 0));
            // A refused answer starts no activity.
            assertNull(shadowOf(app).peekNextStartedActivity());
        }
    }

    @Test
    public void otherPushPostsNotification() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(push(() -> shadowOf(nm).size() > 0, "act", "Ring", "msg", "Doorbell", "cid", "Home", "pw", "pine24"));
        // Neither the password nor the controller name may appear in the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("pine24") || l.msg.contains("Home")));
        Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
        // Title is the cid, text the msg, and the tap target is MyControllersActivity.
        assertEquals("Home", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Doorbell", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.solbetor.startup_nav.MyControllersActivity",
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void wakeUpReconnectsAndOpensViewer() throws Exception {
        wakeUpOpensViewer();
    }

    /**
     * Same as the test above, but with the vibrator service removed, so the wake-up path must cope
     * without it.
     */
    @Test
    public void wakeUpOnADeviceWithNoVibratorOpensViewer() throws Exception {
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.VIBRATOR_SERVICE);
        wakeUpOpensViewer();
    }

    private void wakeUpOpensViewer() throws Exception {
        int port;
        // Asks the system for a free port, then closes the socket so the service can listen there.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("rtspndk.wakeup", "127.0.0.1:" + port);
        ServiceController<BackgroundConnectionService> service = Robolectric.buildService(BackgroundConnectionService.class).create().startCommand(0, 1);
        try (Controller controller = new Controller("c0de")) {
            // Retried until it returns true, since the service may not be listening yet.
            assertTrue(waitUntil(() -> Controller.wake("127.0.0.1", port, Controller.address(controller.getPort()), "c0de", "wake", "hi"), 5000));
            assertTrue(waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 15000));
            assertNotNull(controller.waitFor(27, 1000));
            Intent viewer = shadowOf(app).getNextStartedActivity();
            assertEquals(GViewerActivity.class.getName(), viewer.getComponent().getClassName());
            // The cid is c0de, the value the Controller was built with.
            assertEquals("c0de", viewer.getStringExtra("cid"));
        } finally {
            service.destroy();
            // Waits for connect threads so none outlive the test.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals("RemoteConnectThread"))
                    t.join(10000);
            // Destroys the media player instance the wake-up path used.
            HLMediaPlayer.Instance(app).destroy();
        }
    }

    @Test
    public void bootStartsBackgroundServiceAndLogsBanner() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.err is captured with auto-flush, and restored in finally even if delivery throws.
        System.setErr(new PrintStream(out, true));
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setErr(err);
        }
        // The boot receiver prints a banner naming itself to System.err.
        assertTrue(out.toString().contains("BootUpReceiver"));
        assertEquals(BackgroundConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
