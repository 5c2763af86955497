/*
 * Checks BleUtils. A well-formed address gives its device and passes validation, while an empty or
 * short one fails. Bytes print as two uppercase hex digits each, so 0x0A and 0xFF give 0AFF.
 */
package org.wd.blekit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BleUtilsTest {
    @Test
    public void checksAddressesAndShowsBytes() {
        assertEquals(Peripheral.MAC, BleUtils.getBleDevice(Peripheral.MAC).getAddress());
        assertTrue(BleUtils.validBleDeviceAddress(Peripheral.MAC));
        assertNull(BleUtils.getBleDevice(""));
        assertFalse(BleUtils.validBleDeviceAddress("12:34:56"));

        assertEquals("0AFF", BleUtils.bytesToHex(new byte[] {0x0A, (byte) 0xFF}));
    }
}
