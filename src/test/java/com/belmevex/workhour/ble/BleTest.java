/*
 * Drives the alcohol screen's Bluetooth LE flow and BleProfileService under Robolectric's
 * Bluetooth shadows. scan fakes an advertisement and collects the service start the screen issues.
 * connected fakes the service's local connection broadcast back to the screen. connect starts the
 * service directly, lets it open a fake GATT link that offers the PAB service, and records its
 * local broadcasts; relayed flattens those into strings so their order can be compared. adapter,
 * app, server and the screen-starting helpers are inherited from AppTest.
 */
package com.belmevex.workhour.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmevex.workhour.AppTest;
import com.belmevex.workhour.activities.alcohol.AlcoholActivity;
import com.belmevex.workhour.activities.ble.BarCodeList;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BleTest extends AppTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * Every broadcast heard by the receiver that connect registers, in arrival order. It is fresh
     * for each test because JUnit makes a new instance for each test method.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Shows a device advertising the PAB service to the screen's scan; returns the service start
     * that it made, if any.
     */
    private Intent scan(AlcoholActivity activity, String name) {
        // Setting the name on the shadow device gives the scan result a device name as well as the
        // name inside the record.
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Advertising data is a run of length-type-value structures. First come the flags (length
        // 2, type 0x01, value 0x06), then the header of a 17-byte complete list of 128-bit service
        // UUIDs (type 0x07).
        record.write(new byte[]{2, 0x01, 0x06, 17, 0x07}, 0, 5);
        UUID uuid = PabBleManager.PAB_SERVICE_UUID;
        // The UUID goes in little-endian. Bytes 0 to 7 are the low long from its lowest byte up,
        // and bytes 8 to 15 are the high long in the same way, which is the order
        // ScanRecord.parseFromBytes reads.
        for (int i = 0; i < 16; i++)
            record.write((int) ((i < 8 ? uuid.getLeastSignificantBits() : uuid.getMostSignificantBits()) >>> (8 * (i % 8))));
        // This is the complete local name structure (type 0x09). Its length byte counts chars, so
        // it equals the byte count only for single-byte names like the ones used here.
        record.write(name.length() + 1);
        record.write(0x09);
        record.write(name.getBytes(), 0, name.length());
        // Hands the result to the first callback registered with the shadow scanner, so the
        // activity must already be scanning; -60 is the RSSI.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new android.bluetooth.le.ScanResult(device,
                        ScanRecord.parseFromBytes(record.toByteArray()), -60, System.nanoTime()));
        // Runs a second of main-looper time so that whatever the result posted has run before the
        // started services are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent started, service = null;
        // Drains every started service and keeps the last one that carries a device address. Null
        // means the scan started no such service.
        while ((started = shadowOf(activity).getNextStartedService()) != null) {
            if (started.hasExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS"))
                service = started;
        }
        return service;
    }

    @Test
    public void scanStartsTheServiceForAnAcceptedNameOnly() throws Exception {
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        Intent service = scan(activity, "PAB20-0001");
        // An accepted name starts BleProfileService with the scanned address and the name passed
        // through.
        assertEquals(BleProfileService.class.getName(), service.getComponent().getClassName());
        assertEquals(ADDRESS, service.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS"));
        assertEquals("PAB20-0001", service.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME"));

        // A fresh screen that sees a name with another prefix starts nothing, so scan returns
        // null.
        assertNull(scan(startAlcohol(driverExtras(1)), "ABC20-0001"));
    }

    /**
     * Fakes the service's local broadcast of connection state 1 to the screen. The device name
     * extra carries the barcode, which need not match the name that was scanned.
     */
    private void connected(AlcoholActivity activity, String barCode) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE")
                .putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE", adapter.getRemoteDevice(ADDRESS))
                .putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 1)
                .putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME", barCode));
    }

    @Test
    public void theServerRefusesADeviceAndAnExpiredApprovalIsPruned() throws Exception {
        BarCodeList expired = new BarCodeList();
        expired.BarCode = "PAB20-0001";
        // Dated 25 hours back (90,000,000 ms). The asserts below show that such an entry is
        // neither reused, since the server is still asked, nor kept, since the saved list becomes
        // [].
        expired.date = new Date(System.currentTimeMillis() - 25 * 3600 * 1000L);
        app.getSharedPreferences("BarCodeListNew", Context.MODE_PRIVATE).edit()
                .putString("BarCodeListNew", new Gson().toJson(Collections.singletonList(expired))).commit();
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        scan(activity, "PAB20-0001");

        connected(activity, "PAB20-0001");
        // Waiting for the dialog lets the server round trip finish before the asserts run.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Collections.singletonList("PAB20-0001"), server.checkedBarCodes);
        assertEquals("[]", app.getSharedPreferences("BarCodeListNew", Context.MODE_PRIVATE).getString("BarCodeListNew", ""));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("PAB20-0001"));
        // The refusal also stops the service and leaves the screen's first fragment resumed.
        assertEquals(BleProfileService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0).isResumed());
    }

    @Test
    public void aBarCodeWithoutAnAcceptedPrefixStopsTheServiceWithoutAsking() throws Exception {
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        scan(activity, "PAB20-0001");

        connected(activity, "XYZ20-0001");
        // Prefix XYZ is rejected without the server: the service is stopped and checkedBarCodes
        // stays empty.
        waitFor(() -> shadowOf(activity).getNextStoppedService() != null);
        assertTrue(server.checkedBarCodes.isEmpty());
    }

    @Test
    public void aScanAfterADisconnectBindsOnlyUntilTheNextDisconnect() throws Exception {
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        // After an early disconnect, a scan binds exactly one service connection, and the next
        // disconnect unbinds it.
        activity.onDeviceDisconnected(null);
        scan(activity, "PAB20-0001");
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        activity.onDeviceDisconnected(null);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /**
     * Starts the service and walks it to a connected GATT link. The receiver records the service's
     * local broadcasts, the interceptor makes the fake device offer the PAB service once
     * connected, and each looper idle lets one step finish before the next begins.
     */
    private BluetoothGatt connect(ServiceController<BleProfileService> controller) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, makeFilter());
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        BluetoothGattService service = new BluetoothGattService(PabBleManager.PAB_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(PabBleManager.PAB_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a notify
        // characteristic needs for notifications to be switched on.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        // Uses flags 0 and start id 1. The intent is the one given to buildService, for example
        // start().
        controller.create().startCommand(0, 1);
        // Idling lets the service handle the start and call connectGatt, so the device has a
        // BluetoothGatt to fetch below.
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Reports the link as up. The 300 ms that follow let discovery and setup run, so later
        // asserts see the ready broadcast.
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return gatt;
    }

    private static IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        filter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_DATA_RECEIVED");
        filter.addAction("no.nordicsemi.android.nrftoolbox.DEVICE_READY");
        return filter;
    }

    /**
     * Flattens each broadcast into the last dotted segment of its action, followed in this order
     * by any connection state, device name and received data. For example, state 1 with name
     * PAB20-0001 gives "BROADCAST_CONNECTION_STATE 1 PAB20-0001".
     */
    private List<String> relayed() {
        List<String> relayed = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (intent.hasExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE"))
                action += " " + intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 9);
            if (intent.hasExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME"))
                action += " " + intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME");
            if (intent.hasExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DATA_RECEIVED"))
                action += " " + intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DATA_RECEIVED");
            relayed.add(action);
        }
        return relayed;
    }

    /**
     * Builds the start intent for BleProfileService, naming the test address and the accepted name
     * PAB20-0001.
     */
    private static Intent start() {
        return new Intent().putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS", ADDRESS)
                .putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME", "PAB20-0001");
    }

    @Test
    public void theServiceConnectsRelaysDataAndStopsOnLinkLoss() {
        ServiceController<BleProfileService> controller = Robolectric.buildService(BleProfileService.class, start());
        BluetoothGatt gatt = connect(controller);
        BluetoothGattCharacteristic characteristic = gatt.getService(PabBleManager.PAB_SERVICE_UUID)
                .getCharacteristic(PabBleManager.PAB_CHARACTERISTIC_UUID);
        byte[] wait = "WAIT,3".getBytes();
        // The value is also set on the characteristic, so the bytes are there whether the
        // receiving code reads the callback's array or the characteristic.
        characteristic.setValue(wait);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, wait);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The expected order is two connection states on connect (the second with the name), then
        // ready, then the data as "(0x)" followed by the dash-separated hex of the bytes of
        // "WAIT,3", then -1 and 0 on link loss.
        assertEquals(List.of("BROADCAST_CONNECTION_STATE 2", "BROADCAST_CONNECTION_STATE 1 PAB20-0001", "DEVICE_READY",
                "BROADCAST_DATA_RECEIVED (0x) 57-41-49-54-2C-33", "BROADCAST_CONNECTION_STATE -1", "BROADCAST_CONNECTION_STATE 0"), relayed());
        // Link loss ends with the service calling stopSelf.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aFirstStartWithARefusedNameConnectsNothing() {
        // On a first start the bare name PAB is refused, so no GATT link is opened, unlike with
        // PAB20-0001.
        Robolectric.buildService(BleProfileService.class, start()
                .putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME", "PAB")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void theDisconnectActionStopsTheService() {
        ServiceController<BleProfileService> controller = Robolectric.buildService(BleProfileService.class, start());
        connect(controller);
        // ACTION_DISCONNECT goes out as a global broadcast, not through LocalBroadcastManager.
        app.sendBroadcast(new Intent("no.nordicsemi.android.nrftoolbox.uart.ACTION_DISCONNECT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Only the last two broadcasts are compared, because the connect sequence comes before
        // them.
        assertEquals(List.of("BROADCAST_CONNECTION_STATE 3", "BROADCAST_CONNECTION_STATE 0"),
                relayed().subList(relayed().size() - 2, relayed().size()));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
