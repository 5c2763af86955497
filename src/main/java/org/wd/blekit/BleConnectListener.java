/*
 * Callbacks through which BleClient reports connection state, connect request results and RSSI
 * readings.
 */
package org.wd.blekit;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectListener {
    void onConnecting();

    void onConnected();

    void onDisconnecting();

    void onDisconnected();

    void onResponseSuccess(BleGattProfile profile);

    void onResponseFailed();

    void onRssi(Integer rssi);
}
