/*
 * Robolectric tests for the Wi‑Fi picker screen (ListViewActivity) that the set-up flow opens,
 * using helpers shared from BoardSetupTest. Each test builds the main activity with board, loads
 * scan results into the shadow WifiManager, then builds the picker from the intent the app
 * started. It then clicks rows, buttons and dialog fields, and uses await to wait for work done
 * off the main thread. A join is faked by giving the shadow WifiManager a WifiInfo that has an
 * address. The picker's background updater (mUpdateWifiSsidThread.t) is shared state between
 * tests, so it is stopped after each one.
 */
package com.zalmelio;

import static com.zalmelio.BoardSetupTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiPickerTest {

    @After
    public void stopScanning() throws InterruptedException {
        // instance() gives null when no picker exists, and then there is no updater thread to
        // stop.
        ListViewActivity p = ListViewActivity.instance();
        if (p != null) {
            p.mUpdateWifiSsidThread.t.interrupt();
            // join blocks until the interrupted updater has really ended, so it cannot keep
            // touching the shared WifiManager during the next test.
            p.mUpdateWifiSsidThread.t.join();
        }
    }

    static ScanResult scan(String ssid) {
        // BSSID, signal (-50) and frequency (2412 MHz) are fixed, so results built here differ
        // only by SSID.
        return ShadowScanResult.newInstance(ssid, "b", "", -50, 2412);
    }

    /** The picker the set-up screen opened; inRange: the scan results. */
    static ListViewActivity picker(ScanResult... inRange) {
        // The results are set before the picker is built, so its first scan already sees them.
        shadowOf(MainActivity.instance().mWifiManager).setScanResults(Arrays.asList(inRange));
        idle(250);
        // getNextStartedActivity takes the intent the app started; building with it gives the
        // picker the same extras a real launch would.
        return Robolectric.buildActivity(ListViewActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s in all. idle(0) each round lets work posted
        // by background threads run on the main thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        // Checks once more after the loop, so a condition never reached fails the test instead of
        // passing silently.
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the join to bring a network up, then gives it the type name that the app reads. */
    static void joined() throws InterruptedException {
        // Stops early as soon as an active network exists, and gives up after about 5 s (100 × 50
        // ms).
        for (int i = 0; i < 100 && connectivity().getActiveNetworkInfo() == null; i++)
            Thread.sleep(50);
        network("WIFI");
    }

    static String connect(AlertDialog d, String ssid, String password) {
        ((EditText) d.findViewById(R.id.txt_name)).setText(ssid);
        ((EditText) d.findViewById(R.id.password)).setText(password);
        d.findViewById(R.id.btn_connect).performClick();
        // This reads the latest toast, so a click that raises no new toast returns an earlier
        // toast's text, or null if there was none.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsPicksJoinsAndWaitsForAddress() throws Exception {
        MainActivity a = board(null, true, false);
        ListViewActivity p = picker(scan("home"), scan("work"));
        idle(1000);
        ListView list = p.findViewById(R.id.listView);
        // Waits for both rows with "work" second, so the rows keep the scan order.
        await(() -> list.getCount() == 2 && p.DataArray.get(1).toString().equals("work"));
        // A fresh row built by the adapter; the cast expects each row to be a single TextView.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("home", ((TextView) row).getText().toString());

        list.performItemClick(row, 0, 0);
        // Runs the posted click handling so the dialog exists before it is fetched.
        idle(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("home", ((TextView) d.findViewById(R.id.txt_ssid)).getText().toString());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        // The connection info carries an address before connect is clicked, so the join has an
        // address to wait for.
        shadowOf(a.mWifiManager).setConnectionInfo(info);
        ((EditText) d.findViewById(R.id.password)).setText("secret123");
        d.findViewById(R.id.btn_connect).performClick();
        joined();
        await(p::isFinishing);

        // The stored key is wrapped in double quotes, as WifiConfiguration expects for a WPA
        // passphrase.
        assertEquals("\"secret123\"", a.mWifiManager.getConfiguredNetworks().get(0).preSharedKey);
        assertTrue(pref(R.string.pref_wifi_only_key));
        assertEquals(View.VISIBLE, a.startGapp.getVisibility());
    }

    @Test
    public void ssidAndPasswordRulesAndBack() {
        MainActivity a = board(null, false, true);
        ListViewActivity p = picker();
        // Unlike a row click, adding a network shows the editable SSID field (txt_name).
        p.addNewNetwork.performClick();
        idle(250);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.txt_name).getVisibility());
        String a32 = "a".repeat(32);
        // Empty SSID → minimum warning. A 33-character SSID is one past the 32-character limit →
        // maximum warning. A valid 32-character SSID with a 64-character password → password
        // warning.
        assertEquals(p.getString(R.string.ssid_min_length_warning), connect(d, "", ""));
        assertEquals(p.getString(R.string.ssid_max_length_warning), connect(d, a32 + "a", ""));
        assertEquals(p.getString(R.string.password_length_warning), connect(d, a32, a32 + a32));
        // Refused attempts leave the updater running.
        assertFalse(p.mUpdateWifiSsidThread.suspended);

        p.back.performClick();
        idle(250);
        assertTrue(p.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mainLayout).getVisibility());
    }

    @Test
    public void typedNetworkIsAddedWhenNoneIsInRange() throws Exception {
        MainActivity a = board(null, true, false);
        ListViewActivity p = picker();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(a.mWifiManager).setConnectionInfo(info);
        idle(1000);
        // Waits until the main activity holds a scan list, empty here, before the network is typed
        // in.
        await(() -> a.mWifiList != null);
        p.addNewNetwork.performClick();
        idle(250);
        connect(ShadowAlertDialog.getLatestAlertDialog(), "Cellar-Hidden", "longenough1");
        joined();
        await(p::isFinishing);
        // The typed SSID is stored in double quotes.
        assertEquals("\"Cellar-Hidden\"", a.mWifiManager.getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void indexPastTheScanListIsRefusedAndTimeoutScansAgain() {
        MainActivity a = board(null, false, true);
        ListViewActivity p = picker();
        a.mMainActivityMessageHandler.sendEmptyMessage(6);
        idle(0);
        assertFalse(p.mUpdateWifiSsidThread.suspended);
        a.mWifiList = Arrays.asList(scan("home"));
        p.wifi_ssid = "";
        p.wifi_password = "";
        // Called directly, so it runs on the test thread. Index "2" is past the end of a one-entry
        // list, where only 0 is valid, and gives null.
        assertNull(p.new ConnectWifiThread().doInBackground("2", ""));
    }

    @Test
    public void rowsMatchTheScanListOnTheUiThread() throws Exception {
        MainActivity a = board(null, false, true);
        ListViewActivity p = picker(scan("home"), scan("work"));
        ListView list = p.findViewById(R.id.listView);
        // The blank row before the first scan.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(1000);
        // The updater scans while the main thread is busy elsewhere.
        Thread.sleep(3000);
        assertEquals(list.getCount(), p.WifiDataArrayAdapter.getCount());
        await(() -> list.getCount() == 2);
        // With no networks in range, the next scan must empty both the scan list and the rows.
        shadowOf(a.mWifiManager).setScanResults(Arrays.asList());
        await(() -> a.mWifiList.isEmpty());
        assertEquals(0, list.getCount());
    }

    @Test
    public void joinWaitsForTheChosenNetwork() throws Exception {
        MainActivity a = board(null, false, true);
        ListViewActivity p = picker();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("old");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(a.mWifiManager).setConnectionInfo(info);
        p.wifi_ssid = "home";
        // Started by hand with wifi_ssid "home" while the connection reports "old". After 1.5 s
        // the picker must still be open, and it may finish only once the SSID matches.
        p.new RefreshSsidThread().start();
        Thread.sleep(1500);
        idle(0);
        assertFalse(p.isFinishing());
        shadowOf(info).setSSID("home");
        shadowOf(a.mWifiManager).setConnectionInfo(info);
        await(p::isFinishing);
    }

    @Test
    public void updaterEndsWithTheScreen() throws Exception {
        board(null, false, true);
        idle(250);
        ListViewActivity p = Robolectric.buildActivity(ListViewActivity.class, shadowOf(app()).getNextStartedActivity())
                .setup().pause().stop().destroy().get();
        // join with a 3 s cap, so a thread that never ends fails the assertion instead of hanging
        // the test.
        p.mUpdateWifiSsidThread.t.join(3000);
        assertFalse(p.mUpdateWifiSsidThread.t.isAlive());
    }
}
