/*
 * Runs a library device search and collects the reported devices keyed by address, forwarding
 * start, each found device and stop to a BleScannerListener. Scan stops any running search before
 * starting a new one. The scanning flag and the device map change only from the search callbacks.
 */
package org.wd.blekit;

import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.HashMap;
import java.util.Map;

public class BleScanner {
    private boolean scanning = false;
    private Map<String, BleScannerDevice> devices = new HashMap<>();
    private BleScannerListener listener;

    public void setListener(BleScannerListener listener) {
        this.listener = listener;
    }

    public boolean hasListener() {
        return listener != null;
    }

    public void Scan(int milliSec) {
        Stop();
        // Scan(5000), for example, requests three 5 s LE rounds, a 15 s classic round and a final
        // 5 s LE round.
        BleContext.getBluetoothClient().search(new SearchRequest.Builder()
                .searchBluetoothLeDevice(milliSec, 3)
                .searchBluetoothClassicDevice(milliSec * 3)
                .searchBluetoothLeDevice(milliSec)
                .build(), new SearchResponse() {
            @Override
            public void onSearchStarted() {
                scanning = true;
                // Clearing here rather than in Scan keeps the previous results readable until the
                // new search actually starts.
                devices.clear();
                if (listener != null) {
                    listener.onScannerStarted();
                }
            }

            @Override
            public void onDeviceFounded(SearchResult result) {
                if (result == null) {
                    return;
                }

                BleScannerDevice device = new BleScannerDevice(result);
                // A device seen again replaces its earlier entry, so the map holds its latest
                // result.
                devices.put(result.getAddress(), device);
                if (listener != null) {
                    listener.onDeviceFounded(device);
                }
            }

            @Override
            public void onSearchStopped() {
                scanning = false;
                if (listener != null) {
                    listener.onScannerStopped();
                }
            }

            @Override
            public void onSearchCanceled() {
                scanning = false;
                if (listener != null) {
                    listener.onScannerStopped();
                }
            }
        });
    }

    /**
     * 结束扫描
     */
    public void Stop() {
        BleContext.getBluetoothClient().stopSearch();
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Returns a snapshot of the devices in HashMap order, not the order in which they were found.
     */
    public BleScannerDevice[] getDevices() {
        BleScannerDevice[] deviceArr = new BleScannerDevice[devices.size()];

        int idx = 0;
        for (BleScannerDevice device : devices.values()) {
            deviceArr[idx++] = device;
        }
        return deviceArr;
    }
}
