package com.belmevex.workhour.activities.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmevex.workhour.R;
import com.belmevex.workhour.data.DataManager;
import com.belmevex.workhour.data.network.model.response.HistoryResponse;

import java.util.Locale;

/**
 * Shows the test result that DataManager holds: a new one (extra ViewResult true) or one from
 * the history. Its answer (AutoScan, Alcohol, isClickMenu) tells the test screen how to go on.
 */
public class DetailDriverAlcoholActivity extends Activity {
    private boolean viewResult;
    private HistoryResponse data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_driver_alcohol);
        viewResult = getIntent().getBooleanExtra("ViewResult", false);
        data = DataManager.getInstance().getCurrentHistoryResponse();
        ((TextView) findViewById(R.id.tv_driver)).setText(getString(R.string.detail_driver, data.DriverName));
        ((TextView) findViewById(R.id.tv_car)).setText(getString(R.string.detail_car, data.CarNumber));
        ((TextView) findViewById(R.id.tv_time)).setText(getString(R.string.detail_time, data.TestTime));
        ((TextView) findViewById(R.id.tv_alcohol)).setText(getString(R.string.breath_alcohol,
                String.format(Locale.US, "%.2f", data.Alcohol)));
        ((TextView) findViewById(R.id.tv_verdict)).setText(data.IsStandard ? R.string.standard : R.string.abnormal);
        if (data.Photo != null) {
            byte[] jpeg = Base64.decode(data.Photo, Base64.DEFAULT);
            ((ImageView) findViewById(R.id.iv_photo)).setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        }
    }

    /**
     * A new result is accepted (RESULT_OK) and shown again on the test screen; a history entry
     * just closes.
     */
    public void onConfirm(View view) {
        if (viewResult)
            setResult(RESULT_OK, result(false, data.Alcohol, false));
        finish();
    }

    /**
     * Back to the test screen for a new test, scanning.
     */
    public void onRetest(View view) {
        setResult(RESULT_CANCELED, result(true, -1, false));
        finish();
    }

    /**
     * Leaves the test for the menu.
     */
    public void onHome(View view) {
        setResult(RESULT_OK, result(false, viewResult ? data.Alcohol : -1, true));
        finish();
    }

    private static Intent result(boolean autoScan, float alcohol, boolean isClickMenu) {
        return new Intent()
                .putExtra("AutoScan", autoScan)
                .putExtra("Alcohol", alcohol)
                .putExtra("isClickMenu", isClickMenu);
    }
}
