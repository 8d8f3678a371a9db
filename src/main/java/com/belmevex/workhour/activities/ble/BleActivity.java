/*
 * Scans for Bluetooth LE devices that advertise PabBleManager.PAB_SERVICE_UUID, starts and binds
 * BleProfileService for a device whose name has an accepted prefix, and passes the service's local
 * broadcasts on to the BleManagerCallbacks methods and the presenter. Before any broadcast is
 * passed on, the device name that the service reports is checked as a barcode. Outside VN it must
 * appear in a locally stored list younger than a day, or be approved by a network check whose
 * success adds it to that list. mBluetoothDevice, mDeviceName, CheckAlcoholState and DeviceBarCode
 * are shared by the scan callback, the service connection and the receiver. The lifecycle sets the
 * order: onCreate registers the receiver, onStart binds, onResume starts the scan, onPause stops
 * it, onStop unbinds and onDestroy unregisters.
 */
package com.belmevex.workhour.activities.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmevex.workhour.R;
import com.belmevex.workhour.activities.base.BaseActivity;
import com.belmevex.workhour.ble.BleProfileService;
import com.belmevex.workhour.ble.PabBleManager;
import com.belmevex.workhour.data.DataManager;
import com.belmevex.workhour.data.global.GlobalData;
import com.belmevex.workhour.data.global.Setting;
import com.belmevex.workhour.data.network.INetworkResponse;
import com.belmevex.workhour.data.network.model.response.CheckAlcoholBarCodeResqponse;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Subclasses supply the presenter through getPresenterImpl and override the empty device callbacks
 * they need. onDeviceDisconnected is the only callback here that does work itself.
 */
