/*
 * Stand-in for the type of this name in com.inuker.bluetooth.library, which no registry here
 * serves: only the members that org.wd.blekit calls, written from those callers.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleReadRssiResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Searches and device links on android.bluetooth. Every request runs on the main Looper, so its
 * state is touched there alone, each answer and status change reaches its caller there, and
 * timeouts and search durations run on that Looper's clock.
 */
public class BluetoothClient {
    private static final int STATUS_CONNECTED = 16;
    private static final int STATUS_DISCONNECTED = 32;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private Search search = null;

    public BluetoothClient(Context context) {
        this.context = context;
    }

    public void search(final SearchRequest request, final SearchResponse response) {
        handler.post(() -> {
            cancelSearch();
            search = new Search(request.getTasks(), response);
            search.start();
        });
    }

    public void stopSearch() {
        handler.post(this::cancelSearch);
    }

    private void cancelSearch() {
        Search canceled = search;
        if (canceled != null) {
            canceled.finish();
            canceled.response.onSearchCanceled();
        }
    }

    public void connect(final String mac, final BleConnectOptions options, final BleConnectResponse response) {
        handler.post(() -> {
            if (!adapter.isEnabled()) {
                response.onResponse(Code.REFUSED, null);
                return;
            }
            Connection connection = connections.get(mac);
            if (connection == null) {
                connection = new Connection(mac);
                connections.put(mac, connection);
            }
            connection.start(options, response);
        });
    }

    public void disconnect(final String mac) {
        handler.post(() -> {
            Connection connection = connections.get(mac);
            if (connection != null) {
                connection.close();
            }
        });
    }

    public void registerConnectStatusListener(final String mac, final BleConnectStatusListener listener) {
        handler.post(() -> statusListeners.computeIfAbsent(mac, key -> new ArrayList<>()).add(listener));
    }

    public void unregisterConnectStatusListener(final String mac, final BleConnectStatusListener listener) {
        handler.post(() -> {
            List<BleConnectStatusListener> listeners = statusListeners.get(mac);
            if (listeners != null) {
                listeners.remove(listener);
            }
        });
    }

    private void notifyStatus(String mac, int status) {
        List<BleConnectStatusListener> listeners = statusListeners.get(mac);
        if (listeners != null) {
            for (BleConnectStatusListener listener : new ArrayList<>(listeners)) {
                listener.onConnectStatusChanged(mac, status);
            }
        }
    }

