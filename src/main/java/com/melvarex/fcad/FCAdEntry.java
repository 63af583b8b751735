/*
 * Holds the fields of one ad campaign, filled in by the parser in this package, and turns them
 * into the string map given to the ad listeners.
 */
package com.melvarex.fcad;

import java.util.HashMap;
import java.util.Map;

/**
 * One FCAd campaign as parsed by FCAdData.
 */
class FCAdEntry {
    String campaignType;
    String campaignName;
    boolean deliverContentDuringAdActivationPeriod;
    String deliverContentStartDate;
    String deliverContentEndDate;
    boolean enabled;
    String orientation;
    String modificationDate;
    String fileURL_Portrait;
    String fileURL_Landscape;
    String fileURL_banner;
    int duration;
    String webLink;

    /**
     * The campaign values handed to the listeners, keyed by name. Values not set are left out.
     */
    Map<String, String> convertToMap() {
        Map<String, String> map = new HashMap<>();
        putIfSet(map, "campaignType", campaignType);
        putIfSet(map, "campaignName", campaignName);
        // Booleans become "1" or "0" and duration its decimal text, so these three keys are always
        // present: enabled false and duration 5 give enable=0 and duration=5. The three file URLs
        // never go into the map.
        map.put("deliverContent", deliverContentDuringAdActivationPeriod ? "1" : "0");
        putIfSet(map, "deliverStartDate", deliverContentStartDate);
        putIfSet(map, "deliverEndDate", deliverContentEndDate);
        map.put("enable", enabled ? "1" : "0");
        putIfSet(map, "orientation", orientation);
        putIfSet(map, "modificationDate", modificationDate);
        map.put("duration", String.valueOf(duration));
        putIfSet(map, "webLink", webLink);
        return map;
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        // Only null is skipped; an empty string is still put.
        if (value != null) {
            map.put(key, value);
        }
    }
}
