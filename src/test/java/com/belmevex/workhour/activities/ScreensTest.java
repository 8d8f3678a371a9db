/*
 * Robolectric tests of AlcoholActivity's flows. They cover a stored result and the detail screen's
 * OK, the way type 2 closes, and the side menu driving MainActivity's shared webView. They also
 * cover a car choice that outlives the screen, the rescan, introduction and back buttons, and the
 * permission requests with the settings dialog. storeAndConfirm is the shared path: it calls the
 * presenter directly instead of a device blow, then plays the detail screen's OK back into the
 * test screen.
 */
package com.belmevex.workhour.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmevex.workhour.AppTest;
import com.belmevex.workhour.R;
import com.belmevex.workhour.activities.alcohol.AlcoholActivity;
import com.belmevex.workhour.activities.alcohol.IntroductionActivity;
import com.belmevex.workhour.activities.detail.DetailDriverAlcoholActivity;
import com.belmevex.workhour.activities.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

public class ScreensTest extends AppTest {
    /**
     * Stores a result as the test screen does, then answers the detail screen that it opens with
     * the detail screen's OK.
     */
    private Intent storeAndConfirm(AlcoholActivity activity, boolean isStandard, int type) throws Exception {
        // 0.25f is the value the detail screen must show below as "Breath: 0.25 mg/L".
        presenter(activity).insertAlcoholHistory(0.25f, 3, isStandard, type, "COUNT,3");
        // Waits for either outcome, since a standard type-2 result finishes the screen without
        // opening the detail (typeTwoClosesWithOk).
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || activity.isFinishing());
        Intent open = shadowOf(activity).getNextStartedActivity();
        // No started activity means the screen finished instead. Null is returned so the caller
        // can assert that.
        if (open == null)
            return null;
        assertEquals(DetailDriverAlcoholActivity.class.getName(), open.getComponent().getClassName());
        // ViewResult true marks the detail opened right after storing. A detail opened from the
        // history list carries false (see aStoredResultOpensTheDetailWhoseOkRebuildsTypeOne).
        assertTrue(open.getBooleanExtra("ViewResult", false));
        assertEquals(type, open.getIntExtra("type", 0));
        DetailDriverAlcoholActivity detail = Robolectric.buildActivity(DetailDriverAlcoholActivity.class, open).setup().get();
        assertEquals("Breath: 0.25 mg/L", ((TextView) detail.findViewById(R.id.tv_alcohol)).getText().toString());
        detail.findViewById(R.id.btn_confirm).performClick();
        // Separately built activities do not pass results to each other in Robolectric, so the
        // detail's result code and intent are delivered to the test screen by hand.
        shadowOf(activity).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        return open;
    }

    @Test
    public void aStoredResultOpensTheDetailWhoseOkRebuildsTypeOne() throws Exception {
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        // With type 1 the screen stays open after OK and shows the stored breath value.
        storeAndConfirm(activity, false, 1);
        assertFalse(activity.isFinishing());
        assertEquals("Breath: 0.25 mg/L", ((TextView) activity.findViewById(R.id.tv_breath)).getText().toString());

        ListView history = activity.findViewById(R.id.lv_history);
        // The list refreshes from the server on a background thread, so the test waits for the
        // single stored entry.
        waitFor(() -> history.getAdapter().getCount() == 1);
        // Tapping that entry opens the detail again, this time with ViewResult false.
        history.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailDriverAlcoholActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(open.getBooleanExtra("ViewResult", true));
    }

    @Test
    public void typeTwoClosesWithOk() throws Exception {
        AlcoholActivity failed = startAlcohol(driverExtras(2));
        // A non-standard type-2 result shows the detail first, and only its OK finishes the screen
        // with RESULT_OK.
        storeAndConfirm(failed, false, 2);
        assertTrue(failed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(failed).getResultCode());

        AlcoholActivity passed = startAlcohol(driverExtras(2));
        // A standard type-2 result opens no detail and finishes with RESULT_OK at once.
        assertNull(storeAndConfirm(passed, true, 2));
        assertTrue(passed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(passed).getResultCode());
    }

    @Test
    public void theMenuLoadsItsPageIntoTheWebViewAndCloses() throws Exception {
        // Building MainActivity first sets the static MainActivity.webView that the menu loads
        // pages into.
        Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = MainActivity.webView;
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        // The menu is the first child view of master_fragment_container.
        ListView menu = (ListView) ((ViewGroup) activity.findViewById(R.id.master_fragment_container)).getChildAt(0);

        // Item 1 loads the contact script but leaves the screen open until the page has finished.
        menu.performItemClick(null, 1, 1);
        assertEquals("javascript:LeftMenu.gotoContact();", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        Object provider = ReflectionHelpers.getField(webView, "mProvider");
        // The proxy answers getProgress with 100 and forwards every other call to the real
        // provider, so the webView reports a fully loaded page.
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class},
                (proxy, method, args) -> method.getName().equals("getProgress") ? 100 : method.invoke(provider, args)));
        // The finish callback, with progress at 100, is what closes the screen.
        webView.getWebViewClient().onPageFinished(webView, "javascript:LeftMenu.gotoContact();");
        assertTrue(activity.isFinishing());

        AlcoholActivity dispatch = startAlcohol(driverExtras(1));
        ((ListView) ((ViewGroup) dispatch.findViewById(R.id.master_fragment_container)).getChildAt(0)).performItemClick(null, 7, 7);
        // Item 7 loads the dispatch script and closes the screen at once, without waiting for the
        // page.
        assertEquals("javascript:webView_connect.gotoDispatch();", shadowOf(webView).getLastLoadedUrl());
        assertTrue(dispatch.isFinishing());
    }

    @Test
    public void aChosenCarIsReadBackAndItsPositionKept() throws Exception {
        // An empty CarNumber together with IsDirectCar 1 and a two-car ListCar leaves no car
        // chosen, so getSelectCarNumber starts as "".
        Intent extras = driverExtras(1).putExtra("CarNumber", "").putExtra("IsDirectCar", 1)
                .putExtra("ListCar", "[{\"CarNumber\":\"B-1\",\"CarUnicode\":\"U1\"},{\"CarNumber\":\"B-2\",\"CarUnicode\":\"U2\"}]");
        ActivityController<AlcoholActivity> controller = Robolectric.buildActivity(AlcoholActivity.class,
                new Intent(app, AlcoholActivity.class).putExtras(extras)).setup();
        AlcoholActivity activity = controller.get();
        assertEquals("", activity.getSelectCarNumber());

        Spinner cars = activity.findViewById(R.id.sp_car);
        cars.setSelection(2);
        // The listener is called by hand so the choice takes effect now. Position 2 gives car B-2
        // with unicode U2.
        cars.getOnItemSelectedListener().onItemSelected(cars, null, 2, 2);
        assertEquals("B-2", activity.getCarNumber());
        assertEquals("U2", activity.getCarUnicode());
        // The first screen is fully torn down before a new one starts with the same extras.
        controller.pause().stop().destroy();

        AlcoholActivity again = startAlcohol(extras);
        // The new screen starts at position 2 with B-2 chosen, so the choice outlives the first
        // screen.
        assertEquals(2, again.getPosition());
        assertEquals("B-2", again.getSelectCarNumber());
    }

    @Test
    public void theButtonsRescanShowTheIntroductionAndGoBack() throws Exception {
        // With AutoScan false no scan starts, and the status stays not-connected until rescan is
        // pressed. Language IND is later passed on to the introduction.
        AlcoholActivity activity = startAlcohol(driverExtras(1).putExtra("Language", "IND").putExtra("AutoScan", false));
        assertEquals(activity.getString(R.string.status_not_connected), ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        activity.findViewById(R.id.btn_rescan).performClick();
        // Runs the work the click posted, which starts the scan and shows the searching status.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.status_searching), ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        activity.findViewById(R.id.btn_introduction).performClick();
        Intent introduction = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), introduction.getComponent().getClassName());
        assertEquals("IND", introduction.getStringExtra("Language"));

        // The back button finishes the screen.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theScanAsksForLocationInTheForegroundOnly() throws Exception {
        // With only coarse location denied, the screen asks for exactly that permission and
        // nothing more.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aDeniedBluetoothPermissionLeadsToTheAppsSettings() throws Exception {
        // With both permissions denied, the last request the screen made is for the camera.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA);
        AlcoholActivity activity = startAlcohol(driverExtras(1));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial of BLUETOOTH_CONNECT arriving under code 1111 brings up the noOpenBluetoothTips
        // dialog.
        activity.onRequestPermissionsResult(1111, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.noOpenBluetoothTips), shadowOf(dialog).getMessage().toString());
        // Empties the queue of started intents, so the next one read after the click is the
        // settings intent.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission requests
        }
        // The negative button opens this package's app-details settings page.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }
}
