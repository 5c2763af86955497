/*
 * Checks a scan's run over main Looper time. One LE advertisement is registered with the adapter's
 * scanner before each test, a classic device is announced by broadcast, and Events records every
 * report. Time moves with idleFor, so the queued searches end by the Looper's clock.
 */
package org.wd.blekit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.wd.blekit.Peripheral.device;
import static org.wd.blekit.Peripheral.idle;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    private static final String LE_MAC = "00:11:22:33:44:55";
    private static final String CLASSIC_MAC = "66:77:88:99:AA:BB";
    /**
     * Raw advertisement bytes, which the scanner must hand back unchanged as scanRecord.
     */
    private static final byte[] RECORD = {0x02, 0x01, 0x06};

    private final Events events = new Events();
    private BleScanner scanner;

    @Before
    public void setUp() throws ReflectiveOperationException {
        Peripheral.startApp();
        ScanResult advertisement = new ScanResult(device(LE_MAC), ScanRecord.parseFromBytes(RECORD), -60, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(advertisement);
        scanner = BleManager.getScanner();
        scanner.setListener(events);
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void scanReportsEachDeviceUntilTheQueuedSearchesEnd() {
        assertTrue(scanner.hasListener());
        scanner.Scan(5000);
        idle();
        assertTrue(scanner.isScanning());

        // Three LE searches of 5 s, then the classic one, which hears of a device by broadcast.
        idleFor(15);
        RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(CLASSIC_MAC)));
        // At 34 s the scan is still running and it stops within the next second, so the searches
        // queued by Scan(5000) span 35 s.
        idleFor(19);
        assertTrue(scanner.isScanning());
        idleFor(1);

        String le = "onDeviceFounded " + LE_MAC;
        // The LE device is reported four times and the classic one once, after the third LE
        // report. getDevices is compared as a set of addresses.
        assertEquals(List.of("onScannerStarted", le, le, le, "onDeviceFounded " + CLASSIC_MAC, le, "onScannerStopped"),
            events);
        assertFalse(scanner.isScanning());
        Set<String> found = Arrays.stream(scanner.getDevices()).map(BleScannerDevice::getAddress).collect(Collectors.toSet());
        assertEquals(Set.of(LE_MAC, CLASSIC_MAC), found);
        BleScannerDevice advertised = Arrays.stream(scanner.getDevices()).filter(d -> d.getAddress().equals(LE_MAC)).findFirst().get();
        // The advertised device keeps the signal and record bytes of its advertisement.
        assertEquals(-60, advertised.rssi);
        assertArrayEquals(RECORD, advertised.scanRecord);
    }

    @Test
    public void stopEndsTheScanWithScannerStopped() {
        scanner.Scan(5000);
        idle();

        scanner.Stop();
        // 40 s is longer than the whole queue, yet only the first report and onScannerStopped
        // arrive, so Stop cancels the searches still waiting.
        idleFor(40);

        assertEquals(List.of("onScannerStarted", "onDeviceFounded " + LE_MAC, "onScannerStopped"), events);
        assertFalse(scanner.isScanning());
        assertEquals(1, scanner.getDevices().length);
    }
}
