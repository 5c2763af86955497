/*
 * Checks the client's connect, reconnect, disconnect, read, write, notify and RSSI against the
 * device that Peripheral.offer plays. Every listener call and I/O answer lands in one Events list,
 * compared in order with List.of. Most steps advance the main Looper with idle(); the tests for
 * reconnect and connect-by-address poll with await instead. gatts() counts every link opened to
 * the device, which is how the tests see retries and new attempts.
 */
package org.wd.blekit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.wd.blekit.Peripheral.CHARACTER;
import static org.wd.blekit.Peripheral.CLIENT_CONFIG;
import static org.wd.blekit.Peripheral.MAC;
import static org.wd.blekit.Peripheral.SERVICE;
import static org.wd.blekit.Peripheral.await;
import static org.wd.blekit.Peripheral.device;
import static org.wd.blekit.Peripheral.gatts;
import static org.wd.blekit.Peripheral.idle;

@RunWith(RobolectricTestRunner.class)
public class BleClientTest {
    /**
     * A successful connect reports onConnecting, then the discovered profile (Events records its
     * first service's UUID), then onConnected.
     */
    private static final List<String> CONNECTING = List.of("onConnecting", "onResponseSuccess " + SERVICE, "onConnected");

    private final Events events = new Events();
    private BleClient client;
    private BluetoothGattCharacteristic characteristic;

    @Before
    public void setUp() throws ReflectiveOperationException {
        Peripheral.startApp();
        // Kept so the tests can raise changes from the device side and check the write type the
        // client set.
        characteristic = Peripheral.offer(new byte[] {0x01, 0x02});
        client = BleManager.getClient();
        client.setListener(events);
    }

    /**
     * Clears events after connecting, so a test's assertions see only what follows the connect.
     */
    private void connected() {
        assertTrue(client.setMacAddress(MAC));
        assertTrue(client.connect());
        idle();
        events.clear();
    }

    /**
     * The newest link, which is the live one after a drop or reconnect.
     */
    private BluetoothGatt gatt() {
        return gatts().get(gatts().size() - 1);
    }

    @Test
    public void connectReportsProfileThenConnected() {
        assertTrue(client.setMacAddress(MAC));
        assertTrue(client.connect());
        idle();

        assertEquals(CONNECTING, events);
        assertTrue(client.isConnected());
        assertTrue(client.isKeep());
        assertTrue(shadowOf(gatt()).isConnected());
    }

    @Test
    public void connectByAddressConnectsFromItsThread() throws InterruptedException {
        // No idle() is needed here; the test polls with await until the client reports connected.
        assertTrue(client.connect(MAC));
        await(client::isConnected);

        assertEquals(CONNECTING, events);
        assertEquals(MAC, client.getMacAddress());
    }

    @Test
    public void malformedAddressIsRefusedAndTheOldKept() {
        assertTrue(client.setMacAddress(MAC));

        // A five-character address and a null one are both refused, and the earlier MAC stays set.
        assertFalse(client.setMacAddress("12:34"));
        assertFalse(client.connect(null));
        assertEquals(MAC, client.getMacAddress());
        assertTrue(client.hasMacAddress());
    }

    @Test
    public void secondConnectWhileConnectingStartsNoAttempt() {
        // With an interceptor that does nothing, the device never answers and the first attempt
        // stays under way.
        shadowOf(device(MAC)).setGattConnectionInterceptor(gatt -> { });
        client.setMacAddress(MAC);

        client.connect();
        client.connect();
        idle();

        assertEquals(List.of("onConnecting"), events);
        // Connection.start opens a new gatt on every BluetoothClient.connect, so a single link
        // shows the second call never reached it.
        assertEquals(1, gatts().size());
    }

