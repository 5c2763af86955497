/*
 * Stand-in for the type of this name in com.inuker.bluetooth.library, which no registry here
 * serves: only the members that org.wd.blekit calls, written from those callers.
 */
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

/**
 * onResponse answers the subscription; onNotify gets each value the device sends after it.
 */
public interface BleNotifyResponse {
    void onResponse(int code);

    void onNotify(UUID service, UUID character, byte[] value);
}
