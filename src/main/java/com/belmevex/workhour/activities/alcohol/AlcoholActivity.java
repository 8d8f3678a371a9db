/*
 * Runs a breath-alcohol test screen. It reads driver and vehicle details from the launching
 * Intent, hands them to the presenter, and starts a Bluetooth scan for the tester after a
 * two-second delay. Presenter callbacks move the screen through AlcoholStatus values: the camera
 * starts on the first countdown, one photo is taken once blowing registers, and the final reading
 * is converted for display and upload. The `takePic` flag ties these steps together, because it is
 * cleared only after a capture request, so a result that arrives while it is still set is handled
 * as no blow. Results from the detail screen decide, by `type`, whether this screen finishes and
 * what it returns. Menu clicks drive the shared MainActivity WebView and close this screen once
 * the page loads.
 */
package com.belmevex.workhour.activities.alcohol;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.belmevex.workhour.R;
import com.belmevex.workhour.activities.ble.BleActivity;
import com.belmevex.workhour.activities.detail.DetailDriverAlcoholActivity;
import com.belmevex.workhour.activities.main.MainActivity;
import com.belmevex.workhour.activities.main.MasterFragment;
import com.belmevex.workhour.data.blealcohol.model.MeasureData;
import com.belmevex.workhour.data.global.ContextHolder;
import com.belmevex.workhour.data.network.model.response.HistoryResponse;
import com.belmevex.workhour.utils.AlcoholUtils;
import com.belmevex.workhour.utils.PermissionUtils;

import java.util.List;
import java.util.Objects;

