/*
 * Keeps its elements in a copied list. DisplayConfiguration reads that list directly, within the
 * package, to number and write the elements, so the list order is the element index order.
 */
package com.ralrevio.common.display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One screen of a display configuration.
 */
public class DisplayPage {

    final List<DisplayElement> elements;

    public DisplayPage(DisplayElement... elements) {
        this.elements = new ArrayList<DisplayElement>(Arrays.asList(elements));
    }

    @Override
    public String toString() {
        return "DisplayPage " + elements;
    }
}
