/*
 * Checks that MainActivity, launched with type-2 driver extras, immediately starts AlcoholActivity
 * with those extras passed through, and that it loads web_url into its static webView.
 */
package com.belmevex.workhour;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belmevex.workhour.activities.alcohol.AlcoholActivity;
import com.belmevex.workhour.activities.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    @Test
    public void launcherOpensTheAlcoholTestWithItsExtras() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtras(driverExtras(2))).setup().get();

        // getNextStartedActivity also removes the intent from Robolectric's queue.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AlcoholActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("DriverID"));
        assertEquals("B-1234", started.getStringExtra("CarNumber"));
        assertEquals(2, started.getIntExtra("Type", 0));
        assertEquals(app.getString(R.string.web_url), shadowOf(MainActivity.webView).getLastLoadedUrl());
    }
}
