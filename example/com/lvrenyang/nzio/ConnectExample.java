/*
 * Drives NZWiFiP2PDeviceManager the way an app would, against peers given on the command line. The
 * peers property is parsed into address-to-host pairs and installed in ShadowWifiP2pRadio before
 * any connect. ConnectDeviceV3 then runs once per address in order, printing each result.
 * Connection state is printed before and after DisconnectDevice, and UninitHandlerAndManager ends
 * the run.
 */
package com.lvrenyang.nzio;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Connects to each of the addresses in turn, as an app does, with the peers in range played by
 * ShadowWifiP2pRadio. Run: mvn -q test -Dtest=ConnectExample -Dpeers=ADDRESS=HOST,... -Daddress=ADDRESS,... -Dtimeout=MS
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pRadio.class)
public class ConnectExample {

    @Test
    public void run() throws Exception {
        Map<String, String> peers = new HashMap<>();
        for (String peer : System.getProperty("peers", "").split(",")) {
            if (!peer.isEmpty()) {
                // Limit 2 keeps any later '=' inside the host, and every non-empty entry needs at
                // least one '='.
                String[] addressAndHost = peer.split("=", 2);
                peers.put(addressAndHost[0], addressAndHost[1]);
            }
        }
        ShadowWifiP2pRadio.setPeersInRange(peers);
        int timeout = Integer.parseInt(System.getProperty("timeout", "3000"));
        Application app = RuntimeEnvironment.getApplication();

        // An unset address property still yields one call, with an empty address.
        for (String address : System.getProperty("address", "").split(","))
            System.out.println(address + " " + NZWiFiP2PDeviceManager.ConnectDeviceV3(address, timeout, app));
        System.out.println("IsDeviceConnected " + NZWiFiP2PDeviceManager.IsDeviceConnected());
        NZWiFiP2PDeviceManager.DisconnectDevice();
        System.out.println("IsDeviceConnected " + NZWiFiP2PDeviceManager.IsDeviceConnected());
        NZWiFiP2PDeviceManager.UninitHandlerAndManager();
    }
}
