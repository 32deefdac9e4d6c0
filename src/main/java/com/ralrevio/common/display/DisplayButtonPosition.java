/*
 * Gives each display button its own bit, so a button state word is tested with state & getMask();
 * a state of 0x05, for example, has TOP_LEFT and BOTTOM_LEFT down.
 */
package com.ralrevio.common.display;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The buttons of a display, each a bit of the display's button state word.
 */
public enum DisplayButtonPosition {
    TOP_LEFT(0x01),
    TOP_RIGHT(0x02),
    BOTTOM_LEFT(0x04),
    BOTTOM_RIGHT(0x08);

    /**
     * VALUES lists the buttons in declaration order and can't be modified.
     */
    public static final List<DisplayButtonPosition> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

    private final int mask;

    DisplayButtonPosition(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
