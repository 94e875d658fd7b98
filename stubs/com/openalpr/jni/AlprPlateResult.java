// Stand-in for the plate engine's Java binding: one plate found in an image.
package com.openalpr.jni;

import java.util.List;

public class AlprPlateResult {
    private final List<AlprPlate> topNPlates;

    AlprPlateResult(List<AlprPlate> topNPlates) {
        this.topNPlates = topNPlates;
    }

    public List<AlprPlate> getTopNPlates() {
        return topNPlates;
    }
}
