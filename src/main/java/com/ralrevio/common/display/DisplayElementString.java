/*
 * Adds a text and a constant flag to an element. A definition appends the flag byte and then the
 * text, limited to 255 bytes, while DisplayUpdateItem calls writeValue with its own smaller limit.
 * setValue and writeValue share the element's monitor with the other writers.
 */
package com.ralrevio.common.display;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A text element. A constant text is part of the configuration and cannot be changed.
 */
public class DisplayElementString extends DisplayElement {

    static final int TYPE_STRING = 1;

    private final boolean constant;

    private String value;

    public DisplayElementString(String key, DisplayFrame frame, String value, boolean constant) {
        super(key, frame);
        this.value = value;
        this.constant = constant;
    }

    public boolean isConstant() {
        return constant;
    }

    public synchronized void setValue(String value) {
        this.value = value;
    }

    @Override
    int getType() {
        return TYPE_STRING;
    }

    /** The text in UTF-8, cut to maxBytes, after its length byte. */
    synchronized void writeValue(ByteArrayOutputStream out, int maxBytes) {
        byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
        // The limit counts bytes, not characters: a 20-byte text with maxBytes 14 is written as
        // the length 14 followed by its first 14 bytes.
        bytes = Arrays.copyOf(bytes, Math.min(bytes.length, maxBytes));
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /** The element in a configuration: type, frame, hidden, constant, text. */
    @Override
    void writeDefinition(ByteArrayOutputStream out) {
        super.writeDefinition(out);
        out.write(constant ? 1 : 0);
        writeValue(out, 255);
    }
}
