/*
 * Stand-in for a device: the Wi-Fi Direct radio and the peer devices in range, for Robolectric runs.
 * A shadow of WifiP2pManager on top of Robolectric's ShadowWifiP2pManager, applied with
 * @Config(shadows = ShadowWifiP2pRadio.class). Discovery makes the peers in range visible, connect
 * to a visible peer forms a group that the peer owns, and removeGroup ends it. Every listener is
 * answered on the channel's looper, as the framework does.
 */
package com.lvrenyang.nzio;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {

    private static Map<String, InetAddress> mPeersInRange = new HashMap<>();
    private static Map<String, InetAddress> mVisiblePeers = new HashMap<>();
    private static WifiP2pInfo mInfo = new WifiP2pInfo();
    private static WifiP2pGroup mGroup = null;
    private static Handler mHandler = null;

    /**
     * Sets the peers in range: each device address with the host address it takes as group owner.
     * None of them is visible until the next discovery.
     */
    public static void setPeersInRange(Map<String, String> peers) throws UnknownHostException {
        Map<String, InetAddress> inRange = new HashMap<>();
        for (Map.Entry<String, String> peer : peers.entrySet())
            inRange.put(peer.getKey(), InetAddress.getByName(peer.getValue()));
        mPeersInRange = inRange;
        mVisiblePeers = new HashMap<>();
    }

    /** Clears the state between tests: Robolectric runs the resetters of its own shadows alone. */
    public static void reset() {
        mPeersInRange = new HashMap<>();
        mVisiblePeers = new HashMap<>();
        mInfo = new WifiP2pInfo();
        mGroup = null;
        mHandler = null;
    }

    @Implementation
    protected WifiP2pManager.Channel initialize(Context ctx, Looper looper, WifiP2pManager.ChannelListener listener) {
        mHandler = new Handler(looper);
        return super.initialize(ctx, looper, listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        mHandler.post(() -> {
            mVisiblePeers = new HashMap<>(mPeersInRange);
            listener.onSuccess();
        });
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        mHandler.post(() -> {
            ArrayList<WifiP2pDevice> devices = new ArrayList<>();
            for (String address : mVisiblePeers.keySet())
                devices.add(device(address));
            listener.onPeersAvailable(new WifiP2pDeviceList(devices));
        });
    }

    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        mHandler.post(() -> {
            InetAddress owner = mVisiblePeers.get(config.deviceAddress);
            if (owner == null) {
                listener.onFailure(WifiP2pManager.ERROR);
                return;
            }
            mInfo = new WifiP2pInfo();
            mInfo.groupFormed = true;
            mInfo.groupOwnerAddress = owner;
            mGroup = new WifiP2pGroup();
            mGroup.setOwner(device(config.deviceAddress));
            listener.onSuccess();
        });
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        mHandler.post(listener::onSuccess);
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        mHandler.post(() -> {
            mInfo = new WifiP2pInfo();
            mGroup = null;
            listener.onSuccess();
        });
    }

    @Implementation
    protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
        mHandler.post(() -> listener.onConnectionInfoAvailable(mInfo));
    }

    @Implementation
    protected void requestGroupInfo(WifiP2pManager.Channel channel, WifiP2pManager.GroupInfoListener listener) {
        mHandler.post(() -> listener.onGroupInfoAvailable(mGroup));
    }

    private static WifiP2pDevice device(String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        return device;
    }
}
