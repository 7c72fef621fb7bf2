/*
 * Checks the static connect, disconnect and query calls of NZWiFiP2PDeviceManager against
 * ShadowWifiP2pRadio, which plays two peers that each own a group at a loopback host. setUp
 * installs the peers before every test. tearDown uninitializes the manager and clears the shadow's
 * static state, so no group or handler leaks into the next test. Each test initializes first,
 * either directly or through ConnectDeviceV3.
 */
package com.lvrenyang.nzio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pRadio.class)
public class NZWiFiP2PDeviceManagerTest {

    private static final String PEER_A = "02:11:22:33:44:55";
    private static final String PEER_B = "02:aa:bb:cc:dd:ee";
    /**
     * This address is not among the peers set in setUp, so discovery never makes it visible and
     * the shadow's connect fails.
     */
    private static final String ABSENT = "02:99:99:99:99:99";
    /**
     * Milliseconds allowed for each connect call; it must cover the 200 ms Wi-Fi delay in
     * connectDeviceTurnsWiFiOnFirst.
     */
    private static final int TIMEOUT = 1000;

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Peers stay invisible until a discovery, and the host strings are resolved to addresses
        // here, hence the throws clause.
        ShadowWifiP2pRadio.setPeersInRange(Map.of(PEER_A, "127.0.0.2", PEER_B, "127.0.0.3"));
    }

    @After
    public void tearDown() {
        NZWiFiP2PDeviceManager.UninitHandlerAndManager();
        // Without this, a group formed in one test would still answer requestConnectionInfo in the
        // next, since the shadow's fields are static.
        ShadowWifiP2pRadio.reset();
    }

    @Test
    public void initStartsLooperOnceAndBindsChannel() {
        assertTrue(NZWiFiP2PDeviceManager.InitHandlerAndManager(mApp));
        // Counting live threads before and after a second init shows that it reuses the running
        // looper instead of starting another.
        int threads = Thread.activeCount();
        assertTrue(NZWiFiP2PDeviceManager.InitHandlerAndManager(mApp));
        assertEquals(threads, Thread.activeCount());
        assertTrue(NZWiFiP2PDeviceManager.ConnectDevice(PEER_A, TIMEOUT));
    }

    @Test
    public void connectCallsFailAfterUninitUntilInitAgain() {
        NZWiFiP2PDeviceManager.InitHandlerAndManager(mApp);
        NZWiFiP2PDeviceManager.UninitHandlerAndManager();
        // After uninit, both connect calls return false instead of reaching the radio.
        assertFalse(NZWiFiP2PDeviceManager.ConnectDevice(PEER_A, TIMEOUT));
        assertFalse(NZWiFiP2PDeviceManager.ConnectDeviceV2(PEER_A, TIMEOUT));
        assertTrue(NZWiFiP2PDeviceManager.InitHandlerAndManager(mApp));
        assertTrue(NZWiFiP2PDeviceManager.ConnectDevice(PEER_A, TIMEOUT));
    }

    @Test
    public void connectDeviceFormsGroup() {
        NZWiFiP2PDeviceManager.InitHandlerAndManager(mApp);
        assertTrue(NZWiFiP2PDeviceManager.ConnectDevice(PEER_A, TIMEOUT));
    }

    /** Wi-Fi that, as on a device, still reads disabled for a moment after the request to enable it. */
    @Implements(WifiManager.class)
    public static class ShadowSlowWifiManager extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean setWifiEnabled(boolean enabled) {
            // Enabling takes effect 200 ms later on a timer thread while the call returns true at
            // once, so ConnectDevice cannot treat that return as Wi-Fi being on.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    ShadowSlowWifiManager.super.setWifiEnabled(enabled);
                }
            }, 200);
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowSlowWifiManager.class)
    public void connectDeviceTurnsWiFiOnFirst() {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // Starting from disabled, the test expects ConnectDevice to leave Wi-Fi enabled as well as
        // connected.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        NZWiFiP2PDeviceManager.InitHandlerAndManager(mApp);
        assertTrue(NZWiFiP2PDeviceManager.ConnectDevice(PEER_A, TIMEOUT));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void standingGroupFailsConnectDeviceButSatisfiesV2() throws Exception {
        NZWiFiP2PDeviceManager.InitHandlerAndManager(mApp);
        NZWiFiP2PDeviceManager.ConnectDevice(PEER_A, TIMEOUT);
        // A second ConnectDevice to the same peer while its group stands returns false.
        assertFalse(NZWiFiP2PDeviceManager.ConnectDevice(PEER_A, TIMEOUT));
        // a new connect would no longer find the peer, so only the standing group answers
        ShadowWifiP2pRadio.setPeersInRange(Map.of());
        assertTrue(NZWiFiP2PDeviceManager.ConnectDeviceV2(PEER_A, TIMEOUT));
        assertEquals("127.0.0.2", NZWiFiP2PDeviceManager.GetGroupOwnerHostAddress());
    }

    @Test
    public void connectDeviceV2ToAnotherDeviceLeavesFirstGroup() {
        NZWiFiP2PDeviceManager.InitHandlerAndManager(mApp);
        assertTrue(NZWiFiP2PDeviceManager.ConnectDeviceV2(PEER_A, TIMEOUT));
        assertTrue(NZWiFiP2PDeviceManager.ConnectDeviceV2(PEER_B, TIMEOUT));
        assertEquals("127.0.0.3", NZWiFiP2PDeviceManager.GetGroupOwnerHostAddress());
    }

    @Test
    public void connectDeviceV3InitsAndReturnsOwnerHostAddress() {
        // There is no InitHandlerAndManager call here because V3 initializes itself and returns
        // the owner's host address as a string.
        assertEquals("127.0.0.3", NZWiFiP2PDeviceManager.ConnectDeviceV3(PEER_B, TIMEOUT, mApp));
    }

    @Test
    public void peerOutOfRangeOrEmptyAddressGivesNoGroup() {
        // With the peer out of range no group forms, so V3 gives null and ConnectDevice gives
        // false.
        assertNull(NZWiFiP2PDeviceManager.ConnectDeviceV3(ABSENT, TIMEOUT, mApp));
        assertFalse(NZWiFiP2PDeviceManager.ConnectDevice(ABSENT, TIMEOUT));
        assertFalse(NZWiFiP2PDeviceManager.ConnectDevice("", TIMEOUT));
    }

    @Test
    public void disconnectDeviceRemovesGroup() {
        NZWiFiP2PDeviceManager.InitHandlerAndManager(mApp);
        NZWiFiP2PDeviceManager.ConnectDevice(PEER_A, TIMEOUT);
        NZWiFiP2PDeviceManager.DisconnectDevice();
        // The group formed just before must be gone once DisconnectDevice returns.
        assertFalse(NZWiFiP2PDeviceManager.IsDeviceConnected());
    }

    @Test
    public void isDeviceConnectedOnlyOnceGroupForms() {
        NZWiFiP2PDeviceManager.InitHandlerAndManager(mApp);
        assertFalse(NZWiFiP2PDeviceManager.IsDeviceConnected());
        NZWiFiP2PDeviceManager.ConnectDevice(PEER_A, TIMEOUT);
        assertTrue(NZWiFiP2PDeviceManager.IsDeviceConnected());
    }

    @Test
    public void groupOwnerHostAddressIsNullWithoutGroup() {
        NZWiFiP2PDeviceManager.InitHandlerAndManager(mApp);
        // Before any connect there is no owner address to report, so the result is null.
        assertNull(NZWiFiP2PDeviceManager.GetGroupOwnerHostAddress());
        NZWiFiP2PDeviceManager.ConnectDevice(PEER_B, TIMEOUT);
        assertEquals("127.0.0.3", NZWiFiP2PDeviceManager.GetGroupOwnerHostAddress());
    }
}
