/*
 * Groups the callback interfaces BleClient uses for read, write and notification results. The
 * private constructor prevents instances.
 */
package org.wd.blekit;

/**
 * IO 等回调封装
 */
public final class BleIOResponse {
    private BleIOResponse() {}

    public static interface Read {
        void onRead(byte[] data);

        void onReadError(String errMsg);
    }

    public static interface Write {
        void onWriteSuccess();

        void onWriteFail(String errMsg);
    }

    public static interface Notify {
        void onNotify(byte[] data);
    }
}
