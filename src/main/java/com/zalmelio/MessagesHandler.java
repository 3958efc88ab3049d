/*
 * Dispatches integer message codes on the main looper, either to MainActivity or to the Wi-Fi
 * picker instance current at delivery; several cases fall through so one code runs the next one's
 * steps too.
 */
package com.zalmelio;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * MainActivity's messages, run on the main thread: 1 Wi-Fi-only start, 10 first launch, 11 after
 * a factory reset, 13 and 14 portrait and landscape; from the Wi-Fi picker 4 back, 5 and 6 address
 * obtained or timed out, 7 list refreshed, 8 credentials dialog, 12 start scanning.
 */
class MessagesHandler extends Handler {

    private final MainActivity mActivity;

    MessagesHandler(MainActivity activity) {
        // Bound to the main looper, so messages sent from any thread touch views and start
        // activities on the UI thread.
        super(Looper.getMainLooper());
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        MainActivity main = mActivity;
        // Read for every message, but only codes 5, 6, 7, 8 and 12 use it.
        ListViewActivity picker = ListViewActivity.instance();
        switch (msg.what) {
        case 10:
            // Without Ethernet the board has to be set up on Wi-Fi, so it goes on as message 1.
            if (main.getEthernetConnectedWithIP()) {
                // With an Ethernet address the start is enabled and the Wi-Fi picker is never
                // opened.
                main.enableStartGapp(true);
                break;
            }
        case 1:
            // The picker only scans while Wi-Fi is on; a factory reset switches it off.
            main.mWifiManager.setWifiEnabled(true);
            main.startActivity(new Intent(main, ListViewActivity.class));
            break;
        case 11:
            MainActivity.finishAll();
            // Calls finishAll before reapplying the orientation from the slider.
            main.refreshOrientationOnSlider();
            break;
        case 13:
            main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            break;
        case 14:
            main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        case 5:
            // Joined with an address: from now on the board starts on Wi-Fi alone.
            main.writePreference(R.string.pref_wifi_only_key, true);
            // The picker closes and the case runs on into message 4's steps.
            picker.finish();
        case 4:
            // Back on the set-up screen, which a Wi-Fi-only start had hidden.
            main.findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
            // Start is enabled by an Ethernet address or the saved Wi-Fi-only flag, whose default
            // comes from resources; after message 5 that flag has just been written true.
            main.enableStartGapp(main.getEthernetConnectedWithIP() || main.getPrefBoolean(R.string.pref_wifi_only_key,
                    main.mR.getBoolean(R.bool.pref_wifi_only_default)));
            break;
        case 6:
            // Timed out: the picker scans again so another network can be tried.
        case 12:
            picker.mUpdateWifiSsidThread.resume();
            break;
        case 7:
            picker.WifiDataArrayAdapter.notifyDataSetChanged();
            break;
        case 8:
            // Made afresh each time: Robolectric, the host, prepares a kept dialog only once.
            picker.removeDialog(picker.DIALOG_CREDENTIALS);
            picker.showDialog(picker.DIALOG_CREDENTIALS);
            break;
        }
    }
}
