package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.parser.TagName;

/**
 * The body element; inherited text properties stop here.
 */
public class BodyBox extends ContainerElement {
    /**
     * A container tagged BODY; it adds no behaviour to ContainerElement.
     */
    public BodyBox(CssStyle style) {
        super(TagName.BODY, style);
    }
}
