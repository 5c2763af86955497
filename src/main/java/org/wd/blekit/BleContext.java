/*
 * Holds the Application and a single, lazily built library BluetoothClient shared by the package,
 * plus helpers for the coarse-location runtime permission. setContext must run before the first
 * getBluetoothClient call. The client is built once from whatever application is set at that
 * moment and is never rebuilt.
 */
package org.wd.blekit;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.inuker.bluetooth.library.BluetoothClient;

public class BleContext {
    private static Application application = null;
    private static volatile BluetoothClient bluetoothClient = null;

    public static void setContext(Application application) {
        BleContext.application = application;
    }

    private static Application getApplication() {
        return application;
    }

    /**
     * Double-checked locking: the volatile field is read once into a local for the fast path, then
     * read again under the class lock, so concurrent first callers build only one client.
     */
    protected static BluetoothClient getBluetoothClient() {
        BluetoothClient client = bluetoothClient;
        if (client == null) {
            synchronized (BleContext.class) {
                client = bluetoothClient;
                if (client == null) {
                    bluetoothClient = client = new BluetoothClient(application);
                }
            }
        }
        return client;
    }

    /**
     * Does nothing below API 23 or when coarse location is already granted. Otherwise the system
     * request is made only after the user dismisses the explanation dialog, with requestCode
     * passed through for the activity's result callback.
     */
    public static void requestPermissions(final Activity activity, final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("This app needs location access");
            builder.setMessage("Please grant location access so this app can detect beacons in the background.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public final void onDismiss(final DialogInterface dialog) {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                           requestCode);
                }
            });
            builder.show();
        }
    }

    public static boolean onRequestPermissionsResult(
        final Activity thisActivity,
        final int requestCode,
        @NonNull final int[] grantResults
    ) {
        // Only the first result is checked, and requestCode is not examined. An empty array, from
        // an interrupted request, counts as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // On refusal a dialog explains the limit, and false is returned at once, since show()
            // does not wait for the dialog to close.
            AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
            builder.setTitle("Functionality limited");
            builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialog) {
                }
            });
            builder.show();
            return false;
        }
    }
}
