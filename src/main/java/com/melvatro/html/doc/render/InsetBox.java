/*
 * Uses the box's top and bottom border widths, measured against its available width, as its
 * insets, and reports itself as its own frame.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/** Box whose borders are drawn inside its inset. */
public class InsetBox extends RenderBox {

    public InsetBox(ElementNode element) {
        super(element);
    }

    public int getTopInset() {
        return getTopBorderWidth(availableWidth);
    }

    public int getBottomInset() {
        return getBottomBorderWidth(availableWidth);
    }

    public InsetBox getFrame() {
        return this;
    }

    public int getInset() {
        // The integer mean truncates: insets of 3 and 4 give 3.
        return (getTopInset() + getBottomInset()) / 2;
    }
}
