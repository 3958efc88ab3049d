package com.solbetor;

import static com.solbetor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solbetor.communication.HLCommunicationServer;
import com.solbetor.controller.ResourceManager;
import com.solbetor.graphics.RTSPLIB;
import com.zalmelio.MainActivity;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import controllerstub.Controller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included.
        cleanUp();
    }

    private static LoginView loginView(GConnectActivity activity) {
        // The login screen is the content frame's first child, the view the activity set as its
        // content.
        return (LoginView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Every status text the login screen shows from now on. */
    private static List<String> statuses(GConnectActivity activity) {
        // Copy-on-write because statuses may be added from a background thread while the test
        // thread reads or prints the list.
        List<String> seen = new CopyOnWriteArrayList<>();
        loginView(activity).m_pStatus.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Only changes after the watcher is attached are recorded, so an earlier status is
            // missed.
            public void afterTextChanged(Editable s) { seen.add(s.toString()); }
        });
        return seen;
    }

    @Test
    public void launcherOpensConnectScreenSearching() throws Exception {
        GConnectActivity activity = launch(GConnectActivity.class);
        LoginView view = loginView(activity);
        assertEquals(RTSPLIB.CoreVersionString(), view.m_pVersion.getText().toString());
        assertTrue(waitUntil(() -> view.m_pStatus.getText().toString().equals(activity.getString(com.zalmelio.R.string.searching)), 2000));
    }

    @Test
    public void nativeLibraryThatWillNotLoadIsGivenUp() throws Exception {
        // A second class loader's copy of the class cannot load the library this one holds.
        RTSPLIB.IsConnected();
        // By here this loader's RTSPLIB has already been touched, so it holds the library before
        // the second copy tries.
        ClassLoader sandbox = RTSPLIB.class.getClassLoader();
        ClassLoader other = new ClassLoader(sandbox) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class comes from the parent, so only RTSPLIB is defined a second
                // time.
                if (!name.equals(RTSPLIB.class.getName()))
                    return super.loadClass(name, resolve);
                try (java.io.InputStream in = sandbox.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    // The same bytes defined in this loader make a distinct class with its own
                    // static state.
                    return defineClass(name, code, 0, code.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        java.util.concurrent.atomic.AtomicReference<Throwable> error = new java.util.concurrent.atomic.AtomicReference<>();
        Thread load = new Thread(() -> {
            try {
                // Initializing the second copy runs its static initializer on this thread.
                Class.forName(RTSPLIB.class.getName(), true, other);
            } catch (Throwable e) {
                error.set(e);
            }
        });
        // A daemon thread with a bounded join, so a hang fails the test instead of blocking it or
        // the JVM.
        load.setDaemon(true);
        load.start();
        load.join(10000);
        assertFalse(load.isAlive());
        // The failed load must be handled inside the class: no throwable may escape
        // initialization.
        assertNull(error.get());
    }

    @Test
    public void oneControllerFoundLogsInAndStartsViewerSession() throws Exception {
        try (Controller controller = controller("Home", "")) {
            GConnectActivity activity = launch(GConnectActivity.class);
            // With one system found the connect screen starts the next activity without any list.
            assertTrue(waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
            // The Controller must receive message 20000 before the viewer is checked.
            assertNotNull(controller.waitFor(20000, 1000));
            Activity viewer = next(activity);
            assertTrue(viewer instanceof GViewerActivity);
            // The session loop answers the controller's ping
            controller.send(new com.solbetor.communication.HLMessage((short) 0, (short) 17));
            assertNotNull(controller.waitFor(17, 5000));
            // Names a thread the session is expected to have started.
            assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AsyncCommunicator Thread")));
        }
    }

    /**
     * Shared with listOpened so a test can feed the list's result back to the connect screen.
     */
    private GConnectActivity connect;
    private Intent listIntent;
    private ActivityController<ControllerListActivity> listActivity;

    /** The connect screen finds two controllers and opens the list of them. */
    private ControllerListActivity listOpened(Controller first, Controller second) throws Exception {
        // Den then Loft, so the list shows them at indexes 0 and 1.
        System.setProperty("rtspndk.systems", "Den=127.0.0.1:" + first.getPort() + ";Loft=127.0.0.1:" + second.getPort());
        connect = launch(GConnectActivity.class);
        assertTrue(waitUntil(() -> shadowOf(connect).peekNextStartedActivity() != null, 10000));
        // Taking the intent also removes it, so a later peek sees only newer starts.
        listIntent = shadowOf(connect).getNextStartedActivity();
        listActivity = build(ControllerListActivity.class, listIntent);
        return listActivity.get();
    }

    @Test
    public void severalFoundArePickedFromTheList() throws Exception {
        try (Controller first = new Controller(""); Controller second = new Controller("")) {
            ControllerListActivity list = listOpened(first, second);
            ListView rows = list.getListView();
            assertEquals(2, rows.getAdapter().getCount());
            assertEquals("Loft", rows.getAdapter().getItem(1));

            rows.performItemClick(null, 1, 1);
            assertEquals(1, shadowOf(list).getResultIntent().getIntExtra("SystemIndex", -1));
            // Delivered by hand, since the connect screen gets no result under Robolectric unless
            // the test passes it.
            shadowOf(connect).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
            assertNotNull(second.waitFor(27, 5000));
            // Only the chosen Controller may have received anything.
            assertTrue(first.received().isEmpty());
        }
    }

    @Test
    public void backFromTheListSearchesAgain() throws Exception {
        try (Controller first = new Controller(""); Controller second = new Controller("")) {
            ControllerListActivity list = listOpened(first, second);
            list.onBackPressed();
            assertTrue(list.isFinishing());
            // A back press leaves no data, so the result goes on with null.
            shadowOf(connect).receiveResult(listIntent, shadowOf(list).getResultCode(), null);
            assertTrue(waitUntil(() -> shadowOf(connect).peekNextStartedActivity() != null, 10000));
            // The search ran again and, finding both systems, reopened the list.
            assertEquals(ControllerListActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void touchPanelListPicksTheSavedControllerAfterAStop() throws Exception {
        try (Controller first = new Controller(""); Controller second = new Controller("")) {
            ControllerListActivity list = listOpened(first, second);
            // Makes Loft the first saved controller name.
            PreferenceManager.getDefaultSharedPreferences(list).edit().putString("MyControllersName0", "Loft").commit();
            // The list is stopped before RefreshTask runs, with m_iCounter at 10 and the platform
            // type TP7.
            listActivity.pause().stop();
            list.m_iCounter = 10;
            GConnectActivity.s_iPlatformType = GConnectActivity.PLATFORM_TYPE_TP7;
            try {
                list.new RefreshTask(list).run();
                // Runs what the task posted to the main thread.
                shadowOf(Looper.getMainLooper()).idle();
            } finally {
                // Restored in finally so later tests see the default platform.
                GConnectActivity.s_iPlatformType = GConnectActivity.PLATFORM_TYPE_DEFAULT;
            }
            // The saved name picks Loft's index, 1, with no click.
            assertEquals(1, shadowOf(list).getResultIntent().getIntExtra("SystemIndex", -1));
        }
    }

    @Test
    public void refusedLoginShowsWhyAndSearchesAgain() throws Exception {
        try (Controller controller = controller("Home", "")) {
            controller.setRefuseLocalLogin(true);
            GConnectActivity activity = launch(GConnectActivity.class);
            List<String> seen = statuses(activity);
            assertNotNull(controller.waitFor(27, 10000));
            // Two arrivals of message 27 are awaited before the status is checked.
            assertNotNull(controller.waitFor(27, 10000));
            // The statuses are the assertion message, so a failure shows what was displayed.
            assertTrue(seen.toString(), waitUntil(() -> seen.contains("Login Rejected"), 2000));
            // A refused login must not open the viewer.
            assertNull(shadowOf(activity).peekNextStartedActivity());
        }
    }

    @Test
    public void searchAfterARefusedLoginStopsWithTheScreen() throws Exception {
        try (Controller controller = controller("Home", "")) {
            controller.setRefuseLocalLogin(true);
            MainActivity main = start(MainActivity.class, null);
            // The connect screen is built from the intent MainActivity started, so the stop below
            // comes through its lifecycle.
            ActivityController<GConnectActivity> activity = build(GConnectActivity.class, shadowOf(main).getNextStartedActivity());
            List<String> seen = statuses(activity.get());
            assertNotNull(controller.waitFor(27, 10000));
            // Searching must reappear after the rejection, not only before it.
            assertTrue(seen.toString(), waitUntil(() -> seen.contains("Login Rejected")
                    && seen.subList(seen.indexOf("Login Rejected"), seen.size()).contains("Searching..."), 5000));
            activity.pause().stop();
            // Once stopped, no message 27 may arrive for 4000.
            assertNull(controller.waitFor(27, 4000));
        }
    }

    @Test
    public void oldControllerVersionIsRefused() throws Exception {
        try (Controller controller = controller("Home", "")) {
            controller.setVersion(5);
            GConnectActivity activity = launch(GConnectActivity.class);
            List<String> seen = statuses(activity);
            assertNotNull(controller.waitFor(20000, 10000));
            // Some status must begin with Error: before the next message 27 is awaited.
            assertTrue(waitUntil(() -> seen.stream().anyMatch(s -> s.startsWith("Error: ")), 8000));
            assertNotNull(controller.waitFor(27, 10000));
            // The old version must not lead to the viewer.
            assertNull(shadowOf(activity).peekNextStartedActivity());
        }
    }

    @Test
    public void remoteLoginChecksThePassword() throws Exception {
        try (Controller controller = new Controller("s3cret")) {
            System.setProperty("rtspndk.remote", "Cabin=127.0.0.1:" + controller.getPort());
            // Init runs after the application type is set, so it sees type G.
            GConnectActivity.s_iApplicationType = GConnectActivity.APPLICATION_TYPE_G;
            GConnectActivity.Init(RuntimeEnvironment.getApplication());
            HLCommunicationServer server = HLCommunicationServer.instance();
            // The wrong password fails first; the right one then succeeds on the same server.
            assertFalse(server.ExecuteRemoteLogin(RuntimeEnvironment.getApplication(), "Cabin", "wrong", null, null));
            assertTrue(server.ExecuteRemoteLogin(RuntimeEnvironment.getApplication(), "Cabin", "s3cret", null, null));
            assertNotNull(controller.waitFor(20000, 1000));
        }
    }

    @Test
    public void reconnectWithNoSystemNameFails() {
        // A null system name alone makes reconnecting fail.
        assertFalse(HLCommunicationServer.instance().ExecuteReconnect(RuntimeEnvironment.getApplication(), null, null, null));
    }

    @Test
    public void cacheFileCutShortIsNotLoaded() throws Exception {
        ResourceManager.Init(RuntimeEnvironment.getApplication());
        // Sixteen bytes, the length of an MD5 digest.
        byte[] md5 = "0123456789abcdef".getBytes();
        // an interrupted save: the header names 8 payload bytes, 3 were written
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(ResourceManager.Instance().GetPath(md5), 0)) {
            out.write(new byte[] { ResourceManager.RESOURCE_TYPE_PNG, 0, 0, 0, 8, 0, 0, 0, 1, 2, 3 });
        }
        // A short file must come back as null rather than as a part-filled resource.
        assertNull(ResourceManager.Instance().LoadResource(md5));
    }
}
