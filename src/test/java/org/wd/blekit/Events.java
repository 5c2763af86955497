/*
 * Turns every library callback into a string appended to itself, so a test compares the whole
 * ordered history with one List.of. Each entry is the callback's name, followed by the address,
 * UUID, value or error text the callback carries. Bytes are shown through BleUtils.bytesToHex. As
 * a CopyOnWriteArrayList, it takes additions from library threads while a test thread reads size
 * or contains through Peripheral.await.
 */
package org.wd.blekit;

import com.inuker.bluetooth.library.model.BleGattProfile;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records, in order, each callback that reaches the app, from any thread.
 */
class Events extends CopyOnWriteArrayList<String>
    implements BleScannerListener, BleConnectListener, BleStateListener,
               BleIOResponse.Read, BleIOResponse.Write, BleIOResponse.Notify {
    @Override
    public void onScannerStarted() {
        add("onScannerStarted");
    }

    @Override
    public void onDeviceFounded(BleScannerDevice device) {
        add("onDeviceFounded " + device.getAddress());
    }

    @Override
    public void onScannerStopped() {
        add("onScannerStopped");
    }

    @Override
    public void onConnecting() {
        add("onConnecting");
    }

    @Override
    public void onConnected() {
        add("onConnected");
    }

    @Override
    public void onDisconnecting() {
        add("onDisconnecting");
    }

    @Override
    public void onDisconnected() {
        add("onDisconnected");
    }

    @Override
    public void onResponseSuccess(BleGattProfile profile) {
        // Records only the first service's UUID, so the profile must hold at least one service;
        // Peripheral.offer gives it exactly one.
        add("onResponseSuccess " + profile.getServices().get(0).getUuid());
    }

    @Override
    public void onResponseFailed() {
        add("onResponseFailed");
    }

    @Override
    public void onRssi(Integer rssi) {
        add("onRssi " + rssi);
    }

    @Override
    public void onBluetoothEnabled() {
        add("onBluetoothEnabled");
    }

    @Override
    public void onBluetoothDisabled() {
        add("onBluetoothDisabled");
    }

    @Override
    public void onRead(byte[] data) {
        add("onRead " + BleUtils.bytesToHex(data));
    }

    @Override
    public void onReadError(String errMsg) {
        add("onReadError " + errMsg);
    }

    @Override
    public void onWriteSuccess() {
        add("onWriteSuccess");
    }

    @Override
    public void onWriteFail(String errMsg) {
        add("onWriteFail " + errMsg);
    }

    @Override
    public void onNotify(byte[] data) {
        add("onNotify " + BleUtils.bytesToHex(data));
    }
}
