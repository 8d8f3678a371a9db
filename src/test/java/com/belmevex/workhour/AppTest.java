/*
 * Base class for Robolectric tests. Before each test it prepares the emulated phone and binds an
 * AlcoholServer to the same base_url that NetworkHelper posts to; after each test it stops that
 * server. Its helpers build the driver extras, start AlcoholActivity and block until the first
 * history answer is shown, and read the activity's private presenter. waitFor pumps the main
 * looper, because network callbacks arrive on background threads and post their work there.
 */
package com.belmevex.workhour;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.belmevex.workhour.activities.alcohol.AlcoholActivity;
import com.belmevex.workhour.activities.alcohol.AlcoholPresenterImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.AlcoholServer;

/**
 * A phone with Bluetooth LE on, the app's permissions granted, a front camera, and the server
 * stand-in on the base_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected BluetoothAdapter adapter;
    protected AlcoholServer server;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Tests may deny some of these permissions again before starting an activity, as
        // ScreensTest does.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // The server listens at the URL NetworkHelper reads, so every request from the screens
        // reaches it.
        server = new AlcoholServer(app.getString(R.string.base_url));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The extras that MainActivity hands on, for driver 7 of customer C1.
     */
    protected static Intent driverExtras(int type) {
        // DriverID is put as the String "7", not an int. type is the only extra that callers vary.
        return new Intent().putExtra("DriverID", "7").putExtra("cust_ID", "C1").putExtra("DriverName", "Ann")
                .putExtra("CarNumber", "B-1234").putExtra("Type", type);
    }

    /**
     * Starts the alcohol test screen and waits for the driver's history.
     */
    protected AlcoholActivity startAlcohol(Intent extras) throws InterruptedException {
        AlcoholActivity activity = Robolectric.buildActivity(AlcoholActivity.class,
                new Intent(app, AlcoholActivity.class).putExtras(extras)).setup().get();
        TextView history = activity.findViewById(R.id.tv_history_empty);
        // Returns only after this view shows no_history. That needs an empty history from the
        // server; otherwise waitFor fails after 5 s.
        waitFor(() -> history.getText().toString().equals(activity.getString(R.string.no_history)));
        return activity;
    }

    protected static AlcoholPresenterImpl presenter(AlcoholActivity activity) {
        // The field is looked up by name at run time, so renaming the activity's presenter field
        // breaks every caller.
        return ReflectionHelpers.getField(activity, "presenter");
    }

    /**
     * Runs the main looper until the condition holds; network answers come on other threads.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 5 s deadline. Each pass runs the tasks queued on the main looper, then checks the
        // condition, then sleeps 10 ms so the network threads can progress. fail throws and so
        // ends the loop.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
        }
    }
}
