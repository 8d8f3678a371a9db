/*
 * main joins its arguments into the start.extras property and runs the single start test through
 * JUnit. start lays those KEY=VALUE pairs over driverExtras(1) and launches MainActivity with
 * them. It passes whatever MainActivity opened to startAlcohol and then prints the visible,
 * non-empty TextViews depth-first.
 */
package com.belmevex.workhour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmevex.workhour.activities.main.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.Robolectric;

/**
 * The start command (see README): runs the app in its host, Robolectric, on the phone and with
 * the server stand-in that AppTest sets up. It launches MainActivity with a driver's extras
 * (arguments KEY=VALUE;KEY=VALUE override them), follows it to the alcohol test and prints what
 * that screen shows.
 */
public class Start extends AppTest {
    public static void main(String[] args) {
        // Arguments are joined with ';', so args "Type=2" and "AutoScan=false" become
        // "Type=2;AutoScan=false", and one argument may hold several pairs.
        if (args.length > 0)
            System.setProperty("start.extras", String.join(";", args));
        // Exits with status 0 when the test passed and 1 otherwise.
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(app, MainActivity.class).putExtras(driverExtras(1));
        // With no property set, split yields one empty entry, which has no '=' and is skipped.
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            if (!extra.contains("="))
                continue;
            // The entry is split at the first '=', so a value may itself contain '='. Only the key
            // is trimmed: " Type =2" gives key "Type" and value "2".
            String key = extra.substring(0, extra.indexOf('=')).trim();
            String value = extra.substring(extra.indexOf('=') + 1);
            // These keys are given the extra types the screens read. A bad number throws and fails
            // the run, and parseBoolean yields false for anything but "true" in any case. Any
            // other key, such as DriverID=9, stays a String.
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
        // If MainActivity started nothing, next is null and the following line throws, failing the
        // run.
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("MainActivity opened " + next.getComponent().getShortClassName());
        print(startAlcohol(next).getWindow().getDecorView());
    }

    /**
     * A GONE or INVISIBLE view is skipped together with all of its children.
     */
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
