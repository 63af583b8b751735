/*
 * Maps a protection model name to an enum constant, falling back to NONE.
 */
package com.melvarex.model;

import android.text.TextUtils;

/**
 * Modèles de protection
 */
public enum ProtectionAlgoType {
    MC_1, MC_2, CAUSEUR, NONE;

    /**
     * The input names differ from the constant names (MC_V1 maps to MC_1), so valueOf cannot be
     * used; null or unknown strings give NONE.
     */
    public static ProtectionAlgoType fromString(String str) {
        if (TextUtils.equals(str, "MC_V1")) {
            return MC_1;
        } else if (TextUtils.equals(str, "MC_V2")) {
            return MC_2;
        } else if (TextUtils.equals(str, "CAUSEUR")) {
            return CAUSEUR;
        } else {
            return NONE;
        }
    }

}
