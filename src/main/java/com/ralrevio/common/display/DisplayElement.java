/*
 * Keeps an element's key, frame and hidden flag and writes them in the display's byte format,
 * either as a whole definition or as one property. The setters and writers share the element's
 * monitor, so a frame change never lands halfway through writing the frame.
 */
package com.ralrevio.common.display;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An element of a display page, found by its key: a box drawn at its frame, unless hidden.
 * Its place (page index, element index) is set when its configuration is made.
 */
public class DisplayElement {

    static final int TYPE_BOX = 0;

    private final String key;

    private final List<Integer> frame = new ArrayList<Integer>();

    private boolean hidden;

    /**
     * Set by DisplayConfiguration's constructor; both stay 0 for an element that is in no
     * configuration.
     */
    int pageIndex;

    int elementIndex;

    public DisplayElement(String key, DisplayFrame frame) {
        this.key = key;
        setFrame(frame.asList());
    }

    String getKey() {
        return key;
    }

    /** x, y, width, height. */
    public synchronized void setFrame(List<Integer> frame) {
        this.frame.clear();
        // The values are copied into this element's own list, so later changes to the caller's
        // list do not move the element.
        this.frame.addAll(frame);
    }

    public synchronized void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    int getType() {
        return TYPE_BOX;
    }

    /** Each frame value as 16 bits, low byte first. */
    synchronized void writeFrame(ByteArrayOutputStream out) {
        for (int value : frame) {
            // write keeps only the low 8 bits, so x = 300 (0x12C) goes out as 0x2C and then 0x01.
            out.write(value);
            out.write(value >> 8);
        }
    }

    synchronized void writeHidden(ByteArrayOutputStream out) {
        out.write(hidden ? 1 : 0);
    }

    /** The element in a configuration: type, frame, hidden. */
    void writeDefinition(ByteArrayOutputStream out) {
        out.write(getType());
        writeFrame(out);
        writeHidden(out);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [key=" + key + ", page=" + pageIndex + ", index=" + elementIndex + "]";
    }
}
