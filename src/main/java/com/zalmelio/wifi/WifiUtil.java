/*
 * Builds a WifiConfiguration for joining a network and clears any stored one of that name; adding
 * the result is left to the caller.
 */
package com.zalmelio.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class WifiUtil {

    /**
     * "WIFICIPHER_WPA" makes a WPA-PSK network, whose passphrase must be 8 to 63 characters (null
     * otherwise); any other type makes an open one. A stored network of the same SSID is removed
     * so the new settings take its place.
     */
    public static WifiConfiguration createWifiInfo(String ssid, String password, String type, WifiManager wifiManager) {
        WifiConfiguration config = new WifiConfiguration();
        // Quoted, as the platform expects a text SSID; stored entries are compared in this quoted
        // form.
        config.SSID = "\"" + ssid + "\"";
        if (type.equals("WIFICIPHER_WPA")) {
            // A 7-character passphrase returns null before any stored network is removed; type
            // must not be null.
            if (password.length() < 8 || password.length() > 63)
                return null;
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        for (WifiConfiguration existing : wifiManager.getConfiguredNetworks()) {
            if (config.SSID.equals(existing.SSID))
                wifiManager.removeNetwork(existing.networkId);
        }
        return config;
    }
}
