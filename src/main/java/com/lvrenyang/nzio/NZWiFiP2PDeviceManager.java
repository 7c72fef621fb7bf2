/*
 * Turns Android's callback-based Wi-Fi Direct (P2P) API into blocking static calls.
 * InitHandlerAndManager starts a private looper thread and binds the P2P channel to it, so every
 * framework callback runs there. Each listener stores its result in a static field and then bumps
 * a volatile counter. Each request method snapshots that counter, issues its call, and polls every
 * millisecond until the counter rises, 10 s pass, or the handler, manager or Wi-Fi state turns
 * invalid. ConnectDevice chains these steps (enable Wi-Fi, make sure the peer is listed, connect,
 * wait for a formed group), and InitHandlerAndManager must run first, which ConnectDeviceV3 does
 * itself.
 */
package com.lvrenyang.nzio;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every member is static, so one looper thread, one channel and one set of callback results serve
 * the whole process and every caller.
 */
@TargetApi(14)
public class NZWiFiP2PDeviceManager {

    private static final String TAG = "NZWiFiP2PDeviceManager";
    /**
     * Volatile because the looper thread assigns it while CreateHandler polls it from the calling
     * thread.
     */
    private static volatile Handler mHandler = null;
    private static WifiP2pManager mWifiP2pManager = null;
    /**
     * Bound to the handler's looper in CreateManager, so P2P callbacks arrive on that thread
     * rather than on the blocked caller.
     */
    private static WifiP2pManager.Channel mChannel = null;
    private static WifiManager mWifiManager = null;

    /**
     * Serializes only init and uninit; the request and connect methods read the shared fields
     * without taking it.
     */
    private static Lock mInitLocker = new ReentrantLock();

    private static WifiP2pInfo mWifiP2pInfo = null;
    /**
     * Each counter is written only by its listener callback on the looper thread and read by a
     * polling caller; a value above the caller's snapshot means a fresh result has landed.
     */
    private static volatile int mWifiP2pInfoUpdatedCount = 0;

    private static WifiP2pGroup mWifiP2pGroup = null;
    private static volatile int mWifiP2pGroupUpdatedCount = 0;

    private static Collection<WifiP2pDevice> mWifiP2pDeviceList = null;
    private static volatile int mWifiP2pDeviceListUpdatedCount = 0;

    /**
     * For each action, the result flag is written before its volatile count is incremented, so a
     * poller that sees the count rise also sees the matching flag.
     */
    private static volatile int mDiscoverPeersActionCallbackCount = 0;
    private static boolean mDiscoverPeersActionCallbackResult = false;
    private static volatile int mConnectActionCallbackCount = 0;
    private static boolean mConnectActionCallbackResult = false;
    private static volatile int mCancelConnectActionCallbackCount = 0;
    private static boolean mCancelConnectActionCallbackResult = false;
    private static volatile int mRemoveGroupActionCallbackCount = 0;
    private static boolean mRemoveGroupActionCallbackResult = false;

    private static WifiP2pManager.ChannelListener mChannelListener = new WifiP2pManager.ChannelListener() {
        @Override
        public void onChannelDisconnected() {
            // Only logs; mChannel is left as it is, so IsManagerValid still reports true
            // afterwards.
            Log.i(TAG, "onChannelDisconnected");
        }
    };

