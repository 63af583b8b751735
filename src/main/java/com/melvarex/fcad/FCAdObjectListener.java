package com.melvarex.fcad;

import java.util.Map;

/**
 * Listener of an FCAdObject: the ad JSON has been received (with the entry values as a map, null
 * when nothing was parsed), then the ad is ready to be displayed.
 */
public interface FCAdObjectListener {
    void onFCADJSONReceived(boolean success, Map<String, String> parameters);

    void onFCAdReadyToDisplay();
}
