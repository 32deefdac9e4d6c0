/*
 * Pairs an element with the property to change and turns that change into bytes on demand. The
 * values are read from the element when getUpdateData is called, not when the item is made.
 * Equality uses the element's identity and the type, so a set of items holds at most one pending
 * change per property of each element.
 */
package com.ralrevio.common.display;

import java.io.ByteArrayOutputStream;

/**
 * A change of one element to send to the display: element index, change type, then the element's
 * current frame (4 x 16 bits), hidden flag (1 byte) or text (length byte and up to 14 UTF-8 bytes),
 * so that one item fits the 17 bytes of an update message. Items are equal when they change the
 * same property of the same element.
 */
public class DisplayUpdateItem {

    private static final int MAX_TEXT_BYTES = 14;

    public enum Type {
        FRAME, HIDDEN, VALUE
    }

    private final DisplayElement element;

    private final Type type;

    public DisplayUpdateItem(DisplayElement element, Type type) {
        this.element = element;
        this.type = type;
    }

    public int getPageIndex() {
        return element.pageIndex;
    }

    public ByteArrayOutputStream getUpdateData() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(element.elementIndex);
        // The change type byte is the enum ordinal (FRAME 0, HIDDEN 1, VALUE 2), so reordering
        // Type changes the bytes sent.
        out.write(type.ordinal());
        switch (type) {
        case FRAME:
            element.writeFrame(out);
            break;
        case HIDDEN:
            element.writeHidden(out);
            break;
        case VALUE:
            ((DisplayElementString) element).writeValue(out, MAX_TEXT_BYTES);
            break;
        }
        return out;
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(element) + type.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DisplayUpdateItem)) {
            return false;
        }
        final DisplayUpdateItem other = (DisplayUpdateItem) obj;
        return element == other.element && type == other.type;
    }

    @Override
    public String toString() {
        return "DisplayUpdateItem [" + type + " " + element + "]";
    }
}
