package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.parser.TagName;

/**
 * A plain element, e.g. new Element(TagName.P, style).
 */
public class Element extends StyledElement {
    /**
     * Adds no behaviour; tag and style go straight to StyledElement.
     */
    public Element(TagName tagName, CssStyle style) {
        super(tagName, style);
    }
}
