/*
 * Robolectric tests of the behaviour that changes with the CBCP_PLATFORM metadata value (TP4, TP7,
 * TP12): LEDs on GPIO lines, camera and microphone state, edge touches, the power-key dialog, the
 * proximity sensor, the backlight, choosing a saved controller and app updates. Each test sets the
 * platform in the package metadata, starts a local Controller named Panel and launches the connect
 * screen; once it logs in and fires the viewer intent, viewer() builds the viewer from it.
 * Messages go to the app through send, and the app's replies are read back with
 * controller.waitFor. tearDown resets the static state the app keeps across activities: the
 * platform type, the remote-login flag, and the ScreenManager singleton with its timer.
 */
package com.solbetor;

import static com.solbetor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyratro.server.GPIOService;
import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.communication.HLMessage;
import com.solbetor.controller.ScreenManager;
import com.zalmelio.R;

import controllerstub.Controller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * JUnit makes a new instance for each test, so these fields never carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchPanelTest {
    /**
     * Every test sets this, through panel or directly, before tearDown closes it.
     */
    private Controller controller;
    private GConnectActivity connect;
    /**
     * Kept as a controller so tests can pause, stop or destroy the viewer themselves.
     */
    private ActivityController<GViewerActivity> viewer;

    private static Bundle meta() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Returns the live metaData bundle of the app's package info, so putString and remove here
        // change the metadata the package manager reports.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @After
    public void tearDown() throws Exception {
        // Activities and the connection end before the controller closes beneath them.
        cleanUp();
        controller.close();
        // also the viewer's pause, which switches the backlight off again a second later
        waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey().getName().equals("AsyncCommunicator Thread")
                || java.util.Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(GViewerActivity.class.getName() + "$"))), 5000);
        // Puts the platform back to its default for the next test.
        meta().remove("CBCP_PLATFORM");
        GConnectActivity.s_iPlatformType = 0;
        GConnectActivity.s_bSupportsRemoteLogin = true;
        // The private m_Timer is reached by reflection and cancelled so it stops firing; the null
        // check covers tests that never made the singleton.
        if (ScreenManager.g_pInstance != null)
            ((java.util.Timer) ReflectionHelpers.getField(ScreenManager.g_pInstance, "m_Timer")).cancel();
        ScreenManager.g_pInstance = null;
    }

    /** The panel's connect screen, with the controller stand-in named "Panel". */
    private GConnectActivity panel(String platform) throws Exception {
        // The metadata is set before launch so the connect screen sees the platform from its
        // start.
        meta().putString("CBCP_PLATFORM", platform);
        // Reuses a controller the test already configured (e.g. with a changed app version), and a
        // second panel call in one test reuses the same one.
        if (controller == null)
            controller = controller("Panel", "");
        return connect = launch(GConnectActivity.class);
    }

    private GViewerActivity viewer() throws Exception {
        // Login runs on background threads, so the looper is pumped for up to 10 s until the
        // connect screen has fired an intent; peek leaves it in place for the get below.
        assertTrue(waitUntil(() -> shadowOf(connect).peekNextStartedActivity() != null, 10000));
        // Made through build so cleanUp also ends this viewer.
        viewer = build(GViewerActivity.class, shadowOf(connect).getNextStartedActivity());
        return viewer.get();
    }

    private static boolean led(int red, int green) {
        GPIOService gpio = new GPIOService();
        // The red value is checked against GPIO 96 and green against 97; e.g. led(1, 1) is the
        // yellow the camera comment names, and led(0, 0) means both lines are off.
        return gpio.GetGPIOValue(96) == red && gpio.GetGPIOValue(97) == green;
    }

    private void send(int id, int... args) {
        // Header field 0 and the message id, then each argument appended as an int in order; the
        // controller must report that the send succeeded.
        HLMessage msg = new HLMessage((short) 0, (short) id);
        for (int a : args)
            msg.putInt(a);
        assertTrue(controller.send(msg));
    }

    @Test
    public void tp7MicLedIsRedWhileRecordingAndCameraLedBlinks() throws Exception {
        panel("TP7");
        viewer();
        // Both lines are off before any message arrives.
        assertTrue(led(0, 0));
        send(20141);
        assertTrue(waitUntil(() -> led(1, 0), 5000));
        send(20142);
        assertTrue(waitUntil(() -> led(0, 0), 5000));

        // the camera runs: yellow, then red, then yellow again
        send(20157, 0);
        // The waits are chained, each starting once the previous state was seen: (1,1) within 2 s,
        // then (1,0) within 3 s, then (1,1) again within 5 s, so the LED has to actually blink.
        assertTrue(waitUntil(() -> led(1, 1), 2000));
        assertTrue(waitUntil(() -> led(1, 0), 3000));
        assertTrue(waitUntil(() -> led(1, 1), 5000));
        // The same id without an argument brings both lines back to off.
        send(20157);
        assertTrue(waitUntil(() -> led(0, 0), 5000));
    }

    @Test
    public void tp7CameraSettingOffKeepsTheLedOffAndTheStartAfterConfigurePanelLogsIn() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Written with commit, which completes synchronously, so the preference is saved before
        // the panel starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_camera_enabled_key), false).commit();
        panel("TP7");
        GViewerActivity v = viewer();
        send(20157, 0);
        // assertFalse on waitUntil: the LED must stay at (0,0) for the whole 2 s.
        assertFalse(waitUntil(() -> !led(0, 0), 2000));

        // A power-key down with a repeat count opens the panel dialog, and choosing item 0
        // finishes the viewer.
        v.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER, 40));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(v.isFinishing());
        // The viewer's cancelled result is delivered to the connect screen by hand, and the
        // connect screen finishes as well.
        shadowOf(connect).receiveResult(v.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(connect.isFinishing());
        // Start is pressed before the finished viewer is destroyed; its connection ends before the search does.
        panel("TP7");
        // The old viewer is destroyed only after the new connect screen has started, and its
        // communicator thread must be gone within 1 s.
        viewer.pause().stop().destroy();
        assertTrue(waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AsyncCommunicator Thread")), 1000));
        // Fails unless the new connect screen logged in and fired a viewer intent.
        viewer();
    }

    @Test
    public void tp7EdgePressThatDriftsOffWithoutASwipeIsStillPressed() throws Exception {
        panel("TP7");
        GViewerActivity v = viewer();
        // Down at (10,200), drift right to (60,200), then down to (60,290) and lift there.
        int[][] touches = { { MotionEvent.ACTION_DOWN, 10, 200 }, { MotionEvent.ACTION_MOVE, 60, 200 },
                { MotionEvent.ACTION_MOVE, 60, 290 }, { MotionEvent.ACTION_UP, 60, 290 } };
        for (int[] t : touches)
            v.m_pMainView.dispatchTouchEvent(MotionEvent.obtain(0, 0, t[0], t[1], t[2], 0));
        // moves go through while the swipe is tracked; the held-back press comes before the lift
        HLMessage touch;
        int type;
        // Type 1 messages are skipped; the first of any other type must be 0 and carry the
        // original press point (10,200), not the point the finger drifted to.
        do {
            touch = controller.waitFor(20204, 5000);
            type = touch.getInt();
        } while (type == 1);
        assertEquals(0, type);
        assertEquals(10, touch.getInt());
        assertEquals(200, touch.getInt());
    }

    @Test
    public void tp7PanelDialogCancelledWithBackComesBack() throws Exception {
        panel("TP7");
        GViewerActivity v = viewer();
        // The same held event is used for both presses.
        KeyEvent held = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER, 40);
        v.onKeyDown(KeyEvent.KEYCODE_POWER, held);
        android.app.AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Back cancels the first dialog, and idling runs what the cancel posted before the key is
        // pressed again.
        first.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        v.onKeyDown(KeyEvent.KEYCODE_POWER, held);
        // A second press must show a new dialog instead of doing nothing.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tp4ProximitySensorIsLetGoWhenTheViewerIsDestroyed() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Added before the panel starts so the sensor exists when the viewer looks for it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        panel("TP4");
        GViewerActivity v = viewer();
        // The viewer activity itself is the registered listener, and after destroy it must no
        // longer be one.
        assertTrue(shadowOf(sensors).hasListener(v));
        viewer.pause().stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(v));
    }

    @Test
    public void tp4BacklightFollowsTheControllerAndGoesOffOnPause() throws Exception {
        panel("TP4");
        // On TP4 the connect screen creates the ScreenManager singleton.
        assertNotNull(ScreenManager.g_pInstance);
        viewer();
        // The first 20210 message after the viewer starts carries 1; after pause the next one
        // carries 0.
        assertEquals(1, controller.waitFor(20210, 5000).getInt());
        send(20138, 0);
        // IsScreenOff follows the int sent with 20138: 0 gives off and 1 gives on.
        assertTrue(waitUntil(ScreenManager::IsScreenOff, 5000));
        send(20138, 1);
        assertTrue(waitUntil(() -> !ScreenManager.IsScreenOff(), 5000));
        viewer.pause();
        // Pause switches the screen off at once, with no looper pass needed.
        assertTrue(ScreenManager.IsScreenOff());
        assertEquals(0, controller.waitFor(20210, 5000).getInt());
        viewer.resume();
        // Resume leaves the screen off.
        assertTrue(ScreenManager.IsScreenOff());
    }

    @Test
    public void tp12PicksTheSavedControllerAndReturnsToConnectWhenTheConnectionIsGone() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Prefs prefs = new Prefs();
        prefs.Read(app);
        // The saved controller at index 0 is renamed Loft and written back before the app starts.
        prefs.ControllerDefs(0).SetName("Loft");
        prefs.Write(app);
        controller = new Controller("");
        // The try closes other; controller is closed by tearDown.
        try (Controller other = new Controller("")) {
            // Two systems in one property, separated by ';', with Loft second, so index 1 is the
            // pick the test expects.
            System.setProperty("rtspndk.systems", "Den=127.0.0.1:" + other.getPort() + ";Loft=127.0.0.1:" + controller.getPort());
            panel("TP12");
            // With a saved controller on TP12, the connect screen fires the picker intent first.
            assertTrue(waitUntil(() -> shadowOf(connect).peekNextStartedActivity() != null, 10000));
            Intent pick = shadowOf(connect).getNextStartedActivity();
            long start = System.currentTimeMillis();
            ControllerListActivity list = start(ControllerListActivity.class, pick);
            assertTrue(waitUntil(list::isFinishing, 10000));
            // The picker must wait more than 4.5 s before it finishes with its choice.
            assertTrue(System.currentTimeMillis() - start > 4500);
            // Index 1 is Loft, the saved name; -1 would mean the extra was missing.
            assertEquals(1, shadowOf(list).getResultIntent().getIntExtra("SystemIndex", -1));
            // The list's result is delivered by hand so the connect screen goes on to log in to
            // Loft.
            shadowOf(connect).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
            GViewerActivity v = viewer();

            controller.close();
            assertTrue(waitUntil(v::isFinishing, 5000));
            // A viewer started fresh while no connection exists goes straight to GConnectActivity.
            GViewerActivity again = start(GViewerActivity.class, new Intent(app, GViewerActivity.class));
            assertEquals(GConnectActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void updateCheckKeepsTheAppWhenTheControllerHasNoNewerVersion() throws Exception {
        controller = controller("Panel", "");
        android.app.Application app = RuntimeEnvironment.getApplication();
        // One version below the app's versionCode; 8400 shows the check ran, and no 8402 may ever
        // be received, even after the viewer has started.
        controller.setAppVersion(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode - 1);
        panel("TP12");
        assertNotNull(controller.waitFor(8400, 10000));
        viewer();
        assertTrue(controller.received().stream().noneMatch(m -> m.getMessageID() == 8402));
    }

    /** The TP12 panel logs in to a controller that holds a newer package and sends it when asked. */
    private void update(byte[] apk) throws Exception {
        controller = controller("Panel", "");
        android.app.Application app = RuntimeEnvironment.getApplication();
        // One version above the app's own, so the app asks for the package with 8402.
        controller.setAppVersion(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + 1);
        panel("TP12");
        assertNotNull(controller.waitFor(8402, 10000));
        // The package is sent back in one message: header 4321, id 8301, its length twice, then
        // the bytes.
        HLMessage msg = new HLMessage((short) 4321, (short) 8301);
        msg.putInt(apk.length);
        msg.putInt(apk.length);
        msg.putByteArray(apk);
        assertTrue(controller.send(msg));
    }

    @Test
    public void updateThatIsNoPackageOfThisAppIsNotInstalled() throws Exception {
        // Bytes that are no package: the viewer still starts and no reboot happens.
        update("not a package".getBytes());
        viewer();
        assertEquals(0, shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
    }

    @Test
    public void updateSignedLikeTheAppIsInstalledAndThePanelRestarts() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Gives the app's own package info a signature to compare against; the finally block
        // clears it because that package info is shared with later tests.
        own.signatures = new Signature[] { new Signature("c0ffee") };
        try {
            PackageInfo apk = new PackageInfo();
            apk.packageName = app.getPackageName();
            apk.signatures = new Signature[] { new Signature("c0ffee") };
            // Archive info is registered for tp12.apk in the files directory, so only a package
            // written to that path reads back with this name and signature.
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(app.getFilesDir().getAbsolutePath() + "/tp12.apk", apk);
            update(new byte[] { 1, 2, 3, 4 });
            // A matching package must lead to exactly one reboot within 20 s.
            assertTrue(waitUntil(() -> shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted() == 1, 20000));
        } finally {
            own.signatures = null;
        }
    }
}
