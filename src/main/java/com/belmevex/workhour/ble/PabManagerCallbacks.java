package com.belmevex.workhour.ble;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.data.Data;

/**
 * The link callbacks of PabBleManager, with the characteristic's notifications.
 */
public interface PabManagerCallbacks extends BleManagerCallbacks {
    void onDataReceived(BluetoothDevice device, Data data);
}