    public void read(String mac, UUID service, UUID character, final BleReadResponse response) {
        request(mac, service, character, (code, value) -> response.onResponse(code, (byte[]) value),
            (connection, characteristic) -> connection.gatt.readCharacteristic(characteristic));
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, response);
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, response);
    }

    private void write(String mac, UUID service, UUID character, final byte[] value, final int writeType,
                       final BleWriteResponse response) {
        request(mac, service, character, (code, ignored) -> response.onResponse(code), (connection, characteristic) -> {
            characteristic.setValue(value);
            characteristic.setWriteType(writeType);
            return connection.gatt.writeCharacteristic(characteristic);
        });
    }

    public void readRssi(String mac, final BleReadRssiResponse response) {
        request(mac, null, null, (code, value) -> response.onResponse(code, (Integer) value),
            (connection, characteristic) -> connection.gatt.readRemoteRssi());
    }

    public void notify(String mac, UUID service, UUID character, final BleNotifyResponse response) {
        request(mac, service, character, (code, ignored) -> response.onResponse(code), (connection, characteristic) -> {
            boolean started = connection.subscribe(characteristic, true);
            if (started) {
                connection.notifies.put(characteristic, response);
            }
            return started;
        });
    }

    public void unnotify(String mac, UUID service, UUID character, final BleUnnotifyResponse response) {
        request(mac, service, character, (code, ignored) -> response.onResponse(code), (connection, characteristic) -> {
            connection.notifies.remove(characteristic);
            return connection.subscribe(characteristic, false);
        });
    }

    private interface Answer {
        void send(int code, Object value);
    }

    private interface Operation {
        boolean start(Connection connection, BluetoothGattCharacteristic characteristic);
    }

    /**
     * Starts operation on the address's link once it is up; answer then waits for the device.
     * Without that link, without the named characteristic, or when the gatt refuses, answer gets
     * its code at once.
     */
    private void request(final String mac, final UUID service, final UUID character, final Answer answer,
                         final Operation operation) {
        handler.post(() -> {
            Connection connection = connections.get(mac);
            if (connection == null || connection.profile == null) {
                answer.send(Code.NO_LINK, null);
                return;
            }
            BluetoothGattService gattService = service == null ? null : connection.gatt.getService(service);
            BluetoothGattCharacteristic characteristic =
                gattService == null ? null : gattService.getCharacteristic(character);
            if (service != null && characteristic == null) {
                answer.send(Code.NOT_FOUND, null);
            } else if (operation.start(connection, characteristic)) {
                // The device's answers are posted, and come in the order of the operations.
                connection.pending.add(answer);
            } else {
                answer.send(Code.REFUSED, null);
            }
        });
    }

    /**
     * One search request: its tasks run one after another, each ended by the next, and the
     * search stops after the last.
     */
    private class Search extends ScanCallback implements Runnable {
        private final List<SearchRequest.Task> tasks;
        private final SearchResponse response;
        private int next = 0;
        private SearchRequest.Task current = null;
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                found(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                    intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE), null);
            }
        };

        Search(List<SearchRequest.Task> tasks, SearchResponse response) {
            this.tasks = tasks;
            this.response = response;
        }

        void start() {
            context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            response.onSearchStarted();
            run();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found(result.getDevice(), result.getRssi(),
                result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        }

        private void found(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            handler.post(() -> {
                if (search == this && device != null) {
                    response.onDeviceFounded(new SearchResult(device, rssi, scanRecord));
                }
            });
        }

        @Override
        public void run() {
            end();
            if (next == tasks.size()) {
                finish();
                response.onSearchStopped();
                return;
            }
            current = tasks.get(next++);
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (current.classic) {
                adapter.startDiscovery();
            } else if (scanner != null) {
                scanner.startScan(this);
            }
            handler.postDelayed(this, current.duration);
        }

        private void end() {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (current != null && current.classic) {
                adapter.cancelDiscovery();
            } else if (current != null && scanner != null) {
                scanner.stopScan(this);
            }
            current = null;
        }

        private void finish() {
            end();
            handler.removeCallbacks(this);
            context.unregisterReceiver(receiver);
            search = null;
        }
    }

    /**
     * One address's link. Its connect attempts, and then its service discoveries, are each bounded
     * by their timeout (this Runnable) and retried as the options say. The link is up once
     * profile is set.
     */
    private class Connection extends BluetoothGattCallback implements Runnable {
        private final String mac;
        private final Map<BluetoothGattCharacteristic, BleNotifyResponse> notifies = new HashMap<>();
        private BleConnectOptions options;
        private BleConnectResponse response;
        private BluetoothGatt gatt = null;
        private boolean linked = false; // the attempt under way reached the device
        private int retries = 0;
        private BleGattProfile profile = null;
        private final ArrayDeque<Answer> pending = new ArrayDeque<>();

        Connection(String mac) {
            this.mac = mac;
        }

        void start(BleConnectOptions options, BleConnectResponse response) {
            this.options = options;
            this.response = response;
            retries = 0;
            open();
        }

        private void open() {
            closeGatt();
            linked = false;
            gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, this);
            handler.postDelayed(this, options.getConnectTimeout());
        }

        private void discover() {
            if (gatt.discoverServices()) {
                handler.postDelayed(this, options.getServiceDiscoverTimeout());
            } else {
                retry(Code.FAILED);
            }
        }

        /**
         * The step under way ended with code: it runs again while retries are left, else the
         * connect gets code.
         */
        private void retry(int code) {
            handler.removeCallbacks(this);
            if (linked && retries++ < options.getServiceDiscoverRetry()) {
                discover();
            } else if (!linked && retries++ < options.getConnectRetry()) {
                open();
            } else {
                close();
                response.onResponse(code, null);
            }
        }

        @Override
        public void run() {
            retry(Code.TIMED_OUT);
        }

        /**
         * Ends the link and any attempt; the address's listeners hear 32 if the link was up.
         */
        void close() {
            connections.remove(mac);
            handler.removeCallbacks(this);
            closeGatt();
            notifies.clear();
            while (!pending.isEmpty()) {
                pending.poll().send(Code.FAILED, null);
            }
            if (profile != null) {
                profile = null;
                notifyStatus(mac, STATUS_DISCONNECTED);
            }
        }

        private void closeGatt() {
            if (gatt != null) {
                BluetoothGatt closing = gatt;
                gatt = null;
                closing.disconnect();
                closing.close();
            }
        }

        boolean subscribe(BluetoothGattCharacteristic characteristic, boolean on) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, on)) {
                return false;
            }
            descriptor.setValue(on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt from, final int status, final int state) {
            handler.post(() -> {
                if (from != gatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED) {
                    if (!linked) {
                        handler.removeCallbacks(this);
                        linked = true;
                        retries = 0;
                        discover();
                    }
                } else if (profile != null) {
                    close();
                } else {
                    linked = false;
                    retry(Code.FAILED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt from, final int status) {
            handler.post(() -> {
                if (from != gatt || !linked || profile != null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    retry(Code.FAILED);
                    return;
                }
                handler.removeCallbacks(this);
                profile = new BleGattProfile(from.getServices());
                response.onResponse(Code.SUCCESS, profile);
                notifyStatus(mac, STATUS_CONNECTED);
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            answer(from, status, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            answer(from, status, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor, int status) {
            answer(from, status, null);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt from, int rssi, int status) {
            answer(from, status, rssi);
        }

        private void answer(final BluetoothGatt from, final int status, final Object value) {
            handler.post(() -> {
                Answer answer = from == gatt ? pending.poll() : null;
                if (answer != null) {
                    answer.send(status == BluetoothGatt.GATT_SUCCESS ? Code.SUCCESS : Code.FAILED, value);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(from, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt from, final BluetoothGattCharacteristic characteristic,
                                            final byte[] value) {
            handler.post(() -> {
                BleNotifyResponse notify = from == gatt ? notifies.get(characteristic) : null;
                if (notify != null) {
                    notify.onNotify(characteristic.getService().getUuid(), characteristic.getUuid(), value);
                }
            });
        }
    }
}
