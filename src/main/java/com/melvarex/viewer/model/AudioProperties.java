package com.melvarex.viewer.model;

import org.json.JSONObject;

/**
 * Properties of an audio enrichment, read with the same key names as VideoProperties uses. Only
 * opt getters are used, so no key can throw.
 */
public class AudioProperties implements SpecificProperties {

    public String source;
    public boolean loop;
    public boolean playerVisible;

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        this.source = jsonObject.optString("AudioSource");
        // Flags are true only for the integer 1, so missing keys give false.
        this.loop = jsonObject.optInt("Loop") == 1;
        this.playerVisible = jsonObject.optInt("ShowPlayer") == 1;
    }
}