    @Test
    public void failedOrTimedOutAttemptsEndInResponseFailed() {
        // The device refuses each attempt at once.
        shadowOf(device(MAC)).setGattConnectionInterceptor(
            gatt -> shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        // The device refuses with status 133. Connection.retry reopens while retries++ is below
        // the connect retry count. 11 links means one attempt plus ten retries before
        // onResponseFailed.
        client.setMacAddress(MAC);
        client.connect();
        idle();
        assertEquals(List.of("onConnecting", "onResponseFailed"), events);
        assertEquals(11, gatts().size());

        // connect() again, with no disconnect(): the device never answers, 11 attempts of 10 s each.
        shadowOf(device(MAC)).setGattConnectionInterceptor(gatt -> { });
        events.clear();
        // Each silent attempt ends at its connect timeout. 11 attempts of 10 s take 110 s, so at
        // 109 s only onConnecting has arrived, and the failure comes in the last second.
        client.connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(109));
        assertEquals(List.of("onConnecting"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("onConnecting", "onResponseFailed"), events);
        assertEquals(22, gatts().size());

        // With Bluetooth off the library refuses at once, with a code of its own.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        events.clear();
        // With the adapter off, BluetoothClient answers REFUSED before calling connectGatt, so the
        // count stays at 22.
        client.connect();
        idle();
        assertEquals(List.of("onConnecting", "onResponseFailed"), events);
        assertEquals(22, gatts().size());
    }

    @Test
    public void dropWithKeepStartsANewAttempt() {
        connected();

        // After a drop with keep set, BluetoothClient closes the old gatt and the library opens a
        // second link. The expected list holds only the connect steps, with no onDisconnected.
        shadowOf(gatt()).notifyDisconnection(MAC);
        idle();

        assertEquals(CONNECTING, events);
        assertEquals(2, gatts().size());
        assertTrue(shadowOf(gatts().get(0)).isClosed());
    }

    @Test
    public void disconnectClosesAndReconnectConnectsAgainAfterAPause() throws InterruptedException {
        connected();

        long start = System.nanoTime();
        // The test polls for all five events and checks that at least 500 ms passed between the
        // call and the end.
        client.reconnect();
        await(() -> events.size() == 5);
        assertTrue(System.nanoTime() - start >= 500_000_000L);
        assertEquals(List.of("onDisconnecting", "onDisconnected", "onConnecting", "onResponseSuccess " + SERVICE,
            "onConnected"), events);
        assertTrue(shadowOf(gatts().get(0)).isClosed());
        assertTrue(client.isConnected());

        events.clear();
        // disconnect ends keep, so unlike a drop no new link follows: the count stays at 2 and the
        // last gatt is closed.
        client.disconnect();
        idle();
        assertEquals(List.of("onDisconnecting", "onDisconnected"), events);
        assertTrue(client.isDisconnected());
        assertFalse(client.isKeep());
        assertTrue(shadowOf(gatt()).isClosed());
        assertEquals(2, gatts().size());
    }

    @Test
    public void readGivesTheDevicesBytes() {
        connected();

        client.read(SERVICE, CHARACTER, events);
        idle();

        assertEquals(List.of("onRead 0102"), events);
    }

    @Test
    public void writeWithAndWithoutResponseReachesTheDevice() {
        connected();

        client.write(SERVICE, CHARACTER, new byte[] {0x0A, 0x0B}, events);
        idle();
        assertArrayEquals(new byte[] {0x0A, 0x0B}, shadowOf(gatt()).getLatestWrittenBytes());
        // writeNoRsp leaves WRITE_TYPE_NO_RESPONSE on the characteristic, and both writes still
        // report onWriteSuccess.
        client.writeNoRsp(SERVICE, CHARACTER, new byte[] {0x0C}, events);
        idle();
        assertArrayEquals(new byte[] {0x0C}, shadowOf(gatt()).getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());

        assertEquals(List.of("onWriteSuccess", "onWriteSuccess"), events);
    }

    @Test
    public void ioFailuresReportTheCodesText() {
        client.setMacAddress(MAC);
        // Before any connect there is no link for the address, so BluetoothClient answers NO_LINK.
        // The error text is that code's name.
        client.write(SERVICE, CHARACTER, new byte[] {0x01}, events);
        idle();
        assertEquals(List.of("onWriteFail NO_LINK"), events);

        connected();
        // A random characteristic UUID is not in the service, which gives NOT_FOUND.
        client.read(SERVICE, UUID.randomUUID(), events);
        idle();
        assertEquals(List.of("onReadError NOT_FOUND"), events);
    }

    @Test
    public void notifyDeliversEachValueUntilStopped() {
        connected();
        // Calling onCharacteristicChanged on the link's callback is how a value arrives from the
        // device.
        BluetoothGattCallback device = shadowOf(gatt()).getGattCallback();
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CONFIG);

        // With a response, notify writes the enable value to the client configuration descriptor,
        // and each change then reaches onNotify.
        client.notify(SERVICE, CHARACTER, events);
        idle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, clientConfig.getValue());
        device.onCharacteristicChanged(gatt(), characteristic, new byte[] {0x03});
        device.onCharacteristicChanged(gatt(), characteristic, new byte[] {0x04, 0x05});
        idle();
        assertEquals(List.of("onNotify 03", "onNotify 0405"), events);

        // Without a response, notify turns notification off. The descriptor gets the disable value
        // and the change to 06 is not delivered.
        client.notify(SERVICE, CHARACTER);
        idle();
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, clientConfig.getValue());
        device.onCharacteristicChanged(gatt(), characteristic, new byte[] {0x06});
        idle();
        assertEquals(List.of("onNotify 03", "onNotify 0405"), events);
    }

    @Test
    public void readRssiGivesTheDevicesRssi() {
        connected();

        client.readRssi();
        idle();

        // The RSSI that Peripheral.offer sets on every link.
        assertEquals(List.of("onRssi " + Peripheral.RSSI), events);
    }
}