public abstract class BleActivity<T extends IBlePresenter> extends BaseActivity<T>
        implements BleManagerCallbacks, IBleView {

    /**
     * Serves as the request code for the enable-Bluetooth activity in showBLEDialog, and is also
     * matched in onRequestPermissionsResult.
     */
    protected static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_PERMISSION_REQ_CODE = 35;
    protected BluetoothDevice mBluetoothDevice;

    private BleProfileService.LocalBinder mService;
    protected int isDirectCar;
    protected String carUnicode;
    protected String carNumber;
    protected String cust_id;
    protected String driver;
    /**
     * Holds "", "true" or "false". Empty means there is no verdict yet for DeviceBarCode, "true"
     * lets broadcasts through, and "false" means the check refused or failed.
     */
    protected String CheckAlcoholState = "";
    /**
     * Last barcode (device name) taken from a broadcast. A later broadcast carrying the same
     * barcode skips verification and reuses CheckAlcoholState.
     */
    protected String DeviceBarCode = "";
    /**
     * Lets startScan start the scanner only once and stopScan stop it only when it was started.
     * onScanFailed also clears it.
     */
    protected boolean mIsScanning = false;
    /**
     * When true, onResume starts scanning. It survives recreation through the instance state key
     * AutoScan.
     */
    protected boolean autoScan = true;
    /**
     * True only while a bind made in onStart or by the scan is held.
     */
    protected boolean isConnection = false;
    private DatabaseReference mDatabase;
    private boolean reScan = false;
    List<UUID> serviceUUIDsList = new ArrayList<>();
    protected String mDeviceName;
    /**
     * Bound to the looper of the thread that builds the activity. startScan and onPause both post
     * to it, so a stop queued after a start runs after that start.
     */
    protected final Handler mHandler = new Handler();
    protected DataManager dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mDatabase is only assigned in the code shown.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        dataManager = DataManager.getInstance();

        // finish only schedules closing, so onCreate still goes on to register the receiver, and
        // onDestroy unregisters it later.
        ensureBLESupported();
        // isBLEEnabled also reports false on API 31+ without BLUETOOTH_CONNECT. In that case
        // showBLEDialog returns without asking anything.
        if (!isBLEEnabled()) {
            showBLEDialog();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
    }

    /**
     * Intent last used to bind. stopService on a refused barcode stops the service it names.
     * onStart sets it without extras; the scan callback sets it with the device address and name.
     */
    Intent service;
    @Override
    protected void onStart() {
        super.onStart();
        try {
            service = new Intent(this, BleProfileService.class);
            // Flags 0 omit BIND_AUTO_CREATE, so this bind does not create the service. The
            // connection is delivered only once the service exists, for example after the scan
            // callback starts it.
            isConnection = bindService(service, mServiceConnection, 0);

        } catch (Exception e) {

        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, so the device and barcode verdict are forgotten and must be found
        // again after the activity returns.
        unbindFromService();
    }

    /**
     * Releases the binding and forgets the device and its alcohol-check result. onStop and a
     * refused alcohol check use it.
     */
    private void unbindFromService() {
        try {
            // Unbind from service
            if (mService != null)
                mService.setActivityIsChangingConfiguration(isChangingConfigurations());
            // unbindService on a connection that is not bound throws IllegalArgumentException. The
            // flag avoids that call, and the catch covers the remaining cases.
            if (isConnection) {
                unbindService(mServiceConnection);
                isConnection = false;
            }
            mService = null;
            // Clear alcohol-check result
            CheckAlcoholState = "";
            DeviceBarCode = "";
            System.out.println("Activity unbound from the service\"");
            mDeviceName = null;
            mBluetoothDevice = null;
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CheckAlcoholState = "";
        DeviceBarCode = "";
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The mIsScanning test here and inside the posted block keeps repeated resumes from
        // starting a second scan.
        if (!mIsScanning && autoScan && isBLEEnabled()) {
            startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Posted rather than called directly so that it runs after any startScan block already
        // queued on mHandler. Otherwise that block could start a scan after this stop.
        mHandler.post(() -> {
            System.out.println("Stop Scan from onPause");
            stopScan();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("AutoScan", autoScan);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A bundle without the key yields false, which turns off auto-scan after recreation.
        autoScan = savedInstanceState.getBoolean("AutoScan");
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            // Results of requestLocation arrive with this code and trigger no action. The next
            // startScan requests the permission again if it is still missing.
            case REQUEST_PERMISSION_REQ_CODE:
                break;
            case REQUEST_ENABLE_BT:
                // The scan restarts only when the first result is granted. An empty or denied
                // result shows the enable dialog again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                } else {
                    showBLEDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void startScan() {
        try {
            // isBLEEnabled is checked before posting, and mIsScanning inside the posted block. Two
            // quick calls therefore both post, but only the first block to run starts the scanner.
            if (isBLEEnabled())
                mHandler.post(() -> {

                    if (!mIsScanning) {

                        // Asks for coarse location, which older Android versions require before a
                        // scan returns results. The scan below starts without waiting for the
                        // answer.
                        requestLocation();

                        System.out.println("Start Scan...");
                        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                        final ScanSettings settings = new ScanSettings.Builder().setLegacy(false)
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .setReportDelay(1000)
                                .setUseHardwareBatchingIfSupported(false).build();
                        final List<ScanFilter> filters = new ArrayList<>();
                        // Only advertisements that carry PAB_SERVICE_UUID reach the callback. The
                        // name prefixes are checked afterwards.
                        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(PabBleManager.PAB_SERVICE_UUID)).build());

                        scanner.startScan(filters, settings, scanCallback);
                        mIsScanning = true;
                    }

                });

        } catch (Exception e) {

        }


    }

    protected void requestLocation() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request, so the rationale check does not change the
            // outcome.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        REQUEST_PERMISSION_REQ_CODE);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        REQUEST_PERMISSION_REQ_CODE);
            }
        }
    }

    public void stopScan() {
        // Without the guard, stopping a callback that was never registered would reach the scanner
        // with an unknown callback.
        if (mIsScanning) {
            System.out.println("Stop Scan...");
            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            mIsScanning = false;
        }
    }

    /**
     * Keeps the first occurrence of each advertised service UUID in order, so [A, B, A] becomes
     * [A, B].
     */
    private List<UUID> getServiceUUIDsList(final ScanResult result) {
        final List<ParcelUuid> uuidList = result.getScanRecord().getServiceUuids();
        final List<UUID> newList = new ArrayList<>();
        for (int i = 0; i < uuidList.size(); i++) {
            final UUID uuid = uuidList.get(i).getUuid();
            if (!newList.contains(uuid)) {
                newList.add(uuid);
            }
        }
        return newList;
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Only the first result of each batch is examined. Other devices in the same batch are
            // ignored until they come first in a later batch.
            if(results.size()>0) {
                ScanResult result = results.get(0);
                BluetoothDevice device = result.getDevice();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From API 31, reading the device name needs BLUETOOTH_CONNECT. Without it the
                    // batch is dropped.
                    if (ActivityCompat.checkSelfPermission(BleActivity.this, Manifest.permission.BLUETOOTH_CONNECT) !=
                            PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                    String deviceName = device.getName();
                    // The name must have at least five characters, and its first five,
                    // lower-cased, must be eup20, ca200, pab20 or gstwd. For example, "PAB20-123"
                    // passes as pab20 and "PAB2" fails on length.
                    if (deviceName != null && !deviceName.equals("") && deviceName.length() >= 5 &&
                            (deviceName.toLowerCase().substring(0, 5).equals("eup20") ||
                                    deviceName.toLowerCase().substring(0, 5).equals("ca200") ||
                                    deviceName.toLowerCase().substring(0, 5).equals("pab20") ||
                                    deviceName.toLowerCase().substring(0, 5).equals("gstwd"))) {
                        System.out.println("ScanCallback BleProfileService is running: " + isServiceRunning(BleProfileService.class));
                        System.out.println("ScanCallback:" + results);

                        // These two fields are set before binding because onServiceConnected reads
                        // mDeviceName to decide whether to keep the binder.
                        mDeviceName = deviceName;
                        mBluetoothDevice = device;

                        System.out.println("Creating service...");
                        service = new Intent(BleActivity.this, BleProfileService.class);

                        service.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS", device.getAddress());
                        service.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME", mDeviceName);

                        // Starting the service keeps it alive on its own, and the bind below then
                        // connects to it. Scanning is not stopped here, so each later matching
                        // batch starts and binds again.
                        startService(service);

                        System.out.println("Binding to the service...");
                        isConnection = bindService(service, mServiceConnection, 0);

                    }

            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            try {
                System.out.println("!!!!!!!!!!!!onScanFailed:" + errorCode);
                // Clearing the flag lets the next startScan, such as the one from onResume, try
                // again.
                mIsScanning = false;
            } catch (Exception e) {

            }
        }
    };

    private boolean isBroadcastForThisDevice(final Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE");

        // Broadcasts arriving before a device is chosen, or after onDeviceDisconnected clears it,
        // are dropped.
        return mBluetoothDevice != null && mBluetoothDevice.equals(device);
    }

    private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Ensure the message is for this device
            try {
                if (!isBroadcastForThisDevice(intent))
                    return;

                // The barcode is the device name the service sends with the broadcast. Only a
                // non-empty name that differs from DeviceBarCode starts a new verification.
                String BarCode = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME");

                if (BarCode != null && !BarCode.equals("") && !BarCode.equals(DeviceBarCode)) {
                    DeviceBarCode = BarCode;
                    CheckAlcoholState = "";
                    // In VN every new barcode is approved at once. The stored list is still
                    // scanned below so that expired entries get pruned.
                    if (Setting.getInstance().getcountry() == Setting.cType.VN) {
                        CheckAlcoholState = "true";
                    }
                    List<BarCodeList> mbarCodeList = GetBarCodeList();
                    // The copy is edited instead of the list being looped over, because removing
                    // from the iterated list would throw ConcurrentModificationException.
                    List<BarCodeList> mbarCodeListNew = cloneList(mbarCodeList);
                    // set when entries older than a day are dropped from the stored list
                    Boolean BarCodeIsAlreadyThere = false;
                    for (BarCodeList bl : mbarCodeList) {
                        if (bl.BarCode != null && bl.BarCode.length() > 0) {
                            if (bl.date != null) {
                                int timeSec = calLastedTime(bl.date);
                                Log.d("timeSec", String.valueOf(timeSec));
                                // 86400 seconds is one day. An entry saved 90000 seconds ago is
                                // removed, while one saved 3600 seconds ago stays and can approve
                                // the barcode.
                                if (timeSec > 86400) {
                                    BarCodeIsAlreadyThere = true;
                                    mbarCodeListNew.remove(bl);
                                    // An expired entry for the current barcode stops the loop
                                    // before it can approve. Only a matching unexpired entry met
                                    // earlier in the list leaves the state "true".
                                    if (bl.BarCode.equals(DeviceBarCode))
                                        break;
                                }
                            }
                            if (bl.BarCode.equals(DeviceBarCode)) {
                                CheckAlcoholState = "true";
                            }
                        }
                    }
                    if (BarCodeIsAlreadyThere) {
                        Log.d("timeSec", "刪除");
                        // The pruned copy overwrites the stored list only when something expired,
                        // so an unchanged list is never rewritten.
                        String BarCodeNew = new Gson().toJson(mbarCodeListNew);
                        SharedPreferences sharedPref = getSharedPreferences("BarCodeListNew", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPref_Editor = sharedPref.edit();
                        sharedPref_Editor.putString("BarCodeListNew", BarCodeNew);
                        sharedPref_Editor.apply();
                    }

                    // In this block the state is only "" or "true" at this point. So a barcode not
                    // approved by the country rule or the stored list goes to the test flag or to
                    // the network check.
                    if (CheckAlcoholState.equals("false") ||
                            (CheckAlcoholState.equals("") && DeviceBarCode != null && !DeviceBarCode.equals(""))) {
                        if (GlobalData.isTestAlocohol) {
                            CheckAlcoholState = "true";
                        } else {
                            // The check can set the state to "true" or "false" later. Until it
                            // does, the gate below drops this and following broadcasts.
                            CheckAlcoholBarCode(DeviceBarCode);
                        }
                    }

                }
                // Outside VN nothing is passed on until the barcode is approved. The refusal
                // dialog appears only for a "false" state, not for a pending "" one.
                if (Setting.getInstance().getcountry() != Setting.cType.VN) {
                    if (CheckAlcoholState.equals("false") || CheckAlcoholState.equals("")) {
                        if (CheckAlcoholState.equals("false") && BarCode != null)
                            showDialog(
                                    getResources().getString(R.string.update_dialog_title),
                                    getResources().getString(R.string.noteuppro).replace("xxx", BarCode != null ? BarCode : ""));

                        return;
                    }
                }
                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE");
                switch (intent.getAction()) {
                    case "no.nordicsemi.android.nrftoolbox.BROADCAST_DATA_RECEIVED": {
                        // In direct-car mode, data is dropped until a car number is chosen. A null
                        // carNumber throws, and the outer catch handles that.
                        if (isDirectCar != 0 && carNumber.equals(""))
                            return;
                        final String data = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DATA_RECEIVED");
                        Log.d("eup", data);
                        presenter.processData(data);
                        break;
                    }
                    case "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE": {
                        final int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 0);

                        switch (state) {
                            case 1: { // connected

                                final String DeviceBarCode = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME");
                                // This local shadows the field of the same name, and the field is
                                // not changed here. A name shorter than seven characters is
                                // taken whole.
                                final String device_id = DeviceBarCode.substring(0, Math.min(7, DeviceBarCode.length()));
                                // In direct-car mode without a car number, the connection is not
                                // reported and the user is asked to select the vehicle.
                                if (isDirectCar == 0 || !carNumber.equals("")) {
                                    onDeviceConnected(bluetoothDevice);
                                    presenter.setDeviceName(DeviceBarCode);
                                } else {
                                    showDialog(
                                            getResources().getString(R.string.update_dialog_title),
                                            getResources().getString(R.string.select_the_vehicle));
                                }
                                break;
                            }
                            case 0: // disconnected
                                onDeviceDisconnected(bluetoothDevice);
                                break;
                            case -1: // link loss
                                onLinkLossOccurred(bluetoothDevice);
                                break;
                            case 2: // connecting
                                onDeviceConnecting(bluetoothDevice);
                                break;
                            case 3: // disconnecting
                                onDeviceDisconnecting(bluetoothDevice);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case "no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED": {
                        final boolean primaryService = intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY", false);
                        final boolean secondaryService = intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY", false);
                        if (primaryService) {
                            // A missing primary service marks the device unsupported. Optional
                            // services only affect the flag passed to onServicesDiscovered.
                            onServicesDiscovered(bluetoothDevice, secondaryService);
                        } else {
                            onDeviceNotSupported(bluetoothDevice);
                        }
                        break;
                    }
                    case "no.nordicsemi.android.nrftoolbox.DEVICE_READY": {
                        onDeviceReady(bluetoothDevice);
                        break;
                    }
                    case "no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE": {
                        // Only the bonding and bonded states are reported. BOND_NONE, which is
                        // also the default when the extra is missing, is ignored.
                        final int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE", BluetoothDevice.BOND_NONE);
                        switch (state) {
                            case BluetoothDevice.BOND_BONDING:
                                onBondingRequired(bluetoothDevice);
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                onBonded(bluetoothDevice);
                                break;
                        }
                        break;
                    }
                    case "no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR": {
                        final String message = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE");
                        final int errorCode = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE", 0);
                        onError(bluetoothDevice, message, errorCode);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Lists the six actions that the switch in mCommonBroadcastReceiver handles. An action added
     * here needs a matching case there.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_DATA_RECEIVED");
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.DEVICE_READY");
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE");
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR");
        return intentFilter;
    }

    @Override
    protected abstract T getPresenterImpl();

    private void ensureBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            finish();
        }
    }

    protected boolean isBLEEnabled() {
        // On API 31+ a missing BLUETOOTH_CONNECT permission makes this report false even when the
        // adapter is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // A device without an adapter reports false rather than throwing.
        return adapter != null && adapter.isEnabled();
    }

    protected void showBLEDialog() {
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // The user's answer comes back with request code REQUEST_ENABLE_BT.
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void onDeviceConnecting(final BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
    }

    @Override
    public void onBondingRequired(final BluetoothDevice device) {
    }

    @Override
    public void onBonded(final BluetoothDevice device) {
    }

    @Override
    public void onBondingFailed(final BluetoothDevice device) {
    }

    @Override
    public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
    }

    @Override
    public void onDeviceReady(final BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnecting(final BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
        // Unlike unbindFromService, this keeps CheckAlcoholState and DeviceBarCode. A reconnect
        // with the same barcode therefore skips verification and keeps the earlier verdict.
        try {

            System.out.println("Unbinding from the service...");

            if (isConnection) {
                unbindService(mServiceConnection);
                isConnection = false;
            }
            mService = null;
            System.out.println("Activity unbound from the service");
            mDeviceName = null;
            // With the device cleared, isBroadcastForThisDevice rejects broadcasts until a scan
            // selects a device again.
            mBluetoothDevice = null;

        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
        }

    }

    @Override
    public void onLinkLossOccurred(final BluetoothDevice device) {
    }

    @Override
    public void onDeviceNotSupported(final BluetoothDevice device) {
    }

    @Override
    public void onError(final BluetoothDevice device, final String message, final int errorCode) {
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            try {
                // The binder is kept only when mDeviceName, set by the scan callback, has an
                // accepted prefix. After onStop clears the name, a connection from onStart's bind
                // leaves mService null.
                if (mDeviceName != null && !mDeviceName.equals("") && mDeviceName.length() >= 5 &&
                        (mDeviceName.toLowerCase().substring(0, 5).equals("eup20") ||
                                mDeviceName.toLowerCase().substring(0, 5).equals("ca200") ||
                                mDeviceName.toLowerCase().substring(0, 5).equals("pab20") ||
                                mDeviceName.toLowerCase().substring(0, 5).equals("gstwd"))) {

                    System.out.println("Activity connected from the service");
                    mService = (BleProfileService.LocalBinder) service;

                    // The service's device and name replace the ones taken from the scan, so later
                    // broadcasts are matched against the service's device.
                    mBluetoothDevice = mService.getBluetoothDevice();
                    mDeviceName = mService.getDeviceName();
                    System.out.println(mDeviceName);
                    // A service that is already connected is reported as connected right away.
                    // Otherwise the connected state comes later through a broadcast.
                    if (mService.isConnected()) {
                        onDeviceConnected(mBluetoothDevice);
                    } else {
                        onDeviceConnecting(mBluetoothDevice);
                    }
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            System.out.println("Activity disconnected from the service");
            mService = null;
            mDeviceName = null;
            mBluetoothDevice = null;
        }
    };

    public boolean isReScan() {
        return reScan;
    }

    boolean isConnected() {

        try {
            // Shows the no-network dialog as a side effect whenever it returns false, including
            // when the lookup throws.
            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            Log.d("eup", e.toString());
        }
        showDialog(getResources().getString(R.string.update_dialog_title), getResources().getString(R.string.nonetwork));
        return false;
    }

    synchronized private void CheckAlcoholBarCode(String BarCode) {
        try {
            // Without a network the dialog has already been shown and the state stays "", so
            // broadcasts keep being dropped until another barcode arrives.
            if (isConnected() && !BarCode.equals("")) {
                // The same prefix rule as the scan. A barcode that fails it stops and unbinds the
                // service without a dialog and leaves the state "".
                if (BarCode != null && !BarCode.equals("") && BarCode.length() >= 5 &&
                        (BarCode.toLowerCase().substring(0, 5).equals("eup20") ||
                                BarCode.toLowerCase().substring(0, 5).equals("ca200") ||
                                BarCode.toLowerCase().substring(0, 5).equals("pab20") ||
                                BarCode.toLowerCase().substring(0, 5).equals("gstwd"))) {
                    dataManager.getNetworkHelper().CheckAlcoholBarCode(BarCode, new INetworkResponse<CheckAlcoholBarCodeResqponse>() {
                        @Override
                        public void data(CheckAlcoholBarCodeResqponse data, String err) {
                            if (data != null) {
                                if (data.isStatus()) {
                                    CheckAlcoholState = "true";
                                    Log.d("timeSec", "重抓");
                                    List<BarCodeList> mbarCodeList = GetBarCodeList();
                                    BarCodeList mbl = new BarCodeList();

                                    mbl.BarCode = BarCode;

                                    // The timestamp starts the one-day expiry checked in the
                                    // receiver. The entry is appended without checking for
                                    // duplicates, and expiry pruning drops each copy later.
                                    mbl.date = new Date();

                                    mbarCodeList.add(mbl);

                                    String BarCodeNew = new Gson().toJson(mbarCodeList);

                                    SharedPreferences sharedPref = getSharedPreferences("BarCodeListNew", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor sharedPref_Editor = sharedPref.edit();
                                    sharedPref_Editor.putString("BarCodeListNew", BarCodeNew);
                                    sharedPref_Editor.apply();
                                } else {
                                    CheckAlcoholState = "false";
                                    showDialog(
                                            getResources().getString(R.string.update_dialog_title),
                                            getResources().getString(R.string.noteuppro).replace("xxx", mDeviceName != null ? mDeviceName : ""));
                                    // A refusal stops the service, releases the binding and clears
                                    // the device and barcode state.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopService(service);
                                            unbindFromService();
                                        }
                                    });
                                }
                            } else {
                                // A response with no data is treated as a refusal: dialog, then
                                // the service is stopped and unbound.
                                CheckAlcoholState = "false";
                                showDialog(
                                        getResources().getString(R.string.update_dialog_title),
                                        getResources().getString(R.string.noteuppro).replace("xxx", mDeviceName != null ? mDeviceName : ""));
                                // runOnUiThread sends the unbind to the main thread, whichever
                                // thread delivers the response.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopService(service);
                                        unbindFromService();
                                    }
                                });
                            }
                        }

                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // stopService uses the intent last stored in service, which names the
                            // same BleProfileService whichever path set it.
                            stopService(service);
                            unbindFromService();
                        }
                    });
                }
            }
        } catch (Exception e) {
            // A thrown exception shows its text in the dialog and marks the barcode refused, but
            // it does not stop the service.
            showDialog(getResources().getString(R.string.update_dialog_title), e.toString());
            CheckAlcoholState = "false";
        }

    }

    /**
     * Shallow copy: the new list holds the same BarCodeList objects, so remove on it finds the
     * entries from the original list.
     */
    public List<BarCodeList> cloneList(List<BarCodeList> list) {
        List<BarCodeList> clone = new ArrayList<BarCodeList>(list.size());
        for (BarCodeList item : list) clone.add(item);
        return clone;
    }

    public void setReScan(boolean rescan) {
        this.reScan = rescan;
    }

    /**
     * Seconds from date to now, truncated. A date 1.5 s ago gives 1, and a future date gives a
     * negative value that never counts as expired.
     */
    public int calLastedTime(Date date) {
        long diff = new Date().getTime() - date.getTime();
        return (int) (diff / 1000);
    }

    protected List<BarCodeList> GetBarCodeList() {

        List<BarCodeList> mbarCodeList = new ArrayList<>();
        SharedPreferences sharedPref = getSharedPreferences("BarCodeListNew", Context.MODE_PRIVATE);
        // Both the preferences file and the key are named BarCodeListNew. An empty string means
        // nothing is stored yet, and an empty list is returned.
        String BarCodeStr = sharedPref.getString("BarCodeListNew", "");

        if (!BarCodeStr.equals("")) {
            Type mType = new TypeToken<List<BarCodeList>>() {
            }.getType();
            mbarCodeList = new Gson().fromJson(BarCodeStr, mType);
        }
        return mbarCodeList;
    }
}
