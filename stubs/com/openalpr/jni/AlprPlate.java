// Stand-in for the plate engine's Java binding: one reading of a plate.
package com.openalpr.jni;

/**
 * Holds one fixed plate reading: its characters, confidence and whether a region template matched.
 */
public class AlprPlate {
    private final String characters;
    private final float overallConfidence;
    private final boolean matchesTemplate;

    AlprPlate(String characters, float overallConfidence, boolean matchesTemplate) {
        this.characters = characters;
        this.overallConfidence = overallConfidence;
        this.matchesTemplate = matchesTemplate;
    }

    public String getCharacters() {
        return characters;
    }

    public float getOverallConfidence() {
        return overallConfidence;
    }

    public boolean isMatchesTemplate() {
        return matchesTemplate;
    }
}
