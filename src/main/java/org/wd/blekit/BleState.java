/*
 * Polls the default Bluetooth adapter on a background thread every 500 ms while a listener is set.
 * It calls onBluetoothEnabled or onBluetoothDisabled on every tick, not only on changes. start
 * needs a listener set first. stop clears the listener, after which the thread ends and resets
 * stateThread so start can launch a new one.
 */
package org.wd.blekit;

import android.bluetooth.BluetoothAdapter;

/**
 * 蓝牙状态监控
 */

public class BleState {
    private BluetoothAdapter bluetoothAdapter;

    private BleStateListener listener;
    private BleStateThread stateThread;

    protected BleState() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 设置监听
     *
     * @param listener 监听
     */
    public void setListener(BleStateListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (listener != null && stateThread == null) {
            stateThread = new BleStateThread();
            stateThread.start();
        }
    }

    public void stop() {
        synchronized (BleState.class) {
            listener = null;
        }
    }

    public boolean isEnableBle() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private class BleStateThread extends Thread {
        @Override
        public void run() {
            while (listener != null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }

                // The listener is checked and called under the same lock that stop takes, so no
                // callback begins after stop returns.
                synchronized (BleState.class) {
                    if (listener == null) {
                        break;
                    }

                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        listener.onBluetoothDisabled();
                    } else {
                        listener.onBluetoothEnabled();
                    }
                }
            }
            stateThread = null;
        }
    }
}
