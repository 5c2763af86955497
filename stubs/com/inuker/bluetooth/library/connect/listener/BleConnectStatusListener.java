/*
 * Stand-in for the type of this name in com.inuker.bluetooth.library, which no registry here
 * serves: only the members that org.wd.blekit calls, written from those callers.
 */
package com.inuker.bluetooth.library.connect.listener;

/**
 * Told of one address's link: 16 when it comes up (services discovered), 32 when it goes down.
 */
public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
