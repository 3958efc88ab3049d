/*
 * Robolectric tests of how the viewer screen handles the protocol with a local Controller named
 * Home: text entry, sounds, codec and Wi-Fi queries, login-page and terminate messages, the back
 * key, touches, camera and microphone, pause and resume, the wake lock and the backlight. open
 * starts the controller, launches the connect screen, waits for the login and builds the viewer
 * from the intent it fired. send packs ints, strings and byte arrays into a message, and waitFor
 * reads the app's replies. App statics are captured at class load or reset in tearDown so every
 * test starts from the same state, and handled and tick make posted or delayed main-looper work
 * run before the assertions.
 */
package com.solbetor;

import static com.solbetor.TestSupport.*;
import static com.solbetor.startup_nav.MainEntryView.MAINENTRY_STARTUP_MODE.*;
import static com.solbetor.startup_nav.MyControllersActivity.MY_CONTROLLERS_ACTIVITY_STATE.MY_CONTROLLERS_ACTIVITY_STATE_RUNNING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.communication.HLMessage;
import com.solbetor.controller.ClientSession;
import com.solbetor.controller.ResourceManager;
import com.solbetor.controller.ScreenManager;
import com.solbetor.graphics.RTSPLIB;
import com.solbetor.sound.AECRecorder;
import com.solbetor.startup_nav.MainEntryView;
import com.solbetor.startup_nav.MyControllersActivity;
import com.solbetor.system.HLMediaPlayer;

