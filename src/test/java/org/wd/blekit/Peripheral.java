/*
 * Gives every test the same start and tools. startApp resets the library's shared instances and
 * starts it with the application, and offer makes the device at MAC answer connections. idle and
 * await advance the main Looper. Tests call startApp and then offer before asking BleManager for a
 * client or scanner, so both see the adapter on and the device ready.
 */
package org.wd.blekit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' one set-up: the library started afresh as an app starts it, the adapter on, and a
 * device played by Robolectric's Bluetooth shadows.
 */
final class Peripheral {
    /**
     * The one device address the tests use; offer and gatts are tied to it.
     */
    static final String MAC = "12:34:56:78:9A:BC";
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTER = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * offer sets this on every link, and readRssi is expected to report it.
     */
    static final int RSSI = -42;

    private Peripheral() {}

    /**
     * Drops the shared instances an earlier test left, then does what Application.onCreate does.
     */
    static void startApp() throws ReflectiveOperationException {
        // getDeclaredField throws NoSuchFieldException if any of these names is missing, which
        // fails every test's setUp.
        for (String name : new String[] {"scanner", "client", "state"}) {
            clear(BleManager.class.getDeclaredField(name));
        }
        clear(BleContext.class.getDeclaredField("bluetoothClient"));
        BleContext.setContext(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static void clear(Field field) throws IllegalAccessException {
        // The fields are private, so access must be opened. A null target works because they are
        // static.
        field.setAccessible(true);
        field.set(null, null);
    }

    static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /**
     * Makes the device at MAC accept every connection and offer SERVICE with CHARACTER: readable,
     * writable with and without response, notifying, and holding value.
     */
    static BluetoothGattCharacteristic offer(byte[] value) {
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTER,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // BluetoothClient's subscribe returns false without this descriptor, so notify would be
        // refused.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        // Runs on every connectGatt. Each new link, including one after a drop or reconnect, gets
        // the service, notification and RSSI before the connection is reported.
        shadowOf(device(MAC)).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
            shadowOf(gatt).setRssi(RSSI);
            shadowOf(gatt).notifyConnection(MAC);
        });
        return characteristic;
    }

    /**
     * Every link the library opened to MAC, oldest first.
     */
    static List<BluetoothGatt> gatts() {
        return shadowOf(device(MAC)).getBluetoothGatts();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main Looper until condition holds, for the library's own threads and sleeps.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 10 ms, about 3 s. Each round runs the Looper so work the library's
        // threads posted gets done. The final assert fails the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