    private static WifiP2pManager.ConnectionInfoListener mConnectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            // The info is stored before the count is raised, so a waiter that sees the new count
            // reads this info and not the previous one.
            mWifiP2pInfo = info;
            mWifiP2pInfoUpdatedCount++;
        }
    };

    private static WifiP2pManager.GroupInfoListener mGroupInfoListener = new WifiP2pManager.GroupInfoListener() {
        @Override
        public void onGroupInfoAvailable(WifiP2pGroup group) {
            mWifiP2pGroup = group;
            mWifiP2pGroupUpdatedCount++;
        }
    };

    private static WifiP2pManager.PeerListListener mPeerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            // Holds the framework's device collection, replaced as a whole on each peer callback.
            mWifiP2pDeviceList = peers.getDeviceList();
            mWifiP2pDeviceListUpdatedCount++;
        }
    };

    private static WifiP2pManager.ActionListener mDiscoverPeersActionListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess() {
            mDiscoverPeersActionCallbackResult = true;
            mDiscoverPeersActionCallbackCount++;
            Log.i(TAG, "Start Discover Peers");
        }

        @Override
        public void onFailure(int reason) {
            mDiscoverPeersActionCallbackResult = false;
            mDiscoverPeersActionCallbackCount++;
            Log.i(TAG, "Failed To Start Discover Peers reasonCode:" + reason);
        }
    };

    private static WifiP2pManager.ActionListener mConnectActionListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess() {
            mConnectActionCallbackResult = true;
            mConnectActionCallbackCount++;
            Log.i(TAG, "Start Connect");
        }

        @Override
        public void onFailure(int reason) {
            mConnectActionCallbackResult = false;
            mConnectActionCallbackCount++;
            Log.i(TAG, "Failed To Start Connect reasonCode:" + reason);
        }
    };

    private static WifiP2pManager.ActionListener mCancelConnectActionListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess() {
            mCancelConnectActionCallbackResult = true;
            mCancelConnectActionCallbackCount++;
            Log.i(TAG, "Start Cancel Connect");
        }

        @Override
        public void onFailure(int reason) {
            mCancelConnectActionCallbackResult = false;
            mCancelConnectActionCallbackCount++;
            Log.i(TAG, "Failed To Start Cancel Connect reasonCode:" + reason);
        }
    };

    private static WifiP2pManager.ActionListener mRemoveGroupActionListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess() {
            mRemoveGroupActionCallbackResult = true;
            mRemoveGroupActionCallbackCount++;
            Log.i(TAG, "Start Disconnect");
        }

        @Override
        public void onFailure(int reason) {
            mRemoveGroupActionCallbackResult = false;
            mRemoveGroupActionCallbackCount++;
            Log.i(TAG, "Failed To Start Disconnect reasonCode:" + reason);
        }
    };

    /**
     * Starts a thread that prepares a Looper, creates mHandler on it and loops until quit, then
     * waits up to 10 s for mHandler to appear. If a handler already exists, the thrown exception
     * is caught and the method still returns true through IsHandlerValid.
     */
    private static boolean CreateHandler() {
        try {
            if (mHandler != null) throw new Exception("handle alerady exist");

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    Looper.prepare();

                    // Created after Looper.prepare, so the handler is tied to this new thread's
                    // looper.
                    mHandler = new Handler();

                    Looper.loop();
                }
            });
            thread.start();

            long beginTime = System.currentTimeMillis();
            // If the thread has not set mHandler within 10000 ms, the method returns false,
            // although the thread may still set it later.
            while (System.currentTimeMillis() - beginTime < 10 * 1000 && mHandler == null)
                Thread.sleep(1);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return IsHandlerValid();
    }

    private static void DestoryHandler() {
        if (mHandler != null) {
            try {
                // Quitting the looper ends Looper.loop and with it the thread; messages still
                // queued are dropped.
                mHandler.getLooper().quit();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            mHandler = null;
        }
    }

    private static boolean IsHandlerValid() {
        return mHandler != null;
    }

    private static boolean CreateManager(Context ctx) {
        try {
            // Services come from the application context, so no activity context is kept in these
            // static fields.
            mWifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiP2pManager = (WifiP2pManager) ctx.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
            // Needs the handler's looper; with no handler the NullPointerException is caught,
            // mChannel stays null and the method returns false.
            mChannel = mWifiP2pManager.initialize(ctx.getApplicationContext(), mHandler.getLooper(), mChannelListener);
            Log.i(TAG, "Init Success. mWifiManager:" + mWifiManager + " mWifiP2pManager:" + mWifiP2pManager + " mChannel:" + mChannel);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return IsManagerValid();
    }

    private static void DestoryManager() {
        try {

            // Only drops the references; the channel is not closed here.
            mWifiManager = null;
            mWifiP2pManager = null;
            mChannel = null;
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    private static boolean IsManagerValid() {
        return (mWifiManager != null && mWifiP2pManager != null && mChannel != null);
    }

    /**
     * The handler is created before the manager because CreateManager uses its looper. Parts that
     * are already valid are kept, so repeated calls are cheap, and the result re-checks both parts
     * after the lock is released.
     */
    public static boolean InitHandlerAndManager(Context ctx) {
        mInitLocker.lock();

        if (!IsHandlerValid())
            CreateHandler();
        if (!IsManagerValid())
            CreateManager(ctx);

        mInitLocker.unlock();

        return IsHandlerValid() && IsManagerValid();
    }

    public static void UninitHandlerAndManager() {
        mInitLocker.lock();

        // The manager is cleared first so it never points at a channel whose looper has already
        // quit.
        DestoryManager();
        DestoryHandler();

        mInitLocker.unlock();
    }

    private static boolean IsWiFiEnabled() {
        try {
            // With no WifiManager the NullPointerException is caught and the method reports false.
            int wifiState = mWifiManager.getWifiState();
            if (wifiState == WifiManager.WIFI_STATE_ENABLED)
                return true;
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return false;
    }

    private static boolean IsWiFiEnabling() {
        try {
            int wifiState = mWifiManager.getWifiState();
            if (wifiState == WifiManager.WIFI_STATE_ENABLING)
                return true;
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return false;
    }

    /**
     * Requests Wi-Fi only when it is neither enabled nor enabling, then waits up to 20 s. If the
     * state is already ENABLING, it does not wait and returns the current state, which is then
     * false.
     */
    private static boolean EnableWiFi() {
        try {

            if (!IsWiFiEnabled()
                    && !IsWiFiEnabling()) {
                if (mWifiManager.setWifiEnabled(true)) {
                    long beginTime = System.currentTimeMillis();
                    // Keep waiting until WiFi is enabled, or 20 s pass. The state may still read
                    // disabled just after the request is accepted.
                    while (System.currentTimeMillis() - beginTime < 20 * 1000
                            && !IsWiFiEnabled())
                        Thread.sleep(1);
                }
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return IsWiFiEnabled();
    }

    /**
     * Returns the next connection info the framework delivers, or null when preconditions fail, 10
     * s pass first, or the handler, manager or Wi-Fi becomes invalid during the wait.
     */
    private static WifiP2pInfo WifiP2pManager_RequestConnectionInfo() {
        WifiP2pInfo info = null;

        try {

            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                int lastUpdatedCount = mWifiP2pInfoUpdatedCount;
                mWifiP2pManager.requestConnectionInfo(mChannel, mConnectionInfoListener);
                long beginTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - beginTime < 10 * 1000) {
                    // Only a strictly higher count counts as an answer, so the stale mWifiP2pInfo
                    // from an earlier request is never returned.
                    if (mWifiP2pInfoUpdatedCount > lastUpdatedCount) {
                        info = mWifiP2pInfo;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled())
                        break;
                    Thread.sleep(1);
                }
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return info;
    }

    /**
     * Treats the link as up only when a group is formed and the owner's address is known; each
     * check issues a fresh info request, which can take up to 10 s.
     */
    private static boolean IsConnectionConnected() {
        boolean connected = false;
        try {
            WifiP2pInfo info = WifiP2pManager_RequestConnectionInfo();
            if (info != null && info.groupFormed && info.groupOwnerAddress != null) {
                connected = true;
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return connected;
    }

    /**
     * Polls connection info until connected or the timeout ends. Each poll can block for up to 10
     * s, so the wait can overrun: with timeout 5000 and one poll taking 8000 ms, the loop exits
     * after about 8 s.
     */
    private static boolean WaitConnectionConnected(int timeout) {
        boolean connected = false;

        try {

            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                long beginTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - beginTime < timeout) {

                    if (IsConnectionConnected()) {
                        connected = true;
                        break;
                    }

                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) break;

                    Thread.sleep(1);
                }
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return connected;
    }

    private static boolean WaitConnectionDisconnected(int timeout) {
        // If the link is already down, this skips the wait; the result always comes from one final
        // fresh query.
        if (IsConnectionConnected()) try {
            long beginTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - beginTime < timeout
                    && IsConnectionConnected()
                    && IsHandlerValid()
                    && IsManagerValid()
                    && IsWiFiEnabled())
                Thread.sleep(1);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return !IsConnectionConnected();
    }

    /**
     * Returns the framework's accept or reject for the connect request, not whether a group has
     * formed; ConnectDevice waits for that separately.
     */
    private static boolean WifiP2pManager_Connect(String address) {
        boolean result = false;

        try {

            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                // Only the device address is set; every other config field keeps its default.
                WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = address;
                int lastCallbackCount = mConnectActionCallbackCount;
                mWifiP2pManager.connect(mChannel, config, mConnectActionListener);
                long beginTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - beginTime < 10 * 1000) {
                    if (mConnectActionCallbackCount > lastCallbackCount) {
                        result = mConnectActionCallbackResult;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) break;
                    Thread.sleep(1);
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return result;
    }

    /**
     * Cancels an ongoing connect negotiation and returns the framework's accept or reject flag, or
     * false on timeout or invalid state.
     */
    private static boolean WifiP2pManager_CancelConnect() {
        boolean result = false;

        try {

            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                int lastCallbackCount = mCancelConnectActionCallbackCount;
                mWifiP2pManager.cancelConnect(mChannel, mCancelConnectActionListener);
                long beginTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - beginTime < 10 * 1000) {
                    if (mCancelConnectActionCallbackCount > lastCallbackCount) {
                        result = mCancelConnectActionCallbackResult;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) break;
                    Thread.sleep(1);
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return result;
    }

    /**
     * Removes the current P2P group through removeGroup, which is the step that actually drops an
     * established link.
     */
    private static boolean WifiP2pManager_Disconnect() {
        boolean result = false;

        try {

            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                int lastCallbackCount = mRemoveGroupActionCallbackCount;
                mWifiP2pManager.removeGroup(mChannel, mRemoveGroupActionListener);
                long beginTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - beginTime < 10 * 1000) {
                    if (mRemoveGroupActionCallbackCount > lastCallbackCount) {
                        result = mRemoveGroupActionCallbackResult;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) break;
                    Thread.sleep(1);
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches the framework's current peer list, or null when preconditions fail or no answer
     * comes within 10 s.
     */
    private static Collection<WifiP2pDevice> WifiP2pManager_RequestPeers() {
        Collection<WifiP2pDevice> deviceList = null;

        try {

            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                int lastUpdatedCount = mWifiP2pDeviceListUpdatedCount;
                mWifiP2pManager.requestPeers(mChannel, mPeerListListener);
                long beginTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - beginTime < 10 * 1000) {
                    if (mWifiP2pDeviceListUpdatedCount > lastUpdatedCount) {
                        deviceList = mWifiP2pDeviceList;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) break;
                    Thread.sleep(1);
                }
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return deviceList;
    }

    /**
     * A null or empty address never matches, but the peer request is still made first.
     */
    private static boolean IsPeerRequested(String address) {
        boolean requested = false;

        try {

            Collection<WifiP2pDevice> deviceList = WifiP2pManager_RequestPeers();

            if (deviceList != null)
                for (WifiP2pDevice device : deviceList) {
                    // Addresses are compared with exact string equality, so letter case must match
                    // the framework's deviceAddress form.
                    if (address != null && !address.isEmpty() && address.equals(device.deviceAddress)) {
                        requested = true;
                        break;
                    }
                }

        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return requested;
    }

    /**
     * Only re-reads the peer list; discovery must already have been started, as ConnectDevice does
     * before calling this.
     */
    private static boolean WaitPeerRequested(String address, int timeout) {
        boolean requested = false;

        try {

            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                long beginTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - beginTime < timeout) {
                    if (IsPeerRequested(address)) {
                        requested = true;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) break;
                    Thread.sleep(1);
                }
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return requested;
    }

    /**
     * Success means the framework accepted the discovery request; found peers show up later
     * through requestPeers.
     */
    private static boolean WifiP2pManager_DiscoverPeers() {
        boolean result = false;

        try {

            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                int lastCallbackCount = mDiscoverPeersActionCallbackCount;
                mWifiP2pManager.discoverPeers(mChannel, mDiscoverPeersActionListener);
                long beginTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - beginTime < 10 * 1000) {
                    if (mDiscoverPeersActionCallbackCount > lastCallbackCount) {
                        result = mDiscoverPeersActionCallbackResult;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) break;
                    Thread.sleep(1);
                }
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return result;
    }

    /**
     * A null group from the callback still raises the counter, so the method returns null promptly
     * instead of waiting the full 10 s.
     */
    private static WifiP2pGroup WifiP2pManager_RequestGroupInfo() {
        WifiP2pGroup group = null;

        try {

            if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
                int lastUpdatedCount = mWifiP2pGroupUpdatedCount;
                mWifiP2pManager.requestGroupInfo(mChannel, mGroupInfoListener);

                long beginTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - beginTime < 10 * 1000) {
                    if (mWifiP2pGroupUpdatedCount > lastUpdatedCount) {
                        group = mWifiP2pGroup;
                        break;
                    }
                    if (!IsHandlerValid() || !IsManagerValid() || !IsWiFiEnabled()) break;
                    Thread.sleep(1);
                }
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return group;
    }

    /**
     * True only when the group's owner has exactly this device address; a missing group or owner
     * gives false.
     */
    private static boolean IsGroupOwnerDevice(String address) {
        boolean isowner = false;

        try {

            WifiP2pGroup group = WifiP2pManager_RequestGroupInfo();
            if (group != null) {
                WifiP2pDevice device = group.getOwner();
                if (device != null
                        && address != null
                        && !address.isEmpty()
                        && address.equals(device.deviceAddress)) {
                    isowner = true;
                }
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return isowner;
    }

    /**
     * True only when this address is in the group's client list.
     */
    private static boolean IsGroupClientDevice(String address) {
        boolean isclient = false;

        try {

            WifiP2pGroup group = WifiP2pManager_RequestGroupInfo();
            if (group != null) {
                Collection<WifiP2pDevice> deviceList = group.getClientList();
                if (deviceList != null) {
                    for (WifiP2pDevice device : deviceList) {
                        if (address != null && !address.isEmpty() && address.equals(device.deviceAddress)) {
                            isclient = true;
                            break;
                        }
                    }
                }
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return isclient;
    }

    /**
     * Blocks through the full connect sequence and returns true only if a formed group is seen at
     * the end. The timeout is applied separately to the peer wait and the connection wait, so the
     * total can exceed twice the timeout because of the 10 s request limits.
     */
    public static boolean ConnectDevice(String address, int timeout) {
        boolean result = false;
        try {

            if (!IsHandlerValid())
                throw new Exception("Invalid Handler");

            if (!IsManagerValid())
                throw new Exception("Invalid Manager");

            // Makes a single attempt to enable Wi-Fi and fails if it is still not enabled after
            // that.
            if (!IsWiFiEnabled())
                EnableWiFi();
            if (!IsWiFiEnabled())
                throw new Exception("WiFi Not Enabled");

            // Refuses to connect while any group exists; ConnectDeviceV2 disconnects first in that
            // case.
            if (IsConnectionConnected())
                throw new Exception("Connection Already Connected");

            // Discovery runs only when the peer is not already listed; its own accept or reject
            // result is ignored and the peer wait decides.
            if (!IsPeerRequested(address)) {
                WifiP2pManager_DiscoverPeers();
                if (!WaitPeerRequested(address, timeout)) {
                    throw new Exception("Unable To Request Peer " + address);
                }
            }

            if (!WifiP2pManager_Connect(address)) {
                throw new Exception("Failed To Connect " + address);
            }
            if (!WaitConnectionConnected(timeout)) {
                throw new Exception("Connect Timeout " + address);
            }

            // Checked again after the wait, with a fresh info request.
            result = IsConnectionConnected();
            if (result) {
                Log.i(TAG, "Connected To " + address);
            } else {
                Log.i(TAG, "Unable To Connect " + address);
            }
            // The result is not used here, but the call refreshes mWifiP2pGroup.
            WifiP2pManager_RequestGroupInfo();

        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return result;
    }

    /**
     * If a group exists and the address is its owner or one of its clients, returns true without
     * reconnecting. If a different device is connected, disconnects first, then runs the full
     * ConnectDevice.
     */
    public static boolean ConnectDeviceV2(String address, int timeout) {
        if (IsDeviceConnected()) {
            if (IsGroupOwnerDevice(address)) {
                Log.i(TAG, "Alerady Be Group Owner Device " + address);
                return true;
            }
            if (IsGroupClientDevice(address)) {
                Log.i(TAG, "Alerady Be Group Client Device " + address);
                return true;
            }
            Log.i(TAG, "Alerady Connected To Other Device. Disconnect First.");
            DisconnectDevice();
        }
        return ConnectDevice(address, timeout);
    }

    /**
     * Ignores the connect result and reports success through the returned group owner IP text,
     * which is null when no group formed.
     */
    public static String ConnectDeviceV3(String address, int timeout, Context ctx) {
        InitHandlerAndManager(ctx);
        ConnectDeviceV2(address, timeout);
        return GetGroupOwnerHostAddress();
    }

    /**
     * Cancels any pending negotiation, removes the group, then waits up to 2000 ms for the link to
     * drop. "Disconnected" is logged whatever the outcome.
     */
    public static void DisconnectDevice() {
        try {

            WifiP2pManager_CancelConnect();
            WifiP2pManager_Disconnect();
            WaitConnectionDisconnected(2000);
            Log.i(TAG, "Disconnected");

        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Reports whether any group is formed, not whether a particular address is connected.
     */
    public static boolean IsDeviceConnected() {
        return IsConnectionConnected();
    }

    /**
     * Returns the group owner's IP address as text, or null when no group is formed or the info
     * request fails or times out.
     */
    public static String GetGroupOwnerHostAddress() {
        String hostAddress = null;

        try {

            WifiP2pInfo info = WifiP2pManager_RequestConnectionInfo();
            if (info != null && info.groupFormed && info.groupOwnerAddress != null) {
                hostAddress = info.groupOwnerAddress.getHostAddress();
            }

        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return hostAddress;
    }
}
