package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.parser.TagName;

/**
 * An element with a box: margins and paddings.
 */
public abstract class StyledElement extends ElementNode {
    protected StyledElement(TagName tagName, CssStyle style) {
        super(tagName, style);
    }

    /** The margins. */
    public ElementMeasures getMargins() {
        return ElementMeasures.of(style, "margin-", "", null);
    }

    /**
     * Paddings are read like the margins, with the padding- prefix.
     */
    public ElementMeasures getPaddings() {
        return ElementMeasures.of(style, "padding-", "", null);
    }

    /** True when the element has no text but white space. */
    public boolean isEmptyText() {
        // String.trim strips only characters up to U+0020, so a text of non-breaking spaces is not
        // empty.
        return getText().trim().isEmpty();
    }
}
