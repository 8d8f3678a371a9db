/*
 * Gives each screen a presenter, made once in onCreate from the subclass's getPresenterImpl, plus
 * shared UI helpers. The helpers are OK dialogs that can be requested from any thread, short
 * toasts, one reused non-cancelable progress dialog and a check for whether a service class is
 * running. The type parameter is the subclass's presenter interface.
 */
package com.belmevex.workhour.activities.base;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.belmevex.workhour.R;

/**
 * Base of the app's screens: makes the presenter and shows dialogs, messages and progress.
 */
public abstract class BaseActivity<T> extends FragmentActivity {
    /**
     * Null until onCreate; a subclass must call super.onCreate before using it.
     */
    protected T presenter;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = getPresenterImpl();
    }

    protected abstract T getPresenterImpl();

    /**
     * Safe to call from any thread.
     */
    public void showDialog(final String title, final String message) {
        showAlertDialog(title, message, 0);
    }

    /**
     * Like showDialog, with the alert icon. Safe to call from any thread.
     */
    public void showDialogAlert(final String title, final String message) {
        showAlertDialog(title, message, android.R.drawable.ic_dialog_alert);
    }

    private void showAlertDialog(final String title, final String message, final int icon) {
        // runOnUiThread runs at once on the UI thread and posts otherwise. Dialogs are skipped
        // once the activity is finishing, so a late server reply does not show on a closing
        // screen, and icon 0 means no icon.
        runOnUiThread(() -> {
            if (!isFinishing())
                new AlertDialog.Builder(this)
                        .setIcon(icon)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
        });
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showProgress() {
        // The dialog is created on first use and reused; it is not cancelable, so only
        // hideProgress closes it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    public void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    @SuppressWarnings("deprecation")
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Matching is by fully qualified class name; from Android 8 getRunningServices lists only
        // the calling app's own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName()))
                return true;
        }
        return false;
    }
}
