/*
 * Callbacks BleScanner fires when a search starts, for each found device, and when it stops or is
 * canceled.
 */
package org.wd.blekit;

public interface BleScannerListener {
    void onScannerStarted();

    void onDeviceFounded(BleScannerDevice device);

    void onScannerStopped();
}
