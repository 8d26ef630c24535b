package com.ixtenix.funnetworks.ui.obstructions;

import java.util.List;

/**
 * The display obstructions of a device in one orientation (the orientation asked for).
 */
public class DisplayObstructionsInfo {

    /**
     * Names match the keys in the config JSON.
     */
    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    private final List<DisplayObstruction> obstructions;

    /**
     * getManufacturerDisplayObstructions builds one only from a non-empty list.
     */
    public DisplayObstructionsInfo(List<DisplayObstruction> obstructions) {
        this.obstructions = obstructions;
    }

    /** @return the obstructions, never empty */
    public List<DisplayObstruction> getObstructions() {
        return obstructions;
    }
}
