/*
 * Checks that BleState, once started, reports the adapter turning on and off, and that stop ends
 * the reports. The test waits with await and real sleeps rather than only running the Looper.
 */
package org.wd.blekit;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.wd.blekit.Peripheral.await;

@RunWith(RobolectricTestRunner.class)
public class BleStateTest {
    @Test
    public void reportsTheAdapterEveryHalfSecondUntilStopped() throws Exception {
        Peripheral.startApp();
        Events events = new Events();
        BleState state = BleManager.getState();
        state.setListener(events);
        state.start();

        await(() -> events.contains("onBluetoothEnabled"));
        assertTrue(state.isEnableBle());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        await(() -> events.contains("onBluetoothDisabled"));
        assertFalse(state.isEnableBle());

        state.stop();
        int reported = events.size();
        // 1.1 s spans more than two half-second periods, so any report still scheduled would
        // change the count.
        Thread.sleep(1100);
        assertEquals(reported, events.size());
    }
}