import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import controllerstub.Controller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Values at class load, restored in tearDown because tests overwrite these statics.
     */
    private static final MyControllersActivity.MY_CONTROLLERS_ACTIVITY_STATE LIST_STATE = MyControllersActivity.g_eState;
    private static final MainEntryView.MAINENTRY_STARTUP_MODE STARTUP = MainEntryView.g_eStartupMode;
    private final Application app = RuntimeEnvironment.getApplication();
    private Controller controller;
    private GConnectActivity connect;
    private ActivityController<GViewerActivity> viewer;

    @After
    public void tearDown() throws Exception {
        // Everything a test changed is reset before cleanUp; the camera info and audio source are
        // shadow statics.
        MyControllersActivity.g_eState = LIST_STATE;
        MainEntryView.g_eStartupMode = STARTUP;
        GViewerActivity.g_bTerminateOnDisconnect = false;
        GViewerActivity.g_iHeaderSize = 0;
        ShadowCamera.clearCameraInfo();
        ShadowAudioRecord.clearSource();
        cleanUp();
        // A test that never calls open leaves controller null.
        if (controller != null)
            controller.close();
    }

    private static boolean running(String thread) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
    }

    private GViewerActivity open(boolean backButton) throws Exception {
        controller = controller("Home", "");
        // Set before the connect screen starts.
        controller.setBackButton(backButton);
        connect = launch(GConnectActivity.class);
        assertTrue(waitUntil(() -> shadowOf(connect).peekNextStartedActivity() != null, 10000));
        // The app must have sent 20000 within 1 s of firing the viewer intent.
        assertNotNull(controller.waitFor(20000, 1000));
        viewer = build(GViewerActivity.class, shadowOf(connect).getNextStartedActivity());
        return viewer.get();
    }

    private void send(int id, Object... args) {
        HLMessage m = new HLMessage((short) 0, (short) id);
        for (Object a : args) {
            // Arguments are written in order by type: Integer as int, String as string, and
            // anything else cast to byte[], so any other type throws ClassCastException.
            if (a instanceof Integer)
                m.putInt((Integer) a);
            else if (a instanceof String)
                m.putString((String) a);
            else
                m.putByteArray((byte[]) a);
        }
        assertTrue(controller.send(m));
    }

    private static boolean ended(GViewerActivity v) throws InterruptedException {
        // Ended means the viewer is finishing and RTSPLIB reports no connection, within 5 s.
        return waitUntil(() -> v.isFinishing() && !RTSPLIB.IsConnected(), 5000);
    }

    /** Runs the main looper's clock on, for delayed posts. */
    private static boolean tick() {
        // Moves the main looper clock on 10 ms per waitUntil pass so postDelayed work comes due,
        // and returns true so it can lead an && chain.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        return true;
    }

    private static void back(Activity a) {
        // A down and up pair, as a press of back delivers.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private TextEntryView entry(GViewerActivity v, int responder) throws Exception {
        // Responder, title "Name", initial text "abc", then four ints; waits until the view exists
        // and has a title, since it is built on the main looper.
        send(20132, responder, "Name", "abc", 1, 2, 3, 4);
        assertTrue(waitUntil(() -> v.m_pTextEntry != null && v.m_pTextEntry.m_pTitle.length() > 0, 5000));
        return v.m_pTextEntry;
    }

    private static boolean closed(GViewerActivity v) throws InterruptedException {
        return waitUntil(() -> v.m_pTextEntry == null, 5000);
    }

    private void assertReply(int responder, int submitted, String text) {
        // Reply 20208 holds the responder, then 1 if submitted or 0 if cancelled, then the text.
        HLMessage reply = controller.waitFor(20208, 5000);
        assertEquals(responder, reply.getInt());
        assertEquals(submitted, reply.getInt());
        assertEquals(text, reply.getString());
    }

    @Test
    public void textEntryRepliesWithTheTextOrCancels() throws Exception {
        GViewerActivity v = open(false);
        TextEntryView view = entry(v, 7);
        assertEquals("Name", view.m_pTitle.getText().toString());
        assertEquals("abc", view.m_pEdit.getText().toString());
        view.m_pEdit.setText("hello");
        // Done on the editor submits the edited text, e.g. responder 7 with 1 and "hello".
        view.m_pEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertReply(7, 1, "hello");
        assertTrue(closed(v));

        entry(v, 9);
        // Back cancels: 0 with empty text.
        back(v);
        assertReply(9, 0, "");
        assertTrue(closed(v));

        entry(v, 10);
        // 20133 closes the entry from the controller side.
        send(20133);
        assertTrue(closed(v));
    }

    @Test
    public void soundsAreStoredAndPlayed() throws Exception {
        GViewerActivity v = open(false);
        // The media player's private SoundPool is reached by reflection so the shadow can report
        // playbacks.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(HLMediaPlayer.Instance(v), "m_soundPool"));
        byte[] wav = "RIFFWAVE".getBytes(), md5 = "0123456789abcdef".getBytes();
        String dir = v.getDir("sounds", 0).getPath();
        // Its first int is 40, and the left volume asserted below is 0.4, i.e. 40/100.
        send(20156, 40, 0, "", 0, "", 0);
        // Lengths come before the data; 20128 carries length+8, then length, then the bytes.
        send(20128, wav.length + 8, wav.length, wav);
        send(20159, 5, wav.length, wav);
        send(20160, 5, 0);
        // A sound stored by number is played from the app's sounds directory under that number,
        // e.g. id 5 from sounds/5.
        assertTrue(waitUntil(() -> pool.wasPathPlayed(dir + "/5"), 5000));
        assertEquals(0.4f, pool.getPathPlaybacks(dir + "/5").get(0).leftVolume, 0.001f);

        send(20164, 6, wav.length, wav, md5);
        send(20163, 7, md5);
        send(20160, 7, 50);
        // A cached sound is played from the ResourceManager path for its md5 key, not from the
        // sounds directory.
        String cached = ResourceManager.Instance().GetAbsolutePath(md5);
        assertTrue(waitUntil(() -> pool.wasPathPlayed(cached), 5000));

        ClientSession session = HLCommunicationServer.instance().getClientSession();
        // Registering through the session directly stores it the same way, as sounds/8.
        session.RegisterWav(8, wav, wav.length);
        send(20160, 8, 0);
        assertTrue(waitUntil(() -> pool.wasPathPlayed(dir + "/8"), 5000));
        session.playPressSound();
        // The press sound is played from sounds/default.
        assertTrue(waitUntil(() -> pool.wasPathPlayed(dir + "/default"), 5000));
    }

    @Test
    public void codecListWifiStateAndCodecChoiceAreAnswered() throws Exception {
        open(false);
        String[] names = { "hd", "he", "vd", "ve" };
        // The cast makes the names four string arguments rather than one array.
        send(20182, (Object[]) names);
        send(20181, 99);
        HLMessage reply = controller.waitFor(20224, 5000);
        // The reply repeats 99, then gives each name with a count n followed by n strings; reading
        // them all must end exactly at the message length.
        assertEquals(99, reply.getInt());
        for (String name : names) {
            assertEquals(name, reply.getString());
            for (int n = reply.getInt(); n > 0; n--)
                reply.getString();
        }
        assertEquals(reply.getLength(), reply.getReadPosition());

        send(20225);
        reply = controller.waitFor(20183, 5000);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Compared with the shadow WifiManager: enabled as 1 or 0, then the RSSI.
        assertEquals(wifi.isWifiEnabled() ? 1 : 0, reply.getInt());
        assertEquals(wifi.getConnectionInfo().getRssi(), reply.getInt());
    }

    @Test
    public void loginPageReturnsToTheConnectScreenWhichSearchesAgain() throws Exception {
        GViewerActivity v = open(false);
        send(20150);
        assertTrue(ended(v));
        // The cancelled result is delivered by hand; the connect screen then searches again, and
        // the controller sees 27 within 10 s.
        shadowOf(connect).receiveResult(v.getIntent(), Activity.RESULT_CANCELED, null);
        assertNotNull(controller.waitFor(27, 10000));
    }

    @Test
    public void terminateEndsTheViewer() throws Exception {
        // The list state is set to running before the viewer opens; tearDown restores it.
        MyControllersActivity.g_eState = MY_CONTROLLERS_ACTIVITY_STATE_RUNNING;
        GViewerActivity v = open(false);
        send(20169);
        assertTrue(ended(v));
    }

    @Test
    public void lostConnectionTerminatesWhenTheSessionAsks() throws Exception {
        MyControllersActivity.g_eState = MY_CONTROLLERS_ACTIVITY_STATE_RUNNING;
        GViewerActivity v = open(false);
        MainEntryView.g_eStartupMode = MAINENTRY_STARTUP_MODE_AUTO;
        // With auto startup and terminate-on-disconnect set, a lost connection ends the viewer and
        // switches startup to manual.
        GViewerActivity.g_bTerminateOnDisconnect = true;
        controller.close();
        assertTrue(ended(v));
        assertEquals(MAINENTRY_STARTUP_MODE_MANUAL, MainEntryView.g_eStartupMode);
    }

    @Test
    public void backKeySendsBackWhenTheControllerEnabledIt() throws Exception {
        GViewerActivity v = open(true);
        back(v);
        assertNotNull(controller.waitFor(20215, 5000));
    }

    @Test
    public void backKeyOtherwiseStopsTheLoop() throws Exception {
        GViewerActivity v = open(false);
        back(v);
        assertTrue(ended(v));
        // Without the setting no 20215 arrives within 100 ms, and the viewer ends instead.
        assertNull(controller.waitFor(20215, 100));
    }

    @Test
    public void closedConnectionReturnsToTheConnectScreen() throws Exception {
        GViewerActivity v = open(false);
        controller.close();
        assertTrue(ended(v));
    }

    @Test
    public void touchReachesTheControllerWithoutTheHeader() throws Exception {
        GViewerActivity v = open(false);
        // With a 30 px header, a touch at y 200 reaches the controller as 170, and x stays 100.
        GViewerActivity.g_iHeaderSize = 30;
        v.m_pMainView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        v.m_pMainView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
        // Down arrives as type 0 and up as 2.
        for (int type : new int[] { 0, 2 }) {
            HLMessage touch = controller.waitFor(20204, 5000);
            assertEquals(type, touch.getInt());
            assertEquals(100, touch.getInt());
            assertEquals(170, touch.getInt());
        }
    }

    /** Sends a message and waits until the viewer has handled it and what it posted has run. */
    private void handled(int id, Object... args) {
        send(id, args);
        // 17 is sent after id and awaited as a marker before the looper is idled.
        send(17);
        assertNotNull(controller.waitFor(17, 5000));
        // Runs what the handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraAndMicrophoneRunWhileTheControllerAsks() throws Exception {
        // a device with one camera: its id is 0
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Counts the recorder's reads; each returns n, so every read fills its buffer at once.
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] data, int off, int n, boolean blocking) {
                reads.incrementAndGet();
                return n;
            }
        });
        GViewerActivity v = open(false);
        send(20157, 0);
        assertTrue(waitUntil(() -> v.m_pCamPreview != null, 5000));
        SurfaceHolder holder = v.m_pCamPreview.mHolder;
        // The shadow surface fires no callbacks by itself, so each one is called by hand with a
        // 96x72 surface.
        for (SurfaceHolder.Callback cb : shadowOf(v.m_pCamPreview.mSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 96, 72);
        }
        Camera camera = v.m_pCamPreview.mCamera;
        assertTrue(shadowOf(camera).isPreviewing());
        int buffers = shadowOf(camera).getAddedCallbackBuffers().size();
        // A frame handed to the preview callback must be given back to the camera, leaving one
        // more callback buffer than before.
        shadowOf(camera).invokePreviewCallback(v.m_pCamPreview.m_ImageBuffers[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(buffers + 1, shadowOf(camera).getAddedCallbackBuffers().size());
        assertFalse(shadowOf(camera).isReleased());
        // -1 releases the camera.
        send(20157, -1);
        assertTrue(waitUntil(() -> shadowOf(camera).isReleased(), 5000));

        send(20141);
        assertTrue(waitUntil(() -> v.m_pAECRecorder != null && reads.get() > 3, 5000));
        // ProcessAudioFrame takes each 20 ms frame in real time
        int n = reads.get();
        Thread.sleep(400);
        // The source returns at once, so only the pacing limits reads: 400 ms at 20 ms a frame is
        // 20, and 22 allows a little slack.
        assertTrue(reads.get() - n <= 22);
        send(20142);
        // Stopping clears the recorder and ends the AudioRecorder thread.
        assertTrue(waitUntil(() -> v.m_pAECRecorder == null && !running("AudioRecorder"), 5000));
    }

    @Test
    public void cameraStartedAgainKeepsOnePreviewView() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        GViewerActivity v = open(false);
        handled(20157, 0);
        CameraPreview preview = v.m_pCamPreview;
        handled(20157, 0);
        // A second start leaves one child in the preview.
        assertEquals(1, preview.getChildCount());
        // the surface goes while the app is in the background, then the controller starts the camera again
        for (SurfaceHolder.Callback cb : shadowOf(preview.mSurfaceView).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceDestroyed(preview.mHolder);
        // After the surface is destroyed, a third start must reuse the same SurfaceView rather
        // than add another.
        handled(20157, 0);
        assertEquals(1, preview.getChildCount());
        assertSame(preview.mSurfaceView, preview.getChildAt(0));
    }

    @Test
    public void cameraMountedAt90KeepsItsTurnWhenTheScreenRotates() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        GViewerActivity v = open(false);
        handled(20157, 0);
        CameraPreview preview = v.m_pCamPreview;
        for (SurfaceHolder.Callback cb : shadowOf(preview.mSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.mHolder);
            cb.surfaceChanged(preview.mHolder, 0, 96, 72);
        }
        Camera camera = preview.mCamera;
        // At display rotation 0 the preview sets 270.
        assertEquals(270, shadowOf(camera).getDisplayOrientation());
        // the shadow stores each display orientation as the camera's mount angle, which stays 90
        info.orientation = 90;
        // Rotating the display to 90 and delivering a frame makes the preview set the orientation
        // again, this time to 180.
        shadowOf(v.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(camera).invokePreviewCallback(preview.m_ImageBuffers[0]);
        assertEquals(180, shadowOf(camera).getDisplayOrientation());
    }

    @Test
    public void aRecorderEndingLateLeavesTheNextOnesEchoCancellerAndGainControl() {
        Object aec = new Object(), agc = new Object();
        AECRecorder ending = new AECRecorder(null, null, new Object(), new Object());
        AECRecorder next = new AECRecorder(null, null, aec, agc);
        // Releasing an older recorder must leave the newer one's m_pAEC and m_pAGC in place; plain
        // Objects are compared by identity.
        ending.Release();
        assertSame(aec, ReflectionHelpers.getField(next, "m_pAEC"));
        assertSame(agc, ReflectionHelpers.getField(next, "m_pAGC"));
    }

    @Test
    public void pauseAndResumeTellTheControllerAndTimeTheConnection() throws Exception {
        GViewerActivity v = open(false);
        String service = StopConnectionService.class.getName();
        shadowOf(app).clearStartedServices();
        viewer.pause();
        assertNotNull(controller.waitFor(20205, 5000));
        // Pause sends 20205 and starts StopConnectionService; resume sends 20206 and stops it.
        assertEquals(service, shadowOf(app).getNextStartedService().getComponent().getClassName());
        viewer.resume();
        assertNotNull(controller.waitFor(20206, 5000));
        assertEquals(service, shadowOf(app).getNextStoppedService().getComponent().getClassName());

        viewer.pause();
        // The service is created by hand, since a started service is only recorded by the shadow
        // and never run.
        Robolectric.buildService(StopConnectionService.class).create();
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(RTSPLIB.IsConnected());
        // The connection is still up after 29 s and the viewer has ended by 31 s, so the limit
        // lies between the two.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ended(v));
    }

    @Test
    public void intercomWakeLockAndBacklight() throws Exception {
        GViewerActivity v = open(false);
        send(20179, 1);
        // tick moves the clock on each pass; the lock must be held and FLAG_KEEP_SCREEN_ON set.
        assertTrue(waitUntil(() -> tick() && GViewerActivity.g_ScreenWaitLock != null && GViewerActivity.g_ScreenWaitLock.isHeld(), 5000));
        assertNotEquals(0, v.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager.WakeLock lock = GViewerActivity.g_ScreenWaitLock;
        send(20179, 0);
        // 0 releases the lock and clears the static.
        assertTrue(waitUntil(() -> tick() && GViewerActivity.g_ScreenWaitLock == null && !lock.isHeld(), 5000));

        ScreenManager screen = new ScreenManager(null);
        // A ScreenManager is installed by hand for the backlight messages, then removed and its
        // timer cancelled in finally.
        ScreenManager.g_pInstance = screen;
        try {
            send(20138, 0);
            assertTrue(waitUntil(ScreenManager::IsScreenOff, 5000));
            send(20138, 1);
            assertTrue(waitUntil(() -> !ScreenManager.IsScreenOff(), 5000));
        } finally {
            ScreenManager.g_pInstance = null;
            ((Timer) ReflectionHelpers.getField(screen, "m_Timer")).cancel();
        }
    }
}
