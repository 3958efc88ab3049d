/*
 * A row keeps the SSID it was built with and returns it unchanged, null included, from toString.
 */
package com.zalmelio.ui;

/**
 * One row of the Wi-Fi list; the adapter shows its SSID.
 */
public class ListViewElements {

    private final String mSsid;

    public ListViewElements(String ssid, String second, String third) {
        mSsid = ssid;
    }

    @Override
    public String toString() {
        return mSsid;
    }
}
