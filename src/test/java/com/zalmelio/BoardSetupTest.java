/*
 * Robolectric tests for the board setup screen, MainActivity. board() writes the first-launch and
 * wifi-only prefs, sets the active network and device model, and then builds the activity. The
 * tests drive its sliders, label buttons and factory reset, and check the stored prefs and
 * requested orientation. They also check which activity is launched, GConnectActivity or the
 * ListViewActivity picker. Because started() consumes each launch intent, a test can check several
 * launches in a row.
 */
package com.zalmelio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.solbetor.GConnectActivity;
import com.zalmelio.ui.CustomSliderView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BoardSetupTest {
    /**
     * Class names compared against the components of started intents.
     */
    static final String GCONNECT = GConnectActivity.class.getName(), PICKER = ListViewActivity.class.getName();

    /** network: the active network's type name, or null for none. */
    static MainActivity board(String network, boolean firstLaunch, boolean wifiOnly) {
        prefs().edit().putBoolean(key(R.string.pref_first_time_launch_key), firstLaunch)
                .putBoolean(key(R.string.pref_wifi_only_key), wifiOnly).commit();
        // The network is set before the activity is built, so it is already there when setup reads
        // it.
        network(network);
        ShadowBuild.setModel("SABRESD-MX6DQ");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Robolectric's networks lack the type name that the app reads. */
    static void network(String typeName) {
        NetworkInfo info = null;
        if (typeName != null) {
            // A connected NetworkInfo; only the type name set next is what the app reads.
            info = ShadowNetworkInfo.newInstance(null, 9, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", typeName);
        }
        // null clears the active network, which is how "no network" is represented.
        shadowOf(connectivity()).setActiveNetworkInfo(info);
    }

    static String key(int id) {
        return app().getString(id);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static boolean pref(int id) {
        return prefs().getBoolean(key(id), false);
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static String started() {
        // getNextStartedActivity removes the intent it returns, so the next call sees the launch
        // after it. Returns null when nothing is pending.
        Intent i = shadowOf(app()).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    static boolean thumbLeft(CustomSliderView slider) {
        // Private slider state read by reflection; true when the thumb is at the left end.
        return ReflectionHelpers.getField(slider, "mThumbLeft");
    }

    static void swipe(View v, int fromX, int toX) {
        // Only DOWN and UP at y 10, with no MOVE in between and zero timestamps. With fromX equal
        // to toX, as in swipe(500, 500), this is a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    static void configured(MainActivity a) throws InterruptedException {
        // Loops until the progress dialog is gone, with no time limit. Each round marks the camera
        // result as available, sleeps 5 ms and runs the looper tasks that are due.
        while (a.progressDialog != null) {
            a.mCameraResultIsAvailable = true;
            Thread.sleep(5);
            idle(0);
        }
    }

    @Test
    public void slidersAndButtonsStoreAndApply() throws Exception {
        MainActivity a = board(null, false, false);
        // A tap at 500 leaves the slider on portrait: pref false and thumb on the right.
        swipe(a.sliderOrientation, 500, 500);
        assertFalse(pref(R.string.pref_orientation_landscape_key));
        assertFalse(thumbLeft(a.sliderOrientation));
        // The orientation is applied only after idling.
        idle(50);
        assertEquals(9, a.getRequestedOrientation());

        a.txtLandscape.performClick();
        assertTrue(pref(R.string.pref_orientation_landscape_key));
        assertTrue(thumbLeft(a.sliderOrientation));
        // The selected label turns opaque white.
        assertEquals(0xFFFFFFFF, a.txtLandscape.getCurrentTextColor());
        idle(50);
        assertEquals(0, a.getRequestedOrientation());

        a.txtCameraOff.performClick();
        // Waits for the camera change to finish being applied before its pref is checked.
        configured(a);
        assertFalse(pref(R.string.pref_camera_enabled_key));
        assertFalse(thumbLeft(a.sliderCamera));
        // Dragging from 600 to 100 moves the thumb left and turns the camera on.
        swipe(a.sliderCamera, 600, 100);
        configured(a);
        assertTrue(pref(R.string.pref_camera_enabled_key));
        assertTrue(thumbLeft(a.sliderCamera));
        assertEquals(0xFFFFFFFF, a.txtCameraOn.getCurrentTextColor());
    }

    @Test
    public void startNeedsEthernetOrWifiOnly() {
        MainActivity a = board(null, false, false);
        assertEquals(View.VISIBLE, a.disableGapp.getVisibility());
        // With no network, tapping start launches nothing.
        a.startGapp.performClick();
        assertNull(started());

        a = board("ETHERNET", true, false);
        // Waits 250 ms before the start button is checked as visible.
        idle(250);
        assertEquals(View.VISIBLE, a.startGapp.getVisibility());
        a.startGapp.performClick();
        assertEquals(GCONNECT, started());
        // Starting from ethernet clears the first-launch flag and records that the viewer was
        // launched.
        assertFalse(pref(R.string.pref_first_time_launch_key));
        assertTrue(pref(R.string.pref_gviewer_launched_key));

        a = board(null, true, true);
        idle(250);
        // On a first launch with wifi-only, the picker opens on its own, and start still goes to
        // GConnectActivity.
        assertEquals(PICKER, started());
        a.startGapp.performClick();
        assertEquals(GCONNECT, started());
    }

    @Test
    public void factoryResetRestoresDefaults() {
        MainActivity a = board(null, false, true);
        prefs().edit().putBoolean(key(R.string.pref_camera_enabled_key), false)
                .putBoolean(key(R.string.pref_orientation_landscape_key), false)
                .putBoolean(key(R.string.pref_gviewer_launched_key), true)
                .putString(key(R.string.pref_wifi_ssid_key), "home").commit();
        // Moves the slider off its default so the reset has something to restore.
        a.setToPortraitOnSlider();
        a.factoryreset.performClick();
        assertTrue(pref(R.string.pref_camera_enabled_key));
        assertTrue(pref(R.string.pref_orientation_landscape_key));
        assertTrue(pref(R.string.pref_first_time_launch_key));
        assertFalse(pref(R.string.pref_wifi_only_key));
        // The SSID is reset to an empty string, not removed, so the null default is never returned
        // here.
        assertEquals("", prefs().getString(key(R.string.pref_wifi_ssid_key), null));
        idle(1000);
        // The thumb goes back to the left only after the looper runs.
        assertTrue(thumbLeft(a.sliderOrientation));
    }

    @Test
    public void firstLaunchWifiOnlyStartAndAutostart() {
        MainActivity a = board("ETHERNET", false, false);
        idle(1000);
        // Without a first launch, idling alone does not autostart.
        assertNull(started());
        // The poll reads the wall clock, which idling does not move.
        ReflectionHelpers.setField(a, "m_lUserActivity", System.currentTimeMillis() - 5001);
        idle(1500);
        assertEquals(GCONNECT, started());

        board(null, true, false);
        idle(250);
        assertEquals(PICKER, started());

        a = board(null, false, true);
        // In wifi-only mode the main layout is hidden, and turning wifi off leads to the picker
        // with wifi turned back on.
        assertEquals(View.GONE, a.findViewById(R.id.mainLayout).getVisibility());
        a.mWifiManager.setWifiEnabled(false);
        idle(250);
        assertEquals(PICKER, started());
        assertTrue(a.mWifiManager.isWifiEnabled());
    }

    @Test
    public void destroyedScreenPollsNoMore() {
        prefs().edit().putBoolean(key(R.string.pref_first_time_launch_key), false)
                .putBoolean(key(R.string.pref_wifi_only_key), false).commit();
        network("ETHERNET");
        ShadowBuild.setModel("SABRESD-MX6DQ");
        // Runs the whole lifecycle down to destroy before backdating the user activity.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        ReflectionHelpers.setField(a, "m_lUserActivity", System.currentTimeMillis() - 5001);
        idle(3000);
        // 3 s of looper time after destroy launches nothing, so no poll ran.
        assertNull(started());
    }
}
