/*
 * Keeps one BLE connection alive as an Android service, driving a PabBleManager and relaying its
 * events to the rest of the app as local broadcasts. onStartCommand resolves the device from the
 * intent's address, and only for names with an accepted prefix does it store the device and
 * connect with auto-connect and retries. The manager then calls back into this class, which wraps
 * each connection, discovery, bonding, error or data event in a broadcast carrying
 * mBluetoothDevice. Bound clients use LocalBinder to query state or disconnect. Every path to
 * onDeviceDisconnected stops the service, and onDestroy releases the manager and both receivers.
 */
package com.belmevex.workhour.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.ble.data.Data;

public class BleProfileService extends Service implements PabManagerCallbacks {
    /**
     * Created in onCreate and set to null in onDestroy, so LocalBinder calls that use it directly
     * only work while the service exists.
     */
    private PabBleManager mBleManager;

    /**
     * Set only by a start whose name passes the prefix check; every broadcast sends this field,
     * not the device argument the callback received.
     */
    private BluetoothDevice mBluetoothDevice;
    private String mDeviceName;
    /**
     * Written by clients through LocalBinder; while true, rebind and unbind only update mBound and
     * skip the subclass hooks.
     */
    private boolean mActivityIsChangingConfiguration;
    private Handler mHandler;

    /**
     * Handed to bound clients; each instance only reads or drives the enclosing service's fields,
     * so separate instances act on the same connection.
     */
    public class LocalBinder extends Binder {
        /**
         * Disconnects from the sensor.
         */
        public final void disconnect() {
            // If the link is already down or going down, the manager is closed and
            // onDeviceDisconnected is called directly, which broadcasts state 0 and stops the
            // service; otherwise a disconnect request is queued and its outcome arrives through
            // the manager's callbacks.
            final int state = mBleManager.getConnectionState();
            if (state == BluetoothGatt.STATE_DISCONNECTED || state == BluetoothGatt.STATE_DISCONNECTING) {
                mBleManager.close();
                onDeviceDisconnected(mBluetoothDevice);
            } else {
                mBleManager.disconnect().enqueue();
            }
        }

        public void setActivityIsChangingConfiguration(final boolean changing) {
            mActivityIsChangingConfiguration = changing;
        }

        /**
         * Needs a prior accepted start, because mBluetoothDevice is null until onStartCommand
         * stores a device.
         */
        public String getDeviceAddress() {
            return mBluetoothDevice.getAddress();
        }

        public String getDeviceName() {
            return mDeviceName;
        }

        public BluetoothDevice getBluetoothDevice() {
            return mBluetoothDevice;
        }

        public boolean isConnected() {
            return mBleManager.isConnected();
        }

        public int getConnectionState() {
            return mBleManager.getConnectionState();
        }
    }

    /**
     * Hook run in onCreate after the manager and its callbacks are set up, before either receiver
     * is registered.
     */
    protected void onServiceCreated() {
        // empty default implementation
    }

    /**
     * Hook run only for an accepted start, after the device is resolved and just before the
     * connect request is queued.
     */
    protected void onServiceStarted() {
        // empty default implementation
    }

    /**
     * Reached from a STATE_ON broadcast and once from onCreate when the adapter is already
     * enabled.
     */
    protected void onBluetoothEnabled() {
        // empty default implementation
    }

    /**
     * Reached for both STATE_TURNING_OFF and STATE_OFF.
     */
    protected void onBluetoothDisabled() {
        // empty default implementation
    }

    /**
     * Runs on rebind only when the configuration flag is false.
     */
    protected void onRebind() {
        // empty default implementation
    }

    protected void onUnbind() {
        // empty default implementation
    }

    /**
     * Translates adapter state broadcasts into the two Bluetooth hooks.
     */
    private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extra defaults to STATE_OFF, so such an intent ends up calling
            // onBluetoothDisabled.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final String stateString = state2String(state);
            String log = "";
            log += "[Broadcast] Action received: " + BluetoothAdapter.ACTION_STATE_CHANGED + ", state changed to " + stateString;
            System.out.println("BroadcastReceiver: " + log);

