/*
 * Immutable pixel rectangle. DisplayElement copies and writes the values in asList order (x, y,
 * width, height), so that order must stay as it is.
 */
package com.ralrevio.common.display;

import java.util.Arrays;
import java.util.List;

/**
 * The rectangle an element occupies on the display, in pixels.
 */
public class DisplayFrame {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public DisplayFrame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** x, y, width, height. */
    public List<Integer> asList() {
        return Arrays.asList(x, y, width, height);
    }

    @Override
    public String toString() {
        return "DisplayFrame " + asList();
    }
}
