/*
 * Builds a display configuration from pages, gives each element its page and element index, finds
 * elements by key, and writes the whole layout as one byte block. DisplayUpdateItem later sends
 * the indices set in the constructor. The order of pages, and of elements within a page, therefore
 * fixes how updates address each element.
 */
package com.ralrevio.common.display;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pages and elements a display shows, loaded onto the display as one binary block: version,
 * page count, then per page its element count and each element's definition (type, frame x, y,
 * width, height as 16 bits each, hidden; texts add constant flag, length and UTF-8 bytes).
 */
public class DisplayConfiguration {

    private static final int MIN_VERSION = 1;

    private static final int MAX_VERSION = 3;

    private final List<DisplayPage> pages;

    public DisplayConfiguration(DisplayPage... pages) {
        this.pages = new ArrayList<DisplayPage>(Arrays.asList(pages));
        // An element placed in a second configuration takes that configuration's indices.
        for (int p = 0; p < this.pages.size(); p++) {
            final List<DisplayElement> elements = this.pages.get(p).elements;
            for (int e = 0; e < elements.size(); e++) {
                elements.get(e).pageIndex = p;
                elements.get(e).elementIndex = e;
            }
        }
    }

    /**
     * @return the page, or null when there is no page of that index
     */
    public DisplayPage getPage(int pageIndex) {
        return pageIndex >= 0 && pageIndex < pages.size() ? pages.get(pageIndex) : null;
    }

    public List<DisplayElement> getElementsForKey(String key) {
        final List<DisplayElement> result = new ArrayList<DisplayElement>();
        for (DisplayPage page : pages) {
            for (DisplayElement element : page.elements) {
                // Several elements may share a key: they come back in page order, then element
                // order, and an unknown key gives an empty list.
                if (element.getKey().equals(key)) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    /**
     * @throws IllegalArgumentException for a version other than 1 to 3
     */
    public byte[] binaryRepresentationForVersion(int version) {
        if (version < MIN_VERSION || version > MAX_VERSION) {
            throw new IllegalArgumentException("Unsupported configuration version " + version);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The version fills only the first byte, and the layout after it is the same for versions
        // 1 to 3. Each count takes one byte. Example: one page holding one box gives 13 bytes:
        // version, 1, 1, then the type, eight frame bytes and the hidden byte.
        out.write(version);
        out.write(pages.size());
        for (DisplayPage page : pages) {
            out.write(page.elements.size());
            for (DisplayElement element : page.elements) {
                element.writeDefinition(out);
            }
        }
        return out.toByteArray();
    }
}
