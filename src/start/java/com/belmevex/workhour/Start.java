package com.belmevex.workhour;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmevex.workhour.activities.alcohol.AlcoholActivity;
import com.belmevex.workhour.activities.main.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AlcoholServer;

/**
 * The start command (see README): runs the app in its host, Robolectric, with the server
 * stand-in. It launches MainActivity with a driver's extras (arguments KEY=VALUE;KEY=VALUE
 * override them), follows it to the alcohol test and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        if (args.length > 0)
            System.setProperty("start.extras", String.join(";", args));
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AlcoholServer server = new AlcoholServer(app.getString(R.string.base_url));

        Intent intent = new Intent(app, MainActivity.class).putExtra("DriverID", "7").putExtra("cust_ID", "C1")
                .putExtra("DriverName", "Ann").putExtra("CarNumber", "B-1234").putExtra("Type", 1);
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            if (!extra.contains("="))
                continue;
            String key = extra.substring(0, extra.indexOf('=')).trim();
            String value = extra.substring(extra.indexOf('=') + 1);
            switch (key) {
                case "Type":
                case "IsDirectCar":
                    intent.putExtra(key, Integer.parseInt(value));
                    break;
                case "AutoScan":
                    intent.putExtra(key, Boolean.parseBoolean(value));
                    break;
                case "Alcohol":
                    intent.putExtra(key, Float.parseFloat(value));
                    break;
                default:
                    intent.putExtra(key, value);
            }
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("MainActivity opened " + next.getComponent().getShortClassName());
        Activity test = Robolectric.buildActivity(AlcoholActivity.class, next).setup().get();
        TextView history = test.findViewById(R.id.tv_history_empty);
        for (int i = 0; i < 500 && !history.getText().toString().equals(test.getString(R.string.no_history)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        print(test.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
