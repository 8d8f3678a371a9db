/*
 * Shows the static instructions layout activity_introduction and holds no state or logic of its
 * own.
 */
package com.belmevex.workhour.activities.alcohol;

import android.app.Activity;
import android.os.Bundle;

import com.belmevex.workhour.R;

/**
 * How to take the breath alcohol test.
 */
public class IntroductionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
    }
}
