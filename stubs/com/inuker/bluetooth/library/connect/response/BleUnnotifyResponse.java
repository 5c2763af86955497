/*
 * Stand-in for the type of this name in com.inuker.bluetooth.library, which no registry here
 * serves: only the members that org.wd.blekit calls, written from those callers.
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleUnnotifyResponse {
    void onResponse(int code);
}
