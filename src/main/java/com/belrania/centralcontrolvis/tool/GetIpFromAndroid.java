/*
 * Returns the device's IPv4 address on its current Wi-Fi connection as a dotted string such as
 * 192.168.1.5.
 */
package com.belrania.centralcontrolvis.tool;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class GetIpFromAndroid {

    public static String get(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }

}
