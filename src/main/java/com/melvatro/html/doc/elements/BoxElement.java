package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.TagName;

/**
 * An element laid out as a table part (table, row group, row, cell, column).
 */
public class BoxElement extends Element {
    public BoxElement(TagName tagName, CssStyle style) {
        super(tagName, style);
    }

    /** The number of columns it spans (the span or colspan attribute, at least 1). */
    public int getColumnCount() {
        // colspan wins over span; a missing, zero or negative count gives 1.
        return Math.max(1, attributes.getInt("colspan", attributes.getInt("span", 1)));
    }

    /** The width attribute or property when it is a fixed length, else auto. */
    public Length getFixedWidth() {
        Length w = getSpecifiedWidth();
        // Any width that is not absolute, such as a percentage, is treated as auto.
        return w.isAbsolute() ? w : Length.DEFAULT;
    }

    public Length getSpecifiedWidth() {
        return style.getWidth();
    }
}
