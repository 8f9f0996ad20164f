package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.parser.TagName;

/**
 * A table.
 */
public class TableElement extends BoxElement {
    public TableElement(TagName tagName, CssStyle style) {
        super(tagName, style);
    }

    /** The space around the table (its margins). */
    public ElementMeasures getSpacing() {
        // The spacing is the table's margins, not the spacing between its cells.
        return getMargins();
    }
}