public class AlcoholActivity extends BleActivity<IAlcoholPresenter>  implements IAlcoholView, MasterFragment.Callbacks {
    public static final String EXTRA_DATA = "DATA";
    /**
     * Set in onCreate and cleared on back press, on destroy and on each menu-driven finish; being
     * static, it is shared by every instance of this activity.
     */
    private static boolean activityVisible;// 來決定現在activity是否在最上層
    private UIManager uiManager;
    private CameraManager cameraManager;
    /**
     * Starts at NotConnect. waitingCount checks it so the camera starts only on entry to
     * waitingBlow, and resultMeasureAlcohol checks BlowCompleted so that repeated results are
     * ignored.
     */
    private AlcoholStatus status = AlcoholStatus.NotConnect;
    private String listCar;
    /**
     * Comes from the Intent with a default of 1. It chooses the branches in alcoholTestSuccess and
     * onActivityResult, and it is also passed to the history upload and to MasterFragment.
     */
    private int type;
    private String language;
    private String functionRight;
    private String bodyTemperature;
    private int driverID;
    /**
     * Starts as the Intent's "Alcohol" extra, or -1 when that extra is missing; onActivityResult
     * later overwrites it from the detail screen's result, with 0 as that default.
     */
    public float alcohol;
    private String notificationMsg;
    private String checkInAbnormalMessage;
    /**
     * Holds the latest values from updateUsageCount, together with usageCountCmd; both are sent
     * with the history record in resultMeasureAlcohol.
     */
    private int usageCount = 0;
    /**
     * Time in milliseconds when the last connect-fail message was shown; 0 means none has been
     * shown yet.
     */
    private long timeForFailDelay = 0;
    private String usageCountCmd = "";
    /**
     * Set by warningNoBlow and onDeviceDisconnected, and cleared when a countdown or measurement
     * arrives; endFirmWareAlcohol restarts scanning only while it is true.
     */
    private boolean noBlow = false;
    public boolean isClickMenu = false;
    /**
     * True means no photo has been requested for the current blow. It goes false right after a
     * capture request and back to true after a result, a no-blow or a disconnect.
     */
    private boolean takePic = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextHolder.initial(AlcoholActivity.this);
        overridePendingTransition(0, 0);
        /**
         * Android S BLE Permission
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1111 is matched in onRequestPermissionsResult, which decides whether to
            // warn from the first grant result only, the BLUETOOTH_CONNECT entry.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADMIN
            }, 1111);
        }

        activityVisible = true;
        // A missing "AutoScan" extra means automatic scanning.
        autoScan = getIntent().getBooleanExtra("AutoScan", true);
        cust_id = getIntent().getStringExtra("cust_ID");
        driver = getIntent().getStringExtra("DriverName");
        // Missing name, car number and car unicode extras become empty strings, so the getters
        // below return "" rather than null.
        if (driver == null) {
            driver = "";
        }
        carNumber = getIntent().getStringExtra("CarNumber");
        if (carNumber == null) {
            carNumber = "";
        }
        carUnicode = getIntent().getStringExtra("CarUnicode");
        if (carUnicode == null) {
            carUnicode = "";
        }
        listCar = getIntent().getStringExtra("ListCar");
        if (listCar == null) {
            listCar = "";
        }
        type = getIntent().getIntExtra("Type", 1);
        Log.e("Alcholtype", String.valueOf(type));
        // DriverID arrives as a String and is parsed here; if the extra is missing or not numeric,
        // parseInt throws and onCreate does not complete.
        driverID = Integer.parseInt(getIntent().getStringExtra("DriverID"));
        alcohol = getIntent().getFloatExtra("Alcohol", -1);
        language = Objects.toString(getIntent().getStringExtra("Language"), "");
        functionRight = Objects.toString(getIntent().getStringExtra("FunctionRight"), "");
        isDirectCar = getIntent().getIntExtra("IsDirectCar", 0);
        bodyTemperature = Objects.toString(getIntent().getStringExtra("bodyTemperature"), "");
        presenter.setDriverNameAndCarNumber(driver, carNumber, driverID, cust_id);
        // The language code "IND" is passed to the presenter as "in"; every other code is passed
        // unchanged.
        if (language.equals("IND"))
            presenter.setLanguageFunctionRight("in", functionRight);
        else
            presenter.setLanguageFunctionRight(language, functionRight);

        setContentView(R.layout.activity_alcohol);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The camera is sized from the display's full pixel width and height.
        cameraManager = new CameraManager(this, dm.widthPixels, dm.heightPixels);
        requestCamera();
        uiManager = new UIManager(this, autoScan);
        uiManager.initUI();


        FragmentManager fm = getSupportFragmentManager();
        // The fragment is kept in the static masterFragment field, which onDestroy sets back to
        // null.
        masterFragment = MasterFragment.newInstance(language, functionRight, type);
        fm.beginTransaction()
                .add(R.id.master_fragment_container, masterFragment, TAG_MASTER_FRAGMENT)
                .commit();
        // Scanning is deferred by 2000 ms on the base class handler, so it begins after the
        // layout, camera and fragment have been set up.
        mHandler.postDelayed(() -> startScan(), 2000);


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected IAlcoholPresenter getPresenterImpl() {
        // Builds the presenter, passing this activity for both constructor arguments.
        return new AlcoholPresenterImpl(this, this);
    }

    /**
     * Android S BLE Permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            /* Check whether grantresults are empty or not */
            if (grantResults.length != 0) {
                int readExternalStorage = grantResults[0];
            }
        }
        // 處理android 12 藍芽權限問題
        if (requestCode == 1111) {
            boolean results = true;
            // An empty result array, or a denied first permission, counts as refused.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                results = false;
            }
            if (!results) {
                // The dialog cannot be dismissed by tapping outside it; the user either accepts it
                // or goes to the app's settings page through toSettingPage.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.update_dialog_title)
                        .setMessage(R.string.noOpenBluetoothTips)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(R.string.permission_setting, (dialog, which) -> toSettingPage())
                        .setCancelable(false)
                        .show();
            }
        }
    }

    private void toSettingPage() {
        // Opens the system details page for this package, so the user can grant the Bluetooth
        // permissions by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void waitingCount(int time) {
        noBlow = false;
        uiManager.waitingCount(time);
        // The status check runs before the status is changed, so repeated countdown ticks do not
        // restart a camera that is already running.
        if (status != AlcoholStatus.waitingBlow) {
            cameraManager.startCamera();
        }
        setStatus(AlcoholStatus.waitingBlow);
    }

    @Override
    public void warningBatteryVoltageLow() {
        System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" + "warningBatteryVoltageLow:");
        uiManager.warningBatteryVoltageLow();
        setReScan(true);
    }

    @Override
    public void updateUsageCount(int UsageCount, String usageCountCmd) {
        System.out.println("updateUsageCount:" + UsageCount);
        this.usageCount = UsageCount;
        this.usageCountCmd = usageCountCmd;
        uiManager.updateUsageCount(UsageCount, usageCountCmd);
    }

    @Override
    public void updateBatteryPercent(int percent) {
        System.out.println("updateBatteryPercent:" + percent);
        // Only 0 to 5 percent opens the low-battery dialog; for example, 3 shows it and 6 does
        // not. The UI is updated for every value.
        if (percent >= 0 && percent <= 5) {
            showDialogAlert(getString(R.string.alert_alcohol_title), getString(R.string.BatteryLow));

        }

        uiManager.updateBatteryPercent(percent);
    }

    @Override
    public void warningUsageCount() {
        uiManager.warningUsageCount();
    }

    @Override
    public void warningNoBlow() {
        System.out.println("warningNoBlow:");
        uiManager.warningNoBlow();
        // The camera is stopped only if it is running, and takePic is then re-armed so the next
        // attempt captures a photo again.
        if (cameraManager.CameraStatus()) {
            cameraManager.stopCamera();
        }
        this.noBlow = true;
        takePic = true;
        setStatus(AlcoholStatus.NoBlow);
    }

    @Override
    public void endMeasureAlcohol() {
        try {
            System.out.println("endMeasureAlcohol:");
            uiManager.endMeasureAlcohol();
            setReScan(false);
        } catch (Exception e) {
            showDialog("endMeasureAlcohol", e.toString());
        }
    }

    @Override
    public void endFirmWareAlcohol() {
        try {
            System.out.println("endFirmWareAlcohol:");
            uiManager.endFirmWareAlcohol();
            // A rescan happens only after a no-blow: the status returns to NotConnect and scanning
            // restarts 2000 ms later.
            if (noBlow) {
                setStatus(AlcoholStatus.NotConnect);
                mHandler.postDelayed(() -> startScan(), 2000);
            }
        } catch (Exception e) {
            showDialog("endFirmWareAlcohol", e.toString());
        }

    }

    @Override
    public void resultMeasureAlcohol(int alcohol) {
        try {

            // If takePic is still set, no photo was requested during the blow, so the reading is
            // discarded and handled exactly like a no-blow.
            if (takePic) {
                warningNoBlow();
            } else {
                // This guard means only the first result per blow is shown and uploaded; later
                // duplicates fall through untouched until the status changes.
                if (AlcoholStatus.BlowCompleted != status) {
                    System.out.println("resultMeasureAlcohol:" + alcohol);
                    setStatus(AlcoholStatus.BlowCompleted);
                    cameraManager.stopCamera();

                    // The device reports hundredths; for example, a raw 25 becomes 0.25f, which
                    // AlcoholUtils then converts to a blood value and checks against its standard.
                    float breathAlcohol = alcohol * 1.0f / 100;
                    float bloodAlcohol = AlcoholUtils.convertAlcoholConcentrationToBlood(breathAlcohol);
                    boolean isStandard = AlcoholUtils.isStandard(breathAlcohol);

                    takePic = true;
                    uiManager.resultMeasureAlcohol(breathAlcohol, bloodAlcohol, isStandard);

                    // isConnected shows its own no-network dialog, so when offline the result is
                    // still displayed but is not sent to the presenter.
                    if (isConnected())
                        presenter.insertAlcoholHistory(breathAlcohol, usageCount, isStandard, type, usageCountCmd);

                }
            }
        } catch (Exception e) {

            showDialog(getResources().getString(R.string.wrongresult), e.toString());
        }
    }

    /**
     * Returns true only when an active network reports connected. A missing network, or any
     * exception, falls through to the dialog, so every false return also shows it.
     */
    boolean isConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
            @SuppressLint("MissingPermission") NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            Log.d("eup", e.toString());
        }
        showDialog(getResources().getString(R.string.update_dialog_title), getResources().getString(R.string.nonetwork));
        return false;
    }

    @Override
    public void alcoholTestSuccess(boolean isSuccess) {
        try {

            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            if (isSuccess) {
                // Only type 2 closes the screen with RESULT_OK on success; other types stay open.
                if (type == 2) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } catch (Exception e) {
            showDialog("wineTestSuccess", e.toString());
        }
    }

    @Override
    public void warningCatchAlcoholHeating() {
        System.out.println("warningCatchAlcoholHeating:");
        uiManager.warningCatchAlcoholHeating();

    }

    @Override
    public void enterCalibrationMode() {
        System.out.println("enterCalibrationMode:");
        uiManager.enterCalibrationMode();
    }

    @Override
    /**
     * 更新測量 UI
     */
    public void updateMeasure(MeasureData pDatas) {
        // Readings are used only while the camera runs; otherwise each one is reported as a
        // connection failure, with the throttle below.
        if (cameraManager.CameraStatus()) {
            try {
                /*befor capture*/
                noBlow = false;
                uiManager.updateMeasure(pDatas);
                setStatus(AlcoholStatus.Blow);
            } catch (Exception e) {
                showDialog(getResources().getString(R.string.blowingerror), e.toString());
            }
            if (takePic) {
                // The first reading with pData1 above 0 requests one capture. takePic is cleared
                // as soon as the request is made, before the callback hands the bitmap to the
                // presenter, so later readings start no second capture. If captureImage throws,
                // takePic stays true.
                if (pDatas.getpData1() > 0) {
                    try {
                        cameraManager.captureImage((bitmap, camera) -> {
                            /*after capture success, set*/
                            presenter.setCaptureImage(bitmap);
                        });
                        takePic = false;
                    } catch (Exception e) {
                        showDialog(getResources().getString(R.string.capturephotoerror), e.toString());

                    }
                }
            }
        } else {
            long nowTime = System.currentTimeMillis();
            // The failure message is throttled to once every 3000 ms; for example, it is shown at
            // 10000, skipped at 11500 and shown again at 13000.
            if (timeForFailDelay == 0 || (nowTime - timeForFailDelay) >= 3000) {
                timeForFailDelay = nowTime;
                showMessage(getResources().getString(R.string.connect_fail));
            }

        }

    }


    @Override
    public void showProgress() {
        super.showProgress();
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        System.out.println("-------------------onDeviceConnected@device:" + device);

    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        try {
            // After the base class handles the disconnect, the UI is rebuilt and the same resets
            // as in warningNoBlow are applied, with the status returned to NotConnect.
            super.onDeviceDisconnected(device);
            System.out.println("********************onDeviceDisconnected@device:" + device);
            if (uiManager != null)
                uiManager.initUI();
            if (cameraManager.CameraStatus()) {
                cameraManager.stopCamera();
            }
            this.noBlow = true;
            takePic = true;
            setStatus(AlcoholStatus.NotConnect);
        } catch (Exception e) {
            showDialog("onDeviceDisconnected", e.toString());
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the orientation change to the camera, so its preview follows the new layout.
        cameraManager.changeOrientation();
    }


    private void requestCamera() {

        PermissionUtils.requestPermissionCamera(
                this,
                "Request Camera",
                "You need turn on permission camera");
    }

    public void setStatus(AlcoholStatus status) {
        this.status = status;
    }

    public UIManager getUiManager() {
        return uiManager;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public SurfaceView getSurfaceView() {
        return uiManager.getSurfaceView();
    }

    public String getDriver() {
        return driver;
    }

    public int getDriverId() {
        return driverID;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getCarUnicode() {
        return carUnicode;
    }

    @Override
    public String getBodyTemperature() {
        return bodyTemperature;
    }

    public String getListCarNumber() {
        return listCar;
    }

    public int getType() {
        return this.type;
    }

    public int getIsDirectCar() {
        return this.isDirectCar;
    }


    @Override
    public String getSelectCarNumber() {

        // Refreshes the carNumber field from the current UI selection and turns null into "".
        carNumber = uiManager.getSelectCarNumber();
        if (carNumber == null)
            carNumber = "";
        return carNumber;
    }

    @Override
    public String getSelectCarUnicode() {
        // Overwrites the carUnicode field with the current UI selection.
        carUnicode = uiManager.getSelectCarUnicode();
        return carUnicode;
    }

    public void onShowIntroduction(View view) {
        Intent intent = new Intent(this, IntroductionActivity.class);
        intent.putExtra("Language", language);
        startActivity(intent);
    }

    public boolean checkCarNumAndCustID() {
        // Returns false in every case.
        return false;
    }

    public AlcoholStatus getStatus() {
        return status;
    }

    @Override
    public void showHistory(final List<HistoryResponse> data) {
        // Posts to the main thread, so uiManager is touched only there whichever thread delivers
        // the history.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiManager.showHistory(data);

            }
        });
    }

    @Override
    public void openDetailDriverAlcoholActivity(int type) {
        try {
            // The presenter's detail record becomes its current record before the detail screen
            // opens with ViewResult true; request code 1 brings the outcome back to
            // onActivityResult.
            HistoryResponse data = presenter.getDataDetailDriver();
            presenter.setCurrentHistoryResponse(data);
            Intent intent = new Intent(this, DetailDriverAlcoholActivity.class);
            intent.putExtra("ViewResult", true);
            intent.putExtra("type", type);
            startActivityForResult(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION), 1);
        } catch (Exception e) {
            showDialog("openDetailDriverAlcoholActivity", e.toString());
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {

            // A worked case with data: type 1 with RESULT_OK stays open, reloads AutoScan and
            // Alcohol and rebuilds the UI, and returns CANCELED. Type 8 with RESULT_OK finishes
            // with OK and the data. Any type other than 1 also finishes with RESULT_OK when
            // isClickMenu is set. On any other result, types 5 and 2 finish and the rest reset the
            // UI.
            if (requestCode == 1) {

                // 在此獲取回傳過來的結果
                if (data != null) {
                    isClickMenu = data.getBooleanExtra("isClickMenu", false);
                    if(resultCode == RESULT_OK){
                        if (type == 1) {
                            setResult(RESULT_CANCELED);
                            this.autoScan = data.getBooleanExtra("AutoScan", true);
                            this.alcohol = data.getFloatExtra("Alcohol", 0);
                            this.uiManager.isAutoScan = autoScan;
                            this.uiManager.initUI();

                        } else if (type == 5
                                || type == 2
                                || type == 8
                                || type == 10
                                || type == 4
                                || type == 9
                                || isClickMenu) {
                            setResult(RESULT_OK,data);
                            finish();
                        }
                    }else {
                        setResult(RESULT_CANCELED, data);
                        if (type == 5
                                || type == 2) {
                            finish();

                        } else {
                            this.autoScan = data.getBooleanExtra("AutoScan", true);
                            this.alcohol = data.getFloatExtra("Alcohol", 0);
                            this.uiManager.isAutoScan = autoScan;
                            this.uiManager.initUI();
                        }
                    }
                } else {

                    // Without data, the UI is not rebuilt. On RESULT_OK only types 2 and 8 finish;
                    // otherwise only types 5 and 10 finish.
                    if (resultCode == RESULT_OK) {
                        if (type == 1) {
                            setResult(RESULT_CANCELED);
                        } else if (type == 2
                                || type == 8) {
                            setResult(RESULT_OK,data);
                            finish();
                        }
                    } else {
                        setResult(RESULT_CANCELED, data);
                        if (type == 5
                                || type == 10) {
                            finish();
                        }
                    }
                }

            } else if (requestCode == REQUEST_ENABLE_BT) {
                // A cancelled enable-Bluetooth prompt closes this screen.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
            }
        } catch (Exception e) {
            showDialog(getResources().getString(R.string.returnerror), e.toString());
        }
    }


    public void onRescanDevice(View view) {
        try {
            // A scan is started only when none is running; the UI is updated either way.
            if (!mIsScanning) {
                startScan();
                autoScan = true;
            }
            uiManager.updateUIWhenScanDevice();
        } catch (Exception e) {
            showDialog("onRescanDevice", e.toString());
        }
    }

    @Override
    public void clickItemHistory(HistoryResponse data) {
        presenter.setCurrentHistoryResponse(data);
        Intent intent = new Intent(this, DetailDriverAlcoholActivity.class);
        // ViewResult false tells the detail screen that a past record is being viewed rather than
        // a fresh result.
        intent.putExtra("ViewResult", false);
        startActivityForResult(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION), 1);
        hideProgress();
    }


    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // After the base handling, the visibility flag is cleared and the screen finishes with no
        // transition animation.
        super.onBackPressed();
        activityVisible = false;
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        System.out.println("##############################################destroy alcohol:" + uiManager.getSelectPosition());
        activityVisible = false;
        // The selection position is saved through the presenter here and in onStop, and
        // getPosition reads it back.
        presenter.putPosition(uiManager.getSelectPosition());
        // Lets go of this screen: the menu's page listener on the shared WebView and the fragment.
        if (MainActivity.webView != null)
            MainActivity.webView.setWebViewClient(new WebViewClient());
        masterFragment = null;
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        System.out.println("##############################################onStop alcohol:");
        presenter.putPosition(uiManager.getSelectPosition());
        super.onStop();
    }

    public int getPosition() {
        return presenter.getPosition();
    }

    /**
     * Shows an already-converted reading: unlike resultMeasureAlcohol, the value is not divided by
     * 100, and it is neither uploaded nor checked against the status.
     */
    public void resultAlcohol(float alcohol) {
        float bloodAlcohol = AlcoholUtils.convertAlcoholConcentrationToBlood(alcohol);
        boolean isStandard = AlcoholUtils.isStandard(alcohol);
        uiManager.resultMeasureAlcohol(alcohol, bloodAlcohol, isStandard);

    }


    /**
     * Static, so it is shared across instances; onDestroy sets it back to null.
     */
    public static MasterFragment masterFragment;
    private static final String TAG_MASTER_FRAGMENT = "TAG_MASTER_FRAGMENT";

    @Override
    public void onMasterItemClicked(int type) {
        Handler mHandler = new Handler();
        // Items 1 and 3 to 9 each run a script in the shared WebView. Item 9 also finishes at once
        // instead of waiting for the page, and any other value does nothing.
        switch (type) {
            case 1: //儀表板
                finishAndHideProgress(mHandler, "javascript:LeftMenu.gotoIndex();");
                break;
            case 3:
                finishAndHideProgress(mHandler, "javascript:LeftMenu.gotoContact();");
                break;
            case 4:
                finishAndHideProgress(mHandler, "javascript:LeftMenu.gotoAnnouncement();");
                break;
            case 5:
                finishAndHideProgress(mHandler, "javascript:LeftMenu.gotoSetting();");
                break;
            case 6:

                finishAndHideProgress(mHandler, "javascript:LeftMenu.gotoRegister();");
                break;
            case 7:
                finishAndHideProgress(mHandler, "javascript:LeftMenu.gotoCSCMessage();");
                break;
            case 8:
                finishAndHideProgress(mHandler, "javascript:LeftMenu.signout();");
                break;
            case 9:
                finishAndHideProgress(mHandler, "javascript:webView_connect.gotoDispatch();");
                activityVisible = false;
                finish();
                overridePendingTransition(0, 0);
                break;

        }
        /*把close 放置 webView 網頁撈取資料後關閉*/

    }

    /* 載入指定網頁，載入完成後關閉此頁 */
    public void finishAndHideProgress(Handler mHandler, String loadUrl) {
        // Replaces the WebView's client, so the screen closes on the first page finish that
        // reports at least 90 percent; for example, 100 closes it, while 60 waits for a later
        // finish. A "javascript:" URL runs the script in the page already loaded.
        showProgress();
        MainActivity.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                System.out.println("#$#$#$#$#$#$#$#$#$#loading page:" + MainActivity.webView.getProgress() + "%");
                if (MainActivity.webView.getProgress() >= 90) {
                    activityVisible = false;
                    finish();
                    overridePendingTransition(0, 0);
                    hideProgress();
                }
            }
        });
        MainActivity.webView.clearView();
        MainActivity.webView.loadUrl(loadUrl);
    }

    @Override
    public void IsLoading() {
        // Forwards the loading state to the UI manager.
        uiManager.IsLoading();
    }
}
