package com.ixtenix.engine.animation;

import java.util.HashMap;
import java.util.Map;

/**
 * Buffers default add-on coordinates by name.
 */
public class AddOnCoordinateBuffer {

    /**
     * Static maps shared process-wide and unsynchronized; callers must keep access on one thread.
     */
    public static Map<String, float[]> defaultAddOnCoordBuffer = new HashMap<String, float[]>();
    public static Map<String, float[]> fullDefaultAddOnCoordBuffer = new HashMap<String, float[]>();

    /**
     * Getter for default coordinates.
     * @param charName Name of the character (anim prefix).
     * @return Buffered values for default coordinate.
     */
    public static float[] getDefaultCoordinates(String charName) {
        // Returns null for a name never added; the stored array itself is returned, so changes to
        // it show in the buffer.
        return defaultAddOnCoordBuffer.get(charName);
    }

    /**
     * Add default coordinate values to buffer.
     * @param charName Character name (= anim prefix)
     * @param coord Coordinates
     */
    public static void addDefaultCoordinates(String charName, float [] coord) {
        // A second put for the same name replaces the earlier coordinates.
        defaultAddOnCoordBuffer.put(charName, coord);
    }

    /**
     * Getter for fullDefault coordinates.
     * @param charName Name of the character (anim prefix).
     * @return Buffered values for fullDefault coordinate.
     */
    public static float[] getFullDefaultCoordinates(String charName) {
        return fullDefaultAddOnCoordBuffer.get(charName);
    }

    /**
     * Add fullDefault coordinate values to buffer.
     * @param charName Character name (= anim prefix)
     * @param coord Coordinates
     */
    public static void addFullDefaultCoordinates(String charName, float [] coord) {
        fullDefaultAddOnCoordBuffer.put(charName, coord);
    }

}
