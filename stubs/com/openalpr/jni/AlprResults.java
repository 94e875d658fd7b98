// Stand-in for the plate engine's Java binding: all plates found in one image.
package com.openalpr.jni;

import java.util.List;

public class AlprResults {
    private final int imgWidth;
    private final int imgHeight;
    private final List<AlprPlateResult> plates;

    AlprResults(int imgWidth, int imgHeight, List<AlprPlateResult> plates) {
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        this.plates = plates;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public List<AlprPlateResult> getPlates() {
        return plates;
    }
}
