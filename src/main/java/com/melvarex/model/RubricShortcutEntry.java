package com.melvarex.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rubric shortcuts overview entry. Shortcuts map a rubric id to its label and keep the order in
 * which they were added.
 */
public class RubricShortcutEntry extends OverviewEntry {
    private Map<String, String> shortcuts = new LinkedHashMap<>();

    public void addShortcut(String pRubricId, String pLabel) {
        shortcuts.put(pRubricId, pLabel);
    }

    public Map<String, String> getAllShortcuts() {
        return shortcuts;
    }
}
