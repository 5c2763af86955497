package org.wd.blekit;

import com.inuker.bluetooth.library.search.SearchResult;

public class BleScannerDevice extends SearchResult {
    public BleScannerDevice(SearchResult foundResult) {
        // Only the found result's device is passed to super. The result's other fields are not.
        super(foundResult.device);
    }
}
