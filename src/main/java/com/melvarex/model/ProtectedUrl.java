package com.melvarex.model;

/**
 * A URL whose access is protected by one of the protection algorithms.
 */
public class ProtectedUrl {
    private String baseURL;
    private ProtectionAlgoType protectionAlgorithm;

    public ProtectedUrl(String pUrl) {
        baseURL = pUrl;
        protectionAlgorithm = ProtectionAlgoType.NONE;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public ProtectionAlgoType getProtectionAlgorithm() {
        return protectionAlgorithm;
    }

    /**
     * Names are those of ProtectionAlgoType.fromString: "MC_V1", "MC_V2", "CAUSEUR"; any other
     * name gives NONE.
     */
    public void setProtectionAlgorithmByName(String pAlgoName) {
        protectionAlgorithm = ProtectionAlgoType.fromString(pAlgoName);
    }
}
