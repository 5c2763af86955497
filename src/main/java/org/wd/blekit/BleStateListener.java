package org.wd.blekit;

/**
 * Ble 状态变化监控
 */
public interface BleStateListener {
    /**
     * 蓝牙开启回调
     */
    void onBluetoothEnabled();

    /**
     * 蓝牙关闭回调
     */
    void onBluetoothDisabled();
}
