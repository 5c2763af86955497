/*
 * Drives the library as an app would, against a simulated device. It turns the adapter on and
 * makes one device advertise and accept connections. Then it starts the library with the
 * application context, scans, connects the client to the first address found, and reads and writes
 * one characteristic. The library posts its work to the main Looper, so nothing happens until
 * idle() runs that Looper. Each idle() lets a call and every answer it causes finish before the
 * next step uses the result.
 */
package org.wd.blekit.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.inuker.bluetooth.library.model.BleGattProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.wd.blekit.BleClient;
import org.wd.blekit.BleConnectListener;
import org.wd.blekit.BleContext;
import org.wd.blekit.BleIOResponse;
import org.wd.blekit.BleManager;
import org.wd.blekit.BleScanner;
import org.wd.blekit.BleScannerDevice;
import org.wd.blekit.BleScannerListener;
import org.wd.blekit.BleUtils;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app does with the library: scan, connect to the first device found, read and write a
 * characteristic. It runs under Robolectric, whose Bluetooth shadows play one nearby device.
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
    /**
     * The client later finds the characteristic by this pair of UUIDs, which must match the
     * service and characteristic built below.
     */
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTER = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    @Test
    public void run() {
        // The device: one advertisement, one service with one readable and writable characteristic.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("12:34:56:78:9A:BC");
        // The scanner hears this advertisement from the device, with a signal of -60 and no record
        // bytes.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTER,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The characteristic's starting value, two bytes that BleUtils.bytesToHex shows as 0AFF.
        characteristic.setValue(new byte[] {0x0A, (byte) 0xFF});
        service.addCharacteristic(characteristic);
        // Runs when the library opens a link to the device. The service is made discoverable
        // before the connection is reported, so the discovery that follows the connection finds
        // something to read and write.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(device.getAddress());
        });

        // The app: Application.onCreate, then a scan.
        BleContext.setContext(RuntimeEnvironment.getApplication());
        BleScanner scanner = BleManager.getScanner();
        scanner.setListener(new BleScannerListener() {
            @Override
            public void onScannerStarted() {
            }

            @Override
            public void onDeviceFounded(BleScannerDevice found) {
                System.out.println("found " + found.getAddress());
            }

            @Override
            public void onScannerStopped() {
            }
        });
        // idle runs only work that is already due, so the 5000 ms scan starts and reports the
        // advertisement but never runs out. Stop ends it, and the second idle runs the stop.
        scanner.Scan(5000);
        idle();
        scanner.Stop();
        idle();

        BleClient client = BleManager.getClient();
        // getDevices()[0] throws if the scan found nothing; here the one advertisement keeps the
        // array non-empty.
        client.setMacAddress(scanner.getDevices()[0].getAddress());
        client.setListener(new BleConnectListener() {
            @Override
            public void onConnecting() {
                System.out.println("onConnecting");
            }

            @Override
            public void onConnected() {
                System.out.println("onConnected");
            }

            @Override
            public void onDisconnecting() {
                System.out.println("onDisconnecting");
            }

            @Override
            public void onDisconnected() {
                System.out.println("onDisconnected");
            }

            @Override
            public void onResponseSuccess(BleGattProfile profile) {
                System.out.println("onResponseSuccess");
            }

            @Override
            public void onResponseFailed() {
                System.out.println("onResponseFailed");
            }

            @Override
            public void onRssi(Integer rssi) {
                System.out.println("onRssi " + rssi);
            }
        });
        // The idle after connect runs the link, the service discovery and the listener calls, so
        // the client is connected before read and write are issued.
        client.connect();
        idle();

        // read and write are both issued before the Looper runs again. Their answers come back in
        // the order the operations started, read first.
        client.read(SERVICE, CHARACTER, new BleIOResponse.Read() {
            @Override
            public void onRead(byte[] data) {
                System.out.println("read " + BleUtils.bytesToHex(data));
            }

            @Override
            public void onReadError(String errMsg) {
                System.out.println("read failed: " + errMsg);
            }
        });
        client.write(SERVICE, CHARACTER, new byte[] {0x01, 0x02}, new BleIOResponse.Write() {
            @Override
            public void onWriteSuccess() {
                System.out.println("onWriteSuccess");
            }

            @Override
            public void onWriteFail(String errMsg) {
                System.out.println("write failed: " + errMsg);
            }
        });
        idle();
    }

    /**
     * Runs what waits on the main Looper, as an app's main thread would.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
