/*
 * Checks how BleContext asks an Activity for the coarse location permission and reads the answer.
 * An explanation dialog comes before the system request, nothing is shown once the permission is
 * held, and a result counts only when it grants. The latest AlertDialog that Robolectric recorded
 * stands for what the user sees.
 */
package org.wd.blekit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.wd.blekit.Peripheral.idle;

@RunWith(RobolectricTestRunner.class)
public class BleContextTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void requestExplainsThenAsksForCoarseLocationUnlessGranted() {
        BleContext.requestPermissions(activity, 7);
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explanation.isShowing());
        // While the explanation is showing, no permission has been requested yet.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        explanation.dismiss();
        // The request is only recorded after the Looper runs; it carries the code 7 passed in.
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);

        // reset clears the recorded dialog, so the null check below concerns only the call with
        // code 8.
        ShadowAlertDialog.reset();
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BleContext.requestPermissions(activity, 8);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void resultIsTrueWhenGrantedAndFalseWithADialogWhenRefused() {
        // A granted result returns true and shows nothing; a denied one returns false and shows a
        // dialog.
        assertTrue(BleContext.onRequestPermissionsResult(activity, 7, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertFalse(BleContext.onRequestPermissionsResult(activity, 7, new int[] {PackageManager.PERMISSION_DENIED}));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // An interrupted request gives no results, which counts as refused.
        assertFalse(BleContext.onRequestPermissionsResult(activity, 7, new int[0]));
    }
}
