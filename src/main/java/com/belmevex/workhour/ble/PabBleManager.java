/*
 * Connects the app to one BLE peripheral through the library's BleManager, accepting a device only
 * when it offers PAB_SERVICE_UUID with the PAB_CHARACTERISTIC_UUID characteristic. After that
 * check passes, initialize subscribes to the characteristic and passes each notification to the
 * callbacks' onDataReceived.
 */
package com.belmevex.workhour.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;

public class PabBleManager extends BleManager<PabManagerCallbacks> {
    /** Service UUID. */
    public final static UUID PAB_SERVICE_UUID         = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    /** Notification characteristic UUID. */
    public static final UUID PAB_CHARACTERISTIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * Set by isRequiredServiceSupported, read in initialize and cleared on disconnect; null means
     * the connected device has not passed the check.
     */
    private BluetoothGattCharacteristic mCharacteristic;

    public PabBleManager(final Context context) {
        super(context);
    }

    @Override
    protected boolean shouldAutoConnect() {
        // If you want to connect to the device using autoConnect flag = true, return true here.
        // Read the documentation of this method.
        return true;
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected void initialize() {
            // The library runs initialize only after the service check succeeds, so the
            // characteristic is set here; the callback is installed before notifications are
            // enabled, and the MTU request is queued ahead of them.
            setNotificationCallback(mCharacteristic).with((device, data) ->
                            callbacks.onDataReceived(device, data));
            requestMtu(260).enqueue();
            enableNotifications(mCharacteristic).enqueue();
        }

        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(PAB_SERVICE_UUID);
            if (service != null) {
                mCharacteristic = service.getCharacteristic(PAB_CHARACTERISTIC_UUID);
            }
            // A missing service or characteristic leaves this null, and the false result makes the
            // library report the device as unsupported.
            return mCharacteristic != null;
        }

        @Override
        protected void onDeviceDisconnected() {
            mCharacteristic = null;
        }
    };
}