            // STATE_TURNING_ON and unknown values are only logged and reach no hook.
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    onBluetoothEnabled();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                    onBluetoothDisabled();
                    break;
            }
        }

        // Builds the log label; a value outside the four states, say 42, becomes "UNKNOWN (42)".
        private String state2String(final int state) {
            switch (state) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    return "TURNING ON";
                case BluetoothAdapter.STATE_ON:
                    return "ON";
                case BluetoothAdapter.STATE_TURNING_OFF:
                    return "TURNING OFF";
                case BluetoothAdapter.STATE_OFF:
                    return "OFF";
                default:
                    return "UNKNOWN (" + state + ")";
            }
        }
    };

    /**
     * This broadcast receiver listens for the disconnect action that may be fired by pressing Disconnect action button on the
     * notification.
     */
    private final BroadcastReceiver mDisconnectActionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Check source
            final int source = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.uart.EXTRA_SOURCE", 0);
            switch (source) {
                case 0:
                    System.out.println("[Notification] Disconnect action pressed");
                    break;
                case 1:
                    System.out.println("\"[WEAR] '\" + Constants.ACTION_DISCONNECT + \"' message received");
                    break;
            }
            // Disconnect
            if (isConnected()) {
                getBinder().disconnect();
            } else {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The manager must exist with this service as its callbacks before any start command can
        // queue a connect.
        mHandler = new Handler();
        mBleManager = new PabBleManager(this);
        mBleManager.setGattCallbacks(this);

        onServiceCreated();

        registerReceiver(mBluetoothStateBroadcastReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The receiver only reports later state changes, so an adapter that is already on is
        // reported here once.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled())
            onBluetoothEnabled();

        registerReceiver(mDisconnectActionBroadcastReceiver,
                new IntentFilter("no.nordicsemi.android.nrftoolbox.uart.ACTION_DISCONNECT"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Becomes true only for a non-null name of at least five characters whose lowercased first
        // five characters equal one of the four prefixes; e.g. "PAB20-7" lowercases to "pab20-7",
        // takes "pab20" and is accepted, while "PAB2" has length 4 and is rejected before
        // substring could throw.
        boolean isChecked = false;

        // A null intent or one without an address throws before the name is examined.
        if (intent == null || !intent.hasExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS"))
            throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");

        String name = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME");

        if(name != null) {
            if (!name.equals("")) {

                if (name.length() >= 5) {
                    if (
                            name.toLowerCase().substring(0, 5).equals("eup20") ||
                                    name.toLowerCase().substring(0, 5).equals("ca200") ||
                                    name.toLowerCase().substring(0, 5).equals("pab20") ||
                                    name.toLowerCase().substring(0, 5).equals("gstwd")
                    ) {
                        isChecked = true;
                    }
                }
            }
        }

        // An accepted start replaces the stored name and device and queues a connect that uses
        // auto-connect and retries up to 3 times, 1000 ms apart.
        if(isChecked) {
            if(intent != null && intent.hasExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS")) {
                mDeviceName = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME");
                System.out.println("Service started");
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                mBluetoothDevice = adapter.getRemoteDevice(intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS"));

                onServiceStarted();
                System.out.println("Service try connect");
                mBleManager.connect(mBluetoothDevice)
                        .useAutoConnect(true)
                        .retry(3, 1000)
                        .enqueue();
            } else
                throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");
        }
        else if (mBluetoothDevice != null) {
            // This reconnects to whatever device an earlier accepted start stored; with none
            // stored there is nothing to connect.
            mBleManager.connect(mBluetoothDevice)
                    .useAutoConnect(true)
                    .retry(3, 1000)
                    .enqueue();
        }

        // If the process is killed, the system restarts the service and redelivers the last start
        // intent, which passes through the same checks again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // Stopping here leads to onDestroy, which closes the manager and unregisters the
        // receivers.
        super.onTaskRemoved(rootIntent);
        // User removed the activity from the recent apps list.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each receiver is unregistered once, matching its single registration in onCreate.
        unregisterReceiver(mBluetoothStateBroadcastReceiver);
        unregisterReceiver(mDisconnectActionBroadcastReceiver);

        // Closed before the references are cleared; afterwards isConnected returns false because
        // the manager is null.
        mBleManager.close();
        System.out.println("Service destroyed");
        mBleManager = null;
        mBluetoothDevice = null;
        mDeviceName = null;
        mHandler = null;

    }

    /**
     * True while a client is bound: set by onBind and onRebind, cleared by onUnbind.
     */
    protected boolean mBound;

    @Override
    public IBinder onBind(final Intent intent) {
        mBound = true;
        return getBinder();
    }

    @Override
    public final void onRebind(final Intent intent) {
        mBound = true;
        if (!mActivityIsChangingConfiguration) {
            onRebind();
        }
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        mBound = false;

        // We want to have the onRebind method called if user returns to the service.
        if (!mActivityIsChangingConfiguration) {
            onUnbind();
        }
        return true;
    }

    /**
     * Returns a new binder on each call; all instances act on this service's state.
     */
    protected LocalBinder getBinder() {
        return new LocalBinder();
    }

    protected boolean isConnected() {
        // The null check keeps this false once onDestroy has cleared the manager.
        return mBleManager != null && mBleManager.isConnected();
    }

    /**
     * The five connection callbacks share one action and differ by EXTRA_CONNECTION_STATE: 2 here,
     * 1 on connected, 3 on disconnecting, 0 on disconnected and -1 on link loss.
     */
    @Override
    public void onDeviceConnecting(@NonNull final BluetoothDevice device) {
        System.out.println("-------BleProfileService onDeviceConnecting-------");
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 2);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Only this connection broadcast also carries the device name.
     */
    @Override
    public void onDeviceConnected(@NonNull final BluetoothDevice device) {
        System.out.println("-------BleProfileService onDeviceConnected-------");
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 1);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME", mDeviceName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceDisconnecting(@NonNull final BluetoothDevice device) {
        System.out.println("-------BleProfileService onDeviceDisconnecting-------");
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 3);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * After broadcasting 0 it stops the service, so any disconnect path, whether the binder, link
     * loss or the disconnect action, ends the service.
     */
    @Override
    public void onDeviceDisconnected(@NonNull final BluetoothDevice device) {
        System.out.println("-------BleProfileService onDeviceDisconnected-------");
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        stopService();
    }

    /**
     * Broadcasts -1, then applies the same close-or-disconnect choice as LocalBinder.disconnect,
     * so listeners see -1 followed by 0 once the service stops.
     */
    @Override
    public void onLinkLossOccurred(@NonNull final BluetoothDevice device) {
        System.out.println("-------BleProfileService onLinkLossOccurred-------");
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", -1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        final int state = mBleManager.getConnectionState();
        if (state == BluetoothGatt.STATE_DISCONNECTED || state == BluetoothGatt.STATE_DISCONNECTING) {
            mBleManager.close();
            onDeviceDisconnected(mBluetoothDevice);
        } else {
            mBleManager.disconnect().enqueue();
        }
    }

    /**
     * Primary is always true here; onDeviceNotSupported sends the same action with both flags
     * false, so receivers tell the two apart by the primary flag.
     */
    @Override
    public void onServicesDiscovered(@NonNull final BluetoothDevice device, final boolean optionalServicesFound) {
        System.out.println("-------BleProfileService onServicesDiscovered-------");
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY", true);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY", optionalServicesFound);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceReady(@NonNull final BluetoothDevice device) {
        System.out.println("-------BleProfileService onDeviceReady-------");
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.DEVICE_READY");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The three bond callbacks share one action and send BOND_BONDING, BOND_BONDED or BOND_NONE as
     * EXTRA_BOND_STATE.
     */
    @Override
    public void onBondingRequired(@NonNull final BluetoothDevice device) {
        System.out.println("-------BleProfileService onBondingRequired-------");
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE", BluetoothDevice.BOND_BONDING);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onBonded(@NonNull final BluetoothDevice device) {
        System.out.println("-------BleProfileService onBonded-------");
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE", BluetoothDevice.BOND_BONDED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onBondingFailed(@NonNull final BluetoothDevice device) {
        System.out.println("-------BleProfileService onBondingFailed-------");
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE", BluetoothDevice.BOND_NONE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Forwards the manager's message and code unchanged, with mBluetoothDevice as the device.
     */
    @Override
    public void onError(@NonNull final BluetoothDevice device, @NonNull final String message, final int errorCode) {
        System.out.println("-------BleProfileService onError-------, message: " + message + " , errorCode" + errorCode);
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE", message);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE", errorCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceNotSupported(@NonNull final BluetoothDevice device) {
        System.out.println("-------BleProfileService onDeviceNotSupported-------");
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY", false);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Called for each notification from the manager; the payload is sent as the text of
     * data.toString(), not as raw bytes.
     */
    @Override
    public void onDataReceived(final BluetoothDevice device, final Data data) {
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_DATA_RECEIVED");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", mBluetoothDevice);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DATA_RECEIVED", data.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * stopSelf ends the service, and onDestroy then closes the manager and clears its state.
     */
    public void stopService() {
        System.out.println("Stopping service...");
        stopSelf();
    }
}
