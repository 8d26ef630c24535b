/*
 * Immutable rectangle of four ints: x and y are the left and top edges, width and height the size.
 * The values are stored exactly as passed, with no checks.
 */
package com.ixtenix.util;

/**
 * A rectangle on the game's design grid: left, top, width and height.
 */
public class Bounds {
    /**
     * Final and set only in the constructor, so one Bounds can be shared freely.
     */
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "Bounds [x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "]";
    }
}
