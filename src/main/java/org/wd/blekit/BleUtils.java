/*
 * Static helpers that validate a MAC address through the platform adapter and format bytes as hex.
 */
package org.wd.blekit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

public final class BleUtils {
    /**
     * 获取 BluetoothDevice
     *
     * @param macAddress MAC 地址
     * @return BluetoothDevice。不合理的 MAC 地址返回 null
     */
    public static BluetoothDevice getBleDevice(final String macAddress) {
        // Null is returned for an empty address, on a device without an adapter, or when
        // getRemoteDevice throws for the address. validBleDeviceAddress depends on all three
        // cases.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (TextUtils.isEmpty(macAddress) || adapter == null) {
            return null;
        }

        try {
            return adapter.getRemoteDevice(macAddress);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 验证蓝牙设备 MAC 地址是否合理
     *
     * @param macAddress MAC 地址
     * @return 是否合理
     */
    public static boolean validBleDeviceAddress(final String macAddress) {
        return getBleDevice(macAddress) != null;
    }

    private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(final byte[] bytes) {
        char[] chars = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking maps negative bytes into 0 to 255. For example, (byte)0xAB is -85, and -85 &
            // 0xff = 171, giving 'A' from 171 >>> 4 = 10 and 'B' from 171 & 0x0f = 11. An empty
            // array yields an empty string.
            int value = bytes[i] & 0xff;
            chars[i << 1] = hexDigits[value >>> 4];
            chars[(i << 1) + 1] = hexDigits[value & 0x0f];
        }
        return new String(chars);
    }
}
