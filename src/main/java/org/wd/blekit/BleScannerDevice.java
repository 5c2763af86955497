/*
 * Wraps a library SearchResult by copying its device, rssi and scan record into this subtype.
 */
package org.wd.blekit;

import com.inuker.bluetooth.library.search.SearchResult;

public class BleScannerDevice extends SearchResult {
    public BleScannerDevice(SearchResult foundResult) {
        super(foundResult.device, foundResult.rssi, foundResult.scanRecord);
    }
}
