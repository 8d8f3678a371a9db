/*
 * Sends device messages to the presenter as text and checks what AlcoholActivity shows, whether
 * the camera is on, what the AlcoholServer stores and when scanning restarts. device wraps each
 * message's bytes in Data and passes Data.toString(), the form the presenter parses.
 * malformedMessagesChangeNothing shows that other forms are ignored.
 */
package com.belmevex.workhour.activities.alcohol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belmevex.workhour.AppTest;
import com.belmevex.workhour.R;
import com.belmevex.workhour.activities.detail.DetailDriverAlcoholActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

import no.nordicsemi.android.ble.data.Data;

public class AlcoholTest extends AppTest {
    /**
     * Hands the presenter a device message as BleActivity does: Data.toString() of its bytes.
     */
    private static void device(AlcoholActivity activity, String... messages) {
        // Messages are sent one at a time in order, so a run such as WAIT, BLOW, COUNT, RESULT
        // drives one full measurement.
        for (String message : messages)
            presenter(activity).processData(new Data(message.getBytes()).toString());
    }

    private static String text(AlcoholActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aBlowIsPhotographedShownStoredAndListed() throws Exception {
        AlcoholActivity activity = startAlcohol(driverExtras(1).putExtra("bodyTemperature", "36.5"));
        // Set directly because it reaches the server as DeviceName.
        presenter(activity).setDeviceName("PAB20-0001");

        // WAIT,3 shows a countdown of 3 and turns the camera on.
        device(activity, "WAIT,3");
        assertEquals("3", text(activity, R.id.tv_countdown));
        assertTrue(activity.getCameraManager().CameraStatus());
        // BLOW messages before RESULT allow a photo to be taken. RESULT,25 then shows as 0.25 mg/L
        // (hundredths) and turns the camera off.
        device(activity, "BLOW,0", "BLOW,120", "BLOW,130", "COUNT,42", "RESULT,25");
        assertFalse(activity.getCameraManager().CameraStatus());
        assertEquals("Breath: 0.25 mg/L", text(activity, R.id.tv_breath));
        assertEquals("Blood: 0.05 %", text(activity, R.id.tv_blood));
        assertEquals("Abnormal", text(activity, R.id.tv_verdict));

        ListView history = activity.findViewById(R.id.lv_history);
        // The list fills only after the server has stored the test.
        waitFor(() -> history.getAdapter().getCount() == 1);
        JsonObject stored = server.history.get(0);
        // The extra's String "7" arrives at the server as the number 7. UsageCount 42 comes from
        // COUNT,42, and BodyTemperature comes from the bodyTemperature extra.
        assertEquals(7, stored.get("DriverID").getAsInt());
        assertEquals("B-1234", stored.get("CarNumber").getAsString());
        assertEquals("PAB20-0001", stored.get("DeviceName").getAsString());
        assertEquals("36.5", stored.get("BodyTemperature").getAsString());
        assertEquals(42, stored.get("UsageCount").getAsInt());
        assertFalse(stored.get("Photo").getAsString().isEmpty());
        assertTrue(history.getAdapter().getItem(0).toString().contains("0.25 mg/L"));

        // Storing also opens the detail screen as a fresh result (ViewResult true) with the
        // driver's type.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailDriverAlcoholActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("ViewResult", false));
        assertEquals(1, detail.getIntExtra("type", 0));
    }

    @Test
    public void aResultWithoutAPhotoIsANoBlow() throws Exception {
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        // RESULT straight after WAIT, with no BLOW in between, is treated as NoBlow: no breath
        // value is shown and the camera ends up off.
        device(activity, "WAIT,3", "RESULT,25");

        assertEquals(AlcoholStatus.NoBlow, activity.getStatus());
        assertEquals(activity.getString(R.string.status_no_blow), text(activity, R.id.tv_status));
        assertEquals("", text(activity, R.id.tv_breath));
        assertFalse(activity.getCameraManager().CameraStatus());
    }

    @Test
    public void aLowBatteryShowsTheDialog() throws Exception {
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        // 6 % only updates the battery text. 4 % brings up the BatteryLow dialog, and 5 % is not
        // covered here.
        device(activity, "BATTERY,6");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Battery: 6 %", text(activity, R.id.tv_battery));

        device(activity, "BATTERY,4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.BatteryLow),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theDeviceStatusMessagesShow() throws Exception {
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        // Each status word without a value maps to its own status or battery string. COUNT,42
        // shows the usage count, and COUNTOVER replaces it with a warning.
        device(activity, "HEAT");
        assertEquals(activity.getString(R.string.status_heating), text(activity, R.id.tv_status));
        device(activity, "CAL");
        assertEquals(activity.getString(R.string.status_calibration), text(activity, R.id.tv_status));
        device(activity, "END");
        assertEquals(activity.getString(R.string.status_measure_end), text(activity, R.id.tv_status));
        device(activity, "LOWVOLT");
        assertEquals(activity.getString(R.string.battery_voltage_low), text(activity, R.id.tv_battery));
        device(activity, "COUNT,42");
        assertEquals("Uses: 42", text(activity, R.id.tv_usage_count));
        device(activity, "COUNTOVER");
        assertEquals(activity.getString(R.string.usage_count_warning), text(activity, R.id.tv_usage_count));
    }

    @Test
    public void aDisconnectResetsTheScreen() throws Exception {
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        device(activity, "WAIT,3");
        // A disconnect mid-measurement resets the status to NotConnect, turns the camera off,
        // shows searching and clears the countdown.
        activity.onDeviceDisconnected(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"));

        assertEquals(AlcoholStatus.NotConnect, activity.getStatus());
        assertFalse(activity.getCameraManager().CameraStatus());
        assertEquals(activity.getString(R.string.status_searching), text(activity, R.id.tv_status));
        assertEquals("", text(activity, R.id.tv_countdown));
    }

    @Test
    public void theDeviceEndingAfterANoBlowScansAgain() throws Exception {
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        // The scan is stopped first, so any scan seen later must come from the FWEND handling.
        activity.stopScan();
        device(activity, "WAIT,3", "NOBLOW", "FWEND");
        assertEquals(AlcoholStatus.NotConnect, activity.getStatus());
        // Right after FWEND no scan is running yet.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // After 2 s of looper time a scan is registered again, so the restart is delayed rather
        // than immediate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void malformedMessagesChangeNothing() throws Exception {
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        String status = text(activity, R.id.tv_status);
        // Plain text that is not in Data.toString() form, an ill-formed string and an empty string
        // are ignored.
        presenter(activity).processData("WAIT,3");
        presenter(activity).processData("(0x) 57-41-49-5G-2C-33");
        presenter(activity).processData("");
        // A missing value, a non-integer value, an extra field, an empty value, an unknown word
        // and a decimal battery level are all ignored too.
        device(activity, "WAIT", "WAIT,x", "WAIT,3,4", "BLOW,", "HELLO,3", "BATTERY,4.5");
        shadowOf(Looper.getMainLooper()).idle();

        // Nothing changed: the same status, an empty countdown, NotConnect and no dialog.
        assertEquals(status, text(activity, R.id.tv_status));
        assertEquals("", text(activity, R.id.tv_countdown));
        assertEquals(AlcoholStatus.NotConnect, activity.getStatus());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
